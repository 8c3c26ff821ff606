package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics: draws an image flipped horizontally (8192),
 * vertically (16384) or both (24576) with MIDP 2.0's Graphics.drawRegion, and plainly for 0.
 */
public final class DirectGraphics {
   private final Graphics graphics;

   DirectGraphics(Graphics graphics) {
      this.graphics = graphics;
   }

   public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
      // MIDP 2.0 transforms: 2 mirrors left-right, 1 mirrors top-bottom, 3 turns by 180 degrees.
      int transform = 0;
      switch (manipulation) {
         case 8192:
            transform = 2;
            break;
         case 16384:
            transform = 1;
            break;
         case 24576:
            transform = 3;
            break;
         // Other manipulations, such as the rotations 90, 180 and 270 or a flip combined with one,
         // are drawn unturned here, unlike the Nokia API, which applies them.
         default:
            break;
      }
      graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
   }
}
