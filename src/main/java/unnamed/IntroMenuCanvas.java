/*
 * Runs the program's start-up screens: three centred intro pictures, then a tile-backed main menu
 * with screens for loading and deleting save slots, options, control scheme, help, tutorial, about
 * and exit. A self-queuing run loop, started by start and ended when stop clears thread, calls
 * tick once more than 33 ms have passed and otherwise repaints when the lowest dirtyFlags bit is
 * set. keyPressed feeds handleKey, which dispatches on the screen byte to one handler per screen;
 * handlers move selection, set dirtyFlags and change screen through setScreen. paint goes through
 * render and paintScreen to the painter for the same screen byte, and the list painters store each
 * entry's y in itemY for drawCursor. Screen 12 marks the hand-off to a new or loaded game, and no
 * key, tick or paint case acts on it.
 */
package unnamed;

import ZalraTix.main;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Layout values live in statics that the constructor copies from game.gameScreen, so building
 * another instance overwrites them for all painters.
 */
public class IntroMenuCanvas extends GameCanvas implements Runnable, PauseListener
{
	/**
	 * Intro phase that accepts keys and whose timer end opens the main menu; phases run 0, then 1,
	 * then this one.
	 */
	public static final byte LAST_INTRO_PHASE = 2;
	/**
	 * Pixel origin of the tile grid, copied from game.gameScreen.originX and originY by the
	 * constructor; tile, text, cursor and icon positions are measured from here.
	 */
	public static short offsetX;
	public static short offsetY;
	/**
	 * Size of one tile cell in pixels, copied from game.gameScreen. For example, with offsetX 0
	 * and cellWidth 16, menu entries start at 0 + 48 + 8 = 56 and the cursor at 32.
	 */
	public static byte cellWidth;
	public static byte cellHeight;
	/**
	 * Six background maps, picked by the byte passed to paintBackground. Map 0 is for the menus,
	 * map 1 for the help and about pages, and maps 2 to 5 for the settings pages. Tile values are
	 * offsets into GameScreen.cellImages[0].
	 */
	public static final byte[][][] tileMaps;
	/**
	 * Each map holds 9 arrays of 11 values, and paintTiles reads them as [column][row], so each
	 * inner array is one column of the picture.
	 */
	static
	{
		tileMaps = new byte[][][] {
				{
					{
						48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48
					},
					{
						48, 50, 57, 0, 0, 68, 69, 4, 43, 41, 39
					},
					{
						48, 55, 56, 2, 1, 0, 0, 1, 43, 41, 39
					},
					{
						50, 57, 1, 1, 1, 1, 1, 0, 43, 41, 39
					},
					{
						50, 59, 1, 1, 1, 0, 0, 1, 43, 41, 39
					},
					{
						50, 57, 0, 0, 1, 1, 0, 1, 43, 41, 39
					},
					{
						48, 55, 56, 2, 0, 62, 63, 0, 43, 41, 39
					},
					{
						48, 50, 57, 4, 1, 0, 1, 1, 43, 41, 39
					},
					{
						48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48
					}
				},
				{
					{
						50, 57, 0, 62, 62, 0, 0, 0, 0, 0, 0
					},
					{
						50, 57, 0, 39, 40, 40, 40, 40, 40, 40, 40
					},
					{
						54, 57, 0, 39, 40, 40, 40, 40, 40, 40, 40
					},
					{
						50, 57, 0, 39, 40, 0, 0, 0, 39, 40, 40
					},
					{
						34, 35, 0, 39, 40, 0, 11, 0, 39, 40, 40
					},
					{
						50, 57, 0, 39, 40, 0, 0, 0, 39, 40, 40
					},
					{
						54, 57, 0, 39, 40, 40, 40, 9, 39, 40, 40
					},
					{
						50, 57, 0, 0, 39, 40, 40, 9, 39, 40, 40
					},
					{
						50, 36, 37, 50, 57, 39, 40, 5, 10, 10, 10
					}
				},
				{
					{
						51, 36, 37, 49, 48, 48, 50, 33, 21, 48, 48
					},
					{
						34, 35, 0, 0, 49, 48, 53, 20, 0, 0, 49
					},
					{
						51, 57, 11, 0, 49, 48, 50, 57, 0, 0, 49
					},
					{
						40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
					},
					{
						40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
					},
					{
						40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
					},
					{
						40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
					},
					{
						40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
					},
					{
						40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
					}
				},
				{
					{
						50, 57, 0, 0, 49, 48, 50, 57, 0, 0, 39
					},
					{
						50, 57, 15, 17, 49, 48, 50, 57, 0, 0, 39
					},
					{
						50, 57, 14, 15, 49, 48, 50, 57, 16, 0, 39
					},
					{
						40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
					},
					{
						40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
					},
					{
						40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
					},
					{
						40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
					},
					{
						40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
					},
					{
						40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
					}
				},
				{
					{
						50, 57, 0, 0, 0, 0, 0, 0, 0, 0, 39
					},
					{
						50, 57, 0, 0, 0, 0, 0, 0, 0, 0, 39
					},
					{
						50, 57, 0, 0, 0, 0, 0, 0, 0, 0, 39
					},
					{
						40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
					},
					{
						40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
					},
					{
						40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
					},
					{
						40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
					},
					{
						40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
					},
					{
						40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
					}
				},
				{
					{
						50, 57, 0, 0, 49, 48, 50, 57, 0, 0, 39
					},
					{
						50, 57, 0, 0, 49, 48, 50, 57, 64, 65, 39
					},
					{
						50, 57, 0, 0, 49, 48, 50, 57, 0, 0, 39
					},
					{
						40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
					},
					{
						40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
					},
					{
						40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
					},
					{
						40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
					},
					{
						40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
					},
					{
						40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40
					}
				}
			};
	}
	/**
	 * Repaint request bits. run tests and clears only the bit of value 1; most handlers set 3 and
	 * blink sets 5.
	 */
	public byte dirtyFlags;
	/**
	 * Owning MIDlet; it supplies settings, sound, save records, the game screen and the calls that
	 * start or load a game.
	 */
	public main game;
	/**
	 * Display of the MIDlet; run uses it to queue its next call with callSerially.
	 */
	public Display display;
	/**
	 * GameClock.elapsedMillis at the last tick; run measures the tick spacing from it.
	 */
	public long lastTick;
	/**
	 * The run loop keeps going only while this is non-null; stop clears it and start replaces it.
	 */
	public Thread thread;
	/**
	 * Current screen: 0 intro, 1 main menu, 2 options, 3 help, 4 load slot, 5 tutorial, 6 and 8
	 * control scheme, 7 delete slot, 9 delete confirm, 10 about, 11 exit, 12 game hand-off.
	 */
	public byte screen;
	/**
	 * Ticks left in the current intro phase; tickIntro counts it down and acts when it reaches 0.
	 */
	public int timer;
	/**
	 * 0, 1 or LAST_INTRO_PHASE; paintIntroLogo also uses it as the index into images.
	 */
	public byte introPhase;
	/**
	 * itemY[k] is the y at which entry k of the current list was drawn, written by the list
	 * painters and read by drawCursor through itemY[selection]; six entries fit the main menu.
	 */
	public int[] itemY;
	/**
	 * Highlighted entry on list screens, the chosen scheme on screens 6 and 8, and the page index
	 * on help, tutorial and about.
	 */
	public byte selection;
	/**
	 * Data for the three save slots, filled by loadSlots: slotUsed is byte 0 of each record with 0
	 * meaning empty, slotWorld is byte 1, and slotTimes is the int at offset 12.
	 */
	public byte[] slotUsed;
	public byte[] slotWorld;
	public int[] slotTimes;
	/**
	 * Intro pictures indexed by introPhase; tickIntro releases them when the intro ends.
	 */
	public Image[] images;
	/**
	 * Ticks left before blink swaps cursorFrame; it is reset to 4, so the cursor frame changes
	 * every fourth tick.
	 */
	public byte blinkTimer;
	/**
	 * 0 or 1; drawCursor shows row 6 + cursorFrame of animFrames[1].
	 */
	public byte cursorFrame;
	/**
	 * Slot picked on screen 7 and used by the confirm screen; set to -1 once the delete is done.
	 */
	public byte slotToDelete;
	/**
	 * While above 0, handleKey drops every key; tick lowers it by one per tick.
	 */
	public byte busy;
	
	/**
	 * game.gameScreen must already exist, since its origin and cell size are copied into the
	 * statics here. The repaint with serviceRepaints at the end draws a first frame at once,
	 * without the run loop.
	 */
	public IntroMenuCanvas(main game)
	{
		thread = null;
		itemY = new int[6];
		images = new Image[3];
		selection = 0;
		slotToDelete = 0;
		busy = 0;
		slotUsed = new byte[3];
		slotWorld = new byte[3];
		slotTimes = new int[3];
		introPhase = 0;
		this.game = game;
		offsetX = this.game.gameScreen.originX;
		offsetY = this.game.gameScreen.originY;
		cellWidth = this.game.gameScreen.cellWidth;
		cellHeight = this.game.gameScreen.cellHeight;
		display = Display.getDisplay(game);
		// Seeding lastTick with the current clock makes the first tick wait a full interval
		// instead of firing on the first run call.
		lastTick = GameClock.elapsedMillis();
		dirtyFlags = 3;
		blinkTimer = 4;
		cursorFrame = 0;
		// An IOException ends loading at the failing picture; the catch is empty, so that entry
		// and any after it stay null while the constructor still completes.
		try
		{
			images[0] = Image.createImage("/intro_publisher.png");
			images[1] = Image.createImage("/intro_handheld.png");
			images[2] = Image.createImage("/GB_Logo.png");
		} 
		catch(IOException ioException)
		{
		}
		repaint();
		serviceRepaints();
	}
	
	/**
	 * Starts the intro at the given phase with 100 ticks on its timer. On screen 0 only tick moves
	 * the intro on, and keys count only once introPhase reaches LAST_INTRO_PHASE.
	 */
	public final void startIntro(byte introPhase)
	{
		dirtyFlags = 3;
		screen = 0;
		timer = 100;
		this.introPhase = introPhase;
		dirtyFlags = 3;
		blinkTimer = 4;
		cursorFrame = 0;
	}
	
	/**
	 * Goes straight to the main menu; setScreen also resets selection to 0 and marks the screen
	 * for repaint.
	 */
	public final void startMainMenu()
	{
		dirtyFlags = 3;
		screen = 1;
		timer = 60;
		introPhase = 0;
		selection = 0;
		setScreen((byte) 1);
	}
	
	/**
	 * Sets the starting selection for each screen. Screen 9 opens on its second entry. Screens 6
	 * and 8 open on the stored game.controlScheme. Every other screen opens on 0.
	 */
	private final void setScreen(byte screen)
	{
		dirtyFlags = 3;
		this.screen = screen;
		if(this.screen == 9)
		{
			selection = 1;
		}
		else if(this.screen == 8 || this.screen == 6)
		{
			selection = this.game.controlScheme;
		}
		else
		{
			selection = 0;
		}
		// The slot screens draw slotUsed, slotWorld and slotTimes, so entering either one
		// refreshes all three slots from storage first.
		if(this.screen == 4 || this.screen == 7)
		{
			loadSlots();
		}
	}
	
	/**
	 * Clears the whole canvas to black, then tiles the chosen map; the full-canvas clip is set
	 * again afterwards because paintTiles leaves the clip on its last cell.
	 */
	private final void paintBackground(Graphics graphics, byte tileMapIndex)
	{
		graphics.setColor(0);
		graphics.setClip(0, 0, getWidth(), getHeight());
		graphics.fillRect(0, 0, getWidth(), getHeight());
		paintTiles(graphics, tileMapIndex);
		graphics.setClip(0, 0, getWidth(), getHeight());
	}
	
	/**
	 * Entry point for every key after keyPressed has passed it through mapKey. During the intro
	 * only the last phase takes a key; the code is then run through game.translateKey, and busy
	 * can still swallow it before the per-screen handler runs.
	 */
	public final void handleKey(int key)
	{
		if(screen == 0 && introPhase != LAST_INTRO_PHASE)
		{
			return;
		}
		// translateKey receives this canvas and may change the code, so every handler below
		// compares against the translated value.
		key = this.game.translateKey(key, this);try { java.lang.Thread.sleep(1);} catch(Exception localException) {}
		if(busy > 0)
		{
			return;
		}
		// Screen 12 and any value without a case fall through, so keys do nothing there.
		switch(screen)
		{
			case 0:
			{
				// Setting timer to 1 means the next tick's decrement reaches 0, so tickIntro ends
				// the last phase and opens the main menu.
				timer = 1;
				dirtyFlags |= 1;
				break;
			}
			case 1:
			{
				handleMainMenuKey(key);
				break;
			}
			case 2:
			{
				handleOptionsMenuKey(key);
				break;
			}
			case 3:
			{
				handleHelpKey(key);
				break;
			}
			case 9:
			{
				handleDeleteConfirmKey(key);
				break;
			}
			case 4:
			{
				handleLoadKey(key);
				break;
			}
			case 10:
			{
				handleAboutKey(key);
				break;
			}
			case 6:
			case 8:
			{
				handleControlsKey(key);
				break;
			}
			case 7:
			{
				handleDeleteSlotKey(key);
				break;
			}
			case 11:
			{
				handleExitKey(key);
				break;
			}
			case 5:
			{
				handleTutorialKey(key);
				break;
			}
		}
	}
	
	/**
	 * Six entries, 0 to 5, that wrap at both ends: up from 0 gives 5 and down from 5 gives 0.
	 */
	private final void handleMainMenuKey(int key)
	{
		if(key == GameCanvas.KEY_UP)
		{
			selection = stepDown(selection, (byte) 0, (byte) 5);
			dirtyFlags |= 3;
		}
		else if(key == GameCanvas.KEY_DOWN)
		{
			selection = stepUp(selection, (byte) 5, (byte) 0);
			dirtyFlags |= 3;
		}
		else if(key == Canvas.KEY_NUM5 || key == GameCanvas.KEY_FIRE || key == GameCanvas.KEY_LEFT_SOFT)
		{
			// New game: with no stored scheme (-1), a default is picked from the
			// microedition.platform system property and scheme screen 8 opens, and confirming
			// there starts the game. With a stored scheme the game starts at once.
			if(selection == 0)
			{
				if(game.controlScheme == -1)
				{
					// Only the two exact platform strings get schemes 0 and 1; any other platform
					// gets 2.
					if(System.getProperty("microedition.platform").equals("Nokia3650"))
					{
						game.controlScheme = 0;
					}
					else if(System.getProperty("microedition.platform").equals("NokiaN-Gage"))
					{
						game.controlScheme = 1;
					}
					else
					{
						game.controlScheme = 2;
					}
					setScreen((byte) 8);
				}
				else
				{
					// Screen 12 leaves this canvas with no key, tick or paint case while
					// startNewGame(0, 0) takes over; menu music is stopped just before.
					screen = 12;
					main.flagByte = 2;
					game.stopMusic();
					game.startNewGame(0, 0);
				}
			}
			else if(selection == 1)
			{
				setScreen((byte) 4);
			}
			else if(selection == 2)
			{
				setScreen((byte) 2);
			}
			else if(selection == 3)
			{
				setScreen((byte) 5);
			}
			else if(selection == 4)
			{
				setScreen((byte) 10);
			}
			else if(selection == 5)
			{
				dirtyFlags |= 3;
				setScreen((byte) 11);
			}
		}
	}
	
	/**
	 * Moving onto a slot whose slotUsed byte is 0 recurses to skip it. Moving forward onto an
	 * empty last slot turns back instead. For example, with slots {1,0,0} and selection 0,
	 * pressing -2 visits 1, then 2, then 1, and ends on 0. If every slot is empty, the recursion
	 * stops at 0 and selection stays on an empty slot.
	 */
	private final void handleLoadKey(int key)
	{
		if(key == GameCanvas.KEY_UP)
		{
			// At entry 0 the up key does nothing, which is also where the skipping recursion stops
			// going up.
			if(selection > 0)
			{
				selection--;
				dirtyFlags |= 1;
				dirtyFlags |= 2;
				if(slotUsed[selection] == 0)
				{
					handleLoadKey(GameCanvas.KEY_UP);
				}
			}
		}
		else if(key == GameCanvas.KEY_DOWN)
		{
			if(selection < 2)
			{
				selection++;
				dirtyFlags |= 1;
				dirtyFlags |= 2;
				if(slotUsed[selection] == 0)
				{
					if(selection == 2)
					{
						handleLoadKey(GameCanvas.KEY_UP);
					}
					else
					{
						handleLoadKey(GameCanvas.KEY_DOWN);
					}
				}
			}
		}
		else if(key == Canvas.KEY_NUM5 || key == GameCanvas.KEY_FIRE || key == GameCanvas.KEY_LEFT_SOFT)
		{
			// The slot is kept before selection is reset to 0 for the next visit; an empty slot
			// returns with nothing changed.
			byte chosenSlot = selection;
			if(slotUsed[chosenSlot] == 0)
			{
				return;
			}
			selection = 0;
			// Screen 12 ends menu handling while game.loadAndShow brings up the chosen slot.
			screen = 12;
			this.game.loadAndShow(chosenSlot);
		}
		else if(key == GameCanvas.KEY_RIGHT_SOFT)
		{
			setScreen((byte) 1);
		}
	}
	
	/**
	 * Entry 1 is skipped when moving: the two pre-checks put selection on 1 first, so the step
	 * that follows lands past it. For example, down from 0 becomes 1 and stepUp then gives 2; up
	 * from 2 becomes 1 and stepDown gives 0. Up from 0 wraps to 3 and down from 3 wraps to 0.
	 */
	private final void handleOptionsMenuKey(int key)
	{
		if(selection == 0 && key == GameCanvas.KEY_DOWN)
		{
			selection = 1;
		}
		if(selection == 2 && key == GameCanvas.KEY_UP)
		{
			selection = 1;
		}
		// Leaving options is where this screen writes settings: saveSettings gets the sound flag
		// as 1 or 0 together with the current controlScheme.
		if(key == GameCanvas.KEY_RIGHT_SOFT)
		{
			setScreen((byte) 1);
			game.saveSettings((byte) (this.game.sound.soundEnabled ? 1 : 0), game.controlScheme);
		}
		else if(key == GameCanvas.KEY_UP)
		{
			selection = stepDown(selection, (byte) 0, (byte) 3);
			dirtyFlags |= 3;
		}
		else if(key == GameCanvas.KEY_DOWN)
		{
			selection = stepUp(selection, (byte) 3, (byte) 0);
			dirtyFlags |= 3;
		}
		else if(key == Canvas.KEY_NUM5 || key == GameCanvas.KEY_FIRE || key == GameCanvas.KEY_LEFT_SOFT)
		{
			if(selection == 0)
			{
				// Toggles sound: switching off stops the music before clearing the flag, switching
				// on sets the flag and restarts track 0.
				if(game.sound.soundEnabled)
				{
					game.stopMusic();
					game.sound.soundEnabled = false;
				}
				else
				{
					game.sound.soundEnabled = true;
					game.setMusicTrack(0);
					game.startMusic(true, -1);
				}
				dirtyFlags |= 3;
			}
			else if(selection == 1)
			{
				// setScreen(6) copies controlScheme into selection, so -1 is replaced by the
				// platform default first to keep selection between 0 and 2.
				if(game.controlScheme == -1)
				{
					if(System.getProperty("microedition.platform").equals("Nokia3650"))
					{
						game.controlScheme = 0;
					}
					else if(System.getProperty("microedition.platform").equals("NokiaN-Gage"))
					{
						game.controlScheme = 1;
					}
					else
					{
						game.controlScheme = 2;
					}
				}
				setScreen((byte) 6);
			}
			else if(selection == 2)
			{
				setScreen((byte) 7);
			}
			else if(selection == 3)
			{
				setScreen((byte) 3);
			}
		}
	}
	
	/**
	 * Left and right move among schemes 0 to 2 without wrapping. Confirm stores selection as
	 * controlScheme; on screen 8 the settings are saved and a new game starts, while on screen 6
	 * it returns to options, whose right soft key saves them.
	 */
	private final void handleControlsKey(int key)
	{
		if(key == GameCanvas.KEY_RIGHT_SOFT)
		{
			setScreen((byte) 2);
		}
		else if(key == GameCanvas.KEY_LEFT_SOFT || key == GameCanvas.KEY_FIRE || key == Canvas.KEY_NUM5)
		{
			if(8 == screen)
			{
				this.game.controlScheme = selection;
				this.game.saveSettings((byte) (this.game.sound.soundEnabled ? 1 : 0), this.game.controlScheme);
				screen = 12;
				main.flagByte = 2;
				this.game.startNewGame(0, 0);
			}
			else
			{
				this.game.controlScheme = selection;
				setScreen((byte) 2);
			}
		}
		else if(key == GameCanvas.KEY_LEFT)
		{
			if(selection > 0)
			{
				selection--;
				dirtyFlags |= 3;
			}
		}
		else if(key == GameCanvas.KEY_RIGHT)
		{
			if(selection < 2)
			{
				selection++;
				dirtyFlags |= 3;
			}
		}
	}
	
	/**
	 * With two entries, stepDown and stepUp both just toggle between 0 and 1, so it does not
	 * matter which arrow uses which. Entry 0 returns to the main menu and entry 1 stops music and
	 * ends the MIDlet through notifyDestroyed.
	 */
	private final void handleExitKey(int key)
	{
		if(key == GameCanvas.KEY_RIGHT_SOFT)
		{
			setScreen((byte) 1);
		}
		else if(key == GameCanvas.KEY_DOWN)
		{
			selection = stepDown(selection, (byte) 0, (byte) 1);
			dirtyFlags |= 3;
		}
		else if(key == GameCanvas.KEY_UP)
		{
			selection = stepUp(selection, (byte) 1, (byte) 0);
			dirtyFlags |= 3;
		}
		else if(key == Canvas.KEY_NUM5 || key == GameCanvas.KEY_FIRE || key == GameCanvas.KEY_LEFT_SOFT)
		{
			if(selection == 0)
			{
				setScreen((byte) 1);
			}
			else if(selection == 1)
			{
				game.stopMusic();
				game.notifyDestroyed();
			}
		}
	}
	
	/**
	 * Entry 0 clears the record of slotToDelete and reloads the slots before returning to the slot
	 * list. Entry 1 returns without changes.
	 */
	private final void handleDeleteConfirmKey(int key)
	{
		// The right soft key leaves to options, not to the slot list.
		if(key == GameCanvas.KEY_RIGHT_SOFT)
		{
			setScreen((byte) 2);
		}
		else if(key == GameCanvas.KEY_UP)
		{
			selection = stepDown(selection, (byte) 0, (byte) 1);
			dirtyFlags |= 3;
		}
		else if(key == GameCanvas.KEY_DOWN)
		{
			selection = stepUp(selection, (byte) 1, (byte) 0);
			dirtyFlags |= 3;
		}
		else if(key == Canvas.KEY_NUM5 || key == GameCanvas.KEY_FIRE || key == GameCanvas.KEY_LEFT_SOFT)
		{
			if(selection == 0)
			{
				// slotToDelete holds the slot that handleDeleteSlotKey stored before opening this
				// screen.
				game.clearRecord(slotToDelete);
				slotToDelete = -1;
				// loadSlots refreshes slotUsed so the cleared slot shows as empty; setScreen(7)
				// then reloads once more and puts selection back on 0.
				loadSlots();
				dirtyFlags |= 3;
				setScreen((byte) 7);
			}
			else if(selection == 1)
			{
				setScreen((byte) 7);
			}
		}
	}
	
	/**
	 * Moves like the load screen, including the skipping of empty slots; confirm stores the slot
	 * and opens the confirm screen, which setScreen opens on entry 1.
	 */
	private final void handleDeleteSlotKey(int key)
	{
		if(key == GameCanvas.KEY_RIGHT_SOFT)
		{
			setScreen((byte) 2);
		}
		else if(key == GameCanvas.KEY_UP)
		{
			if(selection > 0)
			{
				selection--;
				dirtyFlags |= 1;
				dirtyFlags |= 2;
				// The skip reuses handleLoadKey. Its arrow branches touch only selection,
				// slotUsed and dirtyFlags, which are shared with this screen.
				if(slotUsed[selection] == 0)
				{
					handleLoadKey(GameCanvas.KEY_UP);
				}
			}
		}
		else if(key == GameCanvas.KEY_DOWN)
		{
			if(selection < 2)
			{
				selection++;
				dirtyFlags |= 1;
				dirtyFlags |= 2;
				if(slotUsed[selection] == 0)
				{
					if(selection == 2)
					{
						handleLoadKey(GameCanvas.KEY_UP);
					}
					else
					{
						handleLoadKey(GameCanvas.KEY_DOWN);
					}
				}
			}
		}
		else if(key == Canvas.KEY_NUM5 || key == GameCanvas.KEY_FIRE || key == GameCanvas.KEY_LEFT_SOFT)
		{
			slotToDelete = selection;
			setScreen((byte) 9);
			dirtyFlags |= 3;
		}
	}
	
	/**
	 * Public way to draw the current screen; paint calls it after updating GameClock.
	 */
	public final void render(Graphics graphics)
	{
		paintScreen(graphics);
	}
	
	/**
	 * Screen 12 has no case, so nothing is drawn while the game takes over.
	 */
	private final void paintScreen(Graphics graphics)
	{
		switch(screen)
		{
			case 0:
			{
				paintIntroLogo(graphics);
				break;
			}
			case 1:
			{
				paintMainMenu(graphics);
				break;
			}
			case 2:
			{
				paintOptions(graphics);
				break;
			}
			case 3:
			{
				paintHelpPage(graphics, selection);
				break;
			}
			case 4:
			{
				paintSlotMenu(graphics);
				break;
			}
			case 7:
			{
				paintDeleteMenu(graphics);
				break;
			}
			case 11:
			{
				paintExitMenu(graphics);
				break;
			}
			case 9:
			{
				paintDeleteConfirmMenu(graphics);
				break;
			}
			case 8:
			case 6:
			{
				paintControlsMenu(graphics);
				break;
			}
			case 5:
			{
				paintTutorialPage(graphics, selection);
				break;
			}
			case 10:
			{
				paintAboutPage(graphics, selection);
				break;
			}
		}
	}
	
	/**
	 * Runs from run once per tick. Only the intro and the five list screens that animate the
	 * cursor do work here; other screens just let busy count down.
	 */
	private final void tick()
	{
		if(busy > 0)
		{
			busy--;
		}
		switch(screen)
		{
			case 0:
			{
				tickIntro();
				break;
			}
			case 1:
			case 2:
			case 4:
			case 7:
			case 11:
			{
				blink();
				break;
			}
		}
	}
	
	/**
	 * Every fourth call swaps cursorFrame between 0 and 1 and asks for a repaint; with ticks at
	 * least 34 ms apart, the cursor changes at most once per 136 ms.
	 */
	private final void blink()
	{
		if(--blinkTimer == 0)
		{
			blinkTimer = 4;
			cursorFrame = stepUp(cursorFrame, (byte) 1, (byte) 0);
			dirtyFlags |= 5;
		}
	}
	
	/**
	 * From phase 0, phases 0 and 1 each last 100 ticks and the last phase 60, so with ticks at
	 * least 34 ms apart the intro takes at least 260 × 34 = 8840 ms unless a key cuts the last
	 * phase short.
	 */
	private final void tickIntro()
	{
		if(--timer == 0)
		{
			if(introPhase == 0)
			{
				introPhase = 1;
				dirtyFlags |= 1;
				timer = 100;
			}
			else if(introPhase == 1)
			{
				introPhase = LAST_INTRO_PHASE;
				dirtyFlags |= 1;
				timer = 60;
				// Menu music starts with the last phase, and only when sound is on.
				if(game.sound.soundEnabled)
				{
					game.setMusicTrack(0);
					game.startMusic(true, -1);
				}
			}
			else if(introPhase == LAST_INTRO_PHASE)
			{
				dirtyFlags |= 1;
				timer = 60;
				// The three intro pictures and game.splash are released and System.gc is requested
				// before the main menu opens.
				images[0] = null;
				images[1] = null;
				images[2] = null;
				game.splash = null;
				System.gc();
				setScreen((byte) 1);
			}
		}
	}
	
	/**
	 * Each phase centres images[introPhase]: phase 0 on black, phase 1 on white and the last phase
	 * on black, the last two clipped to the picture's bounds. Anchor 20 is TOP|LEFT, so the given
	 * point is the picture's top-left corner; for example, a 100 × 40 picture on a 176 × 208
	 * canvas is drawn at 38, 84.
	 */
	public final void paintIntroLogo(Graphics graphics)
	{
		if(introPhase == 0)
		{
			graphics.setClip(0, 0, getWidth(), getHeight());
			graphics.setColor(0);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.drawImage(images[introPhase], (getWidth() >> 1) - (images[introPhase].getWidth() >> 1), getHeight() / 2 - images[introPhase].getHeight() / 2, 20);
			graphics.setColor(0);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		}
		else if(introPhase == 1)
		{
			graphics.setClip(0, 0, getWidth(), getHeight());
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.setClip(getWidth() / 2 - images[introPhase].getWidth() / 2, getHeight() / 2 - images[introPhase].getHeight() / 2, images[introPhase].getWidth(), images[introPhase].getHeight());
			graphics.drawImage(images[introPhase], getWidth() / 2 - images[introPhase].getWidth() / 2, getHeight() / 2 - images[introPhase].getHeight() / 2, 20);
		}
		else if(introPhase == LAST_INTRO_PHASE)
		{
			graphics.setClip(0, 0, getWidth(), getHeight());
			graphics.setColor(0);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.setClip(getWidth() / 2 - images[introPhase].getWidth() / 2, getHeight() / 2 - images[introPhase].getHeight() / 2, images[introPhase].getWidth(), images[introPhase].getHeight());
			graphics.drawImage(images[introPhase], getWidth() / 2 - images[introPhase].getWidth() / 2, getHeight() / 2 - images[introPhase].getHeight() / 2, 20);
		}
	}
	
	/**
	 * Draws the text twice: in black one pixel lower as a shadow, then in colour on top. The
	 * selected item is bold and white. Returns the y given by the second drawWrapped.
	 */
	public final int drawMenuItem(Graphics graphics, String text, int x, int y, int anchor, boolean selected)
	{
		int bottom = 0;
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.setColor(0);
		bottom = game.gameScreen.drawWrapped(graphics, text, x, y + 1, anchor);
		graphics.setColor(selected ? 16777215 : 16776977);
		bottom = game.gameScreen.drawWrapped(graphics, text, x, y, anchor);
		return bottom;
	}
	
	/**
	 * Same two-pass shadowed drawing as drawMenuItem, but through drawAligned and with a
	 * caller-chosen size; callers pass 0 (Font.SIZE_MEDIUM) for headings and 8 (Font.SIZE_SMALL)
	 * for detail lines. Returns the value from the coloured pass.
	 */
	public final int drawMenuItemSized(Graphics graphics, String text, int x, int y, int anchor, boolean selected, int fontSize)
	{
		int bottom = 0;
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, fontSize));
		graphics.setColor(0);
		bottom = game.gameScreen.drawAligned(graphics, text, x, y + 1, anchor);
		graphics.setColor(selected ? 16777215 : 16776977);
		bottom = game.gameScreen.drawAligned(graphics, text, x, y, anchor);
		return bottom;
	}
	
	/**
	 * Grey variant used for empty slots: selected only changes boldness, and the top pass is drawn
	 * in 13684944, which is 0xD0D0D0.
	 */
	public final int drawDimmedItem(Graphics graphics, String text, int x, int y, int anchor, boolean selected)
	{
		int bottom = 0;
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.setColor(0);
		bottom = game.gameScreen.drawWrapped(graphics, text, x, y + 1, anchor);
		graphics.setColor(13684944);
		bottom = game.gameScreen.drawWrapped(graphics, text, x, y, anchor);
		return bottom;
	}
	
	/**
	 * A slot byte of 0 draws the slot number with texts[84] in dim colour. Otherwise the number,
	 * the kind text at texts[86 + slotWorld] and the play time are formatted into texts[145].
	 * slotWorld must keep 86 + kind inside texts.
	 */
	public final int drawSlot(Graphics graphics, byte slot, int x, int y, int anchor, boolean selected)
	{
		int bottom = 0;
		if(slotUsed[slot] == 0)
		{
			bottom = drawDimmedItem(graphics, new StringBuffer().append(String.valueOf(slot + 1)).append(Resources.texts[84]).toString(), x, y, anchor, false);
		}
		else
		{
			Object[] array = new Object[] {
					new Integer(slot + 1), new String(Resources.texts[86 + slotWorld[slot]]), new String(formatTime(slotTimes[slot]))
			};
			bottom = drawMenuItem(graphics, game.gameScreen.format(Resources.texts[145], array), x, y, anchor, selected);
		}
		return bottom;
	}
	
	/**
	 * Centres the title in large bold type, with a black copy one pixel lower, and returns the y
	 * after the coloured pass; each screen starts its own text from that y.
	 */
	public final int drawTitle(Graphics graphics, String title)
	{
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
		graphics.setColor(0);
		game.gameScreen.drawAligned(graphics, title, getWidth() >> 1, 6, 17);
		graphics.setColor(16776977);
		return game.gameScreen.drawAligned(graphics, title, getWidth() >> 1, 5, 17);
	}
	
	/**
	 * Frames in animFrames[1] are a vertical strip of 18 equal rows, and the cursor uses rows 6 and 7
	 * chosen by cursorFrame. The clip is centred on y. For example, with a frame height of 12 and
	 * y 50, the clip starts at 44 and the image is drawn at 50 - 72 - 6 = -28, so row 6 lands in
	 * it.
	 */
	private final void drawCursor(Graphics graphics, int x, int y)
	{
		int frameHeight = GameScreen.animFrames[1].getHeight() / 18;
		graphics.setClip(x, y - (frameHeight >> 1), GameScreen.animFrames[1].getWidth(), frameHeight);
		graphics.drawImage(GameScreen.animFrames[1], x, y - frameHeight * (cursorFrame + 6) - (frameHeight >> 1), 0);
	}
	
	/**
	 * Formats page and pageCount into texts[53], placed one font height plus
	 * 2 above the bottom edge.
	 */
	private final void drawPageCounter(Graphics graphics, int page, int pageCount)
	{
		int height = graphics.getFont().getHeight() + 2;
		Object[] array = new Object[] {
				new Integer(page), new Integer(pageCount)
		};
		drawMenuItem(graphics, game.gameScreen.format(Resources.texts[53], array), getWidth() >> 1, getHeight() - height, 17, false);
	}
	
	/**
	 * Each drawMenuItem returns the y for the next entry, which is also stored in itemY, so
	 * itemY[selection] is the top of the highlighted entry. drawCursor centres its frame on that
	 * y, with its left edge one and a half cells left of the text.
	 */
	private final void paintMainMenu(Graphics graphics)
	{
		graphics.setClip(0, 0, getWidth(), getHeight());
		paintBackground(graphics, (byte) 0);
		int titleBottom = drawTitle(graphics, Resources.texts[27]);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// For example, a title ending at 22 with a 13-pixel font puts entry 0 at 22 + 26 = 48.
		int itemTop = titleBottom + graphics.getFont().getHeight() * 2;
		itemY[0] = itemTop;
		itemTop = (this.itemY[1] = drawMenuItem(graphics, Resources.texts[28], offsetX + cellWidth * 3 + (cellWidth >> 1), itemTop, 0, selection == 0));
		itemTop = (this.itemY[2] = drawMenuItem(graphics, Resources.texts[42], offsetX + cellWidth * 3 + (cellWidth >> 1), itemTop, 0, selection == 1));
		itemTop = (this.itemY[3] = drawMenuItem(graphics, Resources.texts[32], offsetX + cellWidth * 3 + (cellWidth >> 1), itemTop, 0, selection == 2));
		itemTop = (this.itemY[4] = drawMenuItem(graphics, Resources.texts[31], offsetX + cellWidth * 3 + (cellWidth >> 1), itemTop, 0, selection == 3));
		itemTop = (this.itemY[5] = drawMenuItem(graphics, Resources.texts[94], offsetX + cellWidth * 3 + (cellWidth >> 1), itemTop, 0, selection == 4));
		drawMenuItem(graphics, Resources.texts[47], offsetX + cellWidth * 3 + (cellWidth >> 1), itemTop, 0, selection == 5);
		paintBottomLabel(graphics, Resources.texts[19]);
		drawCursor(graphics, offsetX + cellWidth * 2, itemY[selection]);
	}
	
	/**
	 * Slot rows start one cell further left than menu text, with the cursor one cell left of them.
	 * The second draw's result is stored as itemY[2] and is also where the third row is drawn, so
	 * two stores cover three slots.
	 */
	private final void paintSlotMenu(Graphics graphics)
	{
		graphics.setClip(0, 0, getWidth(), getHeight());
		paintBackground(graphics, (byte) 0);
		int titleBottom = drawTitle(graphics, Resources.texts[42]);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		int itemTop = titleBottom + graphics.getFont().getHeight() * 2;
		itemY[0] = itemTop;
		itemTop = (this.itemY[1] = drawSlot(graphics, (byte) 0, offsetX + cellWidth * 2, itemTop, 0, selection == 0));
		itemTop = (this.itemY[2] = drawSlot(graphics, (byte) 1, offsetX + cellWidth * 2, itemTop, 0, selection == 1));
		itemTop = drawSlot(graphics, (byte) 2, offsetX + cellWidth * 2, itemTop, 0, selection == 2);
		graphics.setClip(0, 0, getWidth(), getHeight());
		paintRightLabel(graphics);
		paintBottomLabel(graphics, Resources.texts[19]);
		drawCursor(graphics, offsetX + cellWidth * 1, itemY[selection]);
	}
	
	/**
	 * texts[50] is entry 0 (back to the menu) and texts[49] entry 1 (quit), the order
	 * handleExitKey reads.
	 */
	private final void paintExitMenu(Graphics graphics)
	{
		graphics.setClip(0, 0, getWidth(), getHeight());
		paintBackground(graphics, (byte) 0);
		int titleBottom = drawTitle(graphics, Resources.texts[38]);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		int itemTop = titleBottom + graphics.getFont().getHeight() * 2;
		itemY[0] = itemTop;
		itemTop = (this.itemY[1] = drawMenuItem(graphics, Resources.texts[50], offsetX + cellWidth * 3 + (cellWidth >> 1), itemTop, 0, selection == 0));
		itemTop = drawMenuItem(graphics, Resources.texts[49], offsetX + cellWidth * 3 + (cellWidth >> 1), itemTop, 0, selection == 1);
		graphics.setClip(0, 0, getWidth(), getHeight());
		paintRightLabel(graphics);
		paintBottomLabel(graphics, Resources.texts[19]);
		drawCursor(graphics, offsetX + cellWidth * 2, itemY[selection]);
	}
	
	/**
	 * Same layout as paintSlotMenu under another title; rows must stay in slot order, since
	 * handleDeleteSlotKey stores selection as the slot to delete.
	 */
	private final void paintDeleteMenu(Graphics graphics)
	{
		graphics.setClip(0, 0, getWidth(), getHeight());
		paintBackground(graphics, (byte) 0);
		int titleBottom = drawTitle(graphics, Resources.texts[83]);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		int itemTop = titleBottom + graphics.getFont().getHeight() * 2;
		itemY[0] = itemTop;
		itemTop = (this.itemY[1] = drawSlot(graphics, (byte) 0, offsetX + cellWidth * 2, itemTop, 0, selection == 0));
		itemTop = (this.itemY[2] = drawSlot(graphics, (byte) 1, offsetX + cellWidth * 2, itemTop, 0, selection == 1));
		itemTop = drawSlot(graphics, (byte) 2, offsetX + cellWidth * 2, itemTop, 0, selection == 2);
		graphics.setClip(0, 0, getWidth(), getHeight());
		paintRightLabel(graphics);
		paintBottomLabel(graphics, Resources.texts[19]);
		drawCursor(graphics, offsetX + cellWidth * 1, itemY[selection]);
	}
	
	/**
	 * texts[49] is entry 0, which deletes, and texts[50] entry 1, which returns; the exit menu
	 * uses the same two strings in the opposite order.
	 */
	private final void paintDeleteConfirmMenu(Graphics graphics)
	{
		graphics.setClip(0, 0, getWidth(), getHeight());
		paintBackground(graphics, (byte) 0);
		int titleBottom = drawTitle(graphics, Resources.texts[39]);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		int itemTop = titleBottom + graphics.getFont().getHeight() * 2;
		itemY[0] = itemTop;
		itemTop = (this.itemY[1] = drawMenuItem(graphics, Resources.texts[49], offsetX + cellWidth * 3 + (cellWidth >> 1), itemTop, 0, selection == 0));
		itemTop = drawMenuItem(graphics, Resources.texts[50], offsetX + cellWidth * 3 + (cellWidth >> 1), itemTop, 0, selection == 1);
		graphics.setClip(0, 0, getWidth(), getHeight());
		paintRightLabel(graphics);
		paintBottomLabel(graphics, Resources.texts[19]);
		drawCursor(graphics, offsetX + cellWidth * 2, itemY[selection]);
	}
	
	/**
	 * Shows a heading and three detail lines for the scheme in selection (0 to 2); texts[71] and
	 * texts[72] are shared by all three and only the middle line changes. No cursor is drawn, and
	 * the detail block starts one small-font height below the heading.
	 */
	private final void paintControlsMenu(Graphics graphics)
	{
		graphics.setClip(0, 0, getWidth(), getHeight());
		paintBackground(graphics, (byte) 0);
		int y = drawTitle(graphics, Resources.texts[79]);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		int itemTop = y + graphics.getFont().getHeight() * 2;
		if(selection == 0)
		{
			y = drawMenuItemSized(graphics, Resources.texts[80], offsetX + cellWidth * 3 + (cellWidth >> 1), itemTop, 17, true, 0);
			y = drawMenuItemSized(graphics, Resources.texts[71], offsetX + cellWidth * 3 + (cellWidth >> 1), y + graphics.getFont().getHeight(), 17, false, 8);
			y = drawMenuItemSized(graphics, Resources.texts[74], offsetX + cellWidth * 3 + (cellWidth >> 1), y, 17, false, 8);
			y = drawMenuItemSized(graphics, Resources.texts[72], offsetX + cellWidth * 3 + (cellWidth >> 1), y, 17, false, 8);
		}
		else if(selection == 1)
		{
			y = drawMenuItemSized(graphics, Resources.texts[81], offsetX + cellWidth * 3 + (cellWidth >> 1), itemTop, 17, true, 0);
			y = drawMenuItemSized(graphics, Resources.texts[71], offsetX + cellWidth * 3 + (cellWidth >> 1), y + graphics.getFont().getHeight(), 17, false, 8);
			y = drawMenuItemSized(graphics, Resources.texts[76], offsetX + cellWidth * 3 + (cellWidth >> 1), y, 17, false, 8);
			y = drawMenuItemSized(graphics, Resources.texts[72], offsetX + cellWidth * 3 + (cellWidth >> 1), y, 17, false, 8);
		}
		else if(selection == 2)
		{
			y = drawMenuItemSized(graphics, Resources.texts[82], offsetX + cellWidth * 3 + (cellWidth >> 1), itemTop, 17, true, 0);
			y = drawMenuItemSized(graphics, Resources.texts[71], offsetX + cellWidth * 3 + (cellWidth >> 1), y + graphics.getFont().getHeight(), 17, false, 8);
			y = drawMenuItemSized(graphics, Resources.texts[78], offsetX + cellWidth * 3 + (cellWidth >> 1), y, 17, false, 8);
			y = drawMenuItemSized(graphics, Resources.texts[72], offsetX + cellWidth * 3 + (cellWidth >> 1), y, 17, false, 8);
		}
		graphics.setClip(0, 0, getWidth(), getHeight());
		// On screen 8, reached from new game, the right label is not drawn.
		if(screen != 8)
		{
			paintRightLabel(graphics);
		}
		paintBottomLabel(graphics, Resources.texts[19]);
	}
	
	/**
	 * The first entry reads texts[21] or texts[22] according to game.sound.soundEnabled, so
	 * toggling sound changes its label on the next repaint.
	 */
	private final void paintOptions(Graphics graphics)
	{
		graphics.setClip(0, 0, getWidth(), getHeight());
		paintBackground(graphics, (byte) 0);
		int titleBottom = drawTitle(graphics, Resources.texts[29]);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		int itemTop = titleBottom + graphics.getFont().getHeight() * 2;
		itemY[0] = itemTop;
		if(game.sound.soundEnabled)
		{
			itemTop = (this.itemY[1] = drawMenuItem(graphics, Resources.texts[21], offsetX + cellWidth * 3 + (cellWidth >> 1), itemTop, 0, selection == 0));
		}
		else
		{
			itemTop = (this.itemY[1] = drawMenuItem(graphics, Resources.texts[22], offsetX + cellWidth * 3 + (cellWidth >> 1), itemTop, 0, selection == 0));
		}
		// the second entry is not drawn and shares the row of the third
		this.itemY[2] = itemTop;
		itemTop = (this.itemY[3] = drawMenuItem(graphics, Resources.texts[25], offsetX + cellWidth * 3 + (cellWidth >> 1), itemTop, 0, selection == 2));
		itemTop = (this.itemY[4] = drawMenuItem(graphics, Resources.texts[37], offsetX + cellWidth * 3 + (cellWidth >> 1), itemTop, 0, selection == 3));
		graphics.setClip(0, 0, getWidth(), getHeight());
		paintRightLabel(graphics);
		paintBottomLabel(graphics, Resources.texts[19]);
		drawCursor(graphics, offsetX + cellWidth * 2, itemY[selection]);
	}
	
	/**
	 * page is the help page, 0 to 4. An extra blank line of lineHeight comes before the third
	 * text line.
	 */
	private final void paintHelpPage(Graphics graphics, int page)
	{
		graphics.setClip(0, 0, getWidth(), getHeight());
		paintBackground(graphics, (byte) 1);
		int textY = drawTitle(graphics, Resources.texts[37]);
		// Each page draws a medium bold heading, then small bold body lines one line lower; page 0
		// uses heading texts[108], and pages 1 to 4 share texts[116].
		if(page == 0)
		{
			graphics.setColor(16776977);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			int height = graphics.getFont().getHeight();
			graphics.drawString(Resources.texts[108], getWidth() >> 1, textY, 17);
			textY += height;
			graphics.setColor(16777215);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			int lineHeight = graphics.getFont().getHeight();
			int textTop = textY + lineHeight;
			int lineY = game.gameScreen.drawAligned(graphics, Resources.texts[109], getWidth() >> 1, textTop, 17);
			lineY = game.gameScreen.drawAligned(graphics, Resources.texts[110], getWidth() >> 1, lineY, 17);
			lineY = game.gameScreen.drawAligned(graphics, Resources.texts[111], getWidth() >> 1, lineY + lineHeight, 17);
			lineY = game.gameScreen.drawAligned(graphics, Resources.texts[112], getWidth() >> 1, lineY, 17);
			lineY = game.gameScreen.drawAligned(graphics, Resources.texts[113], getWidth() >> 1, lineY, 17);
			lineY = game.gameScreen.drawAligned(graphics, Resources.texts[114], getWidth() >> 1, lineY, 17);
			game.gameScreen.drawAligned(graphics, Resources.texts[115], getWidth() >> 1, lineY, 17);
		}
		else if(page == 1)
		{
			graphics.setColor(16776977);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			int height = graphics.getFont().getHeight();
			graphics.drawString(Resources.texts[116], getWidth() >> 1, textY, 17);
			textY += height;
			graphics.setColor(16777215);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			int lineHeight = graphics.getFont().getHeight();
			int textTop = textY + lineHeight;
			int lineY = game.gameScreen.drawAligned(graphics, Resources.texts[117], getWidth() >> 1, textTop, 17);
			lineY = game.gameScreen.drawAligned(graphics, Resources.texts[118], getWidth() >> 1, lineY, 17);
			lineY = game.gameScreen.drawAligned(graphics, Resources.texts[119], getWidth() >> 1, lineY + lineHeight, 17);
			game.gameScreen.drawAligned(graphics, Resources.texts[120], getWidth() >> 1, lineY, 17);
		}
		else if(page == 2)
		{
			graphics.setColor(16776977);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			int height = graphics.getFont().getHeight();
			graphics.drawString(Resources.texts[116], getWidth() >> 1, textY, 17);
			textY += height;
			graphics.setColor(16777215);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			int lineHeight = graphics.getFont().getHeight();
			int textTop = textY + lineHeight;
			int lineY = game.gameScreen.drawAligned(graphics, Resources.texts[121], getWidth() >> 1, textTop, 17);
			lineY = game.gameScreen.drawAligned(graphics, Resources.texts[122], getWidth() >> 1, lineY, 17);
			lineY = game.gameScreen.drawAligned(graphics, Resources.texts[123], getWidth() >> 1, lineY + lineHeight, 17);
			game.gameScreen.drawAligned(graphics, Resources.texts[124], getWidth() >> 1, lineY, 17);
		}
		else if(page == 3)
		{
			graphics.setColor(16776977);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			int height = graphics.getFont().getHeight();
			graphics.drawString(Resources.texts[116], getWidth() >> 1, textY, 17);
			textY += height;
			graphics.setColor(16777215);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			int lineHeight = graphics.getFont().getHeight();
			int textTop = textY + lineHeight;
			int lineY = game.gameScreen.drawAligned(graphics, Resources.texts[125], getWidth() >> 1, textTop, 17);
			lineY = game.gameScreen.drawAligned(graphics, Resources.texts[126], getWidth() >> 1, lineY, 17);
			lineY = game.gameScreen.drawAligned(graphics, Resources.texts[127], getWidth() >> 1, lineY + lineHeight, 17);
			game.gameScreen.drawAligned(graphics, Resources.texts[128], getWidth() >> 1, lineY, 17);
		}
		else if(page == 4)
		{
			graphics.setColor(16776977);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			int height = graphics.getFont().getHeight();
			graphics.drawString(Resources.texts[116], getWidth() >> 1, textY, 17);
			textY += height;
			graphics.setColor(16777215);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			int lineHeight = graphics.getFont().getHeight();
			int textTop = textY + lineHeight;
			int lineY = game.gameScreen.drawAligned(graphics, Resources.texts[129], getWidth() >> 1, textTop, 17);
			lineY = game.gameScreen.drawAligned(graphics, Resources.texts[130], getWidth() >> 1, lineY, 17);
			lineY = game.gameScreen.drawAligned(graphics, Resources.texts[131], getWidth() >> 1, lineY + lineHeight, 17);
			lineY = game.gameScreen.drawAligned(graphics, Resources.texts[132], getWidth() >> 1, lineY, 17);
			lineY = game.gameScreen.drawAligned(graphics, Resources.texts[133], getWidth() >> 1, lineY, 17);
			game.gameScreen.drawAligned(graphics, Resources.texts[134], getWidth() >> 1, lineY, 17);
		}
		graphics.setClip(0, 0, getWidth(), getHeight());
		// The counter shows page + 1 of 5, so page 0 reads 1 of 5.
		drawPageCounter(graphics, page + 1, 5);
		paintRightLabel(graphics);
		paintLeftLabel(graphics);
	}
	
	/**
	 * Five pages, 0 to 4, of white small bold text under the texts[94] title, with one-line gaps
	 * between groups. Page 1 begins with the MIDlet-Version application property from
	 * getAppProperty. Unlike help and tutorial, no page counter is drawn.
	 */
	private final void paintAboutPage(Graphics graphics, int page)
	{
		int lineY = 0;
		graphics.setClip(0, 0, getWidth(), getHeight());
		paintBackground(graphics, (byte) 1);
		int titleBottom = drawTitle(graphics, Resources.texts[94]);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		int height = graphics.getFont().getHeight();
		int textTop = titleBottom + height;
		graphics.setColor(255, 255, 255);
		if(page == 0)
		{
			GameScreen gameScreen = game.gameScreen;
			String string = Resources.texts[95];
			// String.valueOf returns the literal unchanged, so the line is that literal followed
			// by texts[95].
			lineY = gameScreen.drawAligned(graphics, String.valueOf("Ghostbusters ").concat(string), 0, textTop, 17);
		}
		else if(page == 1)
		{
			GameScreen gameScreen = game.gameScreen;
			lineY = gameScreen.drawAligned(graphics, game.getAppProperty("MIDlet-Version"), 0, textTop, 17);
			lineY = game.gameScreen.drawAligned(graphics, Resources.texts[97], 0, lineY + height, 17);
			lineY = game.gameScreen.drawAligned(graphics, Resources.texts[98], 0, lineY, 17);
		}
		else if(page == 2)
		{
			lineY = game.gameScreen.drawAligned(graphics, Resources.texts[99], 0, textTop, 17);
			lineY = game.gameScreen.drawAligned(graphics, Resources.texts[100], 0, lineY, 17);
			lineY = game.gameScreen.drawAligned(graphics, Resources.texts[101], 0, lineY + height, 17);
			lineY = game.gameScreen.drawAligned(graphics, Resources.texts[102], 0, lineY, 17);
			lineY = game.gameScreen.drawAligned(graphics, Resources.texts[103], 0, lineY + height, 17);
			lineY = game.gameScreen.drawAligned(graphics, Resources.texts[104], 0, lineY, 17);
		}
		else if(page == 3)
		{
			lineY = game.gameScreen.drawAligned(graphics, Resources.texts[105], 0, textTop, 17);
			game.gameScreen.drawAligned(graphics, Resources.texts[106], 0, lineY + height, 17);
		}
		else if(page == 4)
		{
			game.gameScreen.drawAligned(graphics, Resources.texts[107], 0, textTop, 17);
		}
		graphics.setClip(0, 0, getWidth(), getHeight());
		paintLeftLabel(graphics);
		paintRightLabel(graphics);
	}
	
	/**
	 * page is the page, 0 to 6. The page count in the status line is 5 when gameScreen.screenState is 4,
	 * and 7 otherwise.
	 */
	public final void paintTutorialPage(Graphics graphics, int page)
	{
		graphics.setClip(0, 0, getWidth(), getHeight());
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		int height = graphics.getFont().getHeight();
		int halfLine = height >> 1;
		// Pages 0 to 5 each pick a tile map from 2 to 5 and draw icons by clipping one cell of a
		// strip image; page 6 shows the current control scheme over map 0.
		if(page == 0)
		{
			paintBackground(graphics, (byte) 2);
			int textY = drawTitle(graphics, Resources.texts[55]);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			int lineY = textY + height;
			graphics.setColor(16776977);
			lineY = game.gameScreen.drawWrapped(graphics, Resources.texts[56], offsetX + 3 * cellWidth, lineY, 0);
			lineY = game.gameScreen.drawWrapped(graphics, Resources.texts[57], offsetX + 3 * cellWidth, lineY + halfLine, 0);
			int iconX = offsetX + cellWidth * 2;
			int iconY = offsetY + cellHeight * 8;
			// pickupsImage is a vertical strip of cell-high pictures: shifting it up 4 cells
			// inside a one-cell clip shows the fifth. With cellHeight 16 and iconY 128, the strip
			// is drawn at 64.
			graphics.setClip(iconX, iconY, cellWidth, cellHeight);
			graphics.drawImage(GameScreen.pickupsImage, iconX, iconY - 4 * cellHeight, 0);
		}
		else if(page == 1)
		{
			paintBackground(graphics, (byte) 3);
			int textY = drawTitle(graphics, Resources.texts[58]) + height;
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			graphics.setColor(16776977);
			textY = game.gameScreen.drawWrapped(graphics, Resources.texts[59], offsetX + 3 * cellWidth, textY, 0);
			textY = game.gameScreen.drawWrapped(graphics, Resources.texts[60], offsetX + 3 * cellWidth, offsetY + 5 * cellHeight, 0);
		}
		else if(page == 2)
		{
			paintBackground(graphics, (byte) 5);
			int textY = drawTitle(graphics, Resources.texts[147]) + height;
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			graphics.setColor(16776977);
			textY = game.gameScreen.drawWrapped(graphics, Resources.texts[61], offsetX + 3 * cellWidth, textY, 0);
			textY = game.gameScreen.drawWrapped(graphics, Resources.texts[62], offsetX + 3 * cellWidth, offsetY + 5 * cellHeight, 0);
			int iconX = offsetX + cellWidth * 1;
			int iconY = offsetY + cellHeight * 2;
			// The clip is one cell wide but as tall as pushableImage, so that image's whole height
			// shows.
			graphics.setClip(iconX, iconY, cellWidth, GameScreen.pushableImage.getHeight());
			graphics.drawImage(GameScreen.pushableImage, iconX, iconY, 0);
		}
		else if(page == 3)
		{
			paintBackground(graphics, (byte) 4);
			int textY = drawTitle(graphics, Resources.texts[63]);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			int lineY = textY + height;
			lineY = game.gameScreen.drawWrapped(graphics, Resources.texts[64], offsetX + 3 * cellWidth, lineY, 0);
			int iconX = offsetX + cellWidth * 1;
			int iconY = offsetY + cellHeight * 3;
			graphics.setClip(iconX, iconY, cellWidth, cellHeight);
			graphics.drawImage(GameScreen.pickupsImage, iconX, iconY - 3 * cellHeight, 0);
		}
		else if(page == 4)
		{
			paintBackground(graphics, (byte) 4);
			int textY = drawTitle(graphics, Resources.texts[63]);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			int lineY = textY + height;
			lineY = game.gameScreen.drawWrapped(graphics, Resources.texts[65], offsetX + 3 * cellWidth, lineY, 0);
			lineY = game.gameScreen.drawWrapped(graphics, Resources.texts[66], offsetX + 3 * cellWidth, lineY + halfLine, 0);
			// Four pickups pictures, at strip indices 0, 1, 2 and 9, each in its own one-cell clip
			// in column 1.
			int iconX = offsetX + cellWidth * 1;
			int iconY = offsetY + cellHeight * 3;
			graphics.setClip(iconX, iconY, cellWidth, cellHeight);
			graphics.drawImage(GameScreen.pickupsImage, iconX, iconY - 0 * cellHeight, 0);
			iconX = offsetX + cellWidth * 1;
			iconY = offsetY + cellHeight * 4;
			graphics.setClip(iconX, iconY, cellWidth, cellHeight);
			graphics.drawImage(GameScreen.pickupsImage, iconX, iconY - 1 * cellHeight, 0);
			iconX = offsetX + cellWidth * 1;
			iconY = offsetY + cellHeight * 5;
			graphics.setClip(iconX, iconY, cellWidth, cellHeight);
			graphics.drawImage(GameScreen.pickupsImage, iconX, iconY - 2 * cellHeight, 0);
			iconX = offsetX + cellWidth * 1;
			iconY = offsetY + cellHeight * 8;
			graphics.setClip(iconX, iconY, cellWidth, cellHeight);
			graphics.drawImage(GameScreen.pickupsImage, iconX, iconY - 9 * cellHeight, 0);
		}
		else if(page == 5)
		{
			paintBackground(graphics, (byte) 4);
			int textY = drawTitle(graphics, Resources.texts[67]);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			int lineY = textY + height;
			lineY = game.gameScreen.drawWrapped(graphics, Resources.texts[68], offsetX + 3 * cellWidth, lineY, 0);
			// Each of the eight animFrames[1] frames shown below, 0, 2 up to 14, is lifted by its
			// index times the frame height, so it sits inside its one-cell clip.
			int frameHeight = GameScreen.animFrames[1].getHeight() / 18;
			int iconX = offsetX + cellWidth * 1;
			int iconY = offsetY + cellHeight * 2;
			graphics.setClip(iconX, iconY, cellWidth, frameHeight);
			graphics.drawImage(GameScreen.animFrames[1], iconX, iconY - 0 * frameHeight, 0);
			iconX = offsetX + cellWidth * 2;
			iconY = offsetY + cellHeight * 2;
			graphics.setClip(iconX, iconY, cellWidth, frameHeight);
			graphics.drawImage(GameScreen.animFrames[1], iconX, iconY - 2 * frameHeight, 0);
			iconX = offsetX + cellWidth * 1;
			iconY = offsetY + cellHeight * 4;
			graphics.setClip(iconX, iconY, cellWidth, frameHeight);
			graphics.drawImage(GameScreen.animFrames[1], iconX, iconY - 4 * frameHeight, 0);
			iconX = offsetX + cellWidth * 2;
			iconY = offsetY + cellHeight * 4;
			graphics.setClip(iconX, iconY, cellWidth, frameHeight);
			graphics.drawImage(GameScreen.animFrames[1], iconX, iconY - 6 * frameHeight, 0);
			iconX = offsetX + cellWidth * 1;
			iconY = offsetY + cellHeight * 6;
			graphics.setClip(iconX, iconY, cellWidth, frameHeight);
			graphics.drawImage(GameScreen.animFrames[1], iconX, iconY - 8 * frameHeight, 0);
			iconX = offsetX + cellWidth * 2;
			iconY = offsetY + cellHeight * 6;
			graphics.setClip(iconX, iconY, cellWidth, frameHeight);
			graphics.drawImage(GameScreen.animFrames[1], iconX, iconY - 10 * frameHeight, 0);
			iconX = offsetX + cellWidth * 1;
			iconY = offsetY + cellHeight * 8;
			graphics.setClip(iconX, iconY, cellWidth, frameHeight);
			graphics.drawImage(GameScreen.animFrames[1], iconX, iconY - 12 * frameHeight, 0);
			iconX = offsetX + cellWidth * 2;
			iconY = offsetY + cellHeight * 8;
			graphics.setClip(iconX, iconY, cellWidth, frameHeight);
			graphics.drawImage(GameScreen.animFrames[1], iconX, iconY - 14 * frameHeight, 0);
		}
		else if(page == 6)
		{
			paintBackground(graphics, (byte) 0);
			graphics.setClip(0, 0, getWidth(), getHeight());
			int textY = drawTitle(graphics, Resources.texts[70]);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			int lineY = textY + graphics.getFont().getHeight() * 2;
			// Schemes 0 to 2 get a heading and three lines; any other value, such as -1 before a
			// scheme is chosen, shows only texts[69].
			if(game.controlScheme == 0)
			{
				textY = drawMenuItemSized(graphics, Resources.texts[73], offsetX + cellWidth * 3 + (cellWidth >> 1), lineY, 17, true, 0);
				textY = drawMenuItemSized(graphics, Resources.texts[71], offsetX + cellWidth * 3 + (cellWidth >> 1), textY + height, 17, false, 8);
				textY = drawMenuItemSized(graphics, Resources.texts[74], offsetX + cellWidth * 3 + (cellWidth >> 1), textY, 17, false, 8);
				textY = drawMenuItemSized(graphics, Resources.texts[72], offsetX + cellWidth * 3 + (cellWidth >> 1), textY, 17, false, 8);
			}
			else if(game.controlScheme == 1)
			{
				textY = drawMenuItemSized(graphics, Resources.texts[75], offsetX + cellWidth * 3 + (cellWidth >> 1), lineY, 17, true, 0);
				textY = drawMenuItemSized(graphics, Resources.texts[71], offsetX + cellWidth * 3 + (cellWidth >> 1), textY + height, 17, false, 8);
				textY = drawMenuItemSized(graphics, Resources.texts[76], offsetX + cellWidth * 3 + (cellWidth >> 1), textY, 17, false, 8);
				textY = drawMenuItemSized(graphics, Resources.texts[72], offsetX + cellWidth * 3 + (cellWidth >> 1), textY, 17, false, 8);
			}
			else if(game.controlScheme == 2)
			{
				textY = drawMenuItemSized(graphics, Resources.texts[77], offsetX + cellWidth * 3 + (cellWidth >> 1), lineY, 17, true, 0);
				textY = drawMenuItemSized(graphics, Resources.texts[71], offsetX + cellWidth * 3 + (cellWidth >> 1), textY + height, 17, false, 8);
				textY = drawMenuItemSized(graphics, Resources.texts[78], offsetX + cellWidth * 3 + (cellWidth >> 1), textY, 17, false, 8);
				textY = drawMenuItemSized(graphics, Resources.texts[72], offsetX + cellWidth * 3 + (cellWidth >> 1), textY, 17, false, 8);
			}
			else
			{
				textY = drawMenuItemSized(graphics, Resources.texts[69], offsetX + cellWidth * 3 + (cellWidth >> 1), lineY, 17, true, 8);
			}
		}
		graphics.setClip(0, 0, getWidth(), getHeight());
		// screenState is read only when gameScreen exists; without it the count is 7.
		if(this.game.gameScreen != null)
		{
			byte gameState = this.game.gameScreen.screenState;
			if(gameState == 4)
			{
				drawPageCounter(graphics, page + 1, 5);
			}
			else
			{
				drawPageCounter(graphics, page + 1, 7);
			}
		}
		else
		{
			drawPageCounter(graphics, page + 1, 7);
		}
		paintRightLabel(graphics);
		paintLeftLabel(graphics);
	}
	
	/**
	 * texts[18] at the bottom left, one font height plus 2 above the bottom edge, over a black
	 * copy one pixel lower.
	 */
	private final void paintLeftLabel(Graphics graphics)
	{
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		int height = graphics.getFont().getHeight() + 2;
		graphics.setColor(0);
		graphics.drawString(Resources.texts[18], 2, getHeight() - height + 1, 20);
		graphics.setColor(16776977);
		graphics.drawString(Resources.texts[18], 2, getHeight() - height, 20);
	}
	
	/**
	 * Anchor 24 is TOP|RIGHT, so texts[17] ends at the canvas's right edge, at the same height as
	 * the left label.
	 */
	public final void paintRightLabel(Graphics graphics)
	{
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		int height = graphics.getFont().getHeight() + 2;
		graphics.setColor(0);
		graphics.drawString(Resources.texts[17], getWidth(), getHeight() - height + 1, 24);
		graphics.setColor(16776977);
		graphics.drawString(Resources.texts[17], getWidth(), getHeight() - height, 24);
	}
	
	/**
	 * Same place and style as paintLeftLabel but with caller text; the list screens pass
	 * texts[19].
	 */
	public final void paintBottomLabel(Graphics graphics, String string)
	{
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		int height = graphics.getFont().getHeight() + 2;
		graphics.setColor(0);
		graphics.drawString(string, 2, getHeight() - height + 1, 20);
		graphics.setColor(16776977);
		graphics.drawString(string, 2, getHeight() - height, 20);
	}
	
	/**
	 * Draws VIEW_ROWS × VIEW_COLS cells, each clipped to one cell and filled from cellImages[0], a
	 * vertical strip where tile value v sits v cells down. As maps are indexed [column][row],
	 * VIEW_COLS must not exceed 9 nor VIEW_ROWS 11. For example, value 48 with cellHeight 16 draws
	 * the strip at y - 768.
	 */
	private final void paintTiles(Graphics graphics, byte tileMapIndex)
	{
		int tileset = 0;
		int y = offsetY;
		for(int row = 0; row < GameScreen.VIEW_ROWS; row++)
		{
			int x = offsetX;
			for(int column = 0; column < GameScreen.VIEW_COLS; column++)
			{
				graphics.setClip(x, y, cellWidth, cellHeight);
				// negative bytes stand for tile indices above 127
				if(tileMaps[tileMapIndex][column][row] < 0)
				{
					// For example, byte -2 becomes 254, so the strip is drawn 254 cells up.
					graphics.drawImage(GameScreen.cellImages[tileset], x, y - (tileMaps[tileMapIndex][column][row] + 256) * cellHeight, 0);
				}
				else
				{
					graphics.drawImage(GameScreen.cellImages[tileset], x, y - tileMaps[tileMapIndex][column][row] * cellHeight, 0);
				}
				x += cellWidth;
			}
			y += cellHeight;
		}
	}
	
	/**
	 * Each game.reloadRecord(i) refills game.recordBuffer, which is read straight after, so the
	 * three reads must stay in the same loop pass. The int at offset 12 is the play time that
	 * drawSlot passes to formatTime, and byte 1 picks drawSlot's kind text.
	 */
	public final void loadSlots()
	{
		for(int i = 0; i < 3; i++)
		{
			game.reloadRecord(i);
			slotUsed[i] = game.recordBuffer[0];
			slotWorld[i] = game.recordBuffer[1];
			slotTimes[i] = game.readInt(game.recordBuffer, 12);
		}
	}
	
	/**
	 * Formats as hours:mm:ss, with hours unpadded and not wrapped at 24. For example, 3723000
	 * gives seconds 3723, minutes 62 and hours 1; then 62 % 60 = 2 and 3723 % 60 = 3, so the text
	 * is 1:02:03.
	 */
	public final String formatTime(int millis)
	{
		int seconds = millis / 1000;
		int minutes = millis / 60000;
		int hours = minutes / 60;
		minutes %= 60;
		seconds %= 60;
		return new StringBuffer().append(String.valueOf(hours)).append((minutes < 10) ? ":0" : ":").append(String.valueOf(minutes)).append((seconds < 10) ? ":0" : ":").append(String.valueOf(seconds)).toString();
	}
	
	/**
	 * Decrements value down to lowerBound, and wraps to wrapTo below it. For example, stepDown(0,
	 * 0, 5) gives 5 and stepDown(3, 0, 5) gives 2.
	 */
	private final byte stepDown(byte value, byte lowerBound, byte wrapTo)
	{
		return (value > lowerBound) ? ((byte) (value - 1)) : wrapTo;
	}
	
	/**
	 * Increments value up to upperBound, and wraps to wrapTo beyond it. For example, stepUp(5, 5,
	 * 0) gives 0.
	 */
	private final byte stepUp(byte value, byte upperBound, byte wrapTo)
	{
		return (value < upperBound) ? ((byte) (value + 1)) : wrapTo;
	}
	
	/**
	 * Within -11 to -1, the GameCanvas arrow and fire constants become Canvas actions, -10 (what
	 * mapKey makes of KEY_FIRE) also becomes FIRE, and any other code is returned unchanged. Codes
	 * outside that range use Canvas's own mapping.
	 */
	public final int getGameAction(int keyCode)
	{
		if(keyCode <= -1 && keyCode >= -11)
		{
			if(keyCode == GameCanvas.KEY_UP)
			{
				return Canvas.UP;
			}
			if(keyCode == GameCanvas.KEY_DOWN)
			{
				return Canvas.DOWN;
			}
			if(keyCode == GameCanvas.KEY_LEFT)
			{
				return Canvas.LEFT;
			}
			if(keyCode == GameCanvas.KEY_RIGHT)
			{
				return Canvas.RIGHT;
			}
			if(keyCode == GameCanvas.KEY_FIRE)
			{
				return Canvas.FIRE;
			}
			if(keyCode == -10)
			{
				return Canvas.FIRE;
			}
			return keyCode;
		}
		return super.getGameAction(keyCode);
	}
	
	/**
	 * Back keys (right soft or left) turn to the previous page, and on page 0 return to options;
	 * forward keys (left soft or right) turn to the next page, and after page 4 also return to
	 * options, where setScreen puts selection back on 0.
	 */
	private final void handleHelpKey(int key)
	{
		if(key == GameCanvas.KEY_RIGHT_SOFT || key == GameCanvas.KEY_LEFT)
		{
			if(selection > 0)
			{
				--selection;
				dirtyFlags |= 3;
			}
			else
			{
				setScreen((byte) 2);
			}
		}
		else if(key == GameCanvas.KEY_LEFT_SOFT || key == GameCanvas.KEY_RIGHT)
		{
			if(selection < 4)
			{
				++selection;
				dirtyFlags |= 3;
			}
			else
			{
				setScreen((byte) 2);
			}
		}
	}
	
	/**
	 * Same paging as handleHelpKey but over pages 0 to 6, with both ends returning to the main
	 * menu.
	 */
	private final void handleTutorialKey(int key)
	{
		if(key == GameCanvas.KEY_RIGHT_SOFT || key == GameCanvas.KEY_LEFT)
		{
			if(selection > 0)
			{
				--selection;
				dirtyFlags |= 3;
			}
			else
			{
				setScreen((byte) 1);
			}
		}
		else if(key == GameCanvas.KEY_LEFT_SOFT || key == GameCanvas.KEY_RIGHT)
		{
			if(selection < 6)
			{
				++selection;
				dirtyFlags |= 3;
			}
			else
			{
				setScreen((byte) 1);
			}
		}
	}
	
	/**
	 * Keypad 4 and fire also turn pages here, which help and tutorial do not accept. Forward past
	 * page 4 makes selection 5, and setScreen(1) then resets it to 0, so the main menu opens on
	 * its first entry.
	 */
	private final void handleAboutKey(int key)
	{
		if(key == Canvas.KEY_NUM4 || key == GameCanvas.KEY_RIGHT_SOFT || key == GameCanvas.KEY_LEFT)
		{
			if(selection > 0)
			{
				--selection;
				dirtyFlags |= 3;
			}
			else
			{
				setScreen((byte) 1);
			}
		}
		if(key == GameCanvas.KEY_LEFT_SOFT || key == GameCanvas.KEY_FIRE || key == GameCanvas.KEY_RIGHT)
		{
			if((++selection) > 4)
			{
				setScreen((byte) 1);
			}
			// dirtyFlags is assigned 3 outright, dropping any other bits set before.
			dirtyFlags = 3;
		}
	}
	
	/**
	 * Keeps GameClock in step before drawing: a gap of more than a second since the last paint is
	 * added to GameClock.epochOffset. For example, paints at 5000 and 8000 add 3000. The first
	 * paint, with lastFrameMillis 0, only records the time.
	 */
	public final void paint(Graphics graphics)
	{
		long now = GameClock.elapsedMillis();
		if(GameClock.lastFrameMillis != 0L)
		{
			long elapsedMillis = now - GameClock.lastFrameMillis;
			if(elapsedMillis > 1000L)
			{
				GameClock.epochOffset += elapsedMillis;
			}
		}
		GameClock.lastFrameMillis = now;
		render(graphics);
	}
	
	/**
	 * Set only around the hideNotify calls made from showNotify and onPause, making hideNotify
	 * stop the loop.
	 */
	public boolean suppressHide = false;
	
	/**
	 * Registers this canvas as main.pauseListener, then returns if called within
	 * main.MIN_INTERVAL_MS of main.lastStartAt. Otherwise it records the show time, stops the
	 * running loop when auto-pause is on and no switch happened within the interval, and starts a
	 * fresh loop.
	 */
	public final void showNotify()
	{
		main.pauseListener = this;
		if(System.currentTimeMillis() - main.lastStartAt < main.MIN_INTERVAL_MS)
		{
			return;
		}
		main.lastShownAt = System.currentTimeMillis();
		if(System.currentTimeMillis() - main.lastSwitchAt >= main.MIN_INTERVAL_MS && main.autoPauseEnabled)
		{
			// stop the running loop before a new one is started
			suppressHide = true;
			hideNotify();
			suppressHide = false;
		}
		start();
	}
	
	/**
	 * Calls within main.MIN_INTERVAL_MS of main.lastPauseAt do nothing. Otherwise the loop stops
	 * if this canvas was the previous displayable and a switch happened within the interval, if
	 * auto-pause is off, or if suppressHide is set; with auto-pause on, an ordinary hide leaves
	 * the loop running.
	 */
	public final void hideNotify()
	{
		if(System.currentTimeMillis() - main.lastPauseAt < main.MIN_INTERVAL_MS)
		{
			return;
		}
		main.lastHiddenAt = System.currentTimeMillis();
		boolean suppressNormal = main.previousDisplayable == this && System.currentTimeMillis() - main.lastSwitchAt < main.MIN_INTERVAL_MS;
		if(suppressNormal || !main.autoPauseEnabled || main.autoPauseEnabled && suppressHide)
		{
			stop();
		}
	}
	
	/**
	 * PauseListener resume goes through the same interval checks as showNotify.
	 */
	public final void onResume()
	{
		showNotify();
	}
	
	/**
	 * Forces hideNotify to stop the loop through suppressHide, unless its lastPauseAt check
	 * returns first.
	 */
	public final void onPause()
	{
		suppressHide = true;
		hideNotify();
		suppressHide = false;
	}
	
	public final void keyPressed(int keyCode)
	{
		handleKey(mapKey(keyCode));
	}
	
	/**
	 * Only GameCanvas.KEY_FIRE is rewritten, to -10, which getGameAction also reports as FIRE; any
	 * other code passes through.
	 */
	public final int mapKey(int keyCode)
	{
		int mapped;
		switch(keyCode)
		{
			case GameCanvas.KEY_FIRE:
			{
				mapped = -10;
				break;
			}
			default:
			{
				mapped = keyCode;
				break;
			}
		}
		return mapped;
	}
	
	/**
	 * A new Thread wraps this canvas and goes to ThreadStarter.startDelayed; after that, each run
	 * call queues the next with callSerially. Music restarts on track 0 only outside the intro,
	 * because tickIntro starts it in the last phase.
	 */
	public final void start()
	{
		thread = new Thread(this);
		ThreadStarter.startDelayed(thread);
		if(screen != 0 && game.sound.soundEnabled)
		{
			game.setMusicTrack(0);
			game.startMusic(true, -1);
		}
		dirtyFlags |= 1;
	}
	
	/**
	 * Clearing thread makes the next queued run return without queuing again, which ends the loop.
	 * Music is stopped unless screen is 12, set just before startNewGame or loadAndShow.
	 */
	public final void stop()
	{
		if(game.sound.soundEnabled && screen != 12)
		{
			game.stopMusic();
		}
		thread = null;
	}
	
	/**
	 * One step of the loop: a tick when more than 33 ms have passed or the clock is behind
	 * lastTick, otherwise a pending repaint drawn at once with serviceRepaints. One call never
	 * does both, so a change made by a tick is drawn on a later call. callSerially queues the next
	 * call behind pending UI events.
	 */
	public final void run()
	{
		if(thread != null)
		{
			// a paint that skips a gap sets the clock back; the tick is then due at once
			if(GameClock.elapsedMillis() - lastTick > 33L || GameClock.elapsedMillis() < lastTick)
			{
				lastTick = GameClock.elapsedMillis();
				tick();
			}
			else if((dirtyFlags & 1) > 0)
			{
				// -2 has every bit set but the lowest, so only the repaint bit is cleared before
				// painting.
				dirtyFlags &= -2;
				repaint();
				serviceRepaints();
			}
			display.callSerially(this);
		}
	}
}
