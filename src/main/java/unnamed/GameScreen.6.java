package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Grid game screen whose actors move between cells with 8.8 fixed-point sub-cell offsets. Index
 * playerIndex in the actor arrays is the player.
 */
public class GameScreen extends GameCanvas implements Runnable, PauseListener {
  public byte cellWidth;
  public byte cellHeight;
  public byte[] hitOffsetY;
  public byte[] hitOffsetX;
  public byte[] hitWidth;
  public byte[] hitHeight;
  public byte[] cellSize;
  public static short playerSpeed = 768;
  public boolean needsRedraw;
  public boolean boardChanged;
  public byte[][] tileMap;
  public short levelIndex;
  public short cursorY;
  public byte worldIndex;
  public byte[][][] levelMaps;
  public boolean loaded;
  public short lastEvent;
  public byte animOffsetX;
  public byte animOffsetY;
  public short[] actorFacingX;
  public short[] actorDelay;
  public byte[] actorSlot;
  public byte[] actorCol;
  public byte[] actorRow;
  public byte[] actorState;
  public byte[] actorHomeCol;
  public byte[] actorHomeRow;
  public byte[] actorFlags;
  public byte[] actorBlinkTimer;
  public byte[] actorStunTimer;
  public short[] actorPixelX;
  public short[] actorPixelY;
  public short[] entityTimer;
  public short[] pieceCount;
  public byte[] actorCounter;
  public byte playerState;
  public byte col;
  public byte gameMode;
  public int[] actorLives;
  public byte difficulty2;
  public byte pushCount;
  public byte cooldown;
  public short collectedMask;
  public byte ammo;
  public byte slotCount;
  public byte extraSlots;
  public byte playerIndex;
  public boolean active;
  public static Image pushableImage;
  public byte currentBox;
  public byte[] bulletX;
  public byte[] bulletY;
  public byte[] bulletLife;
  public byte blinkPhase2;
  public byte lastAction;
  public byte deathTimer;
  public static final byte DIR_COUNT = 4;
  public short score;
  public int actorMode;
  public static Image[] sprites = new Image[1];
  public byte[] dialogueQueue;
  public byte[] dialogueSpeakers;
  public byte[] dialogueLines;
  public byte[] dialogueFlags;
  public byte[] heroCols;
  public byte[] heroRows;
  public short[] dialogueDelays;
  public byte caseCode;
  public String message;
  public byte cameraShake;
  public boolean cutsceneActive;
  public byte coinCount;
  public boolean bossEnraged;
  public short bossX;
  public byte bossY;
  public byte baseCol;
  public byte baseRow;
  public boolean bossVisible;
  public byte[] colorBytes;
  public byte levelStep;
  public byte bossKills;
  public byte[] backupCounts;

  /**
   * Advances one actor by one tick: death handling, sub-cell movement, contact with the player,
   * then tile effects once the actor is at rest on a cell. The parameter is the actor index.
   */
  private final void updateActor(int canMoveDirs) {
    // State 8 is dying. With flags 2, the first pass sets gameMode to 1 and uses up ammo, and the
    // next pass resets it to 0 and restarts the level.
    if (actorState[canMoveDirs] == 8) {
      if (active) {
        endSelection();
      }

      actorBlinkTimer[canMoveDirs] = 0;
      actorLives[canMoveDirs] = 1;
      // While mid-move the sprite still overlaps one extra cell, hence the +1 when an offset is
      // nonzero.
      markDirtyRect(actorCol[canMoveDirs] - hitOffsetX[actorSlot[canMoveDirs]], actorRow[canMoveDirs] - hitOffsetY[actorSlot[canMoveDirs]], hitWidth[actorSlot[canMoveDirs]]
              + (this.actorPixelX[canMoveDirs] >> 8 == 0 ? 0 : 1), hitHeight[actorSlot[canMoveDirs]] + (actorPixelY[canMoveDirs] >> 8 == 0 ? 0 : 1));
      if (actorFlags[canMoveDirs] == 2 && gameMode == 0) {
        gameMode++;
        actorState[canMoveDirs] = 8;
        actorFlags[canMoveDirs] = 1;
        short[] actorDelay = this.actorDelay;
        actorFacingX[canMoveDirs] = 0;
        actorDelay[canMoveDirs] = 0;
        needsRedraw = true;
        ammo--;
        checkGameOver();
      } else if (actorFlags[canMoveDirs] == 2 && gameMode == 1) {
        gameMode = 0;
        restartLevel(canMoveDirs, worldIndex, lastAction, 0);
        deathTimer = 37;
      }

    } else {
      if (actorFlags[canMoveDirs] == 2
              && (actorState[canMoveDirs] == 7 || actorState[canMoveDirs] == 6 || actorState[canMoveDirs] == 5 || actorState[canMoveDirs] == 4)) {
        needsRedraw = true;
      }

      // actorSpeeds is indexed by actorSlot - 1, so a moving non-player actor needs a slot of at
      // least 1.
      short speed = (short) (canMoveDirs == playerIndex ? (int) playerSpeed : GameData.actorSpeeds[actorSlot[canMoveDirs] - 1]);
      // Non-player actors crawl at 1 pixel a tick in world 0, or when bossKills and levelStep are
      // both 0 and the boss is hidden.
      if (canMoveDirs != playerIndex && (worldIndex == 0 || bossKills == 0 && levelStep == 0) && !bossVisible) {
        speed = 256;
      }

      int steps = 0;
      // remember the sub-cell offsets from before this step
      entityTimer[canMoveDirs] = actorPixelX[canMoveDirs];
      pieceCount[canMoveDirs] = actorPixelY[canMoveDirs];
      // Flag 0x40 freezes the actor in place and also keeps it out of the hit test below.
      if ((actorFlags[canMoveDirs] & 0x40) <= 0) {
        if (this.actorPixelX[canMoveDirs] >> 8 != 0) {
          int moved = 1;
          // A sprite between two cells covers one extra cell in its direction of travel, so the
          // repainted area is one cell wider here and one cell taller in the vertical branch.
          markDirtyRect(actorCol[canMoveDirs] - hitOffsetX[actorSlot[canMoveDirs]], actorRow[canMoveDirs] - hitOffsetY[actorSlot[canMoveDirs]],
                  hitWidth[actorSlot[canMoveDirs]] + 1, hitHeight[actorSlot[canMoveDirs]]);
          if (actorCol[canMoveDirs] < this.actorHomeCol[canMoveDirs]) {
            if (canMoveDirs == playerIndex) {
              difficulty2 = 2;
            }

            this.actorPixelX[canMoveDirs] += speed;
            // The column only advances once the offset reaches a full cell. With cellWidth 16 and
            // speed 768, that takes 6 ticks (3, 6, ... 18 pixels).
            if (this.actorPixelX[canMoveDirs] >> 8 >= this.cellWidth) {
              this.actorPixelX[canMoveDirs] = 0;
              ++actorCol[canMoveDirs];
            }
          } else {
            if (canMoveDirs == playerIndex) {
              difficulty2 = 3;
            }

            // Moving left or up only runs the offset back down to 0 and never changes actorCol, so
            // the column must already hold the destination cell when the move begins.
            this.actorPixelX[canMoveDirs] -= speed;
            if (this.actorPixelX[canMoveDirs] >> 8 <= 0) {
              this.actorPixelX[canMoveDirs] = 0;
            }
          }

          needsRedraw = true;
        } else if (actorPixelY[canMoveDirs] >> 8 != 0) {
          int moved = 1;
          markDirtyRect(actorCol[canMoveDirs] - hitOffsetX[actorSlot[canMoveDirs]], actorRow[canMoveDirs] - hitOffsetY[actorSlot[canMoveDirs]],
                  hitWidth[actorSlot[canMoveDirs]], hitHeight[actorSlot[canMoveDirs]] + 1);
          if (actorRow[canMoveDirs] < this.actorHomeRow[canMoveDirs]) {
            if (canMoveDirs == playerIndex) {
              difficulty2 = 1;
            }

            actorPixelY[canMoveDirs] += speed;
            if (actorPixelY[canMoveDirs] >> 8 >= this.cellHeight) {
              actorPixelY[canMoveDirs] = 0;
              ++actorRow[canMoveDirs];
            }
          } else {
            if (canMoveDirs == playerIndex) {
              difficulty2 = 0;
            }

            actorPixelY[canMoveDirs] -= speed;
            if (actorPixelY[canMoveDirs] >> 8 <= 0) {
              actorPixelY[canMoveDirs] = 0;
            }
          }

          needsRedraw = true;
        }
      }

      // another actor touching the player costs the player a life
      if (canMoveDirs != playerIndex && (actorLives[playerIndex] & 1) > 0 && actorState[playerIndex] != 8 && actorBlinkTimer[playerIndex] == 0 && !bossEnraged
              && actorBlinkTimer[playerIndex] == 0 && (actorFlags[canMoveDirs] & 0x40) == 0
              && abs(actorCol[canMoveDirs] * cellWidth + (actorPixelX[canMoveDirs] >> 8) - actorCol[playerIndex] * cellWidth - (actorPixelX[playerIndex] >> 8)) < 16
              && abs(actorRow[canMoveDirs] * cellHeight + (actorPixelY[canMoveDirs] >> 8) - actorRow[playerIndex] * cellHeight - (actorPixelY[playerIndex] >> 8)) < 12) {
        // While lives remain, the player blinks for 80 ticks, which blocks further hits. On the
        // last life, the state before dying is kept in difficulty2 and the player enters state 8.
        if (--actorCounter[playerIndex] > 0) {
          boardChanged = true;
          actorBlinkTimer[playerIndex] = 80;
          needsRedraw = true;
        } else {
          loaded = true;
          difficulty2 = actorState[playerIndex];
          actorState[playerIndex] = 8;
          actorFlags[playerIndex] = 1;
          short[] actorDelay = this.actorDelay;
          byte playerIndex = this.playerIndex;
          actorFacingX[playerIndex] = 0;
          actorDelay[playerIndex] = 0;
          needsRedraw = true;
        }
      }

      // Reached only once both offsets are whole-cell aligned.
      if (this.actorPixelX[canMoveDirs] >> 8 == 0 && actorPixelY[canMoveDirs] >> 8 == 0) {
        if (actorFlags[canMoveDirs] != 2 || actorBlinkTimer[playerIndex] > 0) {
          markDirtyRect(actorCol[canMoveDirs] - hitOffsetX[actorSlot[canMoveDirs]], actorRow[canMoveDirs] - hitOffsetY[actorSlot[canMoveDirs]],
                  hitWidth[actorSlot[canMoveDirs]], hitHeight[actorSlot[canMoveDirs]]);
        }

        // Tile effects fire only when the actor was already at rest before this tick, not on the
        // tick it arrives.
        if (this.entityTimer[canMoveDirs] >> 8 == 0 && pieceCount[canMoveDirs] >> 8 == 0) {
          if (actorFlags[canMoveDirs] == 2 && this.actorPixelX[canMoveDirs] >> 8 == 0 && actorPixelY[canMoveDirs] >> 8 == 0 && canMoveDirs == playerIndex) {
            // Map codes 121 to 126 are screen edges, which move the player to the opposite side
            // without changing level.
            if (!bossEnraged
                    && (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] >= 121
                            && levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] <= 125
                    || levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] == 126)) {
              if (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] != 125
                      && levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] != 121) {
                if (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] == 122) {
                  if (actorRow[canMoveDirs] == 0) {
                    byte[] actorHomeRow = this.actorHomeRow;
                    actorRow[canMoveDirs] = 10;
                    actorHomeRow[canMoveDirs] = 10;
                    // actorMode is set to a negative entry code only for the refreshPlayer call
                    // and then put back. Codes -1, -2, -3 and -4 pair with player states 0, 1, 3
                    // and 2, the same mapping the level switch below uses.
                    int savedMode = actorMode;
                    actorMode = -1;
                    actorState[playerIndex] = 0;
                    refreshPlayer();
                    actorMode = savedMode;
                    deathTimer = 19;
                    cutsceneActive = true;
                  } else {
                    byte[] actorHomeRow = this.actorHomeRow;
                    actorRow[canMoveDirs] = 0;
                    actorHomeRow[canMoveDirs] = 0;
                    int savedMode = actorMode;
                    actorMode = -2;
                    actorState[playerIndex] = 1;
                    refreshPlayer();
                    actorMode = savedMode;
                    deathTimer = 19;
                    cutsceneActive = true;
                  }
                } else if (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] != 123
                        && levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] != 126) {
                  if (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] == 124 && actorState[playerIndex] == 0) {
                    byte[] actorHomeRow = this.actorHomeRow;
                    actorRow[canMoveDirs] = 9;
                    actorHomeRow[canMoveDirs] = 9;
                    deathTimer = 19;
                    cutsceneActive = true;
                  }
                } else if (actorState[playerIndex] == 1 && actorMode == -2 && actorStunTimer[playerIndex] == 0) {
                  // 9 by 11 cells repaints the whole board.
                  markDirtyRect(0, 0, 9, 11);
                  needsRedraw = true;
                  byte[] actorHomeRow = this.actorHomeRow;
                  actorRow[canMoveDirs] = 1;
                  actorHomeRow[canMoveDirs] = 1;
                  int savedMode = actorMode;
                  actorMode = -2;
                  actorState[playerIndex] = 1;
                  refreshPlayer();
                  actorMode = savedMode;
                  deathTimer = 19;
                  cutsceneActive = true;
                }
              } else if (actorCol[canMoveDirs] == 0) {
                byte[] actorHomeCol = this.actorHomeCol;
                actorCol[canMoveDirs] = 8;
                actorHomeCol[canMoveDirs] = 8;
                int savedMode = actorMode;
                actorMode = -3;
                actorState[playerIndex] = 3;
                refreshPlayer();
                actorMode = savedMode;
                deathTimer = 19;
                cutsceneActive = true;
              } else {
                byte[] actorHomeCol = this.actorHomeCol;
                actorCol[canMoveDirs] = 0;
                actorHomeCol[canMoveDirs] = 0;
                int savedMode = actorMode;
                actorMode = -4;
                actorState[playerIndex] = 2;
                refreshPlayer();
                actorMode = savedMode;
                deathTimer = 19;
                cutsceneActive = true;
              }
            } else if (actorRow[canMoveDirs] == 0 && actorState[canMoveDirs] == 0 && actorStunTimer[playerIndex] == 0) {
              if (moveToNeighbor(0) != -1) {
                // Only tile codes 0 to 21 accept the player. For any other code, including
                // negative ones, the row steps back one and home follows.
                if (tileMap[actorCol[canMoveDirs]][actorRow[canMoveDirs]] <= 21 && tileMap[actorCol[canMoveDirs]][actorRow[canMoveDirs]] >= 0) {
                  int savedMode = actorMode;
                  actorMode = -1;
                  actorState[playerIndex] = 0;
                  refreshPlayer();
                  actorMode = savedMode;
                } else {
                  this.actorHomeRow[canMoveDirs] = --actorRow[canMoveDirs];
                }
              }
            } else if (!bossEnraged && tileMap[actorCol[canMoveDirs]][actorRow[canMoveDirs]] == 20 && actorStunTimer[playerIndex] == 0) {
              if (moveToNeighbor(0) != -1) {
                if (tileMap[actorCol[canMoveDirs]][actorRow[canMoveDirs]] <= 21 && tileMap[actorCol[canMoveDirs]][actorRow[canMoveDirs]] >= 0) {
                  int savedMode = actorMode;
                  actorMode = -1;
                  actorState[playerIndex] = 0;
                  refreshPlayer();
                  actorMode = savedMode;
                } else {
                  this.actorHomeRow[canMoveDirs] = --actorRow[canMoveDirs];
                }
              }
            } else if ((tileMap[actorCol[canMoveDirs]][actorRow[canMoveDirs]] == 18 || tileMap[actorCol[canMoveDirs]][actorRow[canMoveDirs]] == 19)
                    && actorState[playerIndex] == 1 && actorMode == -2 && !bossEnraged && actorStunTimer[playerIndex] == 0) {
              if (moveToNeighbor(1) != -1) {
                if (tileMap[actorCol[canMoveDirs]][actorRow[canMoveDirs]] > 21 || tileMap[actorCol[canMoveDirs]][actorRow[canMoveDirs]] < 0) {
                  this.actorHomeRow[canMoveDirs] = ++actorRow[canMoveDirs];
                }

                actorStunTimer[playerIndex] = 0;
                int savedMode = actorMode;
                actorMode = -2;
                actorState[playerIndex] = 1;
                refreshPlayer();
                actorMode = savedMode;
              }
            } else if (actorRow[canMoveDirs] == 10 && actorState[canMoveDirs] == 1 && actorStunTimer[playerIndex] == 0) {
              moveToNeighbor(actorState[canMoveDirs]);
              if (tileMap[actorCol[canMoveDirs]][actorRow[canMoveDirs]] > 21 || tileMap[actorCol[canMoveDirs]][actorRow[canMoveDirs]] < 0) {
                this.actorHomeRow[canMoveDirs] = ++actorRow[canMoveDirs];
              }

              int savedMode = actorMode;
              actorMode = -2;
              actorState[playerIndex] = 1;
              refreshPlayer();
              actorMode = savedMode;
            } else if (actorCol[canMoveDirs] == 0 && actorState[canMoveDirs] == 3 && actorStunTimer[playerIndex] == 0) {
              int savedMode = actorMode;
              moveToNeighbor(actorState[canMoveDirs]);
              actorMode = -3;
              actorState[playerIndex] = 3;
              refreshPlayer();
              actorMode = savedMode;
            } else if (actorCol[canMoveDirs] == 8 && actorState[canMoveDirs] == 2 && actorStunTimer[playerIndex] == 0) {
              int savedMode = actorMode;
              moveToNeighbor(actorState[canMoveDirs]);
              actorMode = -4;
              actorState[playerIndex] = 2;
              refreshPlayer();
              actorMode = savedMode;
            }
          }
        } else {
          // On arrival, any flag value other than 1 or 2 becomes 2.
          if (actorFlags[canMoveDirs] != 2 && actorFlags[canMoveDirs] != 1) {
            actorFlags[canMoveDirs] = 2;
          }

          needsRedraw = true;
          if (canMoveDirs == playerIndex) {
            this.collectItems(canMoveDirs);
            if (tileMap[actorCol[canMoveDirs]][actorRow[canMoveDirs]] == 11) {
              // on some levels these tiles must be stepped on in a fixed order
              if ((GameData.levelFlags[worldIndex][levelIndex] & 32) > 0) {
                if ((levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] == 12
                        || levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] == 11) && pushCount == 0
                        || levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] == 109 && pushCount == 1
                        || levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] == 110 && pushCount == 2
                        || levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] == 111 && pushCount == 3) {
                  ++pushCount;
                  tileMap[actorCol[canMoveDirs]][actorRow[canMoveDirs]] = 12;
                  clearFlagBit(worldIndex, levelIndex, actorCol[canMoveDirs], actorRow[canMoveDirs]);
                  this.clearActiveFlag(levelIndex);
                } else {
                  this.markCellSolid(levelIndex);
                  pushCount = 0;
                  deathTimer = 22;
                  cooldown = 80;
                }
              } else {
                tileMap[actorCol[canMoveDirs]][actorRow[canMoveDirs]] = 12;
                clearFlagBit(worldIndex, levelIndex, actorCol[canMoveDirs], actorRow[canMoveDirs]);
                this.clearActiveFlag(levelIndex);
              }
            } else if (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] != 85
                    && levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] != 119
                    && levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] != 120
                    && levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] != 127
                    && levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] != -128) {
              if (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] >= 99
                      && levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] <= 108 && !bossEnraged) {
                // Map codes 99 to 108 select message 0 to 9 and its type for the current world.
                this.message = GameData.messages[levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] - 99];
                cameraShake = GameData.messageTypes[worldIndex][levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] - 99];
                this.startText(0);
                needsRedraw = true;
              }
            } else {
              // the player stands on an exit tile: move to the linked level
              if (bossEnraged) {
                return;
              }

              int moved = 0;
              short[] levelLinks = GameData.levelLinks;
              short linkIndex = levelIndex;
              // Links for all worlds share one flat table. Each earlier world's level count is
              // added, e.g. worldIndex 2 with 5 and 7 levels in worlds 0 and 1 gives levelIndex +
              // 12.
              for (byte world = 0; world < worldIndex; ++world) {
                linkIndex += GameData.levelsPerWorld[world];
              }

              // The target is read before worldIndex changes below, so it always comes from the
              // link table of the world being left. A value of -1 means the exit leads nowhere and
              // the player stays put.
              short targetLevel = levelLinks[linkIndex];
              if (targetLevel == -1) {
                return;
              }

              if (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] == 119) {
                blinkPhase2 = 0;
                score = 60;
                if (worldIndex == 0) {
                  deathTimer = 38;
                  collectedMask = 0;
                  coinCount = 0;
                  actorCounter[playerIndex] = 6;
                  ammo = 5;

                  for (byte i = 0; i < 4; ++i) {
                    this.colorBytes[i] = backupCounts[i] = GameData.startCounts[bossKills][levelStep][i];
                  }
                } else {
                  deathTimer = 2;
                }

                ++worldIndex;
                // Worlds after 0 wrap within 1 to 3. World 0 is never re-entered this way, and the
                // first exit from it resets coins, items, lives to 6, ammo to 5 and the start
                // counts.
                if (worldIndex > 3) {
                  worldIndex = 1;
                }

                this.loadLevelData(worldIndex);
              } else if (levelMaps[GameData.mapIndex[worldIndex][levelIndex]][actorCol[canMoveDirs]][actorRow[canMoveDirs]] == 120) {
                blinkPhase2 = 0;
                score = 60;
                deathTimer = 2;
                --worldIndex;
                if (worldIndex < 1) {
                  worldIndex = 3;
                }

                this.loadLevelData(worldIndex);
              }

              this.cursorY = targetLevel;
              levelIndex = targetLevel;
              int savedMode = this.actorMode;
              // The board is 9 columns by 11 rows, so the player reappears on the opposite edge:
              // leaving by the top (states 0/4) enters at row 10, the bottom at row 0, the right
              // (2/6) at column 0, the left (3/7) at column 8. Despite their names, playerState
              // and col hold the new column and row here.
              switch (actorState[playerIndex]) {
                case 0:
                case 4:
                  actorMode = -1;
                  playerState = actorCol[playerIndex];
                  col = 10;
                  break;
                case 1:
                case 5:
                  actorMode = -2;
                  playerState = actorCol[playerIndex];
                  col = 0;
                  break;
                case 2:
                case 6:
                  actorMode = -4;
                  playerState = 0;
                  col = actorRow[playerIndex];
                  break;
                case 3:
                case 7:
                  actorMode = -3;
                  playerState = 8;
                  col = actorRow[playerIndex];
                  break;
                default:
                  break;
              }

              this.actorHomeCol[playerIndex] = actorCol[playerIndex] = playerState;
              this.actorHomeRow[playerIndex] = actorRow[playerIndex] = col;
              short[] actorPixelX = this.actorPixelX;
              byte playerIndex = this.playerIndex;
              actorPixelY[this.playerIndex] = 0;
              actorPixelX[playerIndex] = 0;
              this.needsRedraw = true;
              this.loaded = false;
              this.lastEvent = this.levelIndex;
              this.animOffsetX = playerState;
              this.animOffsetY = col;

              // All actor slots and all 24 effect slots are freed before loadStage, so the new
              // stage starts with no leftover actors or effects.
              for (byte slot = 0; slot < this.slotCount; ++slot) {
                this.actorSlot[slot] = -1;
              }

              for (byte slot = 0; slot < 24; ++slot) {
                this.dialogueFlags[slot] = -1;
              }

              loadStage(levelIndex);
              // The tile event only runs when no timed transition is pending. Both 119 and 120
              // exits set deathTimer.
              if (deathTimer == 0) {
                this.triggerTileEvent();
              }

              refreshPlayer();
              actorMode = savedMode;
              this.needsRedraw = true;
              return;
            }
          }
        }
      }

    }
  }

  /**
   * Picks up every item in the 16 item slots that lies on the actor's cell. bulletLife holds the
   * item kind, and -1 marks an empty slot.
   */
  private final void collectItems(int canMoveDirs) {
    if (!bossEnraged) {
      for (int i = 0; i < 16; ++i) {
        if (bulletLife[i] != -1 && actorCol[canMoveDirs] == bulletX[i] && actorRow[canMoveDirs] == bulletY[i]) {
          switch (bulletLife[i]) {
            case 0:
            case 1:
            case 2:
              // Coins cap at 5. At the cap the coin stays on the board.
              if (coinCount < 5) {
                ++coinCount;
                boardChanged = true;
                bulletLife[i] = -1;
                clearFlagBit(worldIndex, levelIndex, actorCol[canMoveDirs], actorRow[canMoveDirs]);
              }
              break;
            case 3:
              ++ammo;
              bulletLife[i] = -1;
              clearFlagBit(worldIndex, levelIndex, actorCol[canMoveDirs], actorRow[canMoveDirs]);
              break;
            case 4:
              boardChanged = true;
              // Kinds 4 to 8 each own one bit of collectedMask, 1 shifted by (kind - 4). A second
              // copy of a held item stays on the board.
              if ((collectedMask & 1) == 0) {
                collectedMask = (short) (collectedMask | 1);
                bulletLife[i] = -1;
                clearFlagBit(worldIndex, levelIndex, actorCol[canMoveDirs], actorRow[canMoveDirs]);
              }
              break;
            case 5:
              boardChanged = true;
              if ((collectedMask & 2) == 0) {
                collectedMask = (short) (collectedMask | 2);
                bulletLife[i] = -1;
                clearFlagBit(worldIndex, levelIndex, actorCol[canMoveDirs], actorRow[canMoveDirs]);
              }
              break;
            case 6:
              boardChanged = true;
              if ((collectedMask & 4) == 0) {
                collectedMask = (short) (collectedMask | 4);
                bulletLife[i] = -1;
                clearFlagBit(worldIndex, levelIndex, actorCol[canMoveDirs], actorRow[canMoveDirs]);
              }
              break;
            case 7:
              boardChanged = true;
              if ((collectedMask & 8) == 0) {
                collectedMask = (short) (collectedMask | 8);
                bulletLife[i] = -1;
                clearFlagBit(worldIndex, levelIndex, actorCol[canMoveDirs], actorRow[canMoveDirs]);
              }
              break;
            case 8:
              boardChanged = true;
              if ((collectedMask & 16) == 0) {
                collectedMask = (short) (collectedMask | 16);
                bulletLife[i] = -1;
                clearFlagBit(worldIndex, levelIndex, actorCol[canMoveDirs], actorRow[canMoveDirs]);
              }
              break;
            case 9:
              // with five coins collected this item turns every active actor into an effect
              if (coinCount == 5) {
                coinCount = 0;
                needsRedraw = true;
                bossEnraged = true;
                bossX = levelIndex;
                bossY = caseCode;
                baseCol = actorCol[playerIndex];
                baseRow = actorRow[playerIndex];
                heroCols[2] = -1;
                heroCols[1] = -1;
                heroCols[0] = -1;
                heroRows[2] = -1;
                heroRows[1] = -1;
                heroRows[0] = -1;

                for (byte slot = 0; slot < slotCount + extraSlots; ++slot) {
                  if (actorSlot[slot] != -2 && actorSlot[slot] != -3) {
                    if (actorSlot[slot] != -1) {
                      markDirtyRect(actorCol[slot] - hitOffsetX[actorSlot[slot]], actorRow[slot] - hitOffsetY[actorSlot[slot]],
                              hitWidth[actorSlot[slot]] + (this.actorPixelX[slot] >> 8 == 0 ? 0 : 1), hitHeight[actorSlot[slot]]
                                      + (this.actorPixelY[slot] >> 8 == 0 ? 0 : 1));
                      actorSlot[slot] = -1;
                      int free = this.indexOfByte(dialogueFlags, 24, -1);
                      if (free != -1) {
                        dialogueFlags[free] = 0;
                        dialogueDelays[free] = 5;
                        dialogueLines[free] = 0;
                        dialogueQueue[free] = actorCol[slot];
                        dialogueSpeakers[free] = actorRow[slot];
                      }
                    }
                  } else {
                    actorSlot[slot] = -1;
                  }
                }

                bulletLife[i] = 10;
              }
              break;
            case 13:
              ++actorCounter[playerIndex];
              // Lives cap at 6. At the cap the item is left on the board.
              if (actorCounter[playerIndex] > 6) {
                actorCounter[playerIndex] = 6;
              } else {
                bulletLife[i] = -1;
              }
              break;
            default:
              break;
          }
        }
      }

    }
  }
}
