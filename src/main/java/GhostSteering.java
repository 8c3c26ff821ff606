/**
 * Moves sprites on a grid of 16-pixel tiles so they do not pass through other sprites or blocked
 * tiles, and reports what they touch. steerAndMove runs the sprite pass first: outside ghost mode
 * checkObstacles reports hit types to GameState.setTarget and pushes the mover out of the first
 * solid sprite in its way, while in ghost mode sprites are only reported. If no push happened,
 * checkWalls dispatches on stateId to one of four tile handlers that snap the sprite to a tile
 * edge and may slide it 2 pixels around a corner. Those slides call checkObstacles again with
 * sidestepping set, which keeps the recursion to one level. The static bound fields are shared
 * scratch state that checkWalls and the sidestep methods load before any wall handler runs.
 * reactAll is a separate pass in which hostile sprites close in on the given sprite and may switch
 * to scene 7, and collectibles report contact.
 */
public final class GhostSteering
{
    /**
     * Scratch copies of the mover's edges. checkWalls, both sidestep methods, overlaps and
     * checkObstacle write them; the four checkWall handlers read them instead of asking the
     * sprite, so they must hold that sprite's current edges when a handler starts. Every call into
     * overlaps or checkObstacle overwrites them.
     */
    private static int boundLeft;
    private static int boundTop;
    private static int boundBottom;
    private static int boundRight;
    /**
     * Edges of the sprite being tested against, filled by overlaps and checkObstacle and read only
     * within the same call.
     */
    private static int otherLeft;
    private static int otherTop;
    private static int otherBottom;
    private static int otherRight;

    /*
     * Result of the latest findHitType() call, kept until it is handed
     * to GameState.setTarget().
     */
    private static int lastHit;

    /**
     * True only when frameIndex is even and the area has a non-zero width: frameIndex 4 with
     * areaLeft 10 and areaRight 26 gives true, while frameIndex 3, or areaLeft equal to areaRight,
     * gives false.
     */
    public static boolean isAlignedToTile( Sprite sprite )
    {
        if ( ( sprite.frameIndex % 2 == 0 ) &&
                ( sprite.getAreaLeft() != sprite.getAreaRight() ) )
            return true;
        else
            return false;
    }

    /**
     * Resolves collisions of a walking sprite with other sprites and then
     * with the walls ahead. In ghost mode other sprites are only reported
     * as targets.
     */
    public static boolean steerAndMove( Sprite sprite, int moveStep )
    {
        if ( !GameState.ghostMode )
        {
            // stateId serves as the direction code (0 to 3) and moveStep as the push tolerance; a
            // push ends the call with true, so walls are not tested after the sprite was moved.
            if ( checkObstacles( sprite, sprite.stateId, moveStep, false ) )
                return true;
        }
        else
        {
            // No sprite blocks in ghost mode. The loop does not stop at the first hit, so several
            // targets can be reported in one call. Indices below 4 are never examined here or in
            // any other loop of this class.
            for ( int i = 4; i < GameResources.spriteCount; i++ )
            {
                lastHit = findHitType( sprite, GameResources.sprites[i] );
                if ( lastHit != -1 )
                    GameState.setTarget( i, lastHit );
            }
        }

        // Reached in ghost mode or when no sprite pushed the mover; the result tells whether a
        // wall handler repositioned it.
        return checkWalls( sprite, moveStep );
    }

    /**
     * Lets every hostile or collectible sprite react to the given one;
     * stops at the first that reports a hit.
     */
    public static void reactAll( Sprite sprite )
    {
        // The first react that returns true ends the pass, so sprites after it are neither drawn
        // in, ticked nor moved this call.
        for ( int i = 4; i < GameResources.spriteCount; i++ )
            if ( react( sprite, GameResources.sprites[i] ) )
                return;
    }

    /**
     * Draws an overlapping hostile sprite toward the given one; on
     * actual contact the game switches to state 7.
     */
    private static boolean react( Sprite sprite1, Sprite sprite2 )
    {
        // Collectibles take their own path and never reach the hostile logic, even when also
        // flagged hostile.
        if ( sprite2.collectible )
            return collect( sprite1, sprite2 );

        if ( !sprite2.hostile )
            return false;

        // A stopped hostile sprite only counts toward its return home and is never pushed or hit.
        if ( !sprite2.isActive() )
        {
            sprite2.tickTimer();
            return false;
        }

        // Does the area of the other sprite overlap this sprite's bounds?
        if ( sprite2.getAreaLeft() < sprite1.getRight() &&
                sprite2.getAreaTop() < sprite1.getBottom() &&
                sprite2.getAreaRight() > sprite1.getLeft() &&
                sprite2.getAreaBottom() > sprite1.getTop() )
        {
            // Moves the other sprite 3 pixels per axis toward the centre of this one, so a hostile
            // this close closes in. It does not move on an axis where the two centres are equal.
            if ( sprite2.posX > sprite1.posX )
                sprite2.moveX( -3 );
            else if ( sprite2.posX < sprite1.posX )
                sprite2.moveX( 3 );

            // Example: sprite2 at (100, 40) and sprite1 at (90, 40) leaves sprite2 at (97, 40),
            // with no vertical move because the y positions match.
            if ( sprite2.posY > sprite1.posY )
                sprite2.moveY( -3 );
            else if ( sprite2.posY < sprite1.posY )
                sprite2.moveY( 3 );

            // Marks the sprite as pushed. Once the areas stop overlapping, the stepCounter -1 case
            // below calls moveTowardHome().
            sprite2.stepCounter = -1;

            // Are the two sprites actually touching?
            if ( sprite2.getLeft() < sprite1.getAreaRight() &&
                    sprite2.getTop() < sprite1.getAreaBottom() &&
                    sprite2.getRight() > sprite1.getAreaLeft() &&
                    sprite2.getBottom() > sprite1.getAreaTop() )
            {
                // Contact records the sprite's level base for the enemies, deactivates it and switches to state 7.
                // Returning true ends the loop in reactAll.
                BattleScreen.levelBase = sprite2.levelBase;
                sprite2.setStopped( false );

                Sounds.startFlashAnim( sprite2, (byte) 0 );
                GameState.hitFlag = true;
                // The scene change is requested only on contact; being drawn in without touching
                // changes no global state.
                GameState.changeScene ( 7 );

                return true;
            }
            else
                return false;
        }
        else
        {
            // Any stepCounter other than -1 or 0 is left untouched while the sprites are apart.
            switch ( sprite2.stepCounter )
            {
                case -1:
                {
                    // Reached when the sprite was drawn in on an earlier pass and the areas no
                    // longer overlap.
                    sprite2.moveTowardHome();
                    break;
                }

                case 0:
                {
                    // While the areas overlap this call is skipped, so a hostile in range moves
                    // only by the 3-pixel pull.
                    sprite2.updateMovement();
                    break;
                }

                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Handles contact with a collectible sprite.
     */
    private static boolean collect( Sprite sprite1, Sprite sprite2 )
    {
        // An inactive collectible neither moves nor reports anything.
        if ( !sprite2.isActive() )
            return false;

        // Check if one is touching the other
        if ( sprite2.getAreaLeft() < sprite1.getRight() &&
                sprite2.getAreaTop() < sprite1.getBottom() &&
                sprite2.getAreaRight() > sprite1.getLeft() &&
                sprite2.getAreaBottom() > sprite1.getTop() )
        {
            // Only paramE 0 is special: in ghost mode such a collectible is ignored even while
            // overlapping. Any other paramE, and paramE 0 outside ghost mode, falls through to the
            // default and on to the cue check.
            switch ( sprite2.paramE )
            {
                case 0:
                {
                    if ( GameState.ghostMode )
                        return false;
                }

                default:
                    break;
            }

            // The cue's event runs only if canSpend allows it, but the overlap is reported as a hit
            // either way.
            if ( GameState.canSpend( sprite2.extraParam ) )
                Sounds.finishByCue( sprite2.extraParam );

            return true;
        }
        else // One is not touching the other
        {
            // A collectible moves only while apart, so one in contact stays put for that pass.
            sprite2.updateMovement();
            return false;
        }
    }

    /**
     * Returns the hit type of another sprite overlapping the given one
     * (64, 8 or 32), or -1 if there is none.
     */
    public static int findHitType( Sprite sprite1, Sprite sprite2 )
    {
        // Only solid sprites or zones can produce a hit.
        if ( !sprite2.visible && !sprite2.zone )
            return -1;

        // Skip hostile, dying and removed sprites
        if ( sprite2.hostile || sprite2.hidden || sprite2.grounded )
            return -1;

        // Filter out objects with empty bounding boxes
        if ( sprite2.getAreaLeft() == sprite2.getAreaRight() )
            return -1;

        // Check if both are touching
        if ( sprite2.getAreaLeft() < sprite1.getRight() &&
                sprite2.getAreaTop() < sprite1.getBottom() &&
                sprite2.getAreaRight() > sprite1.getLeft() &&
                sprite2.getAreaBottom() > sprite1.getTop() )
        {
            // Zone is tested before fixed and chest, so a sprite that is also fixed or a chest
            // gives 64 or -1, never 8 or 32. Example: paramD 3 with currentStage 2 returns -1 even
            // if canSpend would pass; stage 3 or more still needs canSpend to return true.
            if ( sprite2.zone )
            {
                // paramE 0 zones are ignored in ghost mode; other values fall through to the stage
                // and spend checks.
                switch ( sprite2.paramE )
                {
                    case 0:
                    {
                        if ( GameState.ghostMode )
                            return -1;
                    }

                    default:
                        break;
                }

                // Both the stage threshold (paramD) and canSpend must pass; otherwise an
                // overlapping zone reports nothing.
                if ( GameState.currentStage >= sprite2.paramD &&
                        GameState.canSpend( sprite2.extraParam ) )
                    return 64;
                else
                    return -1;
            }
            else if ( sprite2.fixed )
                return 8;
            else if ( sprite2.chest )
                return 32;
            else
                return -1;
        }
        else // Both are not touching
            return -1;
    }

    /**
     * Tests the sprite against other solid sprites and the tile it
     * stands on.
     */
    public static boolean isBlocked( Sprite sprite )
    {
        // Stops at the first overlapping solid sprite. Each overlaps call rewrites the shared
        // bound fields, so a wall handler must not rely on them after isBlocked.
        for ( int i = 4; i < GameResources.spriteCount; i++ )
            if ( overlaps( sprite, GameResources.sprites[i] ) )
                return true;

        // Environment tile collisions
        if ( isClosedTile( Camera.tileAt( sprite.posX >> 4, sprite.posY >> 4 ) ) )
            return true;

        // Reached only when no sprite overlaps and the tile under (posX >> 4, posY >> 4) is
        // neither 0 nor -2; e.g. position (37, 70) reads column 2, row 4. The shift rounds down,
        // so -5 maps to -1. Tiles that block only some directions, or are 9 and above, count as
        // free here.
        return false;
    }

    /**
     * Rectangle test between the bounds of a sprite and another solid sprite.
     */
    private static boolean overlaps( Sprite sprite1, Sprite sprite2 )
    {
        if ( !sprite2.visible )
            return false;

        // Hostile sprites and zones never block movement, even when solid.
        if ( sprite2.hostile || sprite2.zone )
            return false;

        // Store the bounds of both sprites
        boundLeft = sprite1.getLeft();
        boundTop = sprite1.getTop();

        boundRight = sprite1.getRight();
        boundBottom = sprite1.getBottom();

        // Uses the other sprite's bounds, not its area as findHitType and react do.
        otherLeft = sprite2.getLeft();
        otherTop = sprite2.getTop();

        otherRight = sprite2.getRight();
        otherBottom = sprite2.getBottom();

        // Filter out objects with empty bounding boxes
        if ( otherLeft == otherRight )
            return false;

        // Strict comparisons mean boxes that only share an edge do not overlap: otherLeft 32 with
        // boundRight 32 gives false, while 31 gives true if the other axes also overlap.
        if ( otherLeft < boundRight &&
                otherTop < boundBottom &&
                otherRight > boundLeft &&
                otherBottom > boundTop )
        {
            return true;
        }
        else
            return false;
    }

    /**
     * Reports hits to GameState and pushes the sprite out of the first
     * solid sprite in its way.
     */
    private static boolean checkObstacles( Sprite sprite1, byte direction, int wallThreshold, boolean sidestepping )
    {
        // The hit report and the push test run in the same pass, so sprites after the first one
        // that pushes are not reported in this call.
        for ( int i = 4; i < GameResources.spriteCount; i++ )
        {
            lastHit = findHitType( sprite1, GameResources.sprites[i] );
            if ( lastHit != -1 )
                GameState.setTarget( i, lastHit );

            if ( checkObstacle( sprite1, GameResources.sprites[i], direction, wallThreshold, sidestepping ) )
                return true;
        }

        return false;
    }

    /**
     * Pushes the sprite back out of another solid sprite it walked into,
     * unless a wall lies beyond, and optionally sidesteps afterwards.
     */
    private static boolean checkObstacle( Sprite sprite1, Sprite sprite2, byte direction, int wallThreshold, boolean sidestepping )
    {
        if ( !sprite2.visible )
            return false;

        if ( sprite2.hostile || sprite2.zone )
            return false;

        // Store the bounds of both sprites
        boundLeft = sprite1.getLeft();
        boundTop = sprite1.getTop();

        boundRight = sprite1.getRight();
        boundBottom = sprite1.getBottom();

        otherLeft = sprite2.getLeft();
        otherTop = sprite2.getTop();

        otherRight = sprite2.getRight();
        otherBottom = sprite2.getBottom();

        // Filter out objects with empty bounding boxes
        if ( otherLeft == otherRight )
            return false;

        // Any direction outside 0 to 3 returns false without moving the sprite.
        switch ( direction )
        {
            case 0: // Walking up
            {
                // Before any push, the tiles in the mover's left and right columns at the row
                // holding the obstacle's bottom edge are tested; if either blocks upward movement
                // this obstacle is skipped and the loop in checkObstacles moves on.
                if ( isUpBlocked( Camera.tileAt( boundLeft >> 4, otherBottom >> 4 ) ) ||
                        isUpBlocked( Camera.tileAt( boundRight >> 4, otherBottom >> 4 ) ) )
                {
                    return false;
                }

                // The obstacle's bottom must lie less than wallThreshold pixels above the mover's
                // top (a negative gap, where the boxes already overlap, also passes), and the
                // boxes must overlap horizontally. Example: boundTop 40, otherBottom 38, threshold
                // 4 gives gap 2; with posY 48, setY(38 + 8 + 1) = 47 keeps the posY-to-top offset
                // of 8, so the top lands on 39.
                if ( boundTop - otherBottom < wallThreshold &&
                        otherLeft < boundRight &&
                        otherTop < boundBottom &&
                        otherRight > boundLeft )
                {
                    // Place the sprite right below the obstacle
                    sprite1.setY( otherBottom + ( sprite1.posY - boundTop ) + 1 );

                    // Sidestep calls pass sidestepping as true, which stops this recursion after
                    // one level.
                    if ( !sidestepping )
                        sidestepHorizontally( sprite1, sprite2 );

                    return true;
                }

                break;
            }

            case 1: // Walking down
            {
                // Same guard as the upward case, using the row of the obstacle's top edge and
                // isDownBlocked.
                if ( isDownBlocked( Camera.tileAt( boundLeft >> 4, otherTop >> 4 ) ) ||
                        isDownBlocked( Camera.tileAt( boundRight >> 4, otherTop >> 4 ) ) )
                {
                    return false;
                }

                // Mirror of the upward test: the gap is otherTop minus boundBottom, and the
                // mover's bottom lands one pixel above otherTop; otherTop 64, boundBottom 62, posY
                // 54 gives setY(64 - 8 - 1) = 55, bottom 63.
                if ( otherTop - boundBottom < wallThreshold &&
                        otherLeft < boundRight &&
                        otherRight > boundLeft &&
                        otherBottom > boundTop )
                {
                    sprite1.setY( otherTop + ( sprite1.posY - boundBottom ) - 1 );

                    if ( !sidestepping )
                        sidestepHorizontally( sprite1, sprite2 );

                    return true;
                }

                break;
            }

            case 2: // Walking left
            {
                // Horizontal guard: the tiles in the obstacle's right-edge column, in the mover's
                // top and bottom rows, are tested with isLeftBlocked.
                if ( isLeftBlocked( Camera.tileAt( otherRight >> 4, boundTop >> 4 ) ) ||
                        isLeftBlocked( Camera.tileAt( otherRight >> 4, boundBottom >> 4 ) ) )
                {
                    return false;
                }

                // After the push the left edge sits at otherRight + 1; the slide is vertical
                // because the blocked motion was horizontal.
                if ( boundLeft - otherRight < wallThreshold &&
                        otherLeft < boundRight &&
                        otherTop < boundBottom &&
                        otherBottom > boundTop )
                {
                    sprite1.setX( otherRight + ( sprite1.posX - boundLeft ) + 1 );

                    if ( !sidestepping )
                        sidestepVertically( sprite1, sprite2 );

                    return true;
                }

                break;
            }

            case 3: // Walking to the right
            {
                // Guard on the obstacle's left-edge column with isRightBlocked.
                if ( isRightBlocked( Camera.tileAt( otherLeft >> 4, boundTop >> 4 ) ) ||
                        isRightBlocked( Camera.tileAt( otherLeft >> 4, boundBottom >> 4 ) ) )
                {
                    return false;
                }

                if ( otherLeft - boundRight < wallThreshold &&
                        otherTop < boundBottom &&
                        otherRight > boundLeft &&
                        otherBottom > boundTop )
                {
                    // Puts the right edge at otherLeft - 1, keeping the posX-to-right offset.
                    sprite1.setX( otherLeft + ( sprite1.posX - boundRight ) - 1 );

                    if ( !sidestepping )
                        sidestepVertically( sprite1, sprite2 );

                    return true;
                }

                break;
            }

            default:
                break;
        }

        return false;
    }

    /**
     * Wall-strafing heuristic for vertical walking.
     */
    private static void sidestepHorizontally( Sprite sprite1, Sprite sprite2 )
    {
        // Store the sprite's bounds
        boundLeft = sprite1.getLeft();
        boundTop = sprite1.getTop();

        boundRight = sprite1.getRight();
        boundBottom = sprite1.getBottom();

        // A mover with greater posX than the obstacle tries right, otherwise left, so equal
        // positions go left. The bounds were reloaded because the push just moved the sprite and
        // the wall handler reads them. A push back from another sprite ends the try; otherwise the
        // wall handler either snaps the sprite itself and returns true, or returns false and the
        // 2-pixel step is taken.
        if ( sprite1.posX > sprite2.posX )
        {
            if ( checkObstacles( sprite1, (byte) 3, 2, true ) )
                return;
            else
            {
                if ( !checkWallRight( sprite1, 2 ) )
                    sprite1.moveX( 2 );
            }
        }
        else
        {
            if ( checkObstacles( sprite1, (byte) 2, 2, true ) )
                return;
            else
            {
                if ( !checkWallLeft( sprite1, 2 ) )
                    sprite1.moveX( -2 );
            }
        }
    }

    /**
     * Wall-strafing heuristic for horizontal walking.
     */
    private static void sidestepVertically( Sprite sprite1, Sprite sprite2 )
    {
        // Store the sprite's bounds
        boundLeft = sprite1.getLeft();
        boundTop = sprite1.getTop();

        boundRight = sprite1.getRight();
        boundBottom = sprite1.getBottom();

        // Greater posY than the obstacle tries down, otherwise up, with the same order of checks
        // as the horizontal version.
        if ( sprite1.posY > sprite2.posY )
        {
            if ( checkObstacles( sprite1, (byte) 1, 2, true ) )
                return;
            else
            {
                if ( !checkWallDown( sprite1, 2 ) )
                    sprite1.moveY( 2 );
            }
        }
        else
        {
            if ( checkObstacles( sprite1, (byte) 0, 2, true ) )
                return;
            else
            {
                if ( !checkWallUp( sprite1, 2 ) )
                    sprite1.moveY( -2 );
            }
        }
    }

    /**
     * Resolves wall collisions in the sprite's walking direction.
     */
    private static boolean checkWalls( Sprite sprite, int moveStep )
    {
        // Invisible sprites never collide with tiles.
        if ( !sprite.visible )
            return false;

        boundLeft = sprite.getLeft();
        boundTop = sprite.getTop();

        boundRight = sprite.getRight();
        boundBottom = sprite.getBottom();

        // stateId values outside 0 to 3 fall through to false.
        switch ( sprite.stateId )
        {
            case 0: // Walking up
                return checkWallUp( sprite, moveStep );
            case 1: // Walking down
                return checkWallDown( sprite, moveStep );
            case 2: // Walking left
                return checkWallLeft( sprite, moveStep );
            case 3: // Walking right
                return checkWallRight( sprite, moveStep );
        }

        return false;
    }

    /**
     * Environment/wall interaction handler for upwards movement.
     */
    private static boolean checkWallUp( Sprite sprite, int moveStep )
    {
        int currentRow;
        int currentCol;
        int limitCompensation;
        byte tile;

        // Only the column holding posX is tested head-on; the edge columns are handled in the
        // corner branch below.
        currentRow = boundTop >> 4;
        currentCol = sprite.posX >> 4;

        // For setting the correct position offset
        limitCompensation = ( currentRow << 4 ) - boundTop + 1;

        // limitCompensation moves the top edge to the row's first pixel plus one: boundTop 37 in
        // row 2 gives 32 - 37 + 1 = -4. With moveStep 3, -4 <= -3 means the top is still 3 or more
        // pixels from that line and nothing is checked; boundTop 34 gives -1 and the tile above is
        // examined.
        if ( limitCompensation <= -moveStep )
            return false;

        tile = Camera.tileAt( currentCol, currentRow - 1 );
        // Codes 9 and above stop the sprite in every mode; the cue gets the tile code, and in
        // ghost mode moveParty gets direction 0.
        if ( isSolidTile( tile ) )
        {
            sprite.moveY( limitCompensation );

            if ( GameState.ghostMode )
                GameData.moveParty( (byte) 0, false );

            Sounds.activateByCue( tile );
            return true;
        }
        else
        {
            if ( GameState.ghostMode ) // Ignore all edges
            {
                // In ghost mode only codes -2 and below stop the sprite, with no cue and no corner
                // sliding.
                if ( isWallTile( tile ) )
                {
                    sprite.moveY( limitCompensation );
                    return true;
                }
                else
                    return false;
            }

            if ( isUpBlocked( tile ) )
            {
                sprite.moveY( limitCompensation );

                // The right side counts as closed if the tile to the right blocks rightward or the
                // tile above-right blocks upward. If the left side is closed too the sprite stays;
                // otherwise it slides left. With the right side open it slides right, so right is
                // tried first.
                if ( isRightBlocked( Camera.tileAt( currentCol + 1, currentRow ) ) ||
                     isUpBlocked( Camera.tileAt( currentCol + 1, currentRow - 1 ) ) )
                {
                    if ( isLeftBlocked( Camera.tileAt( currentCol - 1, currentRow ) ) ||
                            isUpBlocked( Camera.tileAt( currentCol - 1, currentRow - 1 ) ) )
                    {
                        return true;
                    }

                    // The slide is skipped if a sprite on the left pushes the mover; true is
                    // returned either way because the snap already happened.
                    if ( !checkObstacles( sprite, (byte) 2, 2, true ) )
                        sprite.moveX( -2 );

                    return true;
                }

                if ( !checkObstacles( sprite, (byte) 3, 2, true ) )
                    sprite.moveX( 2 );

                return true;
            }
            else
            {
                // The tile ahead is open. When the edges fall in two different columns, posX's
                // column decides which neighbour to test, and a blocked tile above the other
                // column pulls the sprite back out of it.
                currentCol = boundLeft >> 4;
                if ( currentCol != ( boundRight >> 4 ) )
                {
                    currentCol = sprite.posX >> 4;

                    if ( currentCol == ( boundLeft >> 4 ) )
                    {
                        if ( isUpBlocked( Camera.tileAt( currentCol + 1, currentRow - 1 ) ) )
                        {
                            sprite.moveY( limitCompensation );
                            // Moves the right edge to the last pixel of posX's column: column 2
                            // with boundRight 50 gives 48 - 50 - 1 = -3, right edge 47.
                            sprite.moveX( ( ( currentCol + 1 ) << 4 ) - boundRight - 1 );

                            // The result is ignored; this pass only resolves sprites near the new
                            // position and reports hits.
                            checkObstacles( sprite, (byte) 2, 2, true );

                            return true;
                        }
                    }
                    else
                    {
                        if ( isUpBlocked( Camera.tileAt( currentCol - 1, currentRow - 1 ) ) )
                        {
                            sprite.moveY( limitCompensation );
                            // Moves the left edge to the column's first pixel plus one: column 3
                            // with boundLeft 46 gives 48 - 46 + 1 = 3, left edge 49.
                            sprite.moveX( ( currentCol << 4 ) - boundLeft + 1 );

                            checkObstacles( sprite, (byte) 3, 2, true );

                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Environment/wall interaction handler for downwards movement.
     */
    private static boolean checkWallDown( Sprite sprite, int moveStep )
    {
        int currentRow;
        int currentCol;
        int limitCompensation;
        byte tile;

        currentRow = boundBottom >> 4;
        currentCol = sprite.posX >> 4;

        // Puts the bottom edge on the row's last pixel: boundBottom 45 in row 2 gives 48 - 45 - 1
        // = 2. A value of moveStep or more returns false, e.g. moveStep 3 with boundBottom 40
        // gives 7.
        limitCompensation = ( ( currentRow + 1 ) << 4 ) - boundBottom - 1;
        if ( limitCompensation >= moveStep )
            return false;

        tile = Camera.tileAt( currentCol, currentRow + 1 );
        if ( isSolidTile( tile ) )
        {
            sprite.moveY( limitCompensation );

            // moveParty gets direction 1, matching this handler.
            if ( GameState.ghostMode )
                GameData.moveParty( (byte) 1, false );

            Sounds.activateByCue( tile );
            return true;
        }
        else
        {
            if ( GameState.ghostMode ) // Ignore all edges
            {
                if ( isWallTile( tile ) )
                {
                    sprite.moveY( limitCompensation );
                    return true;
                }
                else
                    return false;
            }

            if ( isDownBlocked( tile ) )
            {
                sprite.moveY( limitCompensation );

                // Same corner logic as the upward handler, testing the row below with
                // isDownBlocked; the neighbours in the current row still use isRightBlocked and
                // isLeftBlocked.
                if ( isRightBlocked( Camera.tileAt( currentCol + 1, currentRow ) ) ||
                     isDownBlocked( Camera.tileAt( currentCol + 1, currentRow + 1 ) ) )
                {
                    if ( isLeftBlocked( Camera.tileAt( currentCol - 1, currentRow ) ) ||
                            isDownBlocked( Camera.tileAt( currentCol - 1, currentRow + 1 ) ) )
                    {
                        return true;
                    }

                    if ( !checkObstacles( sprite, (byte) 2, 2, true ) )
                        sprite.moveX( -2 );

                    return true;
                }

                if ( !checkObstacles( sprite, (byte) 3, 2, true ) )
                    sprite.moveX( 2 );

                return true;
            }
            else
            {
                currentCol = boundLeft >> 4;
                if ( currentCol != ( boundRight >> 4 ) )
                {
                    currentCol = sprite.posX >> 4;

                    if ( currentCol == ( boundLeft >> 4 ) )
                    {
                        if ( isDownBlocked( Camera.tileAt( currentCol + 1, currentRow + 1 ) ) )
                        {
                            sprite.moveY( limitCompensation );
                            // Right edge to the last pixel of posX's column, as in the upward
                            // handler.
                            sprite.moveX( ( ( currentCol + 1 ) << 4 ) - boundRight - 1 );

                            checkObstacles( sprite, (byte) 2, 2, true );

                            return true;
                        }
                    }
                    else
                    {
                        if ( isDownBlocked( Camera.tileAt( currentCol - 1, currentRow + 1 ) ) )
                        {
                            sprite.moveY( limitCompensation );
                            sprite.moveX( ( currentCol << 4 ) - boundLeft + 1 );

                            checkObstacles( sprite, (byte) 3, 2, true );

                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Environment/wall interaction handler for leftwards walking.
     */
    private static boolean checkWallLeft( Sprite sprite, int moveStep )
    {
        int currentRow;
        int currentCol;
        int limitCompensation;
        byte tile;

        currentCol = boundLeft >> 4;
        currentRow = sprite.posY >> 4;

        // Set the correct position offset
        limitCompensation = ( currentCol << 4 ) - boundLeft + 1;
        // The left edge goes to the column's first pixel plus one: boundLeft 37 in column 2 gives
        // -4, and with moveStep 3 that is -3 or less, so false is returned.
        if ( limitCompensation <= -moveStep )
            return false;
        tile = Camera.tileAt( currentCol - 1, currentRow );
        if ( isSolidTile( tile ) )
        {
            sprite.moveX( limitCompensation );

            if ( GameState.ghostMode )
                GameData.moveParty( (byte) 2, false );

            Sounds.activateByCue( tile );
            return true;
        }

        else
        {
            if ( GameState.ghostMode ) // Ignore all edges
            {
                if ( isWallTile( tile ) )
                {
                    sprite.moveX( limitCompensation );
                    return true;
                }
                else
                    return false;
            }
        }
        // Reached only outside ghost mode with a tile below 9, since both earlier paths return.
        if ( isLeftBlocked( tile ) )
        {
            sprite.moveX( limitCompensation );
            // The lower side counts as closed if the tile below-left blocks leftward or the tile
            // below blocks downward. Both sides closed keeps the sprite still, only the lower
            // closed slides it up, and otherwise it slides down.
            if ( isLeftBlocked( Camera.tileAt( currentCol - 1, currentRow + 1 ) ) ||
                    isDownBlocked( Camera.tileAt( currentCol, currentRow + 1 ) ) )
            {
                if ( isLeftBlocked( Camera.tileAt( currentCol - 1, currentRow - 1 ) ) ||
                        isUpBlocked( Camera.tileAt( currentCol, currentRow - 1 ) ) )
                {
                    return true;
                }

                if ( !checkObstacles( sprite, (byte) 0, 2, true ) )
                    sprite.moveY( -2 );

                return true;
            }

            if ( !checkObstacles( sprite, (byte) 1, 2, true ) )
                sprite.moveY( 2 );

            return true;
        }
        else
        {
            // For a sprite spanning two rows, a blocked tile to the left of the other row pulls it
            // back into posY's row.
            currentRow = boundTop >> 4;
            if ( currentRow != ( boundBottom >> 4 ) )
            {
                currentRow = sprite.posY >> 4;

                if ( currentRow == ( boundTop >> 4 ) )
                {
                    if ( isLeftBlocked( Camera.tileAt( currentCol - 1, currentRow + 1 ) ) )
                    {
                        sprite.moveX( limitCompensation );
                        // Bottom edge to the row's last pixel: row 2 with boundBottom 50 gives 48
                        // - 50 - 1 = -3, bottom 47.
                        sprite.moveY( ( ( currentRow + 1 ) << 4 ) - boundBottom - 1 );

                        checkObstacles( sprite, (byte) 0, 2, true );

                        return true;
                    }
                }
                else
                {
                    if ( isLeftBlocked( Camera.tileAt( currentCol - 1, currentRow - 1 ) ) )
                    {
                        sprite.moveX( limitCompensation );
                        // Top edge to the row's first pixel plus one: row 3 with boundTop 46 gives
                        // 3, top 49.
                        sprite.moveY( ( currentRow << 4 ) - boundTop + 1 );

                        checkObstacles( sprite, (byte) 1, 2, true );

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Environment/wall interaction handler for rightwards walking.
     */
    private static boolean checkWallRight( Sprite sprite, int moveStep )
    {
        int currentRow;
        int currentCol;
        int limitCompensation;
        byte tile;

        currentCol = boundRight >> 4;
        currentRow = sprite.posY >> 4;

        // For setting the correct position offset
        limitCompensation = ( ( currentCol + 1 ) << 4 ) - boundRight - 1;
        // Right edge to the column's last pixel: boundRight 45 in column 2 gives 48 - 45 - 1 = 2,
        // below moveStep 3, so column 3 is examined.
        if ( limitCompensation >= moveStep )
            return false;

        tile = Camera.tileAt( currentCol + 1, currentRow );
        if ( isSolidTile( tile ) )
        {
            sprite.moveX( limitCompensation );

            if ( GameState.ghostMode )
                GameData.moveParty( (byte) 3, false );

            Sounds.activateByCue( tile );
            return true;
        }
        else
        {
            if ( GameState.ghostMode ) // Ignore all edges
            {
                if ( isWallTile( tile ) )
                {
                    sprite.moveX( limitCompensation );
                    return true;
                }
                else
                    return false;
            }
        }
        // Mirror of the leftward handler with isRightBlocked, and it also slides down when the
        // lower side is open.
        if ( isRightBlocked( tile ) )
        {
            sprite.moveX( limitCompensation );

            if ( isRightBlocked( Camera.tileAt( currentCol + 1, currentRow + 1 ) ) ||
                    isDownBlocked( Camera.tileAt( currentCol, currentRow + 1 ) ) )
            {
                if ( isRightBlocked( Camera.tileAt( currentCol + 1, currentRow - 1 ) ) ||
                        isUpBlocked( Camera.tileAt( currentCol, currentRow - 1 ) ) )
                {
                    return true;
                }

                if ( !checkObstacles( sprite, (byte) 0, 2, true ) )
                    sprite.moveY( -2 );

                return true;
            }

            if ( !checkObstacles( sprite, (byte) 1, 2, true ) )
                sprite.moveY( 2 );

            return true;
        }
        else
        {
            currentRow = boundTop >> 4;
            if ( currentRow != ( boundBottom >> 4 ) )
            {
                currentRow = sprite.posY >> 4;

                if ( currentRow == ( boundTop >> 4 ) )
                {
                    if ( isRightBlocked( Camera.tileAt( currentCol + 1, currentRow + 1 ) ) )
                    {
                        sprite.moveX( limitCompensation );
                        sprite.moveY( ( ( currentRow + 1 ) << 4 ) - boundBottom - 1 );

                        checkObstacles( sprite, (byte) 0, 2, true );

                        return true;
                    }
                }
                else
                {
                    if ( isRightBlocked( Camera.tileAt( currentCol + 1, currentRow - 1 ) ) )
                    {
                        sprite.moveX( limitCompensation );
                        sprite.moveY( ( currentRow << 4 ) - boundTop + 1 );

                        checkObstacles( sprite, (byte) 1, 2, true );

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /* Environment collision checking routines start here. */

    /**
     * Tile codes of 9 and above are solid.
     */
    private static boolean isSolidTile( byte tile )
    {
        if ( tile >= 9 )
            return true;
        else
            return false;
    }

    /**
     * Tile codes 0 and -2.
     */
    private static boolean isClosedTile( byte tile )
    {
        if ( ( tile == 0 ) || ( tile == -2 ) )
            return true;
        else
            return false;
    }

    /**
     * Tile codes of -2 and below; these are the only walls in ghost mode.
     */
    private static boolean isWallTile( byte tile )
    {
        // Tile -2 belongs to both this set and isClosedTile.
        if ( tile <= -2 )
            return true;
        else
            return false;
    }

    /**
     * Tile codes that stop upward movement.
     */
    private static boolean isUpBlocked( byte tile )
    {
        // Codes 0 and -2 appear in all four direction sets, so they block every way, as in
        // isClosedTile.
        switch ( tile )
        {
            case 6:
            case 7:
            case 0:
            case -2:
            case 3:
                return true;
            default:
                return false;
        }
    }

    /**
     * Tile codes that stop downward movement.
     */
    private static boolean isDownBlocked( byte tile )
    {
        switch ( tile )
        {
            case 0:
            case 1:
            case -2:
            case 5:
            case 8:
                return true;
            default:
                return false;
        }
    }

    /**
     * Tile codes that stop leftward movement.
     */
    private static boolean isLeftBlocked( byte tile )
    {
        // Codes 9 and above appear in none of the direction sets; the handlers catch them earlier
        // with isSolidTile.
        switch ( tile )
        {
            case 0:
            case -2:
            case 4:
            case 7:
            case 8:
                return true;
            default:
                return false;
        }
    }

    /**
     * Tile codes that stop rightward movement.
     */
    private static boolean isRightBlocked( byte tile )
    {
        // Code 5 blocks both rightward and downward, and 6 both rightward and upward; a code in no
        // set, such as -1, lets the sprite pass in every direction.
        switch ( tile )
        {
            case 0:
            case -2:
            case 6:
            case 5:
            case 2:
                return true;
            default:
                return false;
        }
    }
}
