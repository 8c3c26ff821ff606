/*
 * Draws the game's layer on a 240 by 320 canvas: world sprites with party members on top, a target
 * marker placed toward a stored point, and HUD pieces such as bars, framed boxes, bitmap-font
 * numbers, pixel glyph strings and text. Many helpers first reset the clip to the full screen,
 * because drawNumber and the cropped-image helpers leave a narrow clip set behind them. A modal
 * message is shared state: showMessage fills it and clears keys, and drawMessage, called each
 * frame, grows a frame over four frames, then shows the text until a key dismisses it. Non-zero
 * transforms go through Nokia DirectGraphics and plain draws through MIDP Graphics.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox {
    /**
     * A target position of -1 means no target; drawTarget only draws the marker when targetX is
     * above 0.
     */
    public static int targetX = -1;
    public static int targetY = -1;
    /**
     * Distance in pixels at which the marker is placed ahead of the moving sprite along its
     * dominant axis.
     */
    private static byte stepSize = 40;
    /**
     * Subtracted from every marker Y that steerTowards sets.
     */
    private static byte offsetY = 0;
    /**
     * One screen-wide row of ARGB pixels, reused by fadeRegion; its 240 entries cap the width that
     * can be faded.
     */
    private static int[] rowBuffer = new int[240];
    /**
     * Per font index: {cell width in the digit strip and clip width, cell height, advance per
     * digit}, as read by drawNumber.
     */
    public static final byte[][] digitSizes = {{40, 22, 0}, {13, 18, 11}, {6, 7, 5}};
    /**
     * Message state written by showMessage and read by drawMessage; animFrame counts the opening
     * frames up to 4.
     */
    public static boolean messageVisible = false;
    private static String messageText = "";
    private static int messageColor = 0;
    private static int animFrame = 0;
    private static int animStyle = 0;

    /**
     * In stacked mode, non-party sprites are drawn first, then animSpriteB, then party members in
     * partyIds order, so the party is painted over everything else. Otherwise every sprite is
     * drawn in spriteIndexMap order. animSpriteA and animSpriteC are always drawn last.
     */
    public static void drawObjects(Graphics graphics) {
        if (GameState.stackedDraw) {
            for (int i = 0; i < GameResources.spriteCount; i++) {
                if (!isListed(GameResources.spriteIndexMap[i])) {
                    GameResources.sprites[GameResources.spriteIndexMap[i]].draw(graphics);
                }
            }
            GameResources.animSpriteB.draw(graphics);
            for (int i = 0; i <= GameData.partyLast; i++) {
                GameResources.sprites[GameData.partyIds[i]].draw(graphics);
            }
        } else {
            for (int i = 0; i < GameResources.spriteCount; i++) {
                GameResources.sprites[GameResources.spriteIndexMap[i]].draw(graphics);
            }
        }
        GameResources.animSpriteA.draw(graphics);
        GameResources.animSpriteC.draw(graphics);
    }

    /**
     * Linear scan of partyIds[0..partyLast], inclusive of partyLast.
     */
    private static boolean isListed(int id) {
        for (int i = 0; i <= GameData.partyLast; i++) {
            if (GameData.partyIds[i] == id) {
                return true;
            }
        }
        return false;
    }

    public static void drawTarget(Graphics graphics) {
        if (targetX > 0) {
            GameResources.animSpriteD.draw(graphics);
        }
    }

    /**
     * Places animSpriteD between the sprite and the target and picks its animation by direction: 0
     * for target above, 1 below, 2 left, 3 right, and 4 when within 60 px on both axes, where the
     * marker sits on the target itself. An animation is reset only when its id differs, so
     * repeated calls don't restart it.
     */
    public static void steerTowards(Sprite movable) {
        // Example: sprite (100,100), target (200,150) gives deltaX 100 and deltaY 50; X dominates
        // and the target is right, so the marker goes to (140, 100 + 40*50/100 = 120) with
        // animation 3.
        int deltaX = Math.abs(movable.posX - targetX);
        int deltaY = Math.abs(movable.posY - targetY);
        if (deltaX < 60 && deltaY < 60) {
            GameResources.animSpriteD.setX(targetX);
            GameResources.animSpriteD.setY(targetY - offsetY);
            if (!GameResources.animSpriteD.hasAnimId((byte) 4)) {
                GameResources.animSpriteD.resetAnim((byte) 4);
                return;
            }
            return;
        }
        // Division is never by zero here: this branch needs deltaX > deltaY, so deltaX is
        // positive, and the later branches need deltaY >= deltaX with at least one of them 60 or
        // more.
        if (deltaX > deltaY) {
            if (movable.posX > targetX) {
                GameResources.animSpriteD.setX(movable.posX - stepSize);
                if (movable.posY > targetY) {
                    GameResources.animSpriteD.setY((movable.posY - offsetY) - ((stepSize * deltaY) / deltaX));
                } else {
                    GameResources.animSpriteD.setY((movable.posY - offsetY) + ((stepSize * deltaY) / deltaX));
                }
                if (GameResources.animSpriteD.hasAnimId((byte) 2)) {
                    return;
                }
                GameResources.animSpriteD.resetAnim((byte) 2);
                return;
            }
            GameResources.animSpriteD.setX(movable.posX + stepSize);
            if (movable.posY > targetY) {
                GameResources.animSpriteD.setY((movable.posY - offsetY) - ((stepSize * deltaY) / deltaX));
            } else {
                GameResources.animSpriteD.setY((movable.posY - offsetY) + ((stepSize * deltaY) / deltaX));
            }
            if (GameResources.animSpriteD.hasAnimId((byte) 3)) {
                return;
            }
            GameResources.animSpriteD.resetAnim((byte) 3);
            return;
        }
        if (movable.posY > targetY) {
            GameResources.animSpriteD.setY((movable.posY - offsetY) - stepSize);
            if (movable.posX > targetX) {
                GameResources.animSpriteD.setX(movable.posX - ((stepSize * deltaX) / deltaY));
            } else {
                GameResources.animSpriteD.setX(movable.posX + ((stepSize * deltaX) / deltaY));
            }
            if (GameResources.animSpriteD.hasAnimId((byte) 0)) {
                return;
            }
            GameResources.animSpriteD.resetAnim((byte) 0);
            return;
        }
        GameResources.animSpriteD.setY((movable.posY - offsetY) + stepSize);
        if (movable.posX > targetX) {
            GameResources.animSpriteD.setX(movable.posX - ((stepSize * deltaX) / deltaY));
        } else {
            GameResources.animSpriteD.setX(movable.posX + ((stepSize * deltaX) / deltaY));
        }
        if (GameResources.animSpriteD.hasAnimId((byte) 1)) {
            return;
        }
        GameResources.animSpriteD.resetAnim((byte) 1);
    }

    /**
     * Black frame panelWidth+2 wide and 11 high, a fill fillWidth wide in outerColor, and a 3 px
     * accent stripe through the fill's middle; fillWidth is the bar's filled length in pixels.
     */
    private static void drawPanel(Graphics graphics, int panelX, int panelY, int outerColor, int accentColor, int fillWidth, int panelWidth) {
        clipToScreen(graphics);
        drawRoundRect(graphics, panelX, panelY, panelWidth + 2, 11, 0);
        drawRoundRect(graphics, panelX + 1, panelY + 1, fillWidth, 9, outerColor);
        graphics.setColor(accentColor);
        graphics.fillRect(panelX + 1, panelY + 4, fillWidth, 3);
    }

    /**
     * Same layout as drawPanel but with a caller-given height; the accent band leaves 1 px of fill
     * above and below.
     */
    public static void drawButton(Graphics graphics, int startX, int startY, int boxHeight, int fillColor, int accentColor, int fillWidth, int boxWidth) {
        clipToScreen(graphics);
        drawRoundRect(graphics, startX, startY, boxWidth + 2, boxHeight, 0);
        drawRoundRect(graphics, startX + 1, startY + 1, fillWidth, boxHeight - 2, fillColor);
        graphics.setColor(accentColor);
        graphics.fillRect(startX + 1, startY + 2, fillWidth, boxHeight - 4);
    }

    /**
     * Negative hero ids fall back to hero 0. The bar is 100 px wide, so the percentage is also the
     * fill length; exp 30 of 120 gives 25 px.
     */
    public static void drawLevelBar(Graphics graphics, int startX, int startY, int heroId) {
        if (heroId < 0) {
            heroId = 0;
        }
        int exp = GameData.getExp(heroId);
        int nextExp = GameData.expForLevel(GameData.getLevel(heroId));
        clipToScreen(graphics);
        int pct = (exp * 100) / nextExp;
        if (pct < 0) {
            pct = 0;
        }
        drawPanel(graphics, startX, startY, 14130025, 16776960, pct, 100);
        // Crops the 5x7 cell at x 60 of the font-2 strip as a separator. exp is right-anchored
        // (24) against it and nextExp left-anchored (20) 5 px after it. drawStatRow, drawIconRow
        // and drawProgressPanel use the same layout.
        drawImageClipped(graphics, GameResources.numberedImages[2], 60, 0, 5, 7, 0, startX + 2 + 50, startY + 2);
        drawNumber(graphics, exp, startX + 2 + 50, startY + 2, 2, 24);
        drawNumber(graphics, nextExp, startX + 2 + 50 + 5, startY + 2, 2, 20);
    }

    /**
     * Fixed bottom-screen hints at y 258, anchored bottom-left (36) and bottom-right (40).
     */
    public static void drawKeyHints(Graphics graphics, boolean showConfirm, boolean showBack) {
        clipToScreen(graphics);
        if (showConfirm) {
            drawImageAt(graphics, GameResources.cursorImage, 0, 36, 258, 36);
        }
        if (showBack) {
            drawImageAt(graphics, GameResources.nameImage, 0, 204, 258, 40);
        }
    }

    /**
     * Same hints placed inside a panel's bottom corners, 4 px in from each side.
     */
    public static void drawKeyHintsAt(Graphics graphics, boolean showConfirm, boolean showBack, int startX, int startY, int panelWidth, int panelHeight) {
        clipToScreen(graphics);
        if (showConfirm) {
            drawImageAt(graphics, GameResources.cursorImage, 0, startX + 4, (startY + panelHeight) - 4, 36);
        }
        if (showBack) {
            drawImageAt(graphics, GameResources.nameImage, 0, (startX + panelWidth) - 4, (startY + panelHeight) - 4, 40);
        }
    }

    /**
     * Crops a 14 by 11 arrow from cellImage and puts one copy gap px left of the box and one gap
     * px right of it; reversed swaps which copy is horizontally flipped (8192).
     */
    public static void drawSideArrows(Graphics graphics, int boxX, int boxY, int boxWidth, int gap, boolean reversed) {
        drawImageClipped(graphics, GameResources.cellImage, 0, 0, 14, 11, reversed ? 8192 : 0, (boxX - 14) - gap, boxY);
        drawImageClipped(graphics, GameResources.cellImage, 0, 0, 14, 11, reversed ? 0 : 8192, boxX + boxWidth + gap, boxY);
    }

    /**
     * One arrowImage per corner, flipped with 0, horizontal, vertical or both, and anchored to the
     * matching corner (20, 24, 36, 40) so each points the same way relative to its corner.
     */
    public static void drawCorners(Graphics graphics, int x, int y, int boxWidth, int boxHeight, int inset) {
        clipToScreen(graphics);
        drawImageAt(graphics, GameResources.arrowImage, 0, x + inset, y + inset, 20);
        drawImageAt(graphics, GameResources.arrowImage, 8192, x + boxWidth - inset, y + inset, 24);
        drawImageAt(graphics, GameResources.arrowImage, 16384, x + inset, y + boxHeight - inset, 36);
        drawImageAt(graphics, GameResources.arrowImage, 24576, x + boxWidth - inset, y + boxHeight - inset, 40);
    }

    /**
     * bgImage is anchored bottom-right (40) at the box's inner bottom-right pixel.
     */
    public static void drawFramedPanel(Graphics graphics, int startX, int startY, int boxWidth, int boxHeight, int style) {
        drawStyledBox(graphics, startX, startY, boxWidth, boxHeight, style);
        drawImageAt(graphics, GameResources.bgImage, 0, startX + boxWidth - 1, startY + boxHeight - 1, 40);
    }

    /**
     * Four rounded rectangles, each inset 1 px from the last, give frame, shadow, highlight and
     * fill bands. Style 0 or any unmatched style keeps the default colours; style 2 only swaps the
     * fill to the frame colour.
     */
    public static void drawStyledBox(Graphics graphics, int startX, int startY, int boxWidth, int boxHeight, int style) {
        clipToScreen(graphics);
        int frame = 4007228;
        int shadow = 7606918;
        int highlight = 10517406;
        int fill = 14732264;
        switch (style) {
            case 1:
                frame = 4268032;
                shadow = 4053247;
                highlight = 11963924;
                fill = 15122709;
                break;
            case 2:
                fill = 4007228;
                break;
            case 3:
                frame = 4268032;
                shadow = 4053247;
                highlight = 11963924;
                fill = 4268032;
                break;
            case 4:
                frame = 3881787;
                shadow = 9473935;
                highlight = 6710886;
                fill = 3881787;
                break;
            case 5:
                frame = 38588;
                shadow = 5622761;
                highlight = 10018801;
                fill = 11858175;
                break;
        }
        drawRoundRect(graphics, startX, startY, boxWidth, boxHeight, frame);
        drawRoundRect(graphics, startX + 1, startY + 1, boxWidth - 2, boxHeight - 2, shadow);
        drawRoundRect(graphics, startX + 2, startY + 2, boxWidth - 4, boxHeight - 4, highlight);
        drawRoundRect(graphics, startX + 3, startY + 3, boxWidth - 6, boxHeight - 6, fill);
    }

    /**
     * Three overlapping fills cut the corners: the full-width rect drops 2 rows at each end, the
     * next drops 1 px on each side, and the full-height rect drops 2 columns, so each corner loses
     * a small stair of pixels.
     */
    private static void drawRoundRect(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y + 2, width, height - 4);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.fillRect(x + 2, y, width - 4, height);
    }

    public static void fadeScreen(Graphics graphics, int color, int alpha) {
        fadeRegion(graphics, 0, 0, 240, 320, color, alpha);
    }

    /**
     * Every row-buffer entry gets the same ARGB value, alpha in the top byte; drawRGB's
     * processAlpha flag blends it over the scene.
     */
    private static void fadeRegion(Graphics graphics, int x, int y, int width, int height, int color, int alpha) {
        clipToScreen(graphics);
        for (int col = 0; col < 240; col++) {
            rowBuffer[col] = (alpha << 24) | color;
        }
        // scan length 0 repeats the same row for every line
        graphics.drawRGB(rowBuffer, 0, 0, x, y, width, height, true);
    }

    /**
     * Draws a vertical scroll track 6 px wide and y2 high with a thumb whose position and size
     * come from current out of count, then "current+1 / count" below it. Negative current draws
     * nothing.
     */
    public static void drawProgressPanel(Graphics graphics, int x1, int y1, int y2, int count, int current) {
        if (current < 0) {
            return;
        }
        drawStyledBox(graphics, x1, y1, 6, y2, 0);
        // Example: y2 106, count 10, current 3 puts the thumb at y1 + 2 + 100*3/10 = y1 + 32 with
        // height 100/10 + 3 = 13.
        drawStyledBox(graphics, x1, y1 + 2 + (((y2 - 6) * 10000) * current) / count / 10000, 6, (y2 - 6) / count + 1 + 2, 5);
        drawNumber(graphics, current + 1, x1, y1 + y2, 2, 24);
        drawImageClipped(graphics, GameResources.numberedImages[2], 60, 0, 5, 7, 0, x1, y1 + y2);
        drawNumber(graphics, count, x1 + 5, y1 + y2, 2, 20);
    }

    /**
     * Clamps value to the hero's final stat in column 2+style, so the bar never overflows
     * maxWidth. The icon is row style of jqsImage in 11 px steps, and the colours are the palette
     * pair at style*2.
     */
    public static void drawStatRow(Graphics graphics, int x, int y, int heroId, int value, int maxWidth, int style) {
        if (value > GameData.finalStats[heroId][2 + style]) {
            value = GameData.finalStats[heroId][2 + style];
        }
        drawImageClipped(graphics, GameResources.jqsImage, 0, style * 11, 11, 11, 0, x, y + 1);
        drawPanel(graphics, x + 13, y, Layout.palette[style << 1], Layout.palette[(style << 1) + 1], (value * maxWidth) / GameData.finalStats[heroId][2 + style], maxWidth);
        drawImageClipped(graphics, GameResources.numberedImages[2], 60, 0, 5, 7, 0, x + 13 + ((maxWidth >> 1) - 2), y + 2);
        drawNumber(graphics, value, x + 13 + ((maxWidth >> 1) - 2), y + 2, 2, 24);
        drawNumber(graphics, GameData.finalStats[heroId][2 + style], x + 13 + ((maxWidth >> 1) - 2) + 5, y + 2, 2, 20);
    }

    /**
     * Draws two rows 12 px apart for stat columns 2 and 3, each comparing minStats against
     * finalStats, with the whole jqsImage as the icon column.
     */
    public static void drawIconRow(Graphics graphics, int startX, int startY, int heroId, int maxWidth) {
        if (heroId < 0) {
            heroId = 0;
        }
        clipToScreen(graphics);
        graphics.drawImage(GameResources.jqsImage, startX, startY + 1, 0);
        for (int tier = 0; tier < 2; tier++) {
            drawPanel(graphics, startX + 13, startY + (tier * 12), Layout.palette[tier << 1], Layout.palette[(tier << 1) + 1], (GameData.minStats[heroId][2 + tier] * maxWidth) / GameData.finalStats[heroId][2 + tier], maxWidth);
            drawImageClipped(graphics, GameResources.numberedImages[2], 60, 0, 5, 7, 0, startX + 13 + ((maxWidth >> 1) - 2), startY + 2 + (tier * 12));
            drawNumber(graphics, GameData.minStats[heroId][2 + tier], startX + 13 + ((maxWidth >> 1) - 2), startY + 2 + (tier * 12), 2, 24);
            drawNumber(graphics, GameData.finalStats[heroId][2 + tier], startX + 13 + ((maxWidth >> 1) - 2) + 5, startY + 2 + (tier * 12), 2, 20);
        }
    }

    /**
     * Returns the digit count. value 0 still draws one digit, because both loops are do-while.
     */
    public static int drawNumber(Graphics graphics, int value, int x, int y, int fontIndex, int anchor) {
        int digits = 0;
        int test = value;
        do {
            digits++;
            test /= 10;
        } while (test != 0);
        // Anchors not listed, such as 24, leave x as the right edge. Example: 305 in font 2 at
        // anchor 20 adds 3*5 to x, then draws 5, 0 and 3 moving left 5 px each, so the number
        // starts at the given x.
        switch (anchor) {
            case 0:
            case 20:
                x += digitSizes[fontIndex][2] * digits;
                break;
            case 3:
                x += (digitSizes[fontIndex][2] * digits) >> 1;
                y -= digitSizes[fontIndex][1] >> 1;
                break;
            case 6:
                x += digitSizes[fontIndex][2] * digits;
                y -= digitSizes[fontIndex][1] >> 1;
                break;
            case 10:
                y -= digitSizes[fontIndex][1] >> 1;
                break;
            case 17:
                x += (digitSizes[fontIndex][2] * digits) >> 1;
                break;
            case 33:
                x += (digitSizes[fontIndex][2] * digits) >> 1;
                y -= digitSizes[fontIndex][1];
                break;
            case 36:
                x += digitSizes[fontIndex][2] * digits;
                y -= digitSizes[fontIndex][1];
                break;
            case 40:
                y -= digitSizes[fontIndex][1];
                break;
        }
        // digits are drawn right to left, each clipped out of a horizontal digit strip
        do {
            x -= digitSizes[fontIndex][2];
            graphics.setClip(x, y, digitSizes[fontIndex][0], digitSizes[fontIndex][1]);
            // Shifts the strip left by digit times cell width so only that digit shows through the
            // clip set above.
            graphics.drawImage(GameResources.numberedImages[fontIndex], x - ((value % 10) * digitSizes[fontIndex][0]), y, 20);
            value /= 10;
        } while (value != 0);
        return digits;
    }

    /**
     * Packs the two flags into DirectGraphics flip bits: 8192 horizontal, 16384 vertical, 24576
     * both.
     */
    public static int spriteFlags(boolean mirror, boolean flip) {
        return mirror ? flip ? 24576 : 8192 :
                flip ? 16384 : 0;
    }

    public static void clipToScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
    }

    public static void clipRegion(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Trims the rectangle to the 240 by 320 screen before clipping; x -5 with width 14 becomes x 0
     * with width 9.
     */
    private static void clipToBounds(Graphics graphics, int x, int y, int width, int height) {
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (y + height > 320) {
            height = 320 - y;
        }
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (x + width > 240) {
            width = 240 - x;
        }
        clipRegion(graphics, x, y, width, height);
    }

    public static void fillScreen(Graphics graphics, int rgb) {
        clipToScreen(graphics);
        graphics.setColor(rgb);
        graphics.fillRect(0, 0, 240, 320);
    }

    public static void fillRect(Graphics graphics, int x, int y, int width, int height, int rgb) {
        clipToScreen(graphics);
        graphics.setColor(rgb);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * drawString does not take VCENTER (2), so that bit is swapped for BOTTOM (32) and y is moved
     * down by half a line, which places the text's middle at the requested y.
     */
    public static void drawText(Graphics graphics, String str, int x, int y, int anchor, int rgb) {
        if ((anchor & 2) != 0) {
            y += Layout.halfLineHeight;
            anchor = (anchor & (-3)) | 32;
        }
        graphics.setFont(Layout.defaultFont);
        graphics.setColor(rgb);
        graphics.drawString(str, x, y, anchor);
    }

    /**
     * The shadow copy is drawn first, 1 px down and right, so the main text covers it.
     */
    public static void drawShadowText(Graphics graphics, String str, int x, int y, int anchor, int rgb, int shadowRgb) {
        graphics.setFont(Layout.defaultFont);
        graphics.setColor(shadowRgb);
        graphics.drawString(str, x + 1, y + 1, anchor);
        graphics.setColor(rgb);
        graphics.drawString(str, x, y, anchor);
    }

    /**
     * Keys are cleared so the press that led here does not also dismiss the message on the next
     * frame; the frame counter restarts the opening animation.
     */
    public static void showMessage(String text, int color) {
        messageVisible = true;
        messageText = text;
        messageColor = color;
        GameState.resetKeys();
        animFrame = 0;
        animStyle = Random.randomInRange(0, 2);
    }

    /**
     * Each call draws one frame. The first four calls only draw the growing frame and return
     * before any key check, so the message can't be dismissed while it opens.
     */
    public static void drawMessage(Graphics graphics) {
        if (!messageVisible) {
            return;
        }
        if (animFrame < 4) {
            animFrame++;
            switch (animStyle) {
                case 0:
                    // Grows vertically around y 160; at frame 4 it reaches y 140 and height 40,
                    // matching the final panel.
                    drawFramedPanel(graphics, 42, 160 - (animFrame * 5), 156, animFrame * 10, 0);
                    return;
                case 1:
                    // Grows horizontally by 39 px per frame around x 120, reaching 156 px wide at
                    // frame 4.
                    drawFramedPanel(graphics, 120 - (19 * animFrame), 140, 39 * animFrame, 40, 0);
                    return;
                default:
                    drawFramedPanel(graphics, 120 - (19 * animFrame), 160 - (animFrame * 5), 39 * animFrame, animFrame * 10, 0);
                    return;
            }
        }
        drawFramedPanel(graphics, 42, 140, 156, 40, 0);
        drawText(graphics, messageText, 120, 160 - Layout.halfLineHeight, 17, messageColor);
        // On dismissal, if an action is pending, the ending of the message text chooses which
        // dialog id opens; any other text just closes the message.
        if (GameState.isPressed(196640)) {
            messageVisible = false;
            GameState.resetKeys();
            if (GameState.pendingAction) {
                if (messageText.endsWith("金币不足")) {
                    GameState.openDialog(-6, true);
                } else if (messageText.endsWith("等级不足")) {
                    GameState.openDialog(-8, true);
                } else if (messageText.endsWith("等级已到上限")) {
                    GameState.openDialog(-10, true);
                }
            }
        }
    }

    public static void drawDialog(Graphics graphics) {
        drawStyledBox(graphics, 32, 58, 176, 204, 2);
    }

    /**
     * Glyph cells are 12 by 12, so anchor shifts use 12 px per glyph; anchors not listed, such as
     * 20, keep x and y as the top-left corner.
     */
    public static void drawPixelString(Graphics graphics, short[] glyphIds, int x, int y, int color, int anchor) {
        int length = glyphIds.length;
        switch (anchor) {
            case 3:
                x -= (12 * length) >> 1;
                y -= 6;
                break;
            case 6:
                y -= 6;
                break;
            case 10:
                x -= 12 * length;
                y -= 6;
                break;
            case 17:
                x -= (12 * length) >> 1;
                break;
            case 24:
                x -= 12 * length;
                break;
            case 33:
                x -= (12 * length) >> 1;
                y -= 12;
                break;
            case 36:
                y -= 12;
                break;
            case 40:
                x -= 12 * length;
                y -= 12;
                break;
        }
        graphics.setColor(color);
        clipToScreen(graphics);
        byte[] glyph = new byte[24];
        for (int i = 0; i < length; i++) {
            // Each glyph is 24 consecutive bytes in dictionaryBytes, starting at its id times 24.
            System.arraycopy(GameResources.dictionaryBytes, glyphIds[i] * 24, glyph, 0, 24);
            drawGlyph(graphics, glyph, x + (i * 12), y);
        }
    }

    // 12 rows of 16-bit bitmaps, one pixel per set bit
    private static void drawGlyph(Graphics graphics, byte[] glyph, int drawX, int drawY) {
        // Bits are read high to low, so bit 7 of the first byte in a row is the leftmost pixel;
        // each set bit becomes a one-pixel line.
        for (int y = 0; y < 12; y++) {
            for (int byteIndex = 0; byteIndex < 2; byteIndex++) {
                for (int bit = 0; bit < 8; bit++) {
                    if ((glyph[(y * 2) + byteIndex] & (128 >> bit)) != 0) {
                        graphics.drawLine(drawX + (byteIndex * 8) + bit, drawY + y, drawX + (byteIndex * 8) + bit, drawY + y);
                    }
                }
            }
        }
    }

    /**
     * Soft-key labels sit 2 px in from the bottom-left and bottom-right screen corners.
     */
    public static void drawLabels(Graphics graphics, String leftLabel, String rightLabel, int color) {
        drawText(graphics, leftLabel, 2, 320 - 2, 36, color);
        drawText(graphics, rightLabel, 240 - 2, 320 - 2, 40, color);
    }

    /**
     * Transform 0 skips the Nokia path and uses a plain MIDP drawImage with the given anchor.
     */
    public static void drawImageAt(Graphics graphics, Image image, int transform, int destX, int destY, int alignment) {
        if (transform == 0) {
            graphics.drawImage(image, destX, destY, alignment);
        } else {
            DirectUtils.getDirectGraphics(graphics).drawImage(image, destX, destY, alignment, transform);
        }
    }

    /**
     * Clips to a cropWidth by cropHeight window at the destination, then offsets the whole image
     * so the crop region lands inside it. The clip is left set after drawing.
     */
    public static void drawImageClipped(Graphics graphics, Image image, int cropX, int cropY, int cropWidth, int cropHeight, int transform, int destX, int destY) {
        clipRegion(graphics, destX, destY, cropWidth, cropHeight);
        if (transform == 0) {
            graphics.drawImage(image, destX - cropX, destY - cropY, 0);
            return;
        }
        // mirror the source region to match the flipped image
        if ((transform & 8192) != 0) {
            // Example: in a 100 px wide image, cropX 60 with width 5 becomes 35 once the image is
            // mirrored.
            cropX = image.getWidth() - cropX - cropWidth;
        }
        if ((transform & 16384) != 0) {
            cropY = image.getHeight() - cropY - cropHeight;
        }
        DirectUtils.getDirectGraphics(graphics).drawImage(image, destX - cropX, destY - cropY, 0, transform);
    }

    /**
     * Same as drawImageClipped, but the window is trimmed to the screen first, so crops partly
     * off-screen still get a valid clip.
     */
    public static void drawImageClippedAt(Graphics graphics, Image image, int cropX, int cropY, int cropWidth, int cropHeight, int transform, int destX, int destY) {
        clipToBounds(graphics, destX, destY, cropWidth, cropHeight);
        if (transform == 0) {
            graphics.drawImage(image, destX - cropX, destY - cropY, 0);
            return;
        }
        if ((transform & 8192) != 0) {
            cropX = image.getWidth() - cropX - cropWidth;
        }
        if ((transform & 16384) != 0) {
            cropY = image.getHeight() - cropY - cropHeight;
        }
        DirectUtils.getDirectGraphics(graphics).drawImage(image, destX - cropX, destY - cropY, 0, transform);
    }
}
