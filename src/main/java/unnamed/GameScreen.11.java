package unnamed;

import ZalraTix.main;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
extends GameCanvas
implements Runnable, PauseListener {
	public static long frameInterval = 33L;
	public byte cellWidth;
	public byte cellHeight;
	public byte[] hitOffsetY;
	public byte[] hitOffsetX;
	public byte[] hitWidth;
	public byte[] hitHeight;
	public byte[] cellSize;
	public main game;
	public Display display;
	public boolean needsRedraw;
	public boolean boardChanged;
	public Image digitImage;
	public Thread gameThread;
	public Random random;
	public byte[][] tileMap;
	public short levelIndex;
	public byte worldIndex;
	public byte[][][] levelMaps;
	public short lastEvent;
	public byte animOffsetX;
	public byte animOffsetY;
	public byte[][] cellFlags;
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
	public byte[] actorCounter;
	public int[] actorLives;
	public byte slotCount;
	public byte extraSlots;
	public byte playerIndex;
	public byte delayCounter;
	public byte[] animFrame;
	public byte currentBox;
	public byte[] bulletX;
	public byte[] bulletY;
	public byte[] bulletLife;
	public int elapsedTime;
	public long now;
	public long startTime;
	public byte blinkPhase2;
	public byte deathTimer;
	public byte counter;
	public byte animStep;
	public byte fadeLevel;
	public short score;
	public int actorMode;
	public boolean hasDoor;
	public byte[] exitCols;
	public byte[] dialogueFlags;
	public byte[] bonusTypes;
	public byte caseCode;
	public Image boardImage;
	public short introX;
	public short introY;
	public boolean gameOver;
	public String message;
	public byte cameraShake;
	public boolean cutsceneActive;
	public boolean bossEnraged;
	public short bossX;
	public byte bossY;
	public byte baseCol;
	public byte baseRow;
	public byte bossHealth;
	public byte actorsAlive;
	public short bonusTimer;
	public byte[] aiStepCount;
	public short killCount;
	public byte multiplier;
	public byte[] colorBytes;
	public boolean blinkPhase;
	public byte[] choiceThresholds;
	public boolean[] directionOpen;
	public int randomValue;

	/**
	 * Ghost actors walk one column per move toward the player's column and are freed once they
	 * leave the board.
	 */
	private final void tickGhost(byte idx) {
		// A zero blink timer is refilled to 20, so a ghost never stops blinking.
		if (this.actorBlinkTimer[idx] == 0) {
			this.actorBlinkTimer[idx] = 20;
		}
		// Columns -1 and 9 are still kept, one cell past each edge of the 9-column board, so the
		// actor can walk fully off before its slot is set to -1.
		if (this.actorCol[idx] < -1 || this.actorCol[idx] > 9) {
			this.actorSlot[idx] = -1;
		} else if (this.actorPixelX[idx] >> 8 == 0) {
			this.startMove(idx, this.actorCol[this.playerIndex] > this.actorCol[idx] ? 2 : 5);
		}
		this.needsRedraw = true;
	}

	/**
	 * Puts an actor back at rest (flags 2) with no pending steps, no offset, one life and the
	 * counter at 6.
	 */
	private final void resetEntity(byte idx) {
		this.aiStepCount[idx] = 0;
		this.actorDelay[idx] = (short)(this.actorFacingX[idx] = (short)0);
		this.actorState[idx] = 1;
		this.actorFlags[idx] = 2;
		this.actorPixelY[idx] = (short)(this.actorPixelX[idx] = (short)0);
		this.actorBlinkTimer[idx] = 0;
		this.actorLives[idx] = 1;
		this.actorStunTimer[idx] = 0;
		this.actorFlags[idx] = (byte)(this.actorFlags[idx] & -65);
		this.actorCounter[idx] = (byte)6;
	}

	// Picks a random open direction, weighted evenly over the open ones, and a random run length.
	private final void pickDirection(byte idx, byte tries) {
		byte offset = 0;
		if (this.directionOpen[0]) {
			this.choiceThresholds[0] = offset;
			offset = (byte)(offset + 100 / tries);
		}
		if (this.directionOpen[1]) {
			this.choiceThresholds[1] = offset;
			offset = (byte)(offset + 100 / tries);
		}
		if (this.directionOpen[2]) {
			this.choiceThresholds[2] = offset;
			offset = (byte)(offset + 100 / tries);
		}
		if (this.directionOpen[3]) {
			this.choiceThresholds[3] = offset;
		}
		this.randomValue = this.random.nextInt();
		if (this.randomValue < 0) {
			this.randomValue *= -1;
		}
		this.randomValue %= 100;
		// Directions are tested from the highest threshold down, so each roll lands in exactly one
		// band.
		if (this.directionOpen[3] && this.randomValue > this.choiceThresholds[3]) {
			this.actorState[idx] = 3;
		} else if (this.directionOpen[2] && this.randomValue > this.choiceThresholds[2]) {
			this.actorState[idx] = 2;
		} else if (this.directionOpen[1] && this.randomValue > this.choiceThresholds[1]) {
			this.actorState[idx] = 1;
		} else {
			this.actorState[idx] = 0;
		}
		this.randomValue = this.random.nextInt();
		if (this.randomValue < 0) {
			this.randomValue *= -1;
		}
		this.randomValue %= 7;
		this.randomValue += 2;
		this.aiStepCount[idx] = (byte)this.randomValue;
	}

	/**
	 * Only acts while flags is 2 (actor at rest between cells). Direction codes: state 0 up, 1
	 * down, 2 right, 3 left. The matching startMove codes are 1, 6, 5 and 2.
	 */
	private final void moveEntity(byte idx) {
		if (this.actorFlags[idx] == 2) {
			// Keeps the current direction until the step budget is used up. A blocked cell zeroes
			// the budget, so a new direction is chosen on the next rest.
			if (this.aiStepCount[idx] > 0) {
				switch (this.actorState[idx]) {
				case 0: {
					if (this.actorRow[idx] > 0 && this.isPassable(this.actorCol[idx], this.actorRow[idx] - 1)) {
						this.startMove(idx, 1);
						break;
					}
					this.aiStepCount[idx] = 0;
					break;
				}
				case 1: {
					// Row 10 is the last of 11 rows and column 8 the last of 9, so these guards
					// keep the neighbour on the board.
					if (this.actorRow[idx] < 10 && this.isPassable(this.actorCol[idx], this.actorRow[idx] + 1)) {
						this.startMove(idx, 6);
						break;
					}
					this.aiStepCount[idx] = 0;
					break;
				}
				case 2: {
					if (this.actorCol[idx] < 8 && this.isPassable(this.actorCol[idx] + 1, this.actorRow[idx])) {
						this.startMove(idx, 5);
						break;
					}
					this.aiStepCount[idx] = 0;
					break;
				}
				case 3: {
					if (this.actorCol[idx] > 0 && this.isPassable(this.actorCol[idx] - 1, this.actorRow[idx])) {
						this.startMove(idx, 2);
						break;
					}
					this.aiStepCount[idx] = 0;
					break;
				}
				}
				// Decrement runs even after a blocked move; the budget then becomes -1 and the
				// next rest still takes the re-plan branch because it is not above 0.
				byte by = idx;
				this.aiStepCount[by] = (byte)(this.aiStepCount[by] - 1);
			}
			else {
				// directionOpen is rebuilt here on every re-plan, and pickDirection reads it
				// afterwards, so this must run first.
				byte tries = 0;
				if (this.actorRow[idx] > 0 && this.isPassable(this.actorCol[idx], this.actorRow[idx] - 1)) {
					this.directionOpen[0] = true;
					tries = (byte)(tries + 1);
				} else {
					this.directionOpen[0] = false;
				}
				if (this.actorRow[idx] < 10 && this.isPassable(this.actorCol[idx], this.actorRow[idx] + 1)) {
					this.directionOpen[1] = true;
					tries = (byte)(tries + 1);
				} else {
					this.directionOpen[1] = false;
				}
				if (this.actorCol[idx] > 0 && this.isPassable(this.actorCol[idx] - 1, this.actorRow[idx])) {
					this.directionOpen[3] = true;
					tries = (byte)(tries + 1);
				} else {
					this.directionOpen[3] = false;
				}
				if (this.actorCol[idx] < 8 && this.isPassable(this.actorCol[idx] + 1, this.actorRow[idx])) {
					this.directionOpen[2] = true;
					tries = (byte)(tries + 1);
				} else {
					this.directionOpen[2] = false;
				}
				this.randomValue = this.random.nextInt();
				if (this.randomValue < 0) {
					this.randomValue *= -1;
				}
				this.randomValue %= 100;
				// Chase the player with a per-type probability, otherwise wander.
				if (Resources.chaseChance[this.actorSlot[idx] - 1] > this.randomValue) {
					byte dx = (byte)(this.actorCol[this.playerIndex] - this.actorCol[idx]);
					byte dy = (byte)(this.actorRow[this.playerIndex] - this.actorRow[idx]);
					byte absDy = dy;
					byte absDx = dx;
					if (absDx < 0) {
						absDx = (byte)(absDx * -1);
					}
					if (absDy < 0) {
						absDy = (byte)(absDy * -1);
					}
					// Chases along the axis with the larger distance. Ties go to the vertical
					// axis.
					if (absDx > absDy) {
						this.actorState[idx] = dx > 0 ? (byte)2 : (byte)3;
						// If the chase direction is walled off, the move falls back to a random
						// open direction.
						if (!this.directionOpen[this.actorState[idx]]) {
							this.pickDirection(idx, tries);
							return;
						}
						this.randomValue = this.random.nextInt();
						if (this.randomValue < 0) {
							this.randomValue *= -1;
						}
						// Zero distance would make the modulo divide by zero.
						if (absDx == 0) {
							absDx = 1;
						}
						this.randomValue %= absDx;
					} else {
						this.actorState[idx] = dy > 0 ? (byte)1 : (byte)0;
						if (!this.directionOpen[this.actorState[idx]]) {
							this.pickDirection(idx, tries);
							return;
						}
						this.randomValue = this.random.nextInt();
						if (this.randomValue < 0) {
							this.randomValue *= -1;
						}
						if (absDy == 0) {
							absDy = 1;
						}
						this.randomValue %= absDy;
					}
					// The run length is 1 up to the distance on that axis. Example: player 5
					// columns away gives 1 to 5 steps.
					this.aiStepCount[idx] = (byte)(this.randomValue + 1);
				} else {
					this.pickDirection(idx, tries);
				}
			}
		}
	}

	/**
	 * Board is 9 columns by 11 rows, indexed [col][row]. Outside it nothing can stand.
	 */
	private final boolean canStandAt(int col, int row) {
		if (col < 0 || col >= 9 || row < 0 || row >= 11) {
			return false;
		}
		// While the boss is enraged, some base-map tiles block standing and tiles 34 to 47 become
		// standable, while tiles 20 and 21 stop being standable.
		if (this.bossEnraged && (this.levelMaps[Resources.levelMapIds[this.worldIndex][this.levelIndex]][col][row] == 85 || this.levelMaps[Resources.levelMapIds[this.worldIndex][this.levelIndex]][col][row] == 119 || this.levelMaps[Resources.levelMapIds[this.worldIndex][this.levelIndex]][col][row] == 120)) {
			return false;
		}
		if (this.tileMap[col][row] >= 0 && this.tileMap[col][row] < 20 || this.tileMap[col][row] == 20 && !this.bossEnraged || this.tileMap[col][row] == 21 && !this.bossEnraged) {
			return true;
		}
		if (this.bossEnraged && this.tileMap[col][row] >= 34 && this.tileMap[col][row] <= 47) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike canStandAt, tiles 64 and 65 count as walkable, and the enraged state is ignored.
	 */
	private final boolean isPassable(int col, int row) {
		if (col >= 0 && col < 9 && row >= 0 && row < 11 && (this.tileMap[col][row] >= 0 && this.tileMap[col][row] < 20 || this.tileMap[col][row] == 64 || this.tileMap[col][row] == 65 || this.tileMap[col][row] >= 39 && this.tileMap[col][row] <= 47)) {
			return true;
		}
		return false;
	}

	private final boolean isFloorTile(int col, int row) {
		if (col >= 0 && col < 9 && row >= 0 && row < 11 && ((this.tileMap[col][row] >= 0 && this.tileMap[col][row] < 20 || this.tileMap[col][row] >= 39 && this.tileMap[col][row] <= 47))) {
			return true;
		}
		return false;
	}

	/**
	 * The thread object is only a token; run() is driven by Display.callSerially and stops once
	 * gameThread is null.
	 */
	public final void startThread() {
		this.gameThread = new Thread(this);
		ThreadStarter.startDelayed(this.gameThread);
		this.needsRedraw = true;
		SoundPlayer s = this.game.sound;
		this.game.resetState();
		// Sets the frame reference point so the first frame waits a full interval.
		this.startTime = GameClock.elapsedMillis();
	}

	/**
	 * deathTimer is the screen state. States 0 and 23 are stored in counter before switching to 3.
	 */
	public final void stopGame() {
		if (this.deathTimer == 2 || this.deathTimer == 29) {
			this.game.stopMusic();
		}
		if (this.deathTimer == 0 || this.deathTimer == 23) {
			this.counter = this.deathTimer;
			this.deathTimer = 3;
		}
		this.gameThread = null;
		this.actorMode = 0;
	}

	/**
	 * Each pass reschedules itself with callSerially, so one pass runs per event-loop turn.
	 * Clearing gameThread ends the loop at the next pass.
	 */
	public final void run() {
		try {
			Thread.sleep(5L);
		}
		catch (Exception exception) {
		}
		if (this.gameThread == null) {
			return;
		}
		this.now = GameClock.elapsedMillis();
		// Advance one frame once the frame interval has passed, dispatching on the current state.
		if (this.now - this.startTime > frameInterval) {
			if (this.fadeLevel > 0) {
				this.fadeLevel = (byte)(this.fadeLevel - 1);
			}
			if (this.deathTimer == 3 || this.deathTimer == 6 || this.deathTimer == 5 || this.deathTimer == 15 || this.deathTimer == 25 || this.deathTimer == 13 || this.deathTimer == 24 || this.deathTimer == 16 || this.deathTimer == 26 || this.deathTimer == 38 || this.deathTimer == 40 || this.deathTimer == 39) {
				// animStep cycles 0 to 7 here, so these overlay regions are redrawn every fourth
				// frame.
				if (this.animStep == 0 || this.animStep == 4) {
					if (this.deathTimer == 3) {
						this.markDirtyRect(1, 2, 2, 8);
					} else if (this.deathTimer == 5) {
						this.markDirtyRect(1, 2, 2, 2);
					} else if (this.deathTimer == 15 || this.deathTimer == 25) {
						this.markDirtyRect(0, 2, 2, 7);
					} else if (this.deathTimer == 6) {
						this.markDirtyRect(1, 2, 2, 5);
					} else {
						this.markDirtyRect(1, 5, 2, 3);
						this.markDirtyRect(4, 5, 2, 3);
					}
					this.boardChanged = true;
					this.needsRedraw = true;
				}
				if (this.animStep < 7) {
					this.animStep = (byte)(this.animStep + 1);
				} else {
					this.animStep = 0;
				}
			}
			if (this.deathTimer == 22) {
				this.advanceTileTimer();
			} else if (this.deathTimer == 23) {
				// no per-frame work in this state
			} else if (this.deathTimer == 31) {
				// State 31 walks the player right to column 8, then switches to state 32 and loads
				// level bossX if it differs from the current one.
				this.fadeLevel = 2;
				this.needsRedraw = true;
				this.actorLives[this.playerIndex] = 1;
				this.actorBlinkTimer[this.playerIndex] = 0;
				if (this.actorCol[this.playerIndex] < 8) {
					if (this.actorFlags[this.playerIndex] == 2) {
						this.startMove(this.playerIndex, 5);
					}
					this.updateActor((int)this.playerIndex);
					this.updateSlot(this.playerIndex);
				} else {
					this.markDirtyRect(this.actorCol[this.playerIndex] - this.hitOffsetX[this.actorSlot[this.playerIndex]], this.actorRow[this.playerIndex] - this.hitOffsetY[this.actorSlot[this.playerIndex]], this.hitWidth[this.actorSlot[this.playerIndex]], this.hitHeight[this.actorSlot[this.playerIndex]]);
					this.actorHomeRow[this.playerIndex] = this.actorRow[this.playerIndex] = this.baseRow;
					this.deathTimer = 32;
					if (this.levelIndex != this.bossX) {
						this.caseCode = this.bossY;
						this.lastEvent = this.levelIndex = this.bossX;
						// All actor slots and dialogue flags are cleared before the new level is
						// entered.
						for (byte i = 0; i < this.slotCount; i = (byte)(i + 1)) {
							this.actorSlot[i] = -1;
						}
						for (byte i = 0; i < 24; i = (byte)(i + 1)) {
							this.dialogueFlags[i] = -1;
						}
						this.enterLevel(this.bossX);
					}
				}
			} else if (this.deathTimer == 35) {
				this.updateEndState();
			} else if (this.deathTimer == 34) {
				// no per-frame work in this state
			} else if (this.deathTimer == 33) {
				// State 33 steps through animStep: walk right to column 7, drain the four
				// counters, walk back left to column 1. When bossHealth is 3, it then switches to
				// state 14.
				this.needsRedraw = true;
				if (this.actorFlags[this.playerIndex] == 2) {
					switch (this.animStep) {
					case 0: {
						if (this.actorCol[this.playerIndex] < 7) {
							this.startMove(this.playerIndex, 5);
							break;
						}
						this.actorState[this.playerIndex] = 0;
						this.animStep = 1;
						break;
					}
					case 1: {
						if (this.colorBytes[0] + this.colorBytes[1] + this.colorBytes[2] + this.colorBytes[3] == 0) {
							this.animStep = 2;
							break;
						}
						// multiplier acts as a frame divider here, so each counter drops by one
						// every fourth frame.
						this.multiplier = (byte)(this.multiplier + 1);
						if (this.multiplier > 3) {
							this.multiplier = 0;
							if (this.colorBytes[0] > 0) {
								this.colorBytes[0] = (byte)(this.colorBytes[0] - 1);
							}
							if (this.colorBytes[1] > 0) {
								this.colorBytes[1] = (byte)(this.colorBytes[1] - 1);
							}
							if (this.colorBytes[2] > 0) {
								this.colorBytes[2] = (byte)(this.colorBytes[2] - 1);
							}
							if (this.colorBytes[3] > 0) {
								this.colorBytes[3] = (byte)(this.colorBytes[3] - 1);
							}
						}
						break;
					}
					case 2: {
						if (this.actorCol[this.playerIndex] > 1) {
							this.startMove(this.playerIndex, 2);
							break;
						}
						if (this.bossHealth == 3) {
							this.deathTimer = 14;
							this.score = 0;
							this.blinkPhase2 = 0;
						}
						this.animStep = 3;
					}
					}
				}
				if (this.animStep < 3) {
					this.updateActor((int)this.playerIndex);
					this.updateSlot(this.playerIndex);
				}
			} else if (this.deathTimer == 32) {
				// State 32 walks the player left to baseCol, then restores it at the base cell at
				// rest and returns to state 0.
				this.needsRedraw = true;
				this.fadeLevel = 2;
				this.actorLives[this.playerIndex] = 1;
				this.actorBlinkTimer[this.playerIndex] = 0;
				if (this.actorCol[this.playerIndex] > this.baseCol) {
					if (this.actorFlags[this.playerIndex] == 2) {
						this.startMove(this.playerIndex, 2);
					}
					this.updateActor((int)this.playerIndex);
					this.updateSlot(this.playerIndex);
				} else {
					this.markDirtyRect(this.actorCol[this.playerIndex] - this.hitOffsetX[this.actorSlot[this.playerIndex]], this.actorRow[this.playerIndex] - this.hitOffsetY[this.actorSlot[this.playerIndex]], this.hitWidth[this.actorSlot[this.playerIndex]] + 1, this.hitHeight[this.actorSlot[this.playerIndex]]);
					this.actorFlags[this.playerIndex] = 2;
					this.actorState[this.playerIndex] = 1;
					this.actorFacingX[this.playerIndex] = this.actorDelay[this.playerIndex] = (short)0;
					this.actorRow[this.playerIndex] = this.actorHomeRow[this.playerIndex] = this.baseRow;
					this.animOffsetY = this.actorRow[this.playerIndex] = this.baseRow;
					this.actorPixelX[this.playerIndex] = this.actorPixelY[this.playerIndex] = 0; this.actorCol[this.playerIndex] = this.actorHomeCol[this.playerIndex] = this.baseCol;
					this.animOffsetX = this.actorCol[this.playerIndex] = this.baseCol;
					this.actorMode = 0;
					this.bossEnraged = false;
					// Only the first bullet whose life is 9 or 10 starts a level; the loop stops
					// after it.
					for (byte i = 0; i < 16; i = (byte)(i + 1)) {
						if (this.bulletLife[i] != 9 && this.bulletLife[i] != 10) continue;
						this.bulletLife[i] = -1;
						this.cellFlags[this.bulletX[i]][this.bulletY[i]] = 1;
						this.startLevel(this.worldIndex, this.bossX, this.bulletX[i], this.bulletY[i]);
						break;
					}
					this.actorBlinkTimer[this.playerIndex] = 6;
					this.deathTimer = 0;
				}
			} else if (this.deathTimer == 19) {
				this.boardChanged = true;
				this.needsRedraw = true;
				if (this.actorFlags[this.playerIndex] == 2) {
					this.markDirtyRect(0, 0, 9, 11);
					this.updateActor();
					this.deathTimer = 0;
					this.lastEvent = this.levelIndex;
					this.collectItems(this.playerIndex);
					this.triggerTileEvent();
					if (this.cutsceneActive) {
						this.cutsceneActive = false;
						// roll is 0 to 99, so a message appears on about one transition in four
						// (76 to 99). kind picks one of four texts.
						short roll = (short)((short)this.random.nextInt() % 100);
						if (roll < 0) {
							roll = (short)(roll * -1);
						}
						if (roll > 75) {
							short kind = (short)((short)this.random.nextInt() % 4);
							if (kind < 0) {
								kind = (short)(kind * -1);
							}
							switch (kind) {
							case 0: {
								this.message = Resources.texts[90];
								break;
							}
							case 1: {
								this.message = Resources.texts[91];
								break;
							}
							case 2: {
								this.message = Resources.texts[92];
								break;
							}
							case 3: {
								this.message = Resources.texts[93];
							}
							}
							this.cameraShake = 1;
							this.startText(0);
						}
					}
				} else {
					if (this.actorBlinkTimer[this.playerIndex] > 0) {
						this.markDirtyRect(this.actorCol[this.playerIndex] - this.hitOffsetX[this.actorSlot[this.playerIndex]], this.actorRow[this.playerIndex] - this.hitOffsetY[this.actorSlot[this.playerIndex]], this.hitWidth[this.actorSlot[this.playerIndex]], this.hitHeight[this.actorSlot[this.playerIndex]]);
						// Odd and even timer values alternate the player's draw variant between 1
						// and 2, giving the blink.
						if (this.actorBlinkTimer[this.playerIndex] % 2 == 0) {
							this.actorLives[this.playerIndex] = 2;
						} else {
							this.actorLives[this.playerIndex] = 1;
						}
						this.boardChanged = true;
						this.needsRedraw = true;
						byte by = this.playerIndex;
						this.actorBlinkTimer[by] = (byte)(this.actorBlinkTimer[by] - 1);
					}
					this.updateActor((int)this.playerIndex);
					this.updateSlot(this.playerIndex);
					this.updateDrop();
				}
			} else if (this.deathTimer == 0 && !this.gameOver) {
				// elapsedTime adds the real time since the last frame, not the nominal interval.
				this.elapsedTime = (int)((long)this.elapsedTime + (this.now - this.startTime));
				if (this.actorBlinkTimer[this.playerIndex] > 0) {
					this.markDirtyRect(this.actorCol[this.playerIndex] - this.hitOffsetX[this.actorSlot[this.playerIndex]], this.actorRow[this.playerIndex] - this.hitOffsetY[this.actorSlot[this.playerIndex]], this.hitWidth[this.actorSlot[this.playerIndex]], this.hitHeight[this.actorSlot[this.playerIndex]]);
					if (this.actorBlinkTimer[this.playerIndex] % 2 == 0) {
						this.actorLives[this.playerIndex] = 2;
					} else {
						this.actorLives[this.playerIndex] = 1;
					}
					this.boardChanged = true;
					this.needsRedraw = true;
					byte by = this.playerIndex;
					this.actorBlinkTimer[by] = (byte)(this.actorBlinkTimer[by] - 1);
				}
				// Update order matters: blocks and selection move before the player, and the
				// player before other actors, so actors react to this frame's player position.
				this.updateActor();
				this.advanceBlocks();
				this.updateSelection();
				this.updateActor((int)this.playerIndex);
				this.updateSlot(this.playerIndex);
				this.updateBoard();
				if (this.actorRow[this.playerIndex] == 0) {
					this.boardChanged = true;
				}
				this.updateSpawnerSchedule();
				this.animStep = (byte)(this.animStep + 1);
				if (this.animStep > 3) {
					this.blinkPhase = !this.blinkPhase;
					this.animStep = 0;
				}
				this.needsRedraw = true;
				if (this.actorsAlive != 0) {
					if (this.bonusTimer < Resources.spawnDelays[this.bossHealth]) {
						this.bonusTimer = (short)(this.bonusTimer + 1);
					} else {
						this.initSpecialActors();
						this.bonusTimer = 0;
					}
				}
				for (byte i = 0; i < this.slotCount + this.extraSlots; i = (byte)(i + 1)) {
					// Slots -1, -2 and -3 are empty or inactive. Types 10 to 13 and 4 only move
					// while actorsAlive is non-zero.
					if (this.actorSlot[i] == -1 || this.actorSlot[i] == -2 || this.actorSlot[i] == -3) continue;
					if (this.actorsAlive != 0 && this.actorSlot[i] >= 10 && this.actorSlot[i] <= 13) {
						this.updateActorAi(i);
					} else if (this.actorsAlive != 0 && this.actorSlot[i] == 4) {
						this.stepActorForward(i);
					} else if (this.actorSlot[i] == 14) {
						this.tickGhost(i);
					} else {
						this.moveEntity(i);
					}
					// The per-type update may have freed the slot, for example a ghost leaving the
					// board.
					if (this.actorSlot[i] == -1 || this.actorSlot[i] == -2) continue;
					this.updateActor((int)i);
					this.updateSlot(i);
					if (this.actorRow[i] != 0) continue;
					this.boardChanged = true;
				}
				this.boardChanged = true;
				this.updateDrop();
			} else if (this.deathTimer == 2) {
				this.updateRespawn();
			} else if (this.deathTimer == 29) {
				this.updateIntroSlide();
			} else if (this.deathTimer == 1) {
				this.updateIdle();
			} else if (this.deathTimer == 30) {
				this.updateTitle();
			} else if (this.deathTimer == 14) {
				this.needsRedraw = true;
				// blinkPhase2 cycles 0 to 11 while score counts up by one per frame to killCount.
				if (this.blinkPhase2 <= 10) {
					this.blinkPhase2 = (byte)(this.blinkPhase2 + 1);
				} else {
					this.blinkPhase2 = 0;
				}
				if (this.score != this.killCount) {
					this.score = (short)(this.score + 1);
				}
			} else if (this.deathTimer == 15 || this.deathTimer == 25 || this.deathTimer == 26 || this.deathTimer == 13) {
			}
			this.startTime = this.now;
		}
		if (this.needsRedraw) {
			this.needsRedraw = false;
			this.markSelectionArea();
			this.repaint();
			this.serviceRepaints();
		}
		this.display.callSerially(this);
	}

	/**
	 * Counts score down one per frame. With 60 set by the intro this is about two seconds at 33
	 * ms.
	 */
	public final void updateRespawn() {
		if (this.score > 0) {
			this.score = (short)(this.score - 1);
		} else {
			this.game.stopMusic();
			this.deathTimer = 0;
			this.triggerTileEvent();
			this.boardChanged = true;
			this.markDirtyRect(0, 0, 9, 11);
			this.needsRedraw = true;
		}
	}

	public final void updateTitle() {
	}

	public final void updateIdle() {
	}

	public final void drawIntro(Graphics g) {
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		g.setColor(0);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.setClip(this.introX, this.introY, this.boardImage.getWidth(), this.boardImage.getHeight());
		// Anchor 20 is TOP|LEFT.
		g.drawImage(this.boardImage, this.introX, this.introY, 20);
		// The player is drawn only once the board has reached its resting position and the pause
		// has run out.
		if (this.introX == (this.getWidth() >> 1) - 11 && this.blinkPhase2 == 0) {
			this.drawSprite(g, this.playerIndex, this.actorLives[this.playerIndex]);
		}
	}

	// Slides the board image in from the right, easing as it nears the centre, then walks the player in.
	public final void updateIntroSlide() {
		int target = (this.getWidth() >> 1) - 11;
		if (this.introX > target + this.cellWidth * 2) {
			this.introX = (short)(this.introX - 4);
		} else if (this.introX > target + this.cellWidth * 1) {
			this.introX = (short)(this.introX - 3);
		} else if (this.introX > target + (this.cellWidth >> 1)) {
			this.introX = (short)(this.introX - 2);
		} else if (this.introX > target) {
			this.introX = (short)(this.introX - 1);
			if (this.introX == target) {
				// Rounds half the width up to whole cells. Example: width 176, cellWidth 16 gives
				// 88/16 = 5 rem 8, so column 6.
				this.actorCol[this.playerIndex] = (byte)((this.getWidth() >> 1) / this.cellWidth + (((this.getWidth() >> 1) % this.cellWidth == 0) ? 0 : 1));
				this.actorRow[this.playerIndex] = new Integer((this.getHeight() >> 1) / this.cellHeight).byteValue();
				this.actorFlags[this.playerIndex] = 2;
				this.actorState[this.playerIndex] = 3;
				// blinkPhase2 is reused as a 20-frame pause before the player starts walking.
				this.blinkPhase2 = 20;
			}
		} else if (this.blinkPhase2 > 0) {
			this.blinkPhase2 = (byte)(this.blinkPhase2 - 1);
		} else if (this.actorCol[this.playerIndex] < 0 || this.blinkPhase2 != 0) {
			this.actorHomeCol[this.playerIndex] = this.actorCol[this.playerIndex] = this.baseCol;
			this.actorHomeRow[this.playerIndex] = this.actorRow[this.playerIndex] = this.baseRow;
			this.actorPixelY[this.playerIndex] = this.actorPixelX[this.playerIndex] = 0;
			this.actorFlags[this.playerIndex] = 2;
			this.actorState[this.playerIndex] = 0;
			this.blinkPhase2 = 0;
			// score is reused as the 60-frame countdown for state 2.
			this.score = 60;
			this.deathTimer = 2;
		} else {
			this.updateActor((int)this.playerIndex);
			this.updateSlot(this.playerIndex);
			if (this.actorFlags[this.playerIndex] == 2) {
				this.startMove(this.playerIndex, 2);
			}
		}
		this.needsRedraw = true;
	}

	/**
	 * Must use the same title font as drawHud, or the reported height will not match what is
	 * drawn.
	 */
	public final int getHudHeight(Graphics g, boolean includeTitle) {
		int height = 0;
		if (includeTitle) {
			g.setFont(Font.getFont(0, 0, 8));
			height += g.getFont().getHeight();
		}
		return height + this.digitImage.getHeight();
	}

	public final void drawHud(Graphics g, int y, boolean includeTitle) {
		// digitImage is a strip of four equal icons.
		int digitWidth = this.digitImage.getWidth() >> 2;
		int digitHeight = this.digitImage.getHeight();
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		if (includeTitle) {
			g.setColor(0xFFFF11);
			g.setFont(Font.getFont(0, 0, 8));
			// Anchor 17 is TOP|HCENTER.
			g.drawString(Resources.texts[54], this.getWidth() >> 1, y, 17);
			y += g.getFont().getHeight();
		}
		g.setColor(0xFFFF11);
		g.setFont(Font.getFont(0, 1, 8));
		// Offsets the text so its bottom lines up with the bottom of the icons.
		int textOffsetY = digitHeight - g.getFont().getHeight();
		int gap = g.getFont().charWidth('0') * 2 + 2;
		// Example: a 64 px strip gives 16 px icons; with '0' 6 px wide the gap is 14, so the row
		// is 4*16 + 4*14 = 120 px wide and is centred.
		int totalWidth = digitWidth * 4 + gap * 4;
		int x = this.getWidth() - totalWidth >> 1;
		if (this.colorBytes[0] != 0) {
			// Each count is drawn just right of its icon. Zero counts hide both the number and the
			// icon.
			g.drawString(String.valueOf(this.colorBytes[0]), x + 1 + digitWidth, y + textOffsetY, 20);
		}
		if (this.colorBytes[1] != 0) {
			g.drawString(String.valueOf(this.colorBytes[1]), x + 1 + digitWidth * 2 + gap, y + textOffsetY, 20);
		}
		if (this.colorBytes[2] != 0) {
			g.drawString(String.valueOf(this.colorBytes[2]), x + 1 + digitWidth * 3 + gap * 2, y + textOffsetY, 20);
		}
		if (this.colorBytes[3] != 0) {
			g.drawString(String.valueOf(this.colorBytes[3]), x + 1 + digitWidth * 4 + gap * 3, y + textOffsetY, 20);
		}
		// Each icon is one quarter of the strip image, selected by shifting the image under the clip.
		for (int i = 0; i < 4; ++i) {
			if (this.colorBytes[i] != 0) {
				g.setClip(x, y, digitWidth, digitHeight);
				g.drawImage(this.digitImage, x - digitWidth * i, y, 20);
			}
			// x advances even for hidden icons, so each slot keeps its position.
			x += gap + digitWidth;
		}
	}
}
