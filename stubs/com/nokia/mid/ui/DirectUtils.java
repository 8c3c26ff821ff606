package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: a small working
 * replacement with the one member MessageBox calls.
 */
public final class DirectUtils {
   public static DirectGraphics getDirectGraphics(Graphics graphics) {
      return new DirectGraphics(graphics);
   }

   private DirectUtils() {
   }
}
