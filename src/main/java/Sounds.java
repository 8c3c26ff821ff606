/*
 * Runs level scripts stored as rows of bytes: loadScene reads a shared string-table resource once
 * and then the level's script and its strings, and applies placement commands at load time. Entry
 * methods pick a command and set pc, and runScript then works through commands until one starts
 * something that lasts over several frames. Such a command calls stopRunning, and the matching
 * update or poll method later calls advance, which moves pc on and sets running so the script can
 * go on. All state is static and shared: targetX/targetY serve both sprite and group moves,
 * targetIndex serves both sprite moves and sprite waits, and cameraTargetX serves both camera
 * moves and pans.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Sounds {

   /**
    * pc is the index of the current command; -1 means none. advance increments it before use, so
    * setting pc to a marker's index resumes at the command after it.
    */
   private static int pc=-1,stringCount;
   /**
    * Indexed by the value Random.combineBytes builds from two command bytes; SHOW_MSGLINE reads
    * runs of consecutive entries.
    */
   private static String strings[];
   public static String currentText="";
   /**
    * Block mode taken from byte 1 of the last block-start command (opcode 0); -1 after loadScript.
    * triggerEnterEvent does nothing while it is 1.
    */
   private static byte mode=-1;

   public static String[] dialogTexts=null;
   /**
    * Half the number of dialog texts, rounded down; used as the stage limit by the start-scene
    * command and by applyTriggers.
    */
   public static int stageCount=0;
   public static String[] sceneNames;
   public static String[] labels;

   private static int commandCount;
   /**
    * One row per command: byte 0 is the opcode and the rest are operands. Rows differ in length,
    * and some opcodes change their form based on the length.
    */
   private static byte commands[][];
   /**
    * runScript loops only while this is true.
    */
   private static boolean running = false;

   // Animation A state
   private static boolean bubbleActive=false;
   private static boolean flashActive=false;
   /**
    * Set only by a bubble started with waitFlag; only then does pollBubbleAnim advance the script.
    */
   private static boolean waitForBubble=false;

   // Smooth move state (target position is shared with the group move)
   private static int targetIndex=-100, maxStepX=0, maxStepY=0,
           targetX=0, targetY=0;
   /**
    * Camera flag of the current sprite move: 0 makes the camera follow the sprite on every step.
    */
   private static byte counter8c = 0;
   private static boolean stepping=false;
   private static boolean waitingForSprite=false;
   private static boolean groupMoving=false;

   // Group move per-unit state
   private static boolean groupArrived[] = new boolean[4];
   /**
    * Signed per-frame steps indexed by party slot (0..partyLast), so a party can have at most four
    * members here.
    */
   private static int groupStepX[] = new int[4],
                      groupStepY[] = new int[4];
   private static byte groupAnim1=-1;

   /**
    * Formation offsets from the group target, indexed by a member's entry in partyIds, not by
    * slot: entry 1 ends 23 pixels left of the target, and entry 3 ends 14 below it.
    */
   private static final byte[][] followerOffsets={{0,-14},{-23,0},{23,0},{0,14}};
   private static final byte[][] noOffsets={{0,0},{0,0},{0,0},{0,0}};
   /**
    * Animation each member gets on arrival when the group command gave no frame (negative byte);
    * indexed like followerOffsets.
    */
   private static final byte defaultAnims[]={1,3,2,0};

   /**
    * Points at followerOffsets or noOffsets for the current group move; leader mode always uses
    * noOffsets.
    */
   private static byte[][] prereqOffsets;

   // Camera state
   private static int cameraStepX=0, cameraStepY=0,
           cameraTargetX=0, cameraTargetY=0;
   /**
    * cameraNotify decides whether reaching the camera target advances the script: PLACE_CURSOR
    * sets it, and group moves clear it.
    */
   private static boolean cameraMoving=false, cameraNotify=false;

   // Pan state
   private static int panSteps=0, panPhase=0;
   private static boolean panning=false;

   // Timer state
   private static boolean timerActive=false;
   /**
    * Frames left in a WAIT; a start value of n takes n+1 updateTimer calls before the script
    * advances.
    */
   private static int timerCount=-1;

   /**
    * Called by every wait method when its action ends; the script moves on at the next runScript
    * call.
    */
   public static void advance() { pc++; running=true; }

   /**
    * Skips the command after the current one.
    */
   public static void advanceTwo() { pc+=2; running=true; }

   public static void stopRunning() { running=false; }

   /**
    * Resumes the script after the first opcode-3 marker whose byte 1 is the current trigger id and
    * whose byte 2 is the current stage or -1. If none matches, pc and running stay unchanged.
    */
   public static void triggerEnterEvent() {
      if (mode!=1) {
         for (int i=0;i<commandCount;i++) {
            if (commands[i][0]==3 && commands[i][1]==GameState.triggerId &&
                    (commands[i][2]==GameState.currentStage || commands[i][2]==-1)) {
               pc=i; advance(); return;
            }
         }
      }
   }

   /**
    * Only the first opcode-8 row with this cue is used. If its stage byte 3 is at or below the
    * current stage, it sets the level, the cursor position and frame and switches to scene 7
    * without running; otherwise the script runs from the command after it.
    */
   public static void activateByCue(byte cueId) {
      for (int i=0;i<commandCount;i++) {
         if (commands[i][0]==8 && commands[i][1]==cueId) {
            if (commands[i][3]<=GameState.currentStage) {
               GameState.levelId=commands[i][2];
               GameData.cursorX=Random.combineBytes(commands[i][4],commands[i][5]);
               GameData.cursorY=Random.combineBytes(commands[i][6],commands[i][7]);
               GameData.cursorFrame=commands[i][8];
               GameState.changeScene(7); stopRunning(); return;
            }
            pc=i; advance(); return;
         }
      }
   }

   /**
    * Switches to raid mode and scene 9 and clears the stateId of the leading sprite (animSpriteB
    * in leader mode, else the first party member's sprite), then runs from the command after the
    * first opcode-14 row with this cue.
    */
   public static void finishByCue(byte cueId) {
      for (int i=0;i<commandCount;i++) {
         if (commands[i][0]==14 && commands[i][1]==cueId) {
            mode=1; GameState.changeScene(9);
            if (GameState.leaderMode) GameResources.animSpriteB.stateId=-1;
            else GameResources.sprites[GameData.partyIds[0]].stateId=-1;
            pc=i; advance(); return;
         }
      }
   }

   /**
    * Each pass runs commands[pc]. The branches end in one of three ways: continue re-tests running
    * without moving pc further; break falls to the advance at the bottom; return leaves at once,
    * even with running still true, so the next call resumes at the new pc. pc must index a valid
    * row while running is true.
    */
   public static void runScript() {
      while(running) {
         GameState.setWaitState(10);
         switch (commands[pc][0]) {

            case 0: // START_LOB
               // Byte 2 is a stage for raid blocks and an enemy count for battle blocks.
               mode=commands[pc][1];
               switch (mode) {
                  case 0: // EVENT_MODE
                     // Event mode stops here with pc left on the block start.
                     GameData.updateSelection(false);
                     GameData.resetHistory();
                     GameState.changeScene(10);
                     stopRunning(); return;
                  case 1: // RAID_MODE
                     // A stage byte of -1 matches any stage. A raid block for another stage is
                     // passed over by skipToNextBlock.
                     if (commands[pc][2]==GameState.currentStage || commands[pc][2]==-1) {
                        if (commands[pc].length>3) {
                           // When the row is longer than three bytes, bytes 3-6 give a point, and
                           // the camera is placed with it minus 120 and 160, the same offsets used
                           // for every camera placement in this class.
                           Camera.setCamera(
                              Random.combineBytes(commands[pc][3],commands[pc][4])-120,
                              Random.combineBytes(commands[pc][5],commands[pc][6])-160);
                        }
                        GameState.changeScene(9); advance();
                     } else skipToNextBlock(false);
                     return;
                  case 2: // BATTLE_MODE
                     GameState.battleStarting=true;
                     BattleScreen.presetEnemyCount=commands[pc][2];
                     // Copy 3 unit indices from the command to selectedUnits
                     BattleScreen.selectedUnits[0]=commands[pc][3];
                     BattleScreen.selectedUnits[1]=commands[pc][4];
                     BattleScreen.selectedUnits[2]=commands[pc][5];
                     GameState.changeScene(7);
                     advance(); return;
               }
               continue;

            case 1: // PLACE_CURSOR
               // Two forms: a three-byte row names an actor and a speed and uses the first sprite
               // with that actor id (0,0 if none has it); otherwise bytes 1-4 give x and y and
               // byte 5 the speed.
               int x=0,y=0,z=0;
               if (commands[pc].length==3) {
                  for (byte i=0;i<GameResources.spriteCount;i++) {
                     if (GameResources.sprites[i].getActorId()==commands[pc][1]) {
                        x=GameResources.sprites[i].posX;
                        y=GameResources.sprites[i].posY;
                        break;
                     }
                  }
                  z=commands[pc][2];
               } else {
                  x=Random.combineBytes(commands[pc][1],commands[pc][2]);
                  y=Random.combineBytes(commands[pc][3],commands[pc][4]);
                  z=commands[pc][5];
               }
               // A speed of zero or less places the camera at once, and break advances to the next
               // command in the same run.
               if (z<=0) {
                  Camera.setCamera(x-120,y-160); break;
               }
               // notify is true, so updateCameraMove advances the script when the camera arrives.
               startCameraMove(x,y,z,true);
               stopRunning(); continue;

            case 2: // SHOW_TEXT
               // Byte 1 is a dialog kind passed to showDialog; value 15 in event mode also hides
               // the command bar. Optional byte 4 is passed on, or 0 when absent.
               currentText=strings[Random.combineBytes(commands[pc][2],commands[pc][3])];
               if (mode==0 && commands[pc][1]==15) GameState.hideCommandBar=true;
               GameState.showDialog(currentText,commands[pc][1],
                  commands[pc].length>4?commands[pc][4]:0);
               GameState.messageActive=true;
               stopRunning(); continue;

            case 4: // RESUME
               // Ends the current block back in event mode and stops. Nothing here moves pc on.
               if (mode!=0) mode=0;
               GameData.resetHistory();
               GameState.changeScene(10);
               GameState.messageActive=false;
               stopRunning(); continue;

             case 5: // FOCUS_ACTOR
                GameState.messageActive=true;
                // Byte 1 zero pans to a tile given by bytes 2-4; any other value focuses the actor
                // whose id bytes 2-3 give.
                if (commands[pc][1]==0) {
                    GameState.panToTile(commands[pc][2],commands[pc][3],commands[pc][4], true);
                } else {
                    GameState.focusActor(Random.combineBytes(commands[pc][2],commands[pc][3]));
                }
                 stopRunning(); continue;

             case 6: // WAIT (timer)
                // Byte 1 is a signed byte, so the longest wait is 128 calls of updateTimer.
                timerCount = commands[pc][1];
                timerActive = true;
                stopRunning(); continue;

             case 7: // start scene
                // A stage number at or beyond stageCount is only recorded, and the script goes on.
                // Smaller stages start the quest stage, clear the target marker and stop.
                if (commands[pc][1]>=stageCount) {
                    GameState.currentStage=commands[pc][1];
                    advance(); return;
                }
                GameState.setQuestStage(commands[pc][1]);
                setTargetMarker(-1,-1);
                GameState.messageActive=true;
                stopRunning(); continue;

            case 8: // REACTIVATE
               // Same test and effects as activateByCue, but inline: an earlier stage falls
               // through to the next command.
               if (commands[pc][3]<=GameState.currentStage) {
                  GameState.levelId=commands[pc][2];
                  GameData.cursorX=Random.combineBytes(commands[pc][4],commands[pc][5]);
                  GameData.cursorY=Random.combineBytes(commands[pc][6],commands[pc][7]);
                  GameData.cursorFrame=commands[pc][8];
                  GameState.changeScene(7); stopRunning(); return;
               } advance(); continue;

            case 9: // PLAY_ANIM
               // Here and in the other sprite commands, an actor id that no sprite has passes the
               // command over.
               for (int j=0;j<GameResources.spriteCount;j++) {
                  if (GameResources.sprites[j].getActorId()==commands[pc][1]) {
                     // A negative animation byte keeps the sprite's current animation.
                     if (commands[pc][2]>=0) GameResources.sprites[j].resetAnim(commands[pc][2]);
                     GameResources.sprites[j].setStopped(true);
                     // pollWaitTarget advances once this sprite's timer is done.
                     setWaitTarget(j); stopRunning(); return;
                  }
               } advance(); continue;

            case 10: // MOVE_SPRITE
               for (int j=0;j<GameResources.spriteCount;j++) {
                  if (GameResources.sprites[j].getActorId()==commands[pc][1]) {
                     int tx=Random.combineBytes(commands[pc][2],commands[pc][3]);
                     int ty=Random.combineBytes(commands[pc][4],commands[pc][5]);
                     if (commands[pc][6]>=0) GameResources.sprites[j].resetAnim(commands[pc][6]);
                     byte speed=commands[pc][7];
                     // Speed zero or less places the sprite at once; byte 8 of zero also moves the
                     // camera there.
                     if (speed<=0) {
                        GameResources.sprites[j].setX(tx);
                        GameResources.sprites[j].setY(ty);
                        if (commands[pc][8]==0) Camera.setCamera(tx-120,ty-160);
                        GameResources.sprites[j].setStopped(true);
                        advance(); return;
                     }
                     // Each axis gets its own sign: from x=100 to 40 at speed 4, stepX is -4. Both
                     // axes use the same size, so the shorter one ends first.
                     int stepX=speed, stepY=speed;
                     if (GameResources.sprites[j].posX-tx>0) stepX=-speed;
                     if (GameResources.sprites[j].posY-ty>0) stepY=-speed;
                     startSmoothMove(j,tx,ty,stepX,stepY,commands[pc][8]);
                     stopRunning(); return;
                  }
               } advance(); continue;

            case 11: // GOTO_CMD
               // Because break then advances, the target is the command before the next one run:
               // GOTO 10 runs command 11.
               pc=Random.combineBytes(commands[pc][1],commands[pc][2]);
               break;

            case 12: // MOVE_SELECTION
            case 16: // MOVE_GROUP
               // Shared by both opcodes; only 16 asks for formation offsets. Bytes 1-4 give the
               // target and byte 5 the speed, while bytes 6 and 7 are the animation and the camera
               // flag.
               startGroupMove(Random.combineBytes(commands[pc][1],commands[pc][2]),
                  Random.combineBytes(commands[pc][3],commands[pc][4]),
                  commands[pc][5],commands[pc][6],commands[pc][7],
                  commands[pc][0]==16);
               // With speed 0 the group is placed inside startGroupMove, and break goes on at
               // once; otherwise updateGroupMove advances on arrival.
               if (commands[pc][5]!=0) {
                  stopRunning();
                  continue;
               }
               break;

            case 13: // PLAY_SPRITEN_ANIM
               for (byte j=0;j<GameResources.spriteCount;j++) {
                  if (GameResources.sprites[j].getActorId()==commands[pc][1]) {
                     // The waiting flag is set, so pollBubbleAnim advances the script when the
                     // bubble's timer is done.
                     startBubbleAnim(GameResources.sprites[j],commands[pc][2],true);
                     stopRunning(); return;
                  }
               } advance(); continue;

            case 15: // SHOW_PRESENT
               for (int j=0;j<GameResources.spriteCount;j++) {
                  if (GameResources.sprites[j].getActorId()==commands[pc][1]) {
                     // advance runs whether or not a sprite matched.
                     GameResources.sprites[j].setStopped(false);
                     advance(); return;
                  }
               } advance(); continue;

             case 17: // ADD_PARTY_MEMBER
                 // The actor id is encoded as -(byte+1): byte 0 gives -1, and byte 2 gives -3.
                 GameData.addToParty((byte)-(commands[pc][1]+1));
                 advance(); continue;

             case 18: // REMOVE_PARTY_MEMBER
                 // Byte 2 equal to zero becomes the boolean argument.
                 GameData.removeFromParty((byte)-(commands[pc][1]+1),commands[pc][2]==0);
                 advance(); continue;

             case 19: // SHOW_ACTOR_VALUE
                 // Byte 2 counts hundreds: 5 awards 500. The actor is encoded as in
                 // ADD_PARTY_MEMBER.
                 GameState.awardExp(-(commands[pc][1]+1),commands[pc][2]*100);
                 GameState.messageActive=true;
                 stopRunning(); continue;

             case 20: // STATE_PARAM
                 // Value 1 ends the script in scene 15 without advancing; any other value is
                 // stored, and the script goes on.
                 if (commands[pc][1]==1) {
                    GameState.changeScene(15);
                    mode=0;
                    stopRunning(); return;
                 }
                 GameState.stateParam=commands[pc][1];
                 advance(); continue;

             case 21: // PLAY_SPRITE_ANIM
                 for (byte j=0;j<GameResources.spriteCount;j++) {
                     if (GameResources.sprites[j].getActorId()==commands[pc][1]) {
                         startFlashAnim(GameResources.sprites[j],commands[pc][2]);
                         advance(); return;
                     }
                 } advance(); continue;

             case 24: // SHOW_ACTOR / HIDE_ACTOR
                 // Byte 2 zero shows the actor; any other value hides it.
                 if (commands[pc][2]==0) GameState.showActor(commands[pc][1]);
                  else GameState.hideActor(commands[pc][1]);
                  advance(); continue;

            case 25: // FOCUS_SELECTION
                if (!GameState.leaderMode) {
                   GameData.takeOff();
                }
                advance(); continue;

              case 26: // FINISH_PARTY
                 if (GameState.leaderMode) {
                   GameData.cancelMove();
                 }
                 advance(); continue;

             case 28: // SHOW_OVERLAY / HIDE_OVERLAY
                 if (commands[pc][2]==0) GameState.showOverlay(commands[pc][1]);
                 else GameState.hideOverlay(commands[pc][1]);
                 advance(); continue;

             case 29: // SHOW_MSGLINE
                 // Byte 1 is a count of consecutive strings from the index in bytes 2-3: count 3
                 // at index 40 shows strings 40, 41 and 42.
                 String lines[]=new String[commands[pc][1]];
                 for (int i=0;i<commands[pc][1];i++)
                   lines[i]=strings[Random.combineBytes(commands[pc][2],commands[pc][3])+i];
                 GameState.showDialogLines(lines);
                 stopRunning(); continue;

              case 30: // CHECK_CONDITION
                 // An unset flag skips forward by the signed byte 2, and then advance adds one: at
                 // pc 20 with offset 3, a clear flag runs 24 next and a set flag runs 21.
                 if (!GameState.isFlagSet(commands[pc][1])) {
                    pc+=commands[pc][2];
                 }
                 advance(); continue;

              case 31: // SELECTION_GOTO
                 // Jump using the byte offset for the current selected choice
                 pc+=commands[pc][GameState.selectedChoice+1];
                 break;

              case 32: // JUMP_MENU (END_LIST)
                 // Leaves the script in event mode and scene 10 and opens menu 3.
                 mode=0;
                 GameState.changeScene(10);
                 MenuScreen.open(3);
                 stopRunning(); continue;

              case 33: // MOVE_ZONE
                 // Only a command for the current stage moves the target marker.
                 if (GameState.currentStage==commands[pc][1]) {
                    setTargetMarker(
                       Random.combineBytes(commands[pc][2],commands[pc][3]),
                       Random.combineBytes(commands[pc][4],commands[pc][5]));
                 }
                 advance(); continue;

             case 34: // RETURN_MAIN
                 // The marker is cleared with -1,-1 before the shared advance below.
                 setTargetMarker(-1,-1);
                 // FALLTHROUGH to no-op

             case 27: // PLACE_SPRITE (applied by loadScene())
             case 100: // NOP
                // These are processed by loadScene(), just skip at runtime
                advance(); continue;

              case 35: // PAN
                 // updatePan advances the script when the shake ends.
                 startPan(commands[pc][1],commands[pc][2]);
                 stopRunning(); continue;

              case 36: // SET_FLAG / CLEAR_FLAG
                 if (commands[pc][2]==0) GameState.setFlag(commands[pc][1]);
                 else GameState.clearFlag(commands[pc][1]);
                 advance(); continue;

              case 38:
                 // Switches to scene 13 and leaves pc on this command.
                 stopRunning();
                 GameState.changeScene(13);
                 continue;

              case 39: // END_SESSION
                 stopRunning();
                 continue;

               case 98: // SKIP
                   advance(); continue;

                case 99: // IF_SWITCH: halt unless set, then skip the next command
                    // On a halt, pc stays on this command.
                    if (!GameState.isFlagSet(commands[pc][1]))
                    stopRunning();
                  else
                    advanceTwo();
                  continue;

               default: // Block markers and the load-time 37 run nothing here: passed over like 27
                  advance(); continue;
         }
         // Reached only through break.
         advance();
      }
   }

   /**
    * Scans forward from pc+1 for the next block start. An event block stops with pc on it; a raid
    * block for this stage starts the script after it; a raid block for another stage recurses from
    * it. Battle and other modes are passed over, though mode still takes their value. With no
    * block found, pc becomes -1.
    */
   public static void skipToNextBlock(boolean resetSelection) {
      for (int i=pc+1;i<commandCount;i++) {
         if (commands[i][0]==0) {
            mode=commands[i][1];
            switch (mode) {
               case 0: // EVENT_MODE
                  pc=i;
                  GameData.updateSelection(resetSelection);
                  GameState.changeScene(10);
                  stopRunning(); return;
               case 1: // RAID_MODE
                  if (commands[i][2]==GameState.currentStage || commands[i][2]==-1) {
                     if (commands[i].length>3) {
                        Camera.setCamera(
                           Random.combineBytes(commands[i][3],commands[i][4])-120,
                           Random.combineBytes(commands[i][5],commands[i][6])-160);
                     }
                     GameState.changeScene(9);
                     pc=i; advance(); return;
                  } else {
                     pc=i; skipToNextBlock(resetSelection); return;
                  }
            }
         }
      }
      pc=-1;
   }

   /**
    * Drops the loaded script and strings; the string tables and wait flags are kept.
    */
   public static void reset() {
      pc=-1; stringCount=0; strings=null;
      commandCount=0; commands=null;
   }

   /**
    * The shared tables load once, as the null test on sceneNames shows. Then the script resource
    * named "e" plus the level id is loaded, and its load-time commands are applied.
    */
   public static void loadScene() {
      if (sceneNames==null) loadStringTables();
      loadScript("e"+GameState.levelId);
      applyTriggers();
   }

   /**
    * Runs every row at load time in order, so a later placement of the same actor overrides an
    * earlier one. The marker is cleared first and is set only by an opcode-33 row for the current
    * stage. Opcode 27 applies from its stage byte onward while the current stage is below
    * stageCount; opcode 37 applies when its flag is set.
    */
   private static void applyTriggers() {
      MessageBox.targetX=MessageBox.targetY=-1;
      for (int i=0;i<commandCount;i++) {
         if (commands[i][0]==27) { // PLACE_SPRITE
            if (commands[i][1]<=GameState.currentStage && GameState.currentStage<stageCount) {
               applyActorState(i);
            }
         } else if (commands[i][0]==37) { // CHECK_FLAG_ACTOR
            if (GameState.isFlagSet(commands[i][1])) {
               applyActorState(i);
            }
         } else if (commands[i][0]==33 && GameState.currentStage==commands[i][1]) {
            setTargetMarker(
               Random.combineBytes(commands[i][2],commands[i][3]),
               Random.combineBytes(commands[i][4],commands[i][5]));
         }
      }
   }

   /**
    * Byte 2 is the actor id. A longer row stops each matching sprite and places it at x,y from
    * bytes 3-6 with animation byte 7.
    */
   private static void applyActorState(int cmdIndex) {
      for (int k=0;k<GameResources.spriteCount;k++) {
         // Unlike the runtime commands, this applies to every sprite with that actor id, not just
         // the first. A command of three bytes only sets stopped to false.
         if (GameResources.sprites[k].getActorId()==commands[cmdIndex][2]) {
            if (commands[cmdIndex].length>3) {
               GameResources.sprites[k].setStopped(true);
               GameResources.sprites[k].place(
                  Random.combineBytes(commands[cmdIndex][3],commands[cmdIndex][4]),
                  Random.combineBytes(commands[cmdIndex][5],commands[cmdIndex][6]),
                  commands[cmdIndex][7]);
            } else GameResources.sprites[k].setStopped(false);
         }
      }
   }

   /**
    * Also steers the marker towards the first party member's sprite; -1,-1 is the cleared value.
    */
   private static void setTargetMarker(int x,int y) {
      MessageBox.targetX=x; MessageBox.targetY=y;
      MessageBox.steerTowards(GameResources.sprites[GameData.partyIds[0]]);
   }

   // --- Animation A (placed 20/30 pixels up-left of the sprite) ---
   public static void startBubbleAnim(Sprite sprite, byte animIndex,boolean waitFlag) {
      GameResources.animSpriteA.place(
         sprite.posX-20,sprite.posY-30,animIndex);
      GameResources.animSpriteA.setStopped(true);
      // bubbleActive marks the bubble as showing; waitForBubble says whether the script waits on
      // it.
      bubbleActive=true; waitForBubble=waitFlag;
   }

   /**
    * The return value is true only while the script waits. A bubble started without waiting stays
    * until cancelBubbleAnim or resetAll clears its flags.
    */
   public static boolean pollBubbleAnim() {
      // Only a start with waitFlag set advances the script. cancelBubbleAnim() clears the flags
      // without advancing.
      if (bubbleActive && waitForBubble && GameResources.animSpriteA.isTimerDone(1)) {
         GameResources.animSpriteA.setStopped(false);
         advance();
         bubbleActive=false; waitForBubble=false;
      } return waitForBubble;
   }

   public static void cancelBubbleAnim() {
      if (bubbleActive) {
         GameResources.animSpriteA.setStopped(false);
         bubbleActive=false; waitForBubble=false;
      }
   }

   // --- Animation C ---
   public static void startFlashAnim(Sprite sprite, byte animIndex) {
      // Placed on the sprite itself; the script does not wait for it.
      GameResources.animSpriteC.place(
         sprite.posX,sprite.posY,animIndex);
      GameResources.animSpriteC.setStopped(true);
      flashActive=true;
   }

   /**
    * Returns true while the flash still plays. updateTimer also polls it, so a flash can end
    * during a WAIT.
    */
   public static boolean pollFlashAnim() {
      if (flashActive && GameResources.animSpriteC.isTimerDone(1)) {
         GameResources.animSpriteC.setStopped(false);
         flashActive=false;
      } return flashActive;
   }

   // --- Camera ---
   private static void startCameraMove(int x,int y,int speed,boolean notify) {
      // The target is clamped, and each axis takes its sign from the camera's current position,
      // using the same speed on both.
      cameraTargetX=Camera.clampX(x-120);
      cameraTargetY=Camera.clampY(y-160);
      cameraStepX=speed;
      if (cameraTargetX-Camera.getCameraX()<0) cameraStepX=-speed;
      cameraStepY=speed;
      if (cameraTargetY-Camera.getCameraY()<0) cameraStepY=-speed;
      cameraNotify=notify; cameraMoving=true;
   }

   /**
    * Each axis snaps to the target once within one step, so overshoot cannot happen. Returns true
    * while the camera is still moving.
    */
   public static boolean updateCameraMove() {
      if (cameraMoving) {
         if (Math.abs(Camera.getCameraX()-cameraTargetX)<=Math.abs(cameraStepX))
            Camera.setCameraX(cameraTargetX,true);
         else Camera.setCameraX(Camera.getCameraX()+cameraStepX,true);
         if (Math.abs(Camera.getCameraY()-cameraTargetY)<=Math.abs(cameraStepY))
            Camera.setCameraY(cameraTargetY);
         else Camera.setCameraY(Camera.getCameraY()+cameraStepY);
         if (Camera.getCameraX()==cameraTargetX && Camera.getCameraY()==cameraTargetY) {
            // cameraMoving is cleared on arrival whether or not the script is notified.
            if (cameraNotify) advance(); cameraMoving=false;
         }
      } return cameraMoving;
   }

   // --- Pan (horizontal camera shake) ---
   private static void startPan(int direction,int steps) {
      // The home X is stored in cameraTargetX, the field the camera move also uses. steps is
      // doubled to count half-swings.
      panning=true; panPhase=direction;
      panSteps=steps<<1; cameraTargetX=Camera.getCameraX();
   }

   public static boolean updatePan() {
      if (panning) {
         // Odd counts shift by direction, and even counts sit at home: direction 3 with steps 2
         // gives offsets 0,3,0,3,0 over five calls. A final reset then restores home and advances.
         Camera.setCameraX(cameraTargetX+(panPhase*(panSteps%2)),false);
         panSteps--;
         if (panSteps<0) {
            Camera.setCameraX(cameraTargetX,true);
            advance(); panning=false;
         }
      } return panning;
   }

   /**
    * Returns true while the wait is still counting.
    */
   public static boolean updateTimer() {
      if (timerActive) {
         pollFlashAnim();
         timerCount--;
         if (timerCount<0) { timerActive=false; advance(); }
      } return timerActive;
   }

   /**
    * Clears every wait flag without advancing; pc, timerCount and positions are left as they are.
    */
   public static void resetAll() {
      timerActive=false; panning=false;
      cameraMoving=false; cameraNotify=false;
      groupMoving=false; stepping=false;
      waitingForSprite=false; bubbleActive=false;
      flashActive=false; waitForBubble=false;
   }

   // --- Smooth move (MOVE_SPRITE) ---
   private static void startSmoothMove(int index,int tx,int ty,int stepX,int stepY,byte flag) {
      // The steps are already signed; flag is the camera flag stored in counter8c.
      targetIndex=index; maxStepX=stepX; maxStepY=stepY;
      targetX=tx; targetY=ty;
      counter8c=flag; stepping=true;
   }

   /**
    * Same snap rule as the camera: from x=100 to 40 at step -4, the 15th call goes from 44
    * straight to 40. Advances once both axes are at the target.
    */
   public static boolean updateSmoothMove() {
      if (stepping) {
         if (Math.abs(GameResources.sprites[targetIndex].posX-targetX)<=Math.abs(maxStepX))
            GameResources.sprites[targetIndex].setX(targetX);
         else GameResources.sprites[targetIndex].moveX(maxStepX);
         if (Math.abs(GameResources.sprites[targetIndex].posY-targetY)<=Math.abs(maxStepY))
            GameResources.sprites[targetIndex].setY(targetY);
         else GameResources.sprites[targetIndex].moveY(maxStepY);
         if (counter8c==0)
            Camera.setCamera(
               GameResources.sprites[targetIndex].posX-120,
               GameResources.sprites[targetIndex].posY-160);
         if (GameResources.sprites[targetIndex].posX==targetX &&
             GameResources.sprites[targetIndex].posY==targetY) {
            advance(); stepping=false;
         }
      } return stepping;
   }

   /**
    * Reuses targetIndex, the field the sprite move also uses, so only one of the two can be
    * pending.
    */
   private static void setWaitTarget(int index) {
      targetIndex=index; waitingForSprite=true;
   }

   public static boolean pollWaitTarget() {
      if (waitingForSprite && GameResources.sprites[targetIndex].isTimerDone(1)) {
         advance(); waitingForSprite=false;
      } return waitingForSprite;
   }

   // --- Group move ---
   private static void startGroupMove(int x, int y, int speed, byte frameIndex, byte cameraFlag, boolean formation) {
      // In leader mode only animSpriteB moves, and moveParty is given a direction: 0 or 1 for
      // mostly vertical moves, 2 or 3 for mostly horizontal. Outside it, each party member gets
      // its own steps and a walking animation (4-7) for its dominant axis. The camera follows with
      // notify false, so only arrival of the group advances the script.
      targetX=x; targetY=y;
      groupAnim1=frameIndex;
      if (GameState.leaderMode) {
         prereqOffsets=noOffsets;
         if (speed==0) {
            GameResources.animSpriteB.setX(targetX);
            GameResources.animSpriteB.setY(targetY);
            GameResources.animSpriteB.setStopped(true);
            // With speed 0 the method returns before groupMoving is set, so runScript goes on
            // directly.
            if (groupAnim1>-1) GameData.moveParty(groupAnim1,true);
            else GameData.moveParty((byte)1,true);
            if (cameraFlag==0) Camera.setCamera(x-120,y-160);
            return;
         }
         if (cameraFlag==0) startCameraMove(x,y,speed,false);
         groupArrived[0]=false;
         int distX=x-GameResources.animSpriteB.posX;
         int dstY=y-GameResources.animSpriteB.posY;
         // A tie counts as horizontal: distances of 10 and 10 take the else branch.
         if (Math.abs(distX)<Math.abs(dstY)) {
            if (x<GameResources.animSpriteB.posX) groupStepX[0]=-speed;
            else groupStepX[0]=speed;
            if (y<GameResources.animSpriteB.posY) {
               GameData.moveParty((byte)0,true);
               groupStepY[0]=-speed;
            } else { GameData.moveParty((byte)1,true);
               groupStepY[0]=speed;
            }
         } else {
            if (y<GameResources.animSpriteB.posY) groupStepY[0]=-speed;
            else groupStepY[0]=speed;
            if (x<GameResources.animSpriteB.posX) {
               GameData.moveParty((byte)2,true);
               groupStepX[0]=-speed;
            } else { GameData.moveParty((byte)3,true);
               groupStepX[0]=speed;
            }
         }
      } else {
         // Formation offsets are used only outside leader mode and only for MOVE_GROUP.
         if (formation) prereqOffsets=followerOffsets;
         else prereqOffsets=noOffsets;
         if (speed==0) {
            for (int i=0;i<=GameData.partyLast;i++) {
               // Offsets and default animations are looked up by the member's partyIds entry, and
               // speed 0 places each member at once.
               GameResources.sprites[GameData.partyIds[i]].setX(x+prereqOffsets[GameData.partyIds[i]][0]);
               GameResources.sprites[GameData.partyIds[i]].setY(y+prereqOffsets[GameData.partyIds[i]][1]);
               GameResources.sprites[GameData.partyIds[i]].setStopped(true);
               if (groupAnim1>-1) GameResources.sprites[GameData.partyIds[i]].resetAnim(groupAnim1);
               else GameResources.sprites[GameData.partyIds[i]].resetAnim(defaultAnims[GameData.partyIds[i]]);
            }
            if (cameraFlag==0) Camera.setCamera(x-120,y-160);
            return;
         }
         if (cameraFlag==0) startCameraMove(x,y,speed,false);
         for (int i=0;i<=GameData.partyLast;i++) {
            groupArrived[i]=false;
            int distX=x+prereqOffsets[GameData.partyIds[i]][0]-GameResources.sprites[GameData.partyIds[i]].posX;
            int dstY=y+prereqOffsets[GameData.partyIds[i]][1]-GameResources.sprites[GameData.partyIds[i]].posY;
            // Members pick their axis one by one, so in formation they can face different ways.
            if (Math.abs(distX)<Math.abs(dstY)) {
               if (x+prereqOffsets[GameData.partyIds[i]][0]<GameResources.sprites[GameData.partyIds[i]].posX)
                  groupStepX[i]=-speed;
               else groupStepX[i]=speed;
               if (y+prereqOffsets[GameData.partyIds[i]][1]<GameResources.sprites[GameData.partyIds[i]].posY) {
                  GameResources.sprites[GameData.partyIds[i]].resetAnim((byte)4); groupStepY[i]=-speed;
               } else { GameResources.sprites[GameData.partyIds[i]].resetAnim((byte)5); groupStepY[i]=speed; }
            } else {
               if (y+prereqOffsets[GameData.partyIds[i]][1]<GameResources.sprites[GameData.partyIds[i]].posY)
                  groupStepY[i]=-speed;
               else groupStepY[i]=speed;
               if (x+prereqOffsets[GameData.partyIds[i]][0]<GameResources.sprites[GameData.partyIds[i]].posX) {
                  GameResources.sprites[GameData.partyIds[i]].resetAnim((byte)6); groupStepX[i]=-speed;
               } else { GameResources.sprites[GameData.partyIds[i]].resetAnim((byte)7); groupStepX[i]=speed; }
            }
         }
      } groupMoving=true;
   }

   /**
    * Returns true until the leader, or every member, is at its target. Members move on their own,
    * and each takes its final animation on its own arrival while the rest go on walking.
    */
   public static boolean updateGroupMove() {
      if (groupMoving) {
         if (GameState.leaderMode) {
            if (!groupArrived[0]) {
               if (Math.abs(GameResources.animSpriteB.posX-targetX)<=Math.abs(groupStepX[0]))
                  GameResources.animSpriteB.setX(targetX);
               else GameResources.animSpriteB.moveX(groupStepX[0]);
               if (Math.abs(GameResources.animSpriteB.posY-targetY)<=Math.abs(groupStepY[0]))
                  GameResources.animSpriteB.setY(targetY);
               else GameResources.animSpriteB.moveY(groupStepY[0]);
               // Called on every frame of the move with the group's frame byte.
               GameData.moveParty(groupAnim1,true);
               if (GameResources.animSpriteB.posX==targetX &&
                   GameResources.animSpriteB.posY==targetY) {
                  groupArrived[0]=true; advance(); groupMoving=false;
               }
            }
         } else {
            for (int i=0;i<=GameData.partyLast;i++) {
               if (!groupArrived[i]) {
                  if (Math.abs(GameResources.sprites[GameData.partyIds[i]].posX-(targetX+prereqOffsets[GameData.partyIds[i]][0]))<=Math.abs(groupStepX[i]))
                     GameResources.sprites[GameData.partyIds[i]].setX(targetX+prereqOffsets[GameData.partyIds[i]][0]);
                  else GameResources.sprites[GameData.partyIds[i]].moveX(groupStepX[i]);
                  if (Math.abs(GameResources.sprites[GameData.partyIds[i]].posY-(targetY+prereqOffsets[GameData.partyIds[i]][1]))<=Math.abs(groupStepY[i]))
                     GameResources.sprites[GameData.partyIds[i]].setY(targetY+prereqOffsets[GameData.partyIds[i]][1]);
                  else GameResources.sprites[GameData.partyIds[i]].moveY(groupStepY[i]);
                  if (GameResources.sprites[GameData.partyIds[i]].posX==targetX+prereqOffsets[GameData.partyIds[i]][0] &&
                      GameResources.sprites[GameData.partyIds[i]].posY==targetY+prereqOffsets[GameData.partyIds[i]][1]) {
                     groupArrived[i]=true;
                     if (groupAnim1>-1) GameResources.sprites[GameData.partyIds[i]].resetAnim(groupAnim1);
                     else GameResources.sprites[GameData.partyIds[i]].resetAnim(defaultAnims[GameData.partyIds[i]]);
                  }
               }
            }
            // The script advances only once every slot up to partyLast has arrived.
            if (allGroupArrived()) { advance(); groupMoving=false; }
         }
      } return groupMoving;
   }

   /**
    * An empty party (partyLast -1) counts as arrived.
    */
   private static boolean allGroupArrived() {
      for (int i=0;i<=GameData.partyLast;i++) {
         if (!groupArrived[i]) return false;
      } return true;
   }

   // --- String/script loading ---
   private static void loadStringTables() {
      // The resource holds three lists, each an unsigned-byte count followed by that many UTF
      // strings: scene names, dialog texts and labels, so each holds at most 255. stageCount is
      // half the dialog count: 9 texts give 4 stages. An IOException is swallowed, leaving the
      // tables as far as they were read.
      DataInputStream file;
      try {
         // "/s/".getClass() is String.class, used only to reach getResourceAsStream with an
         // absolute path.
         file=new DataInputStream("/s/".getClass().getResourceAsStream("/s/n.hy"));
         int numScenes;
         sceneNames=new String[numScenes=file.readUnsignedByte()];
         for (int i=0;i<numScenes;i++) sceneNames[i]=file.readUTF();
         int numStrings;
         dialogTexts=new String[numStrings=file.readUnsignedByte()];
         stageCount=numStrings>>1;
         for (int i=0;i<numStrings;i++) dialogTexts[i]=file.readUTF();
         int numLabels;
         labels=new String[numLabels=file.readUnsignedByte()];
         for (int i=0;i<numLabels;i++) labels[i]=file.readUTF();
         file.close(); System.gc();
      } catch (IOException e) {}
   }

   /**
    * The layout is a signed count and that many extra bytes, an int command count, then each
    * command as an unsigned length byte and its bytes (255 at most), then an int string count and
    * UTF strings. pc and mode are reset first, and only the timer among the wait flags is cleared.
    */
   private static void loadScript(String fileName) {
      timerActive=false; pc=-1; mode=-1;
      DataInputStream file;
      try {
         file=new DataInputStream(fileName.getClass().getResourceAsStream("/s/"+fileName+".hy"));
         // The first byte is both the stored phase and the length of extraBytes.
         GameData.phase =file.readByte();
         GameData.extraBytes=new byte[GameData.phase];
         for (int i=0;i<GameData.phase;i++) GameData.extraBytes[i]=file.readByte();
         commandCount=file.readInt();
         commands=new byte[commandCount][];
         for (int i=0;i<commandCount;i++) {
            int cmdLength;
            commands[i]=new byte[cmdLength=file.readUnsignedByte()];
            for (int j=0;j<cmdLength;j++) commands[i][j]=file.readByte();
         }
         stringCount=file.readInt();
         strings=new String[stringCount];
         for (int i=0;i<stringCount;i++) strings[i]=file.readUTF();
         file.close(); System.gc();
      } catch (IOException e) {}
   }

}
