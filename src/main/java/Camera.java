/*
 * Renders a tile map through a wrap-around cache image and keeps a clamped camera over it. load
 * reads two tile sheets and a map file of per-cell tile bytes and terrain types, then sizes the
 * cache and computes the camera bounds; it must run before draw, tileAt or the camera setters give
 * useful results. draw works out which tile columns and rows are visible and repaints into the
 * cache only the strips exposed since the last call, or everything when cacheDirty is set. It then
 * copies the cache to the screen in up to four pieces where the ring wraps. followTarget moves the
 * camera to keep a sprite inside a fixed screen band, clamped to the bounds from initBounds.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera {
   // Tile sheet file names
   public static String mapName = "";
   public static String altMapName = "";
   // Index of the map data file
   public static int mapIndex = 0;

   // Map dimensions (in tiles)
   private static int mapWidth;
   private static int mapHeight;
   
   // Tile dimensions
   private static byte tileWidth;
   private static byte tileHeight;
   private static byte tileShift;

   // Cell data (2 bytes per cell)
   private static byte[] cellData;
   /**
    * Cell n = col + row * mapWidth: cellData holds its primary tile at byte 2n and its overlay
    * tile at byte 2n+1, while cellTypes holds its one terrain byte, which tileAt returns.
    */
   private static byte[] cellTypes;

   // Tile sheets
   private static Image tileSheet;
   /**
    * Tiles per row of each sheet, used to turn a 6-bit tile index into a source rectangle.
    */
   private static byte sheetColumns;
   private static Image altTileSheet;
   private static byte altSheetColumns;

   // Render cache
   private static Image cacheImage;
   private static Graphics cacheGraphics;
   private static int cacheWidth;
   private static int cacheHeight;
   /**
    * Inclusive tile column and row range last painted into the cache; draw compares it with the
    * visible range to find which strips to repaint.
    */
   private static int cachedLeft;
   private static int cachedTop;
   private static int cachedRight;
   private static int cachedBottom;
   /**
    * Setting this makes the next draw repaint every visible tile instead of only the new strips.
    */
   public static boolean cacheDirty;

   // Viewport dimensions
   private static int viewWidth;
   /**
    * Visible map area in pixels: the full 240 x 320 screen, or the map's own size along an axis
    * where the map is smaller.
    */
   private static int viewHeight;

   // Camera position
   private static int cameraX;
   private static int cameraY;
   private static int maxCameraX;
   private static int minCameraX;
   private static int maxCameraY;
   private static int minCameraY;
   /**
    * 1 when the map is no larger than the screen on that axis, so the camera is pinned to a
    * negative offset and draw fills the margins.
    */
   private static int centeredX;
   private static int centeredY;

   /**
    * Returns -2 for cells outside the map, and also when the lookup throws, e.g. before any map is
    * loaded or after unload has nulled cellTypes.
    */
   public static byte tileAt(int col, int row) {
      try {
         // Check bounds
         if (col < 0 || col > mapWidth - 1 || row < 0 || row > mapHeight - 1) {
            return -2;
         }

         // Return terrain type
         return cellTypes[col + row * mapWidth];
      } catch (Exception e) {
         return -2;
      }
   }

   public static void load() {
      // Any load or read failure is swallowed, keeping whatever was set so far; initCache and
      // initBounds still run afterwards.
      try {
         // Load tile sheets
         if (!altMapName.equals(mapName)) {
            // Different names load two sheets; equal names share one image so the same file is not
            // decoded twice.
            Camera.tileSheet = GameResources.loadTexture("/m/" + mapName);
            Camera.altTileSheet = GameResources.loadTexture("/m/" + altMapName);
         } else {
            Camera.altTileSheet = Camera.tileSheet = GameResources.loadTexture("/m/" + mapName);
         }

         // Load map data
         String path="/m/" + mapIndex + ".hy";
         // Map file layout, read in this order: width byte, height byte, width*height*2 tile
         // bytes, then width*height terrain bytes.
         DataInputStream inputStream=new DataInputStream(path.getClass().getResourceAsStream(path));
         mapWidth = inputStream.readByte();
         mapHeight = inputStream.readByte();

         // Initialize tile dimensions
         Camera.tileWidth = 16;
         Camera.tileHeight = 16;
         Camera.tileShift = 4;

         // Calculate sheet columns
         Camera.sheetColumns = (byte)(Camera.tileSheet.getWidth() >> Camera.tileShift);
         Camera.altSheetColumns = (byte)(Camera.altTileSheet.getWidth() >> Camera.tileShift);

         // Allocate cell data
         cellData = new byte[mapWidth * mapHeight * 2];
         cellTypes = new byte[mapWidth * mapHeight];

         // Load cell data
         inputStream.readFully(cellData);
         inputStream.readFully(cellTypes);
         inputStream.close();
      } catch (Exception e) {
      }

      // Initialize render cache
      initCache();

      // Calculate camera bounds
      initBounds();
   }

   /**
    * Keeps the cache image; tileAt then returns -2, and draw needs load to run again first because
    * redrawRegion reads cellData.
    */
   public static void unload() {
      tileSheet = null;
      altTileSheet = null;
      cellData = null;
      cellTypes = null;
   }

   private static void initCache() {
      // An existing cache image is reused across loads and only a full repaint is requested, so
      // its size stays the one computed when it was first created.
      if (cacheImage != null) {
         // Already initialized
         cacheDirty = true;
      } else {
         // Calculate cache size (viewport plus one tile, rounded to whole tiles)
         cacheWidth = 240 + (tileWidth << 1) - 1 & ~(tileWidth - 1);
         cacheHeight = 320 + (tileHeight << 1) - 1 & ~(tileHeight - 1);

         // Create cache image
         cacheImage = Image.createImage(cacheWidth, cacheHeight);
         cacheGraphics = cacheImage.getGraphics();

         // Fill with background color
         cacheGraphics.setColor(0x08100D);
         cacheGraphics.fillRect(0, 0, cacheWidth, cacheHeight);

         cacheDirty = true;
      }
   }

   /**
    * With the image dropped, the next initCache builds a fresh one, and draw needs that to happen
    * first.
    */
   public static void releaseCache() {
      cacheGraphics = null;
      cacheImage = null;
      cacheDirty = false;
   }

   public static void draw(Graphics graphics, int scrollX, int scrollY) {
      // Calculate tile bounds
      int startCol = scrollX >> tileShift;
      int startRow = scrollY >> tileShift;
      int endCol = scrollX + viewWidth >> tileShift;
      int endRow = scrollY + viewHeight >> tileShift;

      // Update cache if needed
      if (cacheDirty) {
         cacheDirty = false;
         redrawRegion(startCol, startRow, endCol, endRow);

         cachedLeft = startCol;
         cachedTop = startRow;
         cachedRight = endCol;
         cachedBottom = endRow;
      } else {
         // Check horizontal bounds
         if (cachedLeft != startCol || cachedRight != endCol) {
            int redrawStartX;
            int redrawEndX;

            // Range moved left: repaint from the new left edge up to the old one. Otherwise it
            // moved right: repaint past the old right edge, e.g. cached 0..15 and visible 1..16
            // repaints column 16 only.
            if (cachedLeft >= startCol && cachedRight >= endCol) {
               redrawStartX = startCol;
               redrawEndX = cachedLeft - 1;
            } else {
               redrawStartX = cachedRight + 1;
               redrawEndX = endCol;
            }

            // Each strip spans the full new range of the other axis, so a diagonal move also fills
            // the new corner.
            redrawRegion(redrawStartX, startRow, redrawEndX, endRow);

            cachedLeft = startCol;
            cachedRight = endCol;
         }

         // Check vertical bounds
         if (cachedTop != startRow || cachedBottom != endRow) {
            int redrawStartY;
            int redrawEndY;

            // Same test vertically: moving up repaints above the old top, moving down repaints
            // below the old bottom.
            if (cachedTop >= startRow && cachedBottom >= endRow) {
               redrawStartY = startRow;
               redrawEndY = cachedTop - 1;
            } else {
               redrawStartY = cachedBottom + 1;
               redrawEndY = endRow;
            }

            redrawRegion(startCol, redrawStartY, endCol, redrawEndY);

            cachedTop = startRow;
            cachedBottom = endRow;
         }
      }

      // Calculate cache offsets
      int cacheOffsetX = scrollX % cacheWidth;
      int cacheOffsetY = scrollY % cacheHeight;
      int cacheEndX = (scrollX + viewWidth) % cacheWidth;
      int cacheEndY = (scrollY + viewHeight) % cacheHeight;

      // Draw cached image in up to 4 quadrants
      if (cacheEndX > cacheOffsetX) {
         if (cacheEndY > cacheOffsetY) {
            MessageBox.drawImageClipped(graphics, cacheImage, cacheOffsetX, cacheOffsetY, 240, 320, 0, 0, 0);
         } else {
            // Vertical wrap: the top piece runs from cacheOffsetY to the cache bottom, 320 -
            // cacheEndY tall, and the rest comes from cache row 0 and is placed below it.
            MessageBox.drawImageClipped(graphics, cacheImage, cacheOffsetX, cacheOffsetY, 240, 320 - cacheEndY, 0, 0, 0);
            MessageBox.drawImageClipped(graphics, cacheImage, cacheOffsetX, 0, 240, cacheEndY, 0, 0, 320 - cacheEndY);
         }
      } else if (cacheEndY > cacheOffsetY) {
         // Horizontal wrap, e.g. scrollX 100: offset 100, end 340 % 256 = 84; cache x 100..255
         // (156 = 240 - 84 wide) goes to screen x 0, and cache x 0..83 goes to screen x 156.
         MessageBox.drawImageClipped(graphics, cacheImage, cacheOffsetX, cacheOffsetY, 240 - cacheEndX, 320, 0, 0, 0);
         MessageBox.drawImageClipped(graphics, cacheImage, 0, cacheOffsetY, cacheEndX, 320, 0, 240 - cacheEndX, 0);
      } else {
         MessageBox.drawImageClipped(graphics, cacheImage, cacheOffsetX, cacheOffsetY, 240 - cacheEndX, 320 - cacheEndY, 0, 0, 0);
         MessageBox.drawImageClipped(graphics, cacheImage, cacheOffsetX, 0, 240 - cacheEndX, cacheEndY, 0, 0, 320 - cacheEndY);
         MessageBox.drawImageClipped(graphics, cacheImage, 0, cacheOffsetY, cacheEndX, 320 - cacheEndY, 0, 240 - cacheEndX, 0);
         MessageBox.drawImageClipped(graphics, cacheImage, 0, 0, cacheEndX, cacheEndY, 0, 240 - cacheEndX, 320 - cacheEndY);
      }

      // Draw border if map is smaller than viewport
      if (centeredX == 1) {
         MessageBox.fillRect(graphics, 0, 0, -cameraX, 320, 0);
         MessageBox.fillRect(graphics, 240 + cameraX, 0, -cameraX, 320, 0);
      }

      if (centeredY == 1) {
         MessageBox.fillRect(graphics, 0, 0, 240, -cameraY, 0);
         MessageBox.fillRect(graphics, 0, 320 + cameraY, 240, -cameraY, 0);
      }
   }

   /**
    * Each tile lands at its map pixel position modulo the cache size, so strips painted later line
    * up with earlier ones.
    */
   private static void redrawRegion(int startCol, int startRow, int endCol, int endRow) {
      int offsetX = 0;

      // Shift negative bounds into the map
      int clampedEndCol = endCol < 0 ? 0 : endCol;
      int lastCol = startCol < 0 ? clampedEndCol - startCol : clampedEndCol;

      int clampedEndRow = endRow < 0 ? 0 : endRow;
      int lastRow = startRow < 0 ? clampedEndRow - startRow : clampedEndRow;

      int firstCol = startCol < 0 ? 0 : startCol;
      int firstRow = startRow < 0 ? 0 : startRow;

      // Calculate starting position
      int cellIndex = (firstRow * mapWidth + firstCol) * 2;
      int rowSkip = (mapWidth - 1 - lastCol + firstCol) * 2;

      int cacheY = (firstRow << tileShift) % cacheHeight;
      int cacheX = (firstCol << tileShift) % cacheWidth;

      // Render tiles
      for (int row = firstRow; row <= lastRow; ++row) {
         offsetX = cacheX;

         for (int col = firstCol; col <= lastCol; ++col) {
            // Stops the row instead of reading past the array when the range runs beyond the map's
            // last cells.
            if (cellIndex >= cellData.length) break;

            // Read first tile layer
            int primaryTile = cellData[cellIndex++] & 255;
            if (cellIndex >= cellData.length) break;

            // Read second tile layer
            int secondaryTile = cellData[cellIndex++] & 255;
            
            // Draw primary tile
            if (primaryTile != 63) {
               int transform = MessageBox.spriteFlags((primaryTile & 128) != 0, (primaryTile & 64) != 0);
               primaryTile &= 63;

               int srcX = primaryTile % sheetColumns << tileShift;
               int srcY = primaryTile / sheetColumns << tileShift;

               MessageBox.drawImageClipped(cacheGraphics, tileSheet, srcX, srcY, tileWidth, tileHeight, transform, offsetX, cacheY);
            } else {
               // Clear empty tiles with the current color
               cacheGraphics.setClip(0, 0, cacheWidth, cacheHeight);
               // Fills with the color cacheGraphics currently holds, the background from
               // initCache; the clip reset before it keeps an earlier clip from cutting the fill
               // short.
               cacheGraphics.fillRect(offsetX, cacheY, tileWidth, tileHeight);
            }

            // Draw secondary tile (overlay)
            if (secondaryTile != 63) {
               // The overlay uses the same byte encoding but reads altTileSheet with its own
               // column count; for 63 it is skipped and the primary tile shows through.
               int transform = MessageBox.spriteFlags((secondaryTile & 128) != 0, (secondaryTile & 64) != 0);
               secondaryTile &= 63;

               int srcX = secondaryTile % altSheetColumns << tileShift;
               int srcY = secondaryTile / altSheetColumns << tileShift;

               MessageBox.drawImageClipped(cacheGraphics, altTileSheet, srcX, srcY, tileWidth, tileHeight, transform, offsetX, cacheY);
            }

            // Advance X position
            offsetX += tileWidth;
            // Wraps to the cache's left edge, matching the modulo used for the first column.
            if (offsetX >= cacheWidth) {
               offsetX -= cacheWidth;
            }
         }

         // Skip to next row
         cellIndex += rowSkip;

         // Advance Y position
         cacheY += tileHeight;
         // Wraps to the cache's top edge, matching the modulo used for the first row.
         if (cacheY >= cacheHeight) {
            cacheY -= cacheHeight;
         }
      }
   }

   private static void initBounds() {
      // Calculate camera bounds
      minCameraX = 0;
      minCameraY = 0;
      // E.g. a 30-tile-wide map is 480 pixels wide, giving maxCameraX 480 - 240 - 1 = 239.
      maxCameraX = (mapWidth << tileShift) - 240 - 1;
      maxCameraY = (mapHeight << tileShift) - 320 - 1;

      // Check if map is smaller than viewport horizontally
      if (mapWidth << tileShift <= 240) {
         // The map fits on screen, so min and max collapse to one centering offset and clamping
         // pins the camera there. A 10-tile map gives viewWidth 160 and offset -(80 >> 1) = -40;
         // an exactly 240-pixel map also lands here, with offset 0 and zero-width bars.
         viewWidth = mapWidth << 4;
         int centeredOffset = -(240 - viewWidth >> 1);
         maxCameraX = centeredOffset;
         minCameraX = centeredOffset;
         cameraX = centeredOffset;
         centeredX = 1;
      } else {
         viewWidth = 240;
         centeredX = 0;
      }

      // Check if map is smaller than viewport vertically
      if (mapHeight << tileShift <= 320) {
         // Same centering vertically: 15 rows give viewHeight 240 and offset -40.
         viewHeight = mapHeight << 4;
         int centeredOffset = -(320 - viewHeight >> 1);
         maxCameraY = centeredOffset;
         minCameraY = centeredOffset;
         cameraY = centeredOffset;
         centeredY = 1;
      } else {
         viewHeight = 320;
         centeredY = 0;
      }
   }

   private static void clampCamera() {
      cameraX = Random.clamp(cameraX, minCameraX, maxCameraX);
      cameraY = Random.clamp(cameraY, minCameraY, maxCameraY);
   }

   /**
    * Collapses both ranges to 0, so every clamp returns 0 until load runs initBounds again.
    */
   public static void resetCamera() {
      maxCameraX = 0;
      minCameraX = 0;
      cameraX = 0;
      maxCameraY = 0;
      minCameraY = 0;
      cameraY = 0;
   }

   public static int clampX(int x) {
      return Random.clamp(x, minCameraX, maxCameraX);
   }

   public static int clampY(int y) {
      return Random.clamp(y, minCameraY, maxCameraY);
   }

   public static void setCamera(int x, int y) {
      cameraX = x;
      cameraY = y;
      clampCamera();
   }

   /**
    * With clamp false, x is stored as given, possibly outside the bounds; setCameraY always
    * clamps.
    */
   public static void setCameraX(int x, boolean clamp) {
      cameraX = x;
      if (clamp) {
         cameraX = Camera.clampX(cameraX);
      }
   }

   public static void setCameraY(int y) {
      cameraY = y;
      cameraY = Camera.clampY(cameraY);
   }

   public static int getCameraX() {
      return cameraX;
   }

   public static int getCameraY() {
      return cameraY;
   }

   /**
    * Keeps the sprite 60 to 180 pixels from the view's left and 100 to 240 from its top. A sprite
    * at x 300 with the camera at 250 sits at 50, so the camera moves to 240 before clamping;
    * steerTowards runs after the camera has moved.
    */
   public static void followTarget(Sprite sprite) {
      // Update camera to follow sprite
      if (sprite.posX - getCameraX() < 60) {
         setCameraX(sprite.posX - 60, true);
      } else if (sprite.posX - getCameraX() > 180) {
         setCameraX(sprite.posX - 180, true);
      }

      if (sprite.posY - getCameraY() < 100) {
         setCameraY(sprite.posY - 100);
      } else if (sprite.posY - getCameraY() > 240) {
         setCameraY(sprite.posY - 240);
      }

      MessageBox.steerTowards(sprite);
   }
}
