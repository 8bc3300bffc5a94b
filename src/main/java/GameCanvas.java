/*
 * Runs a whole MIDP game on one full-screen canvas: a splash and sound prompt, a timed logo intro,
 * a main menu with its sub-screens, a loading sequence, and a level where the player moves along
 * the bottom, shoots upward at a grid of objects that sways and sinks, and dodges falling items.
 * The constructor starts a thread that runs run, which advances the byte gameState machine once
 * every 40 ms and then asks for a repaint. keyPressed and keyReleased change the same fields from
 * the event thread, and paint draws whichever screen gameState names. paint also moves game state:
 * sway and sinking, blast countdowns, the hit animation that costs a life, and the game-over
 * check. Art is loaded per phase and released by nulling fields before System.gc, and the current
 * level and a five-entry score table are kept in two record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/*
 * Main game canvas: intro, menus and the game loop.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * The owning MIDlet, whose platformRequest and exitMIDlet are called from keyPressed and
	 * exitGame.
	 */
	private GameMIDlet midlet;
	/**
	 * Instance generator used for falling-item kinds in spawnFallingItem and for sideRanges in
	 * resetLevel.
	 */
	private Random random = new Random();
	/**
	 * Static generator for randomRange, which is static and cannot reach the instance generator.
	 */
	private static Random sharedRandom = new Random();
	/**
	 * Off-screen image holding the current backdrop. loadCoverResources draws the border into it
	 * and loadBackground draws the level backdrop, and paint copies it to the display in the menu
	 * and play states.
	 */
	private Image backBuffer;
	private Image frameBuffer;
	/**
	 * Graphics of backBuffer, kept so the backdrop can be redrawn from the game thread outside
	 * paint.
	 */
	private Graphics backGraphics = null;
	private int screenWidth;
	private int screenHeight;
	private Font font = null;
	private Thread gameThread = null;
	/**
	 * Set by the answer to the sound prompt and flipped on the sound screen; playMusic returns at
	 * once while it is false.
	 */
	private boolean soundEnabled = false;
	private Player midiPlayer = null;
	private String[] musicNames = new String[]{"Music"};
	/**
	 * Number of track names; playMusic does nothing when this is zero.
	 */
	private int musicCount = this.musicNames.length;
	/**
	 * True when the GameRecord store held records at start, or after saveProgress has run. It
	 * decides whether menu row 0 can be chosen, and whether loading resumes the stored level or
	 * calls restartGame.
	 */
	private boolean hasSave = false;
	/**
	 * Copies of the screen size that the intro frames in paint use for centring.
	 */
	private int clipWidth;
	private int clipHeight;
	/**
	 * The four static flags step the intro through splash, sound prompt and logo animation in that
	 * order. Being static, their values are shared by every instance of the class.
	 */
	private static boolean introSound = false;
	private static boolean introRunning = true;
	private static boolean splashShowing = true;
	private static boolean soundAskShowing = true;
	private Image logoImage;
	private Image soundAskImage;
	private Image bgImage = null;
	private String[] visitLines = new String[]{"您访问游戏频道", "并退出游戏吗?"};
	private String[] exitLines = new String[]{"确认退出", "确认返回主菜单"};
	private String[] moreGamesLines = new String[]{"更多精彩游戏", "尽在游戏频道", "wap.games.example"};
	private String[] clearLines = new String[]{"确认清除记录", "重新开始游戏？"};
	/**
	 * lastTrack and currentTrack are both kept at 0 by playMusic, so the player built on the first
	 * call is reused afterwards.
	 */
	private int lastTrack = 0;
	private int currentTrack = 0;
	/**
	 * Screen selector read by run, paint and keyPressed: 0 intro, 1 loading, 2 main menu, 3 play,
	 * 4 help pages, 5 sound switch, 6 info page, 7 pause menu, 9 exit, 11 story text, 12 after the
	 * last level, 13 game over, 14 level text, and 16 to 24 the prompt screens drawn by the draw
	 * methods. State 8 draws nothing.
	 */
	private byte gameState = 0;
	/**
	 * State to restore when * is pressed on the interrupted screen; hideNotify fills it.
	 */
	private byte savedState = 0;
	/**
	 * State a sub-screen returns to on its back key. It is set just before entering the help,
	 * sound, info, quit and confirm screens from either the main menu or the pause menu.
	 */
	private byte returnState = -1;
	/**
	 * Counts ticks of the loading state from 0. Steps 1, 2, 4, 5 and 6 load resources, and step 21
	 * switches to play, so loading takes about 21 ticks of 40 ms.
	 */
	private int loadStep = 0;
	private Image menuImage = null;
	private Image pauseMenuImage = null;
	private Image arrowImage = null;
	private Image loadingBar = null;
	private Image backIcon = null;
	/**
	 * Main menu row, 0 to 6; row 0 can only be reached while hasSave is true.
	 */
	private byte menuCursor = 0;
	/**
	 * Parallel arrays for five score entries; entry i lives in record i + 1 of the Hiscore store.
	 */
	private String[] hiscoreNames = new String[5];
	private int[] hiscoreScores = new int[5];
	private int[] hiscoreLevels = new int[5];
	/**
	 * helpPage runs 1 to 3. The two arrow flags make paint draw the pressed arrow frame for one
	 * paint, after which paint clears them.
	 */
	private int helpPage = 1;
	private int helpArrowRight = 0;
	private int helpArrowLeft = 0;
	private int pauseCursor = 0;
	private int infoPage = 1;
	/**
	 * Tick counters for states 11 and 12; run caps them at 150 and 120.
	 */
	private short loadProgress = 0;
	private short overProgress = 0;
	private Image menuIconImage = null;
	/**
	 * Row sizes come from the menu strips in loadCoverResources: menu.png stacks seven rows and
	 * menu1.png five.
	 */
	private byte menuItemWidth;
	private byte menuItemHeight;
	private byte pauseItemHeight;
	private byte pauseItemWidth;
	/**
	 * Set when every target in the level is destroyed. While it is true, run skips the play logic
	 * and only counts passTimer down, and paint hides the grid and shows the pass banner.
	 */
	private boolean levelPassed;
	/**
	 * Flips each play and loading tick; in play it picks which of hitFlag and hitFlag2 is cleared
	 * that tick.
	 */
	private boolean frameToggle;
	private boolean spareFlag;
	private int score;
	private int frameCounter;
	private int bestLevel;
	private byte displayLevel;
	private byte currentLevel;
	/**
	 * Levels run 1 to maxLevel; clearing the last one leads to state 12 instead of a next level.
	 */
	private byte maxLevel;
	private byte lifeCount;
	/**
	 * Both loading paths set lifeCount to this value, so the 3 given to lifeCount in the
	 * constructor is replaced before play starts.
	 */
	private byte startLives;
	private Image borderImage;
	private Image levelBackImage;
	private Image springImage;
	private boolean rightHeld;
	private boolean leftHeld;
	private byte playerMode;
	private boolean playerLocked;
	/**
	 * A direction key resets this to 0, and each tick raises it by 5 while it is below 6. So a
	 * held key moves the player 5 pixels on the first tick (0 to 5) and 10 pixels on every later
	 * tick (5 to 10, then it stays).
	 */
	private byte moveSpeed;
	private boolean shotActive;
	private int shotOffsetX;
	private int shotX;
	private int shotY;
	/**
	 * Pixels the shot climbs per tick.
	 */
	private int shotStep;
	/**
	 * Smoke countdown: firing sets it to 9 and run maps the values 4 to 0 onto smoke frames.
	 */
	private int shotFrames;
	private Image smokeImage;
	private int[] sideRanges;
	private byte smokeFrame;
	private static byte smokeWidth;
	private static byte smokeHeight;
	private byte unusedByte;
	private int[] carXs;
	private int[] carYs;
	private byte[] carStepsA;
	private byte[] carStepsB;
	private byte[] carKinds;
	private byte[] carStates;
	private byte carOffset;
	/**
	 * Frame indexes into the ten-frame spring.png strip. Moving left alternates frames 3 and 2,
	 * moving right 8 and 7, and standing shows 5, or 6 for a few paints after a shot.
	 */
	private byte leftFrame;
	private byte rightFrame;
	private byte idleFrame;
	private byte idleCounter;
	private int springHeight;
	private byte springWidth;
	/**
	 * Thirty direction vectors scaled by 256, filled in loading step 2.
	 */
	private int[] unitVectorX;
	private int[] unitVectorY;
	private int[] playerX;
	private int[] playerY;
	private int[] carTargetX;
	private int[] carTargetY;
	/**
	 * One {code, x, y} row per grid cell, in file order. Code 0 is empty, 1 to 4 are blast frames
	 * counting down, and 11 to 45 pick an object image. x and y are the cell's top-left corner
	 * before sway and sinking are added.
	 */
	private int[][] carMap;
	private int[][] spawnMap;
	private int[] spawnTimers;
	private byte hitFlag;
	private int[] spawnIds;
	private byte hitFlag2;
	private byte maxCars;
	private byte maxCarRows;
	private Image blastImage;
	private byte blastWidth;
	private byte blastHeight;
	private Image toolsImage;
	/**
	 * Pool of 20 falling items as {kind, x, y}; a kind of 0 or less marks a free slot.
	 */
	private int[][] fallingItems;
	private byte toolsCount;
	private byte toolWidth;
	private byte toolHeight;
	private byte hitCounter;
	private byte carsDestroyed;
	private byte fallSpeed;
	private int carCount;
	/**
	 * Per level: {number of targets, 2000 plus 1000 for each full five levels}. Only the target
	 * count is read, by the level-complete check in run.
	 */
	private int[][] levelCarTable;
	private Image lifeImage;
	private byte lifeWidth;
	private byte lifeHeight;
	private Image scoreDigitsImage;
	private byte digitWidth;
	private byte digitHeight;
	private byte hudY;
	private Image levelImage;
	private byte levelDigitWidth;
	private byte levelDigitHeight;
	private Image overImage;
	private Image passImage;
	private Image passAllImage;
	private int overWidth;
	private byte overHeight;
	/**
	 * levelTextTimer counts paints left for the level number. overTimer counts ticks left on the
	 * game-over banner, and passTimer counts ticks left on the pass banner.
	 */
	private byte levelTextTimer;
	private byte overTimer;
	private byte passTimer;
	private Image carAImage;
	private Image carBImage;
	private Image carCImage;
	private Image carDImage;
	private Image carEImage;
	private Image carFImage;
	private Image carGImage;
	private Image carHImage;
	private Image carIImage;
	private Image carJImage;
	private Image carKImage;
	private Image carLImage;
	private Image carMImage;
	private Image carNImage;
	private Image carOImage;
	private Image carPImage;
	private Image carQImage;
	private Image carRImage;
	private Image carSImage;
	private Image carTImage;
	/**
	 * Horizontal sway of the whole grid in pixels, and whether it is currently growing.
	 */
	private int swayOffset;
	private boolean swayGrowing;
	private boolean animating;
	/**
	 * Set when a falling item lands on the player. It freezes movement and firing until paint
	 * finishes the hit animation.
	 */
	private boolean playerHit;
	/**
	 * hitAnimFrame counts paints of the hit animation; hitAnimToggle picks spring frame 0 or 1 for
	 * each paint.
	 */
	private int hitAnimFrame;
	private int hitAnimToggle;
	private int scrollTick;
	private int drawX;
	private int drawY;
	/**
	 * How far the grid has sunk. It grows by 15 every 101 painted frames and returns to 0 in
	 * resetLevel.
	 */
	private int scrollOffset;
	private Image introBgImage;
	private Image[] logoImages;
	/**
	 * Time at the end of the previous intro frame, or 0 before the first one.
	 */
	private long lastFrameTime;
	/**
	 * Shortest gap in ms between intro frames, and also the delay of most intro rows.
	 */
	private static int frameDelay = 40;
	/**
	 * Row of introTable on show; runIntro advances it and paint reads it.
	 */
	private static int introIndex = 0;
	/**
	 * x positions of the three intro columns. introOffsets and introFrames are the y offsets and
	 * frame selectors used in introTable rows.
	 */
	private int[] introX;
	private int[] introOffsets;
	private int[] introFrames;
	private int[][] introTable;
	private Image logo51Image;
	private Image logo52Image;
	private Player introPlayer;
	private int textY;
	private int textYPos;
	private int textX;

	/**
	 * Sets defaults, sizes the arrays, builds the buffers, loads intro art and sound, and reads
	 * the score table. The game thread starts last, so run only sees a fully built canvas.
	 */
	public GameCanvas(GameMIDlet midlet) {
		this.levelPassed = false;
		this.frameToggle = false;
		this.spareFlag = false;
		this.score = 0;
		this.frameCounter = 0;
		this.bestLevel = 1;
		this.displayLevel = 1;
		this.currentLevel = 1;
		this.maxLevel = 6;
		this.lifeCount = 3;
		this.startLives = 5;
		this.borderImage = null;
		this.levelBackImage = null;
		this.springImage = null;
		this.rightHeld = false;
		this.leftHeld = false;
		this.playerLocked = false;
		this.moveSpeed = 1;
		this.shotActive = false;
		this.shotOffsetX = 15;
		this.shotStep = 15;
		this.shotFrames = 4;
		this.smokeImage = null;
		this.smokeFrame = 0;
		this.unusedByte = 0;
		this.leftFrame = 2;
		this.rightFrame = 7;
		this.idleFrame = 5;
		this.idleCounter = 0;
		this.springHeight = 0;
		this.springWidth = 0;
		this.maxCars = 9;
		this.maxCarRows = 9;
		this.toolsCount = 9;
		this.fallSpeed = 8;
		this.carCount = 0;
		this.lifeImage = null;
		this.scoreDigitsImage = null;
		this.hudY = 4;
		this.levelTextTimer = 20;
		this.overTimer = 20;
		this.passTimer = 20;
		this.swayOffset = 0;
		this.swayGrowing = true;
		this.animating = true;
		this.hitAnimFrame = 0;
		this.hitAnimToggle = 0;
		this.scrollOffset = 0;
		this.introBgImage = null;
		this.lastFrameTime = 0L;
		this.introX = new int[]{35, 88, 140};
		this.introOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
		this.introFrames = new int[]{18, 15, -2, 0};
		// Each row holds {image, yOffset} for three columns, then the delay in ms before the next
		// row. A row may carry an eighth value. An image of -1 hides that column, and an image of
		// 5 picks logo51Image, logoImages[5] or logo52Image depending on its offset. The first row
		// waits 500 ms, the last waits 1000 ms, and the rest wait frameDelay.
		this.introTable = new int[][]{{2, this.introOffsets[6], 0, this.introOffsets[6], 1, this.introOffsets[6], 500}, {2, this.introOffsets[2], 0, this.introOffsets[2], 1, this.introOffsets[2], frameDelay}, {2, this.introOffsets[1], 0, this.introOffsets[1], 1, this.introOffsets[1], frameDelay}, {2, this.introOffsets[0], 0, this.introOffsets[0], 1, this.introOffsets[0], frameDelay, 2}, {-1, this.introFrames[0], -1, this.introFrames[0], -1, this.introFrames[0], frameDelay}, {-1, this.introFrames[0], 5, this.introFrames[0], -1, this.introFrames[0], frameDelay}, {-1, this.introFrames[0], 5, this.introFrames[1], -1, this.introFrames[0], frameDelay}, {-1, this.introFrames[0], 5, this.introFrames[2], -1, this.introFrames[0], frameDelay}, {-1, this.introFrames[0], 5, this.introFrames[3], -1, this.introFrames[0], frameDelay}, {-1, this.introFrames[0], 5, this.introFrames[0], -1, this.introFrames[0], frameDelay}, {-1, this.introFrames[0], 5, this.introFrames[1], 5, this.introFrames[0], frameDelay, 1}, {-1, this.introFrames[0], 5, this.introFrames[2], 5, this.introFrames[1], frameDelay}, {5, this.introFrames[0], 5, this.introFrames[3], 5, this.introFrames[2], frameDelay}, {5, this.introFrames[1], 5, this.introFrames[0], 5, this.introFrames[3], frameDelay}, {5, this.introFrames[2], 5, this.introFrames[1], 5, this.introFrames[0], frameDelay}, {5, this.introFrames[3], 5, this.introFrames[2], 5, this.introFrames[1], frameDelay}, {5, this.introFrames[0], 5, this.introFrames[3], 5, this.introFrames[2], frameDelay}, {5, this.introFrames[1], 5, this.introFrames[0], 5, this.introFrames[3], frameDelay}, {5, this.introFrames[2], 2, this.introOffsets[0], 5, this.introFrames[0], frameDelay}, {5, this.introFrames[3], 2, this.introOffsets[1], 5, this.introFrames[1], frameDelay}, {5, this.introFrames[0], 2, this.introOffsets[2], 5, this.introFrames[2], frameDelay}, {5, this.introFrames[1], 2, this.introOffsets[3], 5, this.introFrames[3], frameDelay}, {5, this.introFrames[2], 2, this.introOffsets[4], 5, this.introFrames[0], frameDelay}, {5, this.introFrames[3], 2, this.introOffsets[5], 5, this.introFrames[1], frameDelay}, {3, this.introOffsets[0], 2, this.introOffsets[6], 5, this.introFrames[2], frameDelay}, {3, this.introOffsets[1], 2, this.introOffsets[6], 5, this.introFrames[3], frameDelay}, {3, this.introOffsets[2], 2, this.introOffsets[6], 5, this.introFrames[0], frameDelay}, {3, this.introOffsets[3], 2, this.introOffsets[6], 5, this.introFrames[1], frameDelay}, {3, this.introOffsets[4], 2, this.introOffsets[6], 5, this.introFrames[2], frameDelay}, {3, this.introOffsets[5], 2, this.introOffsets[6], 5, this.introFrames[3], frameDelay}, {4, this.introOffsets[0], 2, this.introOffsets[6], 3, this.introOffsets[6], frameDelay}, {4, this.introOffsets[1], 2, this.introOffsets[6], 3, this.introOffsets[6], frameDelay}, {4, this.introOffsets[2], 2, this.introOffsets[6], 3, this.introOffsets[6], frameDelay}, {4, this.introOffsets[6], 2, this.introOffsets[6], 3, this.introOffsets[6], 1000}};
		this.logo51Image = null;
		this.logo52Image = null;
		this.setFullScreenMode(true);
		this.midlet = midlet;
		// The screen is taken as 240 by 320 rather than read from the canvas, and every layout
		// number in this class assumes that size.
		this.screenHeight = 320;
		this.screenWidth = 240;
		// 81 cells, nine rows of nine; loadCarMap stops after nine rows.
		this.carMap = new int[this.maxCarRows * this.maxCars][3];
		this.spawnMap = new int[20][3];
		this.spawnTimers = new int[20];
		this.spawnIds = new int[20];
		this.carXs = new int[3];
		this.carYs = new int[3];
		this.carTargetX = new int[3];
		this.carTargetY = new int[3];
		this.carKinds = new byte[3];
		this.carStates = new byte[3];
		this.carStepsA = new byte[3];
		this.carStepsB = new byte[3];
		this.fallingItems = new int[20][3];
		this.unitVectorX = new int[30];
		this.unitVectorY = new int[30];
		this.sideRanges = new int[3];
		this.playerX = new int[2];
		this.playerY = new int[2];
		this.levelCarTable = new int[18][2];
		this.loadProgress = 0;

		// Both images match the screen size, but only backBuffer is drawn into.
		this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
		this.frameBuffer = Image.createImage(this.screenWidth, this.screenHeight);
		this.backGraphics = this.backBuffer.getGraphics();
		this.frameBuffer.getGraphics();
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.bestLevel = 1;
		// Reads the saved level and the intro images before the sound player and the thread exist.
		this.loadAssets();

		try {
			// The intro sound is realized here so runIntro can start it without delay. Any failure
			// is ignored, and the intro then runs without sound.
			this.introPlayer = Manager.createPlayer(this.midlet.getClass().getResourceAsStream("/sound1.mp3"), "audio/mpeg");
			this.introPlayer.realize();
			VolumeControl volume;
			if((volume = (VolumeControl)this.introPlayer.getControl("VolumeControl")) != null) {
				// VolumeControl levels run from 0 to 100.
				volume.setLevel(60);
			}
		} catch (Exception e) {
			;
		}

		this.gameState = 0;
		this.clipWidth = this.screenWidth;
		this.clipHeight = this.screenHeight;
		// bestLevel starts at 1, and loadHiscore may raise it to the highest stored level.
		this.loadHiscore();
		if(this.gameThread == null) {
			this.gameThread = new Thread(this);
			this.gameThread.start();
		}
	}

	/**
	 * Reads the saved level from GameRecord and loads the splash, sound-prompt and intro images.
	 */
	private void loadAssets() {
		try {
			RecordStore store = null;

			try {
				store = RecordStore.openRecordStore("GameRecord", true);
				if(store.getNumRecords() > 0) {
					this.hasSave = true;

					// Each record id in turn is read, so currentLevel ends as the value of the
					// last readable record; saveProgress keeps a single record. If an id in the
					// range was deleted, getRecord throws and the catch ends the scan.
					for(int id = 1; id < store.getNextRecordID(); ++id) {
						store.getRecordSize(id);
						byte[] record = store.getRecord(id);
						ByteArrayInputStream input = new ByteArrayInputStream(record, 0, record.length);
						// The level is stored as an int and narrowed to byte here.
						this.currentLevel = (byte)new DataInputStream(input).readInt();
					}
				} else {
					// An empty store means a fresh start at level 1, with hasSave left false.
					this.currentLevel = 1;
				}
			} catch (Exception e) {
				if(store != null) {
					try {
						store.closeRecordStore();
					} catch (Exception closeError) {
						;
					}
				}
			} finally {
				if(store != null) {
					try {
						store.closeRecordStore();
					} catch (Exception closeError) {
						;
					}
				}

			}

			// Only the logo and background are guarded against reloading. If any image fails to
			// load, the rest of this block is skipped and those fields stay null.
			if(this.logoImage == null) {
				this.logoImage = Image.createImage("/gamelogo.png");
			}

			if(this.bgImage == null) {
				this.bgImage = Image.createImage("/last.png");
			}

			this.soundAskImage = Image.createImage("/soundAsk.png");
			this.introBgImage = Image.createImage("/bg.png");
			this.logoImages = new Image[6];

			for(int i = 0; i < 6; ++i) {
				this.logoImages[i] = Image.createImage("/logo" + i + ".png");
			}

			this.logo51Image = Image.createImage("/logo51.png");
			this.logo52Image = Image.createImage("/logo52.png");
		} catch (Exception e) {
			System.out.println("there is a error when init");
		}

	}
	
	/**
	 * Runs on the game thread while gameState is 0 and blocks that thread until the intro ends.
	 * keyPressed ends the sound prompt from the event thread by clearing soundAskShowing.
	 */
	private void runIntro() {
		try {
			if(splashShowing) {
				this.repaint();
				// The splash shows for two seconds, once.
				Thread.sleep(2000L);
				splashShowing = false;
			}

			// Polls every 200 ms; only the two soft keys, handled in keyPressed, end this wait.
			while(soundAskShowing) {
				this.repaint();
				Thread.sleep(200L);
			}

			while(introRunning) {
				// The sound choice is acted on once, at the first row: the realized player starts,
				// or it is closed and dropped when sound was declined.
				if(introIndex == 0) {
					try {
						if(introSound) {
							if(this.introPlayer != null) {
								this.introPlayer.start();
							}
						} else {
							this.introPlayer.close();
							this.introPlayer = null;
						}
					} catch (Exception e) {
						;
					}
				}

				this.repaint();
				// Column 6 of each row holds its display time in ms.
				Thread.sleep(this.introTable[introIndex][6]);
				++introIndex;
				long elapsed;
				// If less than frameDelay ms have passed since the previous frame ended, this
				// sleeps for the difference.
				if(this.lastFrameTime != 0L && (elapsed = System.currentTimeMillis() - this.lastFrameTime) < frameDelay) {
					Thread.sleep(frameDelay - elapsed);
				}

				this.lastFrameTime = System.currentTimeMillis();
				if(introIndex >= this.introTable.length) {
					introRunning = false;
				}
			}
		} catch (Exception e) {
			return;
		} finally {
			// The finally runs whether the loop ends normally or is interrupted. It frees the
			// intro art, loads the menu art and switches to the menu, so run's next tick shows it.
			this.releaseIntroAssets();
			this.loadCoverResources();
			this.gameState = 2;
		}

	}

	/**
	 * Drops every intro image and closes the intro player so the collector can reclaim them before
	 * the menu art loads.
	 */
	private void releaseIntroAssets() {
		this.logoImage = null;
		this.soundAskImage = null;
		this.introBgImage = null;
		this.logoImages = null;
		this.logo51Image = null;
		this.logo52Image = null;
		if(this.introPlayer != null) {
			this.introPlayer.close();
		}
		this.introPlayer = null;
		System.gc();
	}

	/**
	 * Loads the menu art, each image only when its field is null, so calls after returnToMenu
	 * reload only what releaseGameImages dropped.
	 */
	private void loadCoverResources() {
		try {
			if(this.arrowImage == null) {
				this.arrowImage = Image.createImage("/prenext.png");
			}
			if(this.loadingBar == null) {
				this.loadingBar = Image.createImage("/load.png");
			}
			if(this.bgImage == null) {
				this.bgImage = Image.createImage("/last.png");
			}

			if(this.backIcon == null) {
				this.backIcon = Image.createImage("/dia.png");
			}

			if(this.toolsImage == null) {
				this.toolsImage = Image.createImage("/tools.png");
			}

			// tools.png is a strip of toolsCount frames side by side; a 180-pixel strip, for
			// example, gives 20-pixel frames.
			this.toolWidth = (byte)(this.toolsImage.getWidth() / this.toolsCount);
			this.toolHeight = (byte)this.toolsImage.getHeight();
			if(this.menuIconImage == null) {
				this.menuIconImage = Image.createImage("/menuicon.png");
			}

			if(this.menuImage == null) {
				this.menuImage = Image.createImage("/menu.png");
			}

			if(this.pauseMenuImage == null) {
				this.pauseMenuImage = Image.createImage("/menu1.png");
			}

			// The byte casts keep only values up to 127, so these strip sizes must stay within
			// that range.
			this.menuItemWidth = (byte)this.menuImage.getWidth();
			this.pauseItemWidth = (byte)this.menuImage.getWidth();
			// menu.png stacks seven equal rows and menu1.png five.
			this.menuItemHeight = (byte)(this.menuImage.getHeight() / 7);
			this.pauseItemHeight = (byte)(this.pauseMenuImage.getHeight() / 5);
			if(this.borderImage == null) {
				this.borderImage = Image.createImage("/border.png");
			}

			if(this.levelBackImage == null) {
				this.levelBackImage = Image.createImage("/levelBack1.png");
			}

			this.borderImage.getHeight();
			// The border is drawn into backBuffer, which the menu screen then copies to the
			// display.
			this.backGraphics.drawImage(this.borderImage, 0, 0, 0);
			// Picks the first selectable menu row: row 0 needs a save, except in state 7, where
			// row 0 is chosen.
			if(!this.hasSave && this.gameState != 7) {
				this.menuCursor = 1;
			} else {
				this.menuCursor = 0;
			}

		} catch (Exception e) {
			System.out.println("loadCoverRes " + e);
		}
	}

	/**
	 * Stops and frees the MIDI player, drops the banners and all play and menu images, then
	 * reloads the menu art. The order matters: releaseGameImages nulls the menu images that
	 * loadCoverResources then reloads, and loadCoverResources also draws the border over the level
	 * backdrop in backBuffer.
	 */
	private void returnToMenu() {
		if(this.midiPlayer != null) {
			this.midiPlayer.deallocate();
			this.midiPlayer.close();
			this.midiPlayer = null;
		}
		this.clearOverImages();
		this.releaseGameImages();
		this.loadCoverResources();
		this.gameState = 2;
		// The cursor is set again here because loadCoverResources chose it from the old gameState.
		this.menuCursor = 0;
		this.pauseCursor = 0;
		if(this.hasSave) {
			this.menuCursor = 0;
		} else {
			this.menuCursor = 1;
		}

		System.gc();
	}

	/**
	 * Reads records 1 to 5, each an int score, an int level and a UTF name, and raises bestLevel
	 * to the highest stored level. An empty store is filled with five blank entries (score 0,
	 * level 0, name N/A). Any read failure deletes the store, so the next start recreates it.
	 */
	private void loadHiscore() {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("Hiscore", true);
			if(store.getNumRecords() > 0) {
				for(int i = 0; i < 5; ++i) {
					byte[] record = store.getRecord(i + 1);
					DataInputStream input = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
					this.hiscoreScores[i] = input.readInt();
					this.hiscoreLevels[i] = input.readInt();
					this.hiscoreNames[i] = input.readUTF();
					if(this.hiscoreLevels[i] > this.bestLevel) {
						this.bestLevel = this.hiscoreLevels[i];
					}
				}
			} else {
				for(int i = 0; i < 5; ++i) {
					this.hiscoreScores[i] = 0;
					this.hiscoreNames[i] = "N/A";
					this.hiscoreLevels[i] = 0;
				}
				this.saveHiscore(true);
			}
		} catch (Exception e) {
			System.out.println("create score error " + e);
			try {
				if(store != null) {
					store.closeRecordStore();
				}
				RecordStore.deleteRecordStore("Hiscore");
			} catch (Exception closeError) {
				System.out.println("rs close error " + closeError);
			}
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception closeError) {
					;
				}
			}
		}
	}

	/**
	 * Appends the five entries as new records in table order. In a new store these get ids 1 to 5,
	 * which is where loadHiscore reads them, and bestLevel is raised as each one is written.
	 */
	private void saveHiscore(boolean initial) {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("Hiscore", true);

			for(int i = 0; i < 5; ++i) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream output = new DataOutputStream(bytes);
				output.writeInt(this.hiscoreScores[i]);
				output.writeInt(this.hiscoreLevels[i]);
				output.writeUTF(this.hiscoreNames[i]);
				// Flushing and closing first makes sure every written byte is in the buffer before
				// toByteArray.
				output.flush();
				output.close();
				byte[] record = bytes.toByteArray();
				store.addRecord(record, 0, record.length);
				if(this.hiscoreLevels[i] > this.bestLevel) {
					this.bestLevel = this.hiscoreLevels[i];
				}
			}
		} catch (Exception e) {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception closeError) {
					;
				}
			}
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception closeError) {
					;
				}
			}

		}

	}

	/**
	 * Draws a black screen with a rounded box built from four circles of diameter 30 and three
	 * rectangles, then two lines of text. The circles at x 30 and 116 span x 30 to 146, matching
	 * the wide rectangle (30 + 116). The top and bottom strips run from x 45 to 131, the circle
	 * centres, which closes the corners.
	 */
	private void drawTestEnd(Graphics graphics) {
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		int color = 221069;
		int top = 30;
		int bottom = 138;
		int right = 116;
		int left = 30;
		int diameter = 30;
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(color);
		graphics.fillArc(left, top, diameter, diameter, 0, 360);
		graphics.fillArc(right, top, diameter, diameter, 0, 360);
		graphics.fillArc(left, bottom, diameter, diameter, 0, 360);
		graphics.fillArc(right, bottom, diameter, diameter, 0, 360);
		graphics.fillRect(45, 30, 86, 15);
		graphics.fillRect(30, 45, 116, 108);
		graphics.fillRect(45, 153, 86, 15);
		graphics.setColor(16777215);
		graphics.setFont(this.font);
		graphics.drawString("测试版结束", 50, 80, 20);
		graphics.drawString("任意键返回主菜单", 40, 110, 20);
	}

	private void drawExitConfirm(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.drawImage(this.bgImage, 0, 0, 0);
		graphics.setColor(16777215);
		graphics.setFont(this.font);

		for(int i = 0; i < this.visitLines.length; ++i) {
			graphics.drawString(this.visitLines[i], this.screenWidth / 2, this.screenHeight / 2 + i * 30 - 50, 17);
		}

		graphics.setColor(8651304);
		graphics.drawString("返回", 10, this.screenHeight - 30, 0);
		graphics.drawString("确定", this.screenWidth - 50, this.screenHeight - 30, 0);
	}

	/**
	 * Screen for state 21: only the second of exitLines, with labels for -6 (back to the pause
	 * menu) and -7 (main menu).
	 */
	private void drawReturnConfirm(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.drawImage(this.bgImage, 0, 0, 0);
		graphics.setColor(16777215);
		graphics.setFont(this.font);
		graphics.drawString(this.exitLines[1], this.screenWidth / 2, this.screenHeight / 2 - 50, 17);
		graphics.setColor(8651304);
		graphics.drawString("返回", 10, this.screenHeight - 30, 0);
		graphics.drawString("确定", this.screenWidth - 50, this.screenHeight - 30, 0);
	}

	/**
	 * Screen for state 18: one centred line, with -6 going back and -7 going on to state 19.
	 */
	private void drawQuitConfirm(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.drawImage(this.bgImage, 0, 0, 0);
		graphics.setColor(16777215);
		graphics.setFont(this.font);
		graphics.drawString("确认退出？", this.screenWidth / 2, this.screenHeight / 2, 17);
		graphics.setColor(8651304);
		graphics.drawString("返回", 10, this.screenHeight - 30, 0);
		graphics.drawString("确定", this.screenWidth - 50, this.screenHeight - 30, 0);
	}

	/**
	 * Screen for state 19: three lines. Here the left soft key (-6) opens the link and exits, and
	 * the right one (-7) exits.
	 */
	private void drawMoreGames(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.drawImage(this.bgImage, 0, 0, 0);
		graphics.setColor(16777215);
		graphics.setFont(this.font);

		for(int i = 0; i < this.moreGamesLines.length; ++i) {
			graphics.drawString(this.moreGamesLines[i], this.screenWidth / 2, this.screenHeight / 2 + i * 30 - 50, 17);
		}

		graphics.setColor(8651304);
		graphics.drawString("确定", 10, this.screenHeight - 30, 0);
		graphics.drawString("退出", this.screenWidth - 50, this.screenHeight - 30, 0);
	}

	/**
	 * Called by the platform when the canvas leaves the screen. It records the state to return to,
	 * except when already interrupted, so a second hide keeps the first saved state. It then stops
	 * music and shows the interrupted screen; run has no case for state 20, so play logic stops.
	 */
	protected final void hideNotify() {
		if(this.gameState != 20) {
			this.savedState = this.gameState;
		}

		if(this.soundEnabled) {
			this.stopMusic();
		}

		this.gameState = 20;
		System.gc();
	}

	/**
	 * Interrupted screen; only * in keyPressed leaves it.
	 */
	private void drawInterrupted(Graphics graphics) {
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.drawImage(this.bgImage, 0, 0, 0);
		graphics.setColor(13639823);
		graphics.setFont(this.font);
		graphics.drawString("中断状态", this.screenWidth / 2, this.screenHeight / 2 - 20, 17);
		graphics.drawString("按*键返回", this.screenWidth / 2, this.screenHeight / 2, 17);
	}

	/**
	 * Screen for state 24, reached by choosing a new game while a save exists.
	 */
	private void drawClearConfirm(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		graphics.drawImage(this.bgImage, 0, 0, 0);
		graphics.setColor(16777215);
		graphics.setFont(this.font);

		for(int i = 0; i < this.clearLines.length; ++i) {
			graphics.drawString(this.clearLines[i], this.screenWidth / 2, this.screenHeight / 2 - 50 + i * 20, 17);
		}

		graphics.setColor(8651304);
		graphics.drawString("返回", 10, this.screenHeight - 30, 0);
		graphics.drawString("确定", this.screenWidth - 50, this.screenHeight - 30, 0);
	}

	/**
	 * Game-thread loop: each pass runs the logic for the current state, sleeps 40 ms and asks for
	 * a repaint, about 25 ticks a second. paint runs on the event thread, and only state 3's level
	 * advance takes the same lock as paint.
	 */
	public final void run() {
		while(true) {
			switch(this.gameState) {
			case 0:
				this.runIntro();
				break;
			case 1:
				try {
					// Step 0 does nothing. Each other step loads one group, so the loading bar can
					// advance between groups.
					if(this.loadStep == 1) {
						if(this.borderImage == null) {
							this.borderImage = Image.createImage("/border.png");
						}

						this.borderImage.getHeight();
						// spring.png holds 10 frames. It must load before step 6, because
						// resetLevel reads its height.
						this.springImage = Image.createImage("/spring.png");
						this.springWidth = (byte)(this.springImage.getWidth() / 10);
						this.springHeight = this.springImage.getHeight();
						// blast.png holds four frames, which paint steps through as a cell's code
						// counts down from 4 to 1.
						this.blastImage = Image.createImage("/blast.png");
						this.blastWidth = (byte)(this.blastImage.getWidth() / 4);
						this.blastHeight = (byte)this.blastImage.getHeight();
					} else if(this.loadStep == 2) {
						this.lifeImage = Image.createImage("/life.png");
						this.lifeWidth = (byte)this.lifeImage.getWidth();
						this.lifeHeight = (byte)this.lifeImage.getHeight();
						// score.png holds the ten digit frames used for the lives counter.
						this.scoreDigitsImage = Image.createImage("/score.png");
						this.digitWidth = (byte)(this.scoreDigitsImage.getWidth() / 10);
						this.digitHeight = (byte)this.scoreDigitsImage.getHeight();

						// For i from 0 to 29 this builds the vector (30, 2i) and stores its two
						// components scaled by 256 in unitVectorX and unitVectorY. The length is
						// the floor of the square root of 900 + 4i^2.
						for(int i = 0; i < 30; ++i) {
							// integer square root of 4*i*i + 900, worked out two decimal digits at a time
							String digits;
							if((digits = Integer.toString(i * 4 * i + 900)).length() % 2 != 0) {
								digits = "0" + digits;
							}

							int length = digits.length();
							int[] pairs = new int[length / 2];
							int[] rootDigits = new int[length / 2];

							for(int j = 0; j < pairs.length; ++j) {
								pairs[j] = Integer.parseInt(digits.substring(j << 1, (j << 1) + 2));
							}

							int remainder = 0;

							// For i = 0 the text 900 becomes 0900, giving pairs 9 and 0. The first
							// step picks 3, because 4 * 4 exceeds 9, leaving remainder 0. The
							// second step uses base 60 and picks 0, so the root is 30.
							for(int j = 0; j < pairs.length; ++j) {
								int current = remainder * 100 + pairs[j];
								int base = 0;

								for(int k = 0; k < j; ++k) {
									base = base * 10 + rootDigits[k];
								}

								if(j > 0) {
									// Values go up to 900 + 4 * 29 * 29 = 4264, so there are at
									// most two pairs. At the second step base is 20 times the
									// first root digit, the trial divisor of long-hand square
									// root.
									base = (base + rootDigits[j - 1]) * 10;
								}

								// The first digit whose trial product exceeds current is one too
								// large, so the digit before it is kept.
								for(int digit = 0; digit <= 10; ++digit) {
									if((base + digit) * digit > current) {
										rootDigits[j] = digit - 1;
										break;
									}
								}

								remainder = current - (base + rootDigits[j]) * rootDigits[j];
							}

							int root = 0;

							for(int j = 0; j < rootDigits.length; ++j) {
								root = root * 10 + rootDigits[j];
							}

							// 7680 is 30 << 8, so unitVectorX is 256 * 30 / length and unitVectorY
							// is 256 * 2i / length. For i = 0 they are 256 and 0. For i = 20 the
							// value is 2500, the root is 50, and they are 153 and 204.
							this.unitVectorX[i] = 7680 / root;
							this.unitVectorY[i] = (i * 2 << 8) / root;
						}
					} else if(this.loadStep != 3) {
						if(this.loadStep == 4) {
							this.smokeImage = Image.createImage("/smoke.png");
							smokeWidth = (byte)(this.smokeImage.getWidth() / 4);
							smokeHeight = (byte)this.smokeImage.getHeight();
						} else if(this.loadStep == 5) {
							if(this.toolsImage == null) {
								this.toolsImage = Image.createImage("/tools.png");
							}

							this.toolWidth = (byte)(this.toolsImage.getWidth() / this.toolsCount);
							this.toolHeight = (byte)this.toolsImage.getHeight();
						} else if(this.loadStep == 6) {
							// With a save, play resumes at the level loadAssets read. Without one,
							// restartGame starts at level 1 and deletes the stored record.
							if(!this.hasSave) {
								this.restartGame();
							} else {
								this.lifeCount = this.startLives;
								this.frameCounter = 0;
								this.levelTextTimer = 10;
								this.loadProgress = 0;
								this.overProgress = 0;
								this.score = 0;
								this.carsDestroyed = 0;
								// The grid and target count are loaded before resetLevel.
								// loadBackground comes after it because resetLevel loads the
								// backdrop image that it draws.
								this.loadCarMap(this.currentLevel);
								this.animating = true;
								this.resetLevel();
								this.loadBackground(this.backGraphics);
							}

							// Track 0 loops without end while sound is on.
							if(this.soundEnabled) {
								this.playMusic(0, -1);
							}
						}
					}
				} catch (Exception e) {
					System.out.println(e + "  step=" + this.loadStep);
				}

				this.frameToggle = !this.frameToggle;
				++this.loadStep;
				// After step 20, the next tick moves to play and resets loadStep for the next
				// load.
				if(this.loadStep == 21) {
					this.gameState = 3;
					this.frameToggle = false;
					this.loadStep = 0;
				}
				break;
			case 3:
				// After a clear, the banner stays up for passTimer ticks before the level
				// advances and progress is saved. passTimer is 40, or fire cuts it to 0. After
				// maxLevel the game moves to state 12 and releases the play images first. paint
				// holds the same lock, so no banner or play image is freed while it draws.
				if(this.levelPassed) {
					synchronized(this) {
						if(this.passTimer > 0) {
							--this.passTimer;
						} else if(this.currentLevel < this.maxLevel) {
							// The next level's grid was already loaded by the level-complete
							// check, so only per-level state is reset here.
							++this.currentLevel;
							this.frameCounter = 0;
							this.levelTextTimer = 10;
							this.carsDestroyed = 0;
							this.resetLevel();
							this.loadBackground(this.backGraphics);
							// Stores the level just reached, which also sets hasSave so the menu
							// offers row 0.
							this.saveProgress("GameRecord");
						} else {
							this.gameState = 12;
							this.releaseGameImages();
							this.loadCoverResources();
						}
					}
					break;
				}

				// Only one of the two hit flags is cleared per tick, alternating with frameToggle.
				if(this.frameToggle) {
					this.hitFlag2 = 0;
				} else {
					this.hitFlag = 0;
				}

				// While the hit animation plays, movement is frozen.
				if(!this.playerHit) {
					if((this.leftHeld || this.rightHeld) && this.moveSpeed < 6) {
						this.moveSpeed += 5;
					}

					int speed = this.moveSpeed;
					if(this.leftHeld) {
						// Left movement stops at x 5. For example, at x 12 with speed 10, 12 is
						// not above 15, so the step becomes 7 and the player lands on 5.
						if(this.playerX[0] > speed + 5) {
							this.movePlayer(-speed);
						} else {
							speed = this.playerX[0] - 5;
							this.movePlayer(-speed);
						}

						if(this.leftFrame < 4) {
							++this.leftFrame;
						}

						if(this.leftFrame >= 4) {
							this.leftFrame = 2;
						}
					}

					if(this.rightHeld) {
						// Right movement happens only while x is below 190, so at 189 a 10-pixel
						// step ends at 199.
						if(this.playerX[0] < this.screenWidth - 50) {
							this.movePlayer(speed);
						}

						if(this.rightFrame < 9) {
							++this.rightFrame;
						}

						if(this.rightFrame >= 9) {
							this.rightFrame = 7;
						}
					}
				}

				if(this.shotActive) {
					--this.shotFrames;
					// Firing sets 9, so the first four ticks keep smoke frame 0. Then 4, 3, 2, 1
					// and 0 give frames 0, 1, 2, 3 and 3, and the reset to 5 repeats that
					// five-tick cycle while the shot flies.
					if(this.shotFrames == 4) {
						this.smokeFrame = 0;
					} else if(this.shotFrames == 3) {
						this.smokeFrame = 1;
					} else if(this.shotFrames == 2) {
						this.smokeFrame = 2;
					} else if(this.shotFrames == 1) {
						this.smokeFrame = 3;
					} else if(this.shotFrames == 0) {
						this.smokeFrame = 3;
						this.shotFrames = 5;
					}

					this.shotY -= this.shotStep;
					if(this.shotY >= 5) {
						// Each cell is tested at the new position and again half a step higher;
						// the first cell that is hit ends the shot.
						for(int i = this.carCount - 1; i >= 0; --i) {
							if(this.checkCarHit(this.shotX, this.shotY, i)) {
								this.shotActive = false;
								break;
							}

							if(this.checkCarHit(this.shotX, this.shotY - this.shotStep / 2, i)) {
								this.shotActive = false;
								break;
							}
						}
					} else {
						// A shot reaching the top edge ends without a hit.
						this.shotY = 5;
						this.shotActive = false;
					}
				}

				// There are nine spawn attempts per tick, spread across three bands above the
				// screen. spawnFallingItem drops any attempt that finds no free slot, so the pool
				// stays close to full.
				for(int i = 0; i < 3; ++i) {
					this.spawnFallingItem(randomRange(10, 220), randomRange(-100, -200));
				}

				for(int i = 0; i < 3; ++i) {
					this.spawnFallingItem(randomRange(10, 220), randomRange(-250, -350));
				}

				for(int i = 0; i < 3; ++i) {
					this.spawnFallingItem(randomRange(10, 220), randomRange(-400, -500));
				}

				// Items with a kind below 20, which includes every kind spawnFallingItem makes,
				// fall fallSpeed pixels per tick.
				for(int i = 0; i < 20; ++i) {
					if(this.fallingItems[i][0] > 0) {
						if(this.fallingItems[i][0] < 20) {
							this.fallingItems[i][2] += this.fallSpeed;
						} else {
							this.fallingItems[i][2] += this.fallSpeed + 4;
						}

						byte hitHeight;
						if(this.fallingItems[i][0] < 20) {
							hitHeight = this.toolHeight;
						} else {
							hitHeight = 0;
						}

						// Catch box: vertically from half an item's height above the player's top
						// to the player's bottom, and horizontally strictly between playerX and
						// playerX + 30.
						if(this.fallingItems[i][2] > this.playerY[0] - hitHeight / 2 && this.fallingItems[i][2] < this.playerY[0] + this.springHeight && this.fallingItems[i][1] > this.playerX[0] && this.fallingItems[i][1] < this.playerX[0] + 30) {
							// Only kinds below springWidth count as a hit, but any caught item is
							// removed.
							if(this.fallingItems[i][0] < this.springWidth) {
								this.playerHit = true;
							}

							this.fallingItems[i][0] = 0;
						}

						// An item whose top passes screenHeight minus its height frees its slot.
						if(this.fallingItems[i][2] > this.screenHeight - this.toolHeight) {
							this.fallingItems[i][0] = 0;
						}
					}
				}

				// The level is complete when the destroyed count equals this level's target count.
				// The next level's grid is loaded into carMap at once, and the banner images are
				// loaded for paint; the levelPassed branch then stops this check from running
				// again.
				if(this.carsDestroyed == this.levelCarTable[this.currentLevel - 1][0]) {
					this.loadLevelImages();
					if(this.currentLevel <= this.maxLevel) {
						this.loadCarMap(this.currentLevel + 1);
					}

					this.levelPassed = true;
					this.passTimer = 40;
				}

				this.frameToggle = !this.frameToggle;
				++this.frameCounter;
				break;
			case 9:
				this.exitGame();
				break;
			case 11:
				// Counts ticks on the story screen, up to 150.
				if(this.loadProgress < 150) {
					++this.loadProgress;
				}
				break;
			case 12:
				// Counts ticks after the last level, up to 120.
				if(this.overProgress < 120) {
					++this.overProgress;
				}
				break;
			case 13:
				// overTimer starts at 30, so the game-over banner stays about 30 ticks before
				// paint returns to the menu.
				if(this.overTimer > 0) {
					--this.overTimer;
				}
				break;
			default:
				break;
			}

			try {
				// Fixed 40 ms per tick, whatever the work took.
				Thread.sleep(40L);
			} catch (InterruptedException e) {
				System.out.println(e);
			}

			this.repaint();
		}
	}

	/**
	 * Key codes as this code treats them: -1 and -2 are up and down, -3 and -4 are left and right,
	 * -5 is select, and -6 and -7 are the two soft keys. Digits use the standard Canvas codes.
	 */
	protected final void keyPressed(int keyCode) {
		switch(this.gameState) {
		case 0:
			// Only while the prompt shows: -6 turns sound on and -7 leaves it off, and both end
			// runIntro's wait.
			if(soundAskShowing && !splashShowing) {
				if(keyCode == -6) {
					this.soundEnabled = true;
					introSound = true;
					introRunning = true;
					soundAskShowing = false;
				} else if(keyCode == -7) {
					this.soundEnabled = false;
					introSound = false;
					introRunning = true;
					soundAskShowing = false;
				}
			}
			break;
		case 2:
			// Up wraps to row 6 below the first selectable row. With no save, up from row 1 gives
			// 0, which is below 1, so the cursor goes to 6. Down past 6 returns to that first row.
			if((keyCode == -1 || keyCode == Canvas.KEY_NUM2) && --this.menuCursor < (this.hasSave ? 0 : 1)) {
				this.menuCursor = 6;
			}

			if((keyCode == -2 || keyCode == Canvas.KEY_NUM8) && ++this.menuCursor > 6) {
				this.menuCursor = (byte)(this.hasSave ? 0 : 1);
			}

			if(keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
				// Rows: 0 continue, 1 new game, 2 sound, 3 help, 4 info, 5 state 17, 6 state 18.
				// Each sub-screen remembers the menu in returnState.
				switch(this.menuCursor) {
				case 0:
					this.gameState = 1;
					this.displayLevel = this.currentLevel;
					break;
				case 1:
					// With a save, a new game first asks to clear the record (state 24); without
					// one it starts loading at once.
					if(!this.hasSave) {
						this.gameState = 1;
						this.displayLevel = this.currentLevel;
					} else {
						this.gameState = 24;
					}
					break;
				case 2:
					this.returnState = this.gameState;
					this.gameState = 5;
					break;
				case 3:
					this.returnState = this.gameState;
					this.gameState = 4;
					break;
				case 4:
					this.returnState = this.gameState;
					this.gameState = 6;
					break;
				case 5:
					this.returnState = this.gameState;
					this.gameState = 17;
					break;
				case 6:
					this.returnState = this.gameState;
					this.gameState = 18;
					break;
				default:
					break;
				}
			}
			break;
		case 3:
			// -6 pauses. Clearing animating freezes sway and sinking in paint, and the switch
			// below still runs for the same key.
			if(keyCode == -6) {
				this.gameState = 7;
				this.stopMusic();
				this.animating = false;
			}

			if(!this.playerHit) {
				// 8, 5 and 2 equal Canvas.FIRE, RIGHT and LEFT. 1 and 6 (UP and DOWN) are accepted
				// and ignored.
				switch(keyCode) {
				case -5:
				case 8:
				case Canvas.KEY_NUM5:
					// While the pass banner shows, fire ends the wait at once.
					if(this.levelPassed) {
						this.passTimer = 0;
						break;
					}

					// Only one shot at a time. It starts at the player's position, and the player
					// shows frame 6 for the next 5 paints.
					if(!this.shotActive) {
						this.shotActive = true;
						this.shotX = this.playerX[0];
						this.shotY = this.playerY[0];
						this.smokeFrame = 0;
						this.idleFrame = 6;
						this.idleCounter = 5;
						this.shotFrames = 9;
					}
					break;
				case -4:
				case 5:
				case Canvas.KEY_NUM6:
					// A direction cancels the other one and resets the speed, so movement ramps up
					// from 5 to 10 pixels per tick again.
					this.leftHeld = false;
					this.rightHeld = true;
					this.moveSpeed = 0;
					break;
				case -3:
				case 2:
				case Canvas.KEY_NUM4:
					this.leftHeld = true;
					this.rightHeld = false;
					this.moveSpeed = 0;
					break;
				case 1:
				case 6:
					break;
				default:
					break;
				}
			}
			break;
		case 4:
		case 14:
			// -7 leaves the pages and resets them to page 1 for the next visit.
			if(keyCode == -7) {
				this.helpPage = 1;
				this.gameState = this.returnState;
			}

			if(keyCode == -3 || keyCode == Canvas.KEY_NUM4) {
				if(--this.helpPage <= 0) {
					this.helpPage = 1;
				} else {
					this.helpArrowLeft = 1;
				}
			}

			if(keyCode == -4 || keyCode == Canvas.KEY_NUM6) {
				if(++this.helpPage > 3) {
					this.helpPage = 3;
				} else {
					this.helpArrowRight = 1;
				}
			}
			break;
		case 5:
			if(keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
				// Turning sound on does not start music here. It starts at the next playMusic
				// call, such as resuming from the pause menu.
				if(this.soundEnabled) {
					this.soundEnabled = false;
					this.stopMusic();
				} else {
					this.soundEnabled = true;
				}
			}

			if(keyCode == -7) {
				this.gameState = this.returnState;
			}
			break;
		case 6:
			if(keyCode == -3 || keyCode == Canvas.KEY_NUM4) {
				if(--this.infoPage <= 0) {
					this.infoPage = 1;
				} else {
					this.helpArrowLeft = 1;
				}
			}

			if(keyCode == -4 || keyCode == Canvas.KEY_NUM6) {
				// There is only one info page, so both arrow keys keep infoPage at 1.
				if(++this.infoPage > 1) {
					this.infoPage = 1;
				} else {
					this.helpArrowRight = 1;
				}
			}

			if(keyCode == -7) {
				this.infoPage = 1;
				this.textYPos = 0;
				this.gameState = this.returnState;
			}
			break;
		case 7:
			// pauseCursor wraps over 0 to 4. Row 0 and -7 both resume play; row 0 also restarts the
			// music.
			if((keyCode == -1 || keyCode == Canvas.KEY_NUM2) && --this.pauseCursor < 0) {
				this.pauseCursor = 4;
			}

			if((keyCode == -2 || keyCode == Canvas.KEY_NUM8) && ++this.pauseCursor > 4) {
				this.pauseCursor = 0;
			}

			if(keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
				switch(this.pauseCursor) {
				case 0:
					if(this.soundEnabled) {
						this.playMusic(0, -1);
					}

					this.gameState = 3;
					this.animating = true;
					break;
				case 1:
					this.returnState = this.gameState;
					this.gameState = 5;
					break;
				case 2:
					this.returnState = this.gameState;
					this.gameState = 4;
					break;
				case 3:
					this.returnState = this.gameState;
					this.gameState = 21;
					break;
				case 4:
					this.returnState = this.gameState;
					this.gameState = 18;
					break;
				default:
					break;
				}
			}

			if(keyCode == -7) {
				this.gameState = 3;
				this.animating = true;
				System.gc();
				this.pauseCursor = 0;
			}
			break;
		case 8:
			if(keyCode == -7) {
				this.gameState = this.returnState;
			}
			break;
		case 11:
			// Any key fills the counter to 150, so -6 starts play at once.
			this.loadProgress = 150;
			if(this.loadProgress > 120 && keyCode == -6) {
				this.gameState = 3;
				this.loadProgress = 0;
			}
			break;
		case 12:
			// Any key returns to the menu.
			this.returnToMenu();
			break;
		case 13:
			break;
		case 16:
			this.returnToMenu();
		case 17:
			if(keyCode == -6) {
				this.gameState = 2;
			}

			if(keyCode == -7) {
				try {
					// Opens the link through the platform, then exits the MIDlet whether or not
					// the request succeeded.
					this.midlet.platformRequest("http://games.example/go");
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				} finally {
					this.midlet.exitMIDlet();
				}
			}
			break;
		case 18:
			if(keyCode == -6) {
				this.gameState = this.returnState;
			} else if(keyCode == -7) {
				this.gameState = 19;
			}
			break;
		case 19:
			if(keyCode == -6) {
				try {
					this.midlet.platformRequest("http://games.example/go");
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				} finally {
					this.midlet.exitMIDlet();
				}
			} else if(keyCode == -7) {
				// Exits without opening the link.
				this.exitGame();
			}
			break;
		case 20:
			if(keyCode == Canvas.KEY_STAR) {
				// * restores the state saved by hideNotify, and restarts the music if that state
				// was play.
				this.gameState = this.savedState;
				if(this.soundEnabled && this.savedState == 3) {
					this.playMusic(0, -1);
				}
			}
			break;
		case 21:
			if(keyCode == -6) {
				this.gameState = this.returnState;
			} else if(keyCode == -7) {
				// Leaves play for the menu, releasing the level images.
				this.returnToMenu();
			}
			break;
		case 24:
			if(keyCode == -6) {
				this.gameState = 2;
			} else if(keyCode == -7) {
				// Clearing hasSave makes loading step 6 call restartGame, which deletes the stored
				// record.
				this.hasSave = false;
				this.gameState = 1;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only during play: releasing a direction clears its flag, so run stops moving and paint shows
	 * the standing frame.
	 */
	protected final void keyReleased(int keyCode) {
		switch(this.gameState) {
		case 3:
			switch(keyCode) {
			case -4:
			case 5:
			case Canvas.KEY_NUM6:
				this.rightHeld = false;
				return;
			case -3:
			case 2:
			case Canvas.KEY_NUM4:
				this.leftHeld = false;
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Shares its lock with run's level-advance block. It also changes game state, namely sway,
	 * sinking, blast countdowns, the hit animation, lives and game over, so those speeds follow
	 * the repaint rate rather than the 40 ms tick.
	 */
	public final synchronized void paint(Graphics graphics) {
		switch(this.gameState) {
		case 0:
			graphics.setClip(0, 0, this.clipWidth, this.clipHeight);
			if(splashShowing) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.clipWidth, this.clipHeight);
				// Anchor 3 centres the logo on the given point.
				graphics.drawImage(this.logoImage, this.clipWidth / 2, this.clipHeight / 2, 3);
				break;
			}

			if(soundAskShowing) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.clipWidth, this.clipHeight);
				graphics.drawImage(this.logoImage, this.clipWidth / 2, this.clipHeight / 2, 3);
				// Anchor 36 pins the prompt image's bottom-left corner to the screen's
				// bottom-left.
				graphics.drawImage(this.soundAskImage, 0, this.clipHeight, 36);
				break;
			}

			if(introRunning) {
				graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
				graphics.setColor(0);
				graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
				graphics.drawImage(this.introBgImage, this.clipWidth / 2, this.clipHeight / 2, 3);

				// Columns use the even entries as the image code and the odd entries as the y
				// offset. For column 1 in the first row, x is 88 + 2 + 240 / 8 = 120 and y is 2 +
				// 100 + 320 / 6 = 155.
				for(int i = 0; i < 3; ++i) {
					if(this.introTable[introIndex][i << 1] != -1) {
						int x = this.introX[i] + 2;
						if(this.introTable[introIndex][i << 1] == 3) {
							x = this.introX[0] + 2;
						} else if(this.introTable[introIndex][i << 1] == 4) {
							x = this.introX[2] + 2;
						}

						// For code 5, an offset equal to introFrames[3] draws nothing. shift moves
						// columns 1 and 2 one pixel left for the two whole-logo images.
						if(this.introTable[introIndex][i << 1] == 5) {
							int[] shift = new int[]{0, -1, -1};
							if(this.introTable[introIndex][(i << 1) + 1] == this.introFrames[0]) {
								graphics.drawImage(this.logo51Image, x + shift[i] + this.clipWidth / 8, 73 + this.clipHeight / 6, 17);
							} else if(this.introTable[introIndex][(i << 1) + 1] == this.introFrames[1]) {
								graphics.drawImage(this.logoImages[this.introTable[introIndex][i << 1]], x + this.clipWidth / 8, 100 + this.clipHeight / 6, 3);
							} else if(this.introTable[introIndex][(i << 1) + 1] == this.introFrames[2]) {
								graphics.drawImage(this.logo52Image, x + shift[i] + this.clipWidth / 8, 72 + this.clipHeight / 6, 17);
							}
						} else {
							graphics.drawImage(this.logoImages[this.introTable[introIndex][i << 1]], x + this.clipWidth / 8, this.introTable[introIndex][(i << 1) + 1] + 100 + this.clipHeight / 6, 3);
						}
					}
				}
				break;
			}

			// Once the intro ends, the screen stays black until run switches to the menu.
			graphics.setColor(0);
			graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
			break;
		case 1:
			graphics.setColor(0);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.setFont(this.font);
			graphics.setColor(16777215);
			graphics.drawString("加载中...", (this.screenWidth - 100) / 2, this.screenHeight - 100, 20);
			graphics.setColor(4605255);
			graphics.drawImage(this.loadingBar, (this.screenWidth - this.loadingBar.getWidth()) / 2, this.screenHeight - 70, 20);
			// The bar fills 101 pixels over 20 steps: step 10 gives 10 * 101 / 20 = 50 pixels.
			graphics.fillRect(69, this.screenHeight - 62, this.loadStep * 101 / 20, 7);
			break;
		case 2:
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.backBuffer, 0, 0, 20);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			// The cursor icon moves down one row height per menu row.
			graphics.drawImage(this.menuIconImage, 23, 131 + this.menuCursor * this.menuItemHeight, 20);

			for(int i = 0; i < 7; ++i) {
				if(!this.hasSave && i == 0) {
					++i;
				}

				// The whole strip is drawn at one spot under a per-row clip, which lets row 0 be
				// left out when there is no save.
				graphics.setClip(52, 130 + i * this.menuItemHeight, this.menuItemWidth, this.menuItemHeight);
				graphics.drawImage(this.menuImage, 52, 130, 20);
			}
			break;
		case 3: {
			graphics.setColor(16777215);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.backBuffer, 0, 0, 20);
			graphics.drawImage(this.backBuffer, 0, 0, 20);
			// These counters advance once per paint call, not once per run tick, so their speed
			// follows the repaint rate. swayOffset swings between -41 and 21.
			if(this.animating) {
				if(this.swayGrowing) {
					++this.swayOffset;
				} else {
					--this.swayOffset;
				}
			}

			if(this.swayOffset > 20) {
				this.swayGrowing = false;
			}

			if(this.swayOffset < -40) {
				this.swayGrowing = true;
			}

			if(!this.levelPassed) {
				// Every 101 paints while playing, the grid sinks 15 pixels.
				if(this.animating && ++this.scrollTick > 100) {
					this.scrollTick = 0;
					this.scrollOffset += 15;
				}

				// Objects sway sideways by swayOffset and sink by scrollOffset. Any non-empty cell
				// that reaches the player's rows ends the game at once, whatever lives remain.
				// This includes a cell that is still exploding.
				for(int i = 0; i < this.carCount; ++i) {
					this.drawX = this.carMap[i][1] + this.swayOffset;
					this.drawY = this.carMap[i][2] + this.scrollOffset;
					if(this.drawY > this.playerY[0] - this.toolHeight / 2 && this.drawY < this.playerY[0] + this.springHeight && this.carMap[i][0] != 0) {
						this.stopMusic();
						this.gameState = 13;
						this.overTimer = 30;
						this.loadLevelImages();
						this.loadCoverResources();
					}

					// Object cells draw under this one-cell clip. Codes that shift the image 27 or
					// 54 pixels left show the second or third cell-wide part of a wider image.
					graphics.setClip(this.drawX, this.drawY, 27, 26);
					switch(this.carMap[i][0]) {
					case 1:
						// Blast codes 4 down to 1 show frames 0 to 3 of the blast strip, one per
						// paint, and the cell then becomes empty.
						graphics.setClip(this.drawX - 2, this.drawY - 4, this.blastWidth, this.blastHeight);
						graphics.drawImage(this.blastImage, this.drawX - 2 - 3 * this.blastWidth, this.drawY - 4, 20);
						--this.carMap[i][0];
						break;
					case 2:
						graphics.setClip(this.drawX - 2, this.drawY - 4, this.blastWidth, this.blastHeight);
						graphics.drawImage(this.blastImage, this.drawX - 2 - 2 * this.blastWidth, this.drawY - 4, 20);
						--this.carMap[i][0];
						break;
					case 3:
						graphics.setClip(this.drawX - 2, this.drawY - 4, this.blastWidth, this.blastHeight);
						graphics.drawImage(this.blastImage, this.drawX - 2 - this.blastWidth, this.drawY - 4, 20);
						--this.carMap[i][0];
						break;
					case 4:
						graphics.setClip(this.drawX - 2, this.drawY - 4, this.blastWidth, this.blastHeight);
						graphics.drawImage(this.blastImage, this.drawX - 2, this.drawY - 4, 20);
						--this.carMap[i][0];
						break;
					case 5:
						// Codes 5 and 11 both draw carTImage.
						graphics.drawImage(this.carTImage, this.drawX, this.drawY, 20);
						break;
					case 11:
						graphics.drawImage(this.carTImage, this.drawX, this.drawY, 20);
						break;
					case 12:
						graphics.drawImage(this.carAImage, this.drawX, this.drawY, 20);
						break;
					case 13:
						graphics.drawImage(this.carBImage, this.drawX, this.drawY, 20);
						break;
					case 14:
						graphics.drawImage(this.carCImage, this.drawX, this.drawY, 20);
						break;
					case 15:
						graphics.drawImage(this.carDImage, this.drawX, this.drawY, 20);
						break;
					case 16:
						graphics.drawImage(this.carEImage, this.drawX, this.drawY, 20);
						break;
					case 17:
						graphics.drawImage(this.carFImage, this.drawX, this.drawY, 20);
						break;
					case 18:
						graphics.drawImage(this.carGImage, this.drawX, this.drawY, 20);
						break;
					case 19:
						graphics.drawImage(this.carHImage, this.drawX - 27, this.drawY, 20);
						break;
					case 20:
						graphics.drawImage(this.carIImage, this.drawX - 27, this.drawY, 20);
						break;
					case 21:
						graphics.drawImage(this.carJImage, this.drawX - 27, this.drawY, 20);
						break;
					case 22:
						graphics.drawImage(this.carKImage, this.drawX - 27, this.drawY, 20);
						break;
					case 23:
						graphics.drawImage(this.carLImage, this.drawX - 27, this.drawY, 20);
						break;
					case 24:
						graphics.drawImage(this.carMImage, this.drawX - 27, this.drawY, 20);
						break;
					case 25:
						graphics.drawImage(this.carNImage, this.drawX - 27, this.drawY, 20);
						break;
					case 26:
						graphics.drawImage(this.carOImage, this.drawX - 27, this.drawY, 20);
						break;
					case 27:
						graphics.drawImage(this.carPImage, this.drawX - 27, this.drawY, 20);
						break;
					case 28:
						graphics.drawImage(this.carQImage, this.drawX - 54, this.drawY, 20);
						break;
					case 29:
						graphics.drawImage(this.carRImage, this.drawX - 54, this.drawY, 20);
						break;
					case 30:
						graphics.drawImage(this.carSImage, this.drawX - 54, this.drawY, 20);
						break;
					case 31:
						graphics.drawImage(this.carHImage, this.drawX, this.drawY, 20);
						break;
					case 32:
						graphics.drawImage(this.carIImage, this.drawX, this.drawY, 20);
						break;
					case 33:
						graphics.drawImage(this.carJImage, this.drawX, this.drawY, 20);
						break;
					case 34:
						graphics.drawImage(this.carKImage, this.drawX, this.drawY, 20);
						break;
					case 35:
						graphics.drawImage(this.carLImage, this.drawX, this.drawY, 20);
						break;
					case 36:
						graphics.drawImage(this.carMImage, this.drawX, this.drawY, 20);
						break;
					case 37:
						graphics.drawImage(this.carNImage, this.drawX, this.drawY, 20);
						break;
					case 38:
						graphics.drawImage(this.carOImage, this.drawX, this.drawY, 20);
						break;
					case 39:
						graphics.drawImage(this.carPImage, this.drawX, this.drawY, 20);
						break;
					case 40:
						graphics.drawImage(this.carQImage, this.drawX - 27, this.drawY, 20);
						break;
					case 41:
						graphics.drawImage(this.carRImage, this.drawX - 27, this.drawY, 20);
						break;
					case 42:
						graphics.drawImage(this.carSImage, this.drawX - 27, this.drawY, 20);
						break;
					case 43:
						graphics.drawImage(this.carQImage, this.drawX, this.drawY, 20);
						break;
					case 44:
						graphics.drawImage(this.carRImage, this.drawX, this.drawY, 20);
						break;
					case 45:
						graphics.drawImage(this.carSImage, this.drawX, this.drawY, 20);
						break;
					default:
						break;
					}
				}
			}

			for(int i = 0; i < 20; ++i) {
				// Kind k shows frame k - 1 of the tools strip.
				if(this.fallingItems[i][0] > 0) {
					graphics.setClip(this.fallingItems[i][1], this.fallingItems[i][2], this.toolWidth, this.toolHeight);
					graphics.drawImage(this.toolsImage, this.fallingItems[i][1] - (this.fallingItems[i][0] - 1) * this.toolWidth, this.fallingItems[i][2], 20);
				}
			}

			if(this.playerHit) {
				graphics.setClip(this.playerX[0], this.playerY[0], this.springWidth, this.springHeight);
				// The hit animation alternates spring frames 0 and 1: frame 0 when the paint count
				// mod 3 is 1, otherwise frame 1.
				graphics.drawImage(this.springImage, this.playerX[0] - this.hitAnimToggle * this.springWidth, this.playerY[0], 20);
				++this.hitAnimFrame;
				if(this.hitAnimFrame % 3 == 1) {
					this.hitAnimToggle = 0;
				} else {
					this.hitAnimToggle = 1;
				}

				// After 22 paints the hit costs a life and restarts the level. With no lives left
				// it ends the game instead.
				if(this.hitAnimFrame > 21) {
					if(this.lifeCount > 0) {
						--this.lifeCount;
						this.resetLevel();
					} else {
						this.stopMusic();
						this.gameState = 13;
						this.overTimer = 30;
						this.loadLevelImages();
						this.loadCoverResources();
					}

					this.hitAnimFrame = 0;
					this.playerHit = false;
					this.hitAnimToggle = 1;
				}
			} else {
				graphics.setClip(this.playerX[0], this.playerY[0], this.springWidth, this.springHeight);
				if(this.leftHeld) {
					graphics.drawImage(this.springImage, this.playerX[0] - this.leftFrame * this.springWidth, this.playerY[0], 20);
				} else if(this.rightHeld) {
					graphics.drawImage(this.springImage, this.playerX[0] - this.rightFrame * this.springWidth, this.playerY[0], 20);
				} else {
					graphics.drawImage(this.springImage, this.playerX[0] - this.idleFrame * this.springWidth, this.playerY[0], 20);
				}

				// Counts paints after a shot; when it reaches zero, the standing frame goes back
				// to 5.
				--this.idleCounter;
				if(this.idleCounter <= 0) {
					this.idleCounter = 0;
					this.idleFrame = 5;
				}
			}

			if(this.shotActive) {
				// The smoke is drawn shotOffsetX pixels right of the shot's x, the same offset
				// checkCarHit adds.
				graphics.setClip(this.shotX + this.shotOffsetX, this.shotY, smokeWidth, smokeHeight);
				graphics.drawImage(this.smokeImage, this.shotX - this.smokeFrame * smokeWidth + this.shotOffsetX, this.shotY, 20);
			}

			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			int tens = 0;
			// The life icon, then the life count as digit frames from score.png.
			graphics.setClip(20, this.hudY, this.lifeWidth, this.lifeHeight);
			graphics.drawImage(this.lifeImage, 20, this.hudY, 20);
			if(this.lifeCount < 10) {
				graphics.setClip(20 + this.lifeWidth, this.hudY + 3, this.digitWidth, this.digitHeight);
				// For one digit, frame lifeCount is shown: 5 lives shift the strip left by five
				// digit widths.
				graphics.drawImage(this.scoreDigitsImage, 20 + this.lifeWidth - this.lifeCount * this.digitWidth, this.hudY + 3, 20);
			} else {
				tens = this.lifeCount / 10 % 10;
				int ones = this.lifeCount % 10;
				graphics.setClip(20 + this.lifeWidth, this.hudY, this.digitWidth, this.digitHeight);
				graphics.drawImage(this.scoreDigitsImage, 20 + this.lifeWidth - tens * this.digitWidth, this.hudY, 20);
				graphics.setClip(20 + this.lifeWidth + this.digitWidth, this.hudY, this.digitWidth, this.digitHeight);
				graphics.drawImage(this.scoreDigitsImage, 20 + this.lifeWidth + this.digitWidth - ones * this.digitWidth, this.hudY, 20);
			}

			graphics.setColor(0);
			graphics.fillRect(169, 6, tens, 9);
			if(this.levelTextTimer > 0) {
				if(this.currentLevel <= this.maxLevel) {
					// Frames 0 and 1 of level.png flank the number, and frame level + 2 is the
					// digit, so level 1 shows frame 3.
					graphics.setClip(this.screenWidth / 2 - 16 - this.levelDigitWidth, this.screenHeight / 2 - 15, this.levelDigitWidth, this.levelDigitHeight);
					graphics.drawImage(this.levelImage, this.screenWidth / 2 - 16 - this.levelDigitWidth, this.screenHeight / 2 - 15, 20);
					graphics.setClip(this.screenWidth / 2 + 16, this.screenHeight / 2 - 15, this.levelDigitWidth, this.levelDigitHeight);
					graphics.drawImage(this.levelImage, this.screenWidth / 2 + 16 - this.levelDigitWidth, this.screenHeight / 2 - 15, 20);
					graphics.setClip(this.screenWidth / 2 - 17, this.screenHeight / 2 - 15, this.levelDigitWidth, this.levelDigitHeight);
					graphics.drawImage(this.levelImage, this.screenWidth / 2 - 17 - (this.currentLevel + 2) * this.levelDigitWidth, this.screenHeight / 2 - 15, 20);
				} else {
					graphics.setClip(this.screenWidth / 2 - 36 - this.levelDigitWidth, this.screenHeight / 2 - 15, this.levelDigitWidth, this.levelDigitHeight);
					graphics.drawImage(this.levelImage, this.screenWidth / 2 - 36 - this.levelDigitWidth, this.screenHeight / 2 - 15, 20);
					graphics.setClip(this.screenWidth / 2 + 36, this.screenHeight / 2 - 15, this.levelDigitWidth, this.levelDigitHeight);
					graphics.drawImage(this.levelImage, this.screenWidth / 2 + 36 - this.levelDigitWidth, this.screenHeight / 2 - 15, 20);
					graphics.setClip(this.screenWidth / 2 - this.levelDigitWidth, this.screenHeight / 2 - 15, this.levelDigitWidth, this.levelDigitHeight);
					graphics.drawImage(this.levelImage, this.screenWidth / 2 - 4 * this.levelDigitWidth, this.screenHeight / 2 - 15, 20);
					graphics.setClip(this.screenWidth / 2, this.screenHeight / 2 - 15, this.levelDigitWidth, this.levelDigitHeight);
					graphics.drawImage(this.levelImage, this.screenWidth / 2 - (this.currentLevel - 8) * this.levelDigitWidth, this.screenHeight / 2 - 15, 20);
				}

				if(this.levelTextTimer > 0) {
					--this.levelTextTimer;
				}
			}

			// The banners are centred with overImage's size, which loadLevelImages records for all
			// three.
			if(this.levelPassed) {
				if(this.currentLevel < this.maxLevel) {
					graphics.setClip((this.screenWidth - this.overWidth) >> 1, (this.screenHeight - this.overHeight) >> 1, this.overWidth, this.overHeight);
					graphics.drawImage(this.passImage, (this.screenWidth - this.overWidth) >> 1, (this.screenHeight - this.overHeight) >> 1, 20);
				} else {
					graphics.setClip((this.screenWidth - this.overWidth) >> 1, (this.screenHeight - this.overHeight) >> 1, this.overWidth, this.overHeight);
					graphics.drawImage(this.passAllImage, (this.screenWidth - this.overWidth) >> 1, (this.screenHeight - this.overHeight) >> 1, 20);
				}
			}

			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			break;
		}
		case 4:
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.bgImage, 0, 0, 0);
			// Each help line moves textY (20) pixels further down from its starting y.
			this.textYPos = 20;
			this.textY = 20;
			graphics.drawImage(this.backIcon, 9, 23, 20);
			graphics.setColor(8651304);
			graphics.setFont(this.font);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawString("返回", this.backIcon.getWidth() - 30, this.backIcon.getHeight() - 2, 20);
			graphics.setColor(16777215);
			switch(this.helpPage) {
			case 1:
				graphics.drawString("\u6e38\u620f\u7b80\u4ecb", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("\u5728\u5e7f\u53d7\u6b22\u8fce\u7684\u9178\u5976\u5360\u636e", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("\u4e86\u5927\u91cf\u7684\u5e02\u573a\u4efd\u989d\u4e4b\u540e\uff0c", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("\u731b\u725b\u53d1\u73b0\u81ea\u5df1\u6240\u559c\u7231\u7684", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("\u7eaf\u5976\u9010\u6e10\u53d8\u5f97\u65e0\u4eba\u95ee\u6d25\uff0c", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("\u4e00\u6012\u4e4b\u4e0b\u731b\u725b\u51b3\u5b9a\u53d1\u8d77", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("\u81ea\u5df1\u7684\u590d\u4ec7\u884c\u52a8\u3002\u6124\u6012", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("\u7684\u5b83\u7528\u725b\u89d2\u653b\u51fb\u4e86\u5e97\u94fa", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("\u91cc\u7684\u9178\u5976\uff0c\u5374\u906d\u5230\u5e97\u4e3b", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("\u5e72\u8349\u53c9\u7684\u5f3a\u70c8\u53cd\u51fb\u3002\u6218\u51b5", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("\u6108\u6f14\u6108\u70c8\uff0c\u731b\u725b\u7684\u590d\u4ec7", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("\u80fd\u5426\u6210\u529f\uff1f\uff1f", this.screenWidth / 2, this.textYPos += this.textY, 17);
				break;
			case 2:
				this.textYPos = 55;
				graphics.drawString("\u64cd\u4f5c\u8bf4\u660e", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("4/\u5de6\u65b9\u5411\u952e\uff1a\u5de6\u79fb     ", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("6/\u53f3\u65b9\u5411\u952e\uff1a\u53f3\u79fb     ", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("5/\u4e2d\u952e\uff1a\u53d1\u5c04\u725b\u89d2", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("\u5de6\u8f6f\u952e\uff1a\u8c03\u51fa\u6e38\u620f\u83dc\u5355", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de", this.screenWidth / 2, this.textYPos += this.textY, 17);
				break;
			case 3:
				this.textYPos = 30;
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.drawString("\u6ce8\u610f\u4e8b\u9879", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("\u5f53\u7528\u725b\u89d2\u5c06\u6240\u6709\u7269\u54c1\u5168", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("\u90e8\u51fb\u6bc1\u65f6\uff0c\u5219\u6e38\u620f\u8fc7\u5173\u3002", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("\u82e5\u731b\u725b\u88ab\u4e0b\u843d\u7684\u5e72\u8349\u53c9\u51fb", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("\u4e2d\uff0c\u5219\u751f\u547d\u6570\u51cf1\u3002", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("\u82e5\u751f\u547d\u6570\u4e3a0\u540e\u88ab\u51fb\u4e2d\uff0c", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("\u5219\u6e38\u620f\u7ed3\u675f\u3002", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("\u82e5\u7269\u54c1\u5411\u4e0b\u79fb\u52a8\u81f3\u4e0b\u7248", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("\u8fb9\uff0c\u5219\u6e38\u620f\u7ed3\u675f\uff0c\u65e0\u89c6", this.screenWidth / 2, this.textYPos += this.textY, 17);
				graphics.drawString("\u5269\u4f59\u751f\u547d\u6570\u3002", this.screenWidth / 2, this.textYPos += this.textY, 17);
				break;
			default:
				break;
			}

			if(this.helpPage < 3) {
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				// The arrow strip is drawn under a 6-by-11 clip. The right arrow normally shows
				// the strip from x 6 and shows it from x 18 on the paint after a press; the left
				// arrow uses x 0 and x 12 the same way.
				graphics.clipRect(205, 150, 6, 11);
				if(this.helpArrowRight == 1) {
					graphics.drawImage(this.arrowImage, 187, 150, 20);
					this.helpArrowRight = 0;
				} else {
					graphics.drawImage(this.arrowImage, 199, 150, 20);
				}
			}

			if(this.helpPage > 1) {
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.clipRect(30, 150, 6, 11);
				if(this.helpArrowLeft == 1) {
					graphics.drawImage(this.arrowImage, 18, 150, 20);
					this.helpArrowLeft = 0;
					break;
				}

				graphics.drawImage(this.arrowImage, 30, 150, 20);
			}
			break;
		case 5: {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.bgImage, 0, 0, 0);
			int boxHeight = 50;
			int boxWidth = 118;
			// The sound box is 118 by 50 pixels, centred, and built from filled rectangles.
			int top = (this.screenHeight - boxHeight) / 2;
			int left = (this.screenWidth - boxWidth) / 2;
			graphics.setColor(4676);
			graphics.fillRect(left, top, 115, 4);
			graphics.fillRect(left + boxWidth - 4, top + 1, 4, 47);
			graphics.fillRect(left, top, 4, 47);
			graphics.fillRect(left + 3, top + boxHeight - 5, 113, 5);
			graphics.fillRect(left + 2, top + boxHeight - 2, 1, 1);
			graphics.setColor(1813479);
			graphics.fillRect(left + 1, top + 1, 114, 1);
			graphics.fillRect(left + boxWidth - 3, top + 2, 1, 46);
			graphics.fillRect(left + 2, top + boxHeight - 4, 114, 2);
			graphics.fillRect(left + 1, top + 1, 1, 46);
			graphics.fillRect(left + 2, top + 2, 1, 1);
			graphics.fillRect(left + boxWidth - 4, top + 2, 1, 1);
			graphics.fillRect(left + 2, top + boxHeight - 5, 1, 1);
			graphics.setColor(12248562);
			graphics.fillRect(left + 4, top + 4, 110, 41);
			graphics.setColor(136, 136, 136);
			graphics.fillRect(left + 1, top + boxHeight - 3, 1, 1);
			int textTop = top + 18;
			graphics.setColor(4328448);
			graphics.setFont(this.font);
			if(this.soundEnabled) {
				graphics.drawString("\u58f0\u97f3 \uff5e \u5f00", this.screenWidth / 2, textTop, 17);
			} else {
				graphics.drawString("\u58f0\u97f3 \uff5e \u5173", this.screenWidth / 2, textTop, 17);
			}

			graphics.setColor(8651304);
			graphics.drawString("\u9009\u62e9", 5, this.screenHeight - 25, 20);
			graphics.drawString("返回", this.screenWidth - 35, this.screenHeight - 25, 20);
			break;
		}
		case 6:
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.bgImage, 0, 0, 0);
			this.textX = 20;
			this.textYPos = 40;
			this.textY = 20;
			graphics.drawImage(this.backIcon, 9, 23, 20);
			graphics.setColor(8651304);
			graphics.setFont(this.font);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawString("返回", this.backIcon.getWidth() - 25, this.backIcon.getHeight(), 20);
			graphics.setColor(16777215);
			switch(this.infoPage) {
			case 1:
				graphics.drawString("\u63d0\u4f9b\u5546\uff1a ", this.textX, this.textYPos += this.textY, 20);
				graphics.drawString("\u793a\u4f8b\u516c\u53f8", this.textX, this.textYPos += this.textY, 20);
				graphics.drawString("\u7f51\u7ad9\uff1a", this.textX, this.textYPos += this.textY, 20);
				graphics.drawString("www.provider.example", this.textX, this.textYPos += this.textY, 20);
				graphics.drawString("\u5ba2\u670d\u7535\u8bdd\uff1a", this.textX, this.textYPos += this.textY, 20);
				graphics.drawString("0000-0000000", this.textX, this.textYPos += this.textY, 20);
				graphics.drawString("\u5ba2\u670d\u90ae\u7bb1\uff1a", this.textX, this.textYPos += this.textY, 20);
				graphics.drawString("service@provider.example", this.textX, this.textYPos += this.textY, 20);
				break;
			default:
				break;
			}
			break;
		case 7:
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.borderImage, 0, 0, 0);
			// The pause menu uses the border as its backdrop and moves its cursor icon one pause
			// row per item.
			graphics.drawImage(this.menuIconImage, 29, 131 + this.pauseCursor * this.pauseItemHeight, 20);

			for(int i = 0; i < 6; ++i) {
				graphics.setClip(52, 130 + i * this.pauseItemHeight, this.pauseItemWidth, this.pauseItemHeight);
				graphics.drawImage(this.pauseMenuImage, 52, 130, 20);
			}

			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			break;
		case 8:
			break;
		case 11:
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.setColor(4342338);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.setColor(4178414);
			graphics.setFont(this.font);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight - 20);
			graphics.drawString("\u9965\u80a0\u8f98\u8f98\u7684\u5bbe\u72d7\u5728\u91ce\u5916", 40, 25, 20);
			graphics.drawString("\u6e38\u8361\u65f6\uff0c\u4ece\u5929\u4e0a\u7838\u4e0b\u4e00", 10, 50, 20);
			graphics.drawString("\u5806\u5806\u7684\u72d7\u997c\u5e72\u3002\u4e3a\u4e86\u586b", 10, 75, 20);
			graphics.drawString("\u9971\u809a\u76ae\uff0c\u5bbe\u72d7\u594b\u4e0d\u987e\u8eab", 10, 100, 20);
			graphics.drawString("\u6251\u5411\u98df\u7269\uff0c\u5b83\u662f\u5426\u80fd\u586b", 10, 125, 20);
			graphics.drawString("\u9971\u809a\u76ae\uff1f\u8bf7\u62ff\u51fa\u4f60\u7684\u53cd", 10, 150, 20);
			graphics.drawString("\u5e94\u4e0e\u5224\u65ad\u6765\u5582\u9971\u8fd9\u53ef\u601c", 10, 175, 20);
			graphics.drawString("\u7684\u5c0f\u72d7\u5427\uff01", 10, 200, 20);
			break;
		case 12:
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			// While overProgress is below 50, the first paint of this state returns to the menu.
			if(this.overProgress < 50) {
				this.returnToMenu();
			}
			break;
		case 13:
			try {
				if(this.overImage == null) {
					this.overImage = Image.createImage("/over.png");
				}

				// When overTimer reaches zero, the game-over banner gives way to the menu.
				if(this.overTimer <= 0) {
					this.returnToMenu();
					break;
				}

				graphics.setClip((this.screenWidth - this.overWidth) >> 1, (this.screenHeight - this.overHeight) >> 1, this.overWidth, this.overHeight);
				graphics.drawImage(this.overImage, (this.screenWidth - this.overWidth) >> 1, (this.screenHeight - this.overHeight) >> 1, 20);
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 14:
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.setColor(16777215);
			graphics.setFont(this.font);
			graphics.drawString("\u9009\u62e9\u7ee7\u7eed\u5173\u5361", this.screenWidth / 2, 100, 17);
			graphics.drawString("\u7b2c " + this.displayLevel + " \u5173", this.screenWidth / 2, 130, 17);
			graphics.drawString("\u5de6\u53f3\u952e\u9009\u62e9", this.screenWidth / 2, 160, 17);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.backIcon, 9, 23, 20);
			break;
		case 16:
			this.drawTestEnd(graphics);
			break;
		case 17:
			this.drawExitConfirm(graphics);
			break;
		case 18:
			this.drawQuitConfirm(graphics);
			break;
		case 19:
			this.drawMoreGames(graphics);
			break;
		case 20:
			this.drawInterrupted(graphics);
			break;
		case 21:
			this.drawReturnConfirm(graphics);
			break;
		case 24:
			this.drawClearConfirm(graphics);
			break;
		default:
			break;
		}
	}

	/**
	 * Ends the whole MIDlet through its owner.
	 */
	private void exitGame() {
		System.gc();
		this.midlet.exitMIDlet();
	}

	/**
	 * Plays the looping MIDI only when sound is on. currentTrack is reset to 0 and lastTrack is
	 * stored as 0, so the player is built once and reused; only a null player causes a rebuild.
	 */
	private void playMusic(int track, int loops) {
		if(!this.soundEnabled) {
			return;
		}
		if(this.musicCount <= 0) {
			return;
		}
		this.currentTrack = 0;

		try {
			this.stopMusic();
			if(this.lastTrack != this.currentTrack || this.midiPlayer == null) {
				this.midiPlayer = null;
				this.midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/" + this.musicNames[0] + ".mid"), "audio/midi");
				this.midiPlayer.realize();
				this.midiPlayer.setLoopCount(-1);
				this.midiPlayer.prefetch();
			}

			this.midiPlayer.start();
			this.lastTrack = this.currentTrack;
		} catch (Exception e) {
			System.out.println("create player_MID  error" + e);
		}
	}

	/**
	 * A failed stop drops the player, so the next playMusic builds a new one.
	 */
	private void stopMusic() {
		try {
			if(this.midiPlayer != null) {
				this.midiPlayer.stop();
			}
		} catch (Exception e) {
			this.midiPlayer = null;
		}

	}

	/**
	 * Drops every play image and the menu strips, so callers reload the menu through
	 * loadCoverResources. It also clears playerHit, so an unfinished hit animation does not
	 * resume.
	 */
	private void releaseGameImages() {
		this.playerHit = false;
		this.borderImage = null;
		this.levelBackImage = null;
		this.blastImage = null;
		this.springImage = null;
		this.smokeImage = null;
		this.toolsImage = null;
		this.scoreDigitsImage = null;
		this.lifeImage = null;
		this.overImage = null;
		this.passImage = null;
		this.passAllImage = null;
		this.menuImage = null;
		this.pauseMenuImage = null;
		this.menuIconImage = null;
		this.carAImage = null;
		this.carBImage = null;
		this.carCImage = null;
		this.carDImage = null;
		this.carEImage = null;
		this.carFImage = null;
		this.carGImage = null;
		this.carHImage = null;
		this.carIImage = null;
		this.carJImage = null;
		this.carKImage = null;
		this.carLImage = null;
		this.carMImage = null;
		this.carNImage = null;
		this.carOImage = null;
		this.carPImage = null;
		this.carQImage = null;
		this.carRImage = null;
		this.carSImage = null;
		this.carTImage = null;
		System.gc();
	}

	/**
	 * Loads the game-over and two pass banners. overImage's width and height are used to centre
	 * all three, and a failure leaves the later ones null.
	 */
	private void loadLevelImages() {
		try {
			this.overImage = Image.createImage("/over.png");
			this.passImage = Image.createImage("/pass.png");
			this.passAllImage = Image.createImage("/passAll.png");
			this.overWidth = this.overImage.getWidth();
			this.overHeight = (byte)this.overImage.getHeight();
			if(this.levelImage == null) {
				this.levelImage = Image.createImage("/level.png");
			}
		} catch (Exception e) {
			System.out.println("load car image error" + e);
		}

	}
	
	/**
	 * Drops the banners; resetLevel and returnToMenu call this.
	 */
	private void clearOverImages() {
		this.overImage = null;
		this.passImage = null;
		this.passAllImage = null;
	}
	
	/**
	 * Reads /data/car<level> byte by byte into carMap. It counts cells in carCount and non-empty
	 * cells as targets, and loads each object image the first time its letter appears.
	 */
	private void loadCarMap(int level) {
		int column = 0;
		int row = 0;
		this.carCount = 0;
		int targets = 0;

		try {
			InputStream input = this.getClass().getResourceAsStream("/data/car" + level);
			int read;

			// Reading stops after nine rows or at the end of the data.
			while((read = input.read()) != -1 && row < this.maxCarRows) {
				switch(read) {
				// A newline ends the row and returns to column 0.
				case 10:
					++row;
					column = 0;
					continue;
				// A '0' is an empty cell: it takes an index and a column but is not a target.
				case 48:
					this.carMap[this.carCount][0] = 0;
					++this.carCount;
					++column;
					continue;
				case 97:
					this.carMap[this.carCount][0] = 12;
					// Cells are 27 wide and 26 high from (22, 15): row 2, column 3 sits at x 22 +
					// 81 = 103 and y 52 + 15 = 67.
					this.carMap[this.carCount][1] = column * 27 + 22;
					this.carMap[this.carCount][2] = row * 26 + 5 + 10;
					if(this.carAImage == null) {
						this.carAImage = Image.createImage("/cara.png");
					}
					break;
				case 98:
					this.carMap[this.carCount][0] = 13;
					this.carMap[this.carCount][1] = column * 27 + 22;
					this.carMap[this.carCount][2] = row * 26 + 5 + 10;
					if(this.carBImage == null) {
						this.carBImage = Image.createImage("/carb.png");
					}
					break;
				case 99:
					this.carMap[this.carCount][0] = 14;
					this.carMap[this.carCount][1] = column * 27 + 22;
					this.carMap[this.carCount][2] = row * 26 + 5 + 10;
					if(this.carCImage == null) {
						this.carCImage = Image.createImage("/carc.png");
					}
					break;
				case 100:
					this.carMap[this.carCount][0] = 15;
					this.carMap[this.carCount][1] = column * 27 + 22;
					this.carMap[this.carCount][2] = row * 26 + 5 + 10;
					if(this.carDImage == null) {
						this.carDImage = Image.createImage("/card.png");
					}
					break;
				case 101:
					this.carMap[this.carCount][0] = 16;
					this.carMap[this.carCount][1] = column * 27 + 22;
					this.carMap[this.carCount][2] = row * 26 + 5 + 10;
					if(this.carEImage == null) {
						this.carEImage = Image.createImage("/care.png");
					}
					break;
				case 102:
					this.carMap[this.carCount][0] = 17;
					this.carMap[this.carCount][1] = column * 27 + 22;
					this.carMap[this.carCount][2] = row * 26 + 5 + 10;
					if(this.carFImage == null) {
						this.carFImage = Image.createImage("/carf.png");
					}
					break;
				case 103:
					this.carMap[this.carCount][0] = 18;
					this.carMap[this.carCount][1] = column * 27 + 22;
					this.carMap[this.carCount][2] = row * 26 + 5 + 10;
					if(this.carGImage == null) {
						this.carGImage = Image.createImage("/carg.png");
					}
					break;
				case 104:
					this.carMap[this.carCount][0] = 31;
					this.carMap[this.carCount][1] = column * 27 + 22;
					this.carMap[this.carCount][2] = row * 26 + 5 + 10;
					if(this.carHImage == null) {
						this.carHImage = Image.createImage("/carh.png");
					}
					break;
				case 105:
					this.carMap[this.carCount][0] = 32;
					this.carMap[this.carCount][1] = column * 27 + 22;
					this.carMap[this.carCount][2] = row * 26 + 5 + 10;
					if(this.carIImage == null) {
						this.carIImage = Image.createImage("/cari.png");
					}
					break;
				case 106:
					this.carMap[this.carCount][0] = 33;
					this.carMap[this.carCount][1] = column * 27 + 22;
					this.carMap[this.carCount][2] = row * 26 + 5 + 10;
					if(this.carJImage == null) {
						this.carJImage = Image.createImage("/carj.png");
					}
					break;
				case 107:
					this.carMap[this.carCount][0] = 34;
					this.carMap[this.carCount][1] = column * 27 + 22;
					this.carMap[this.carCount][2] = row * 26 + 5 + 10;
					if(this.carKImage == null) {
						this.carKImage = Image.createImage("/care.png");
					}
					break;
				case 108:
					this.carMap[this.carCount][0] = 35;
					this.carMap[this.carCount][1] = column * 27 + 22;
					this.carMap[this.carCount][2] = row * 26 + 5 + 10;
					if(this.carLImage == null) {
						this.carLImage = Image.createImage("/carf.png");
					}
					break;
				case 109:
					this.carMap[this.carCount][0] = 36;
					this.carMap[this.carCount][1] = column * 27 + 22;
					this.carMap[this.carCount][2] = row * 26 + 5 + 10;
					if(this.carMImage == null) {
						this.carMImage = Image.createImage("/cara.png");
					}
					break;
				case 110:
					this.carMap[this.carCount][0] = 37;
					this.carMap[this.carCount][1] = column * 27 + 22;
					this.carMap[this.carCount][2] = row * 26 + 5 + 10;
					if(this.carNImage == null) {
						this.carNImage = Image.createImage("/carb.png");
					}
					break;
				case 111:
					this.carMap[this.carCount][0] = 38;
					this.carMap[this.carCount][1] = column * 27 + 22;
					this.carMap[this.carCount][2] = row * 26 + 5 + 10;
					if(this.carOImage == null) {
						this.carOImage = Image.createImage("/carh.png");
					}
					break;
				case 112:
					this.carMap[this.carCount][0] = 39;
					this.carMap[this.carCount][1] = column * 27 + 22;
					this.carMap[this.carCount][2] = row * 26 + 5 + 10;
					if(this.carPImage == null) {
						this.carPImage = Image.createImage("/cari.png");
					}
					break;
				case 113:
					this.carMap[this.carCount][0] = 43;
					this.carMap[this.carCount][1] = column * 27 + 22;
					this.carMap[this.carCount][2] = row * 26 + 5 + 10;
					if(this.carQImage == null) {
						this.carQImage = Image.createImage("/carj.png");
					}
					break;
				case 114:
					this.carMap[this.carCount][0] = 44;
					this.carMap[this.carCount][1] = column * 27 + 22;
					this.carMap[this.carCount][2] = row * 26 + 5 + 10;
					if(this.carRImage == null) {
						this.carRImage = Image.createImage("/carj.png");
					}
					break;
				case 115:
					this.carMap[this.carCount][0] = 45;
					this.carMap[this.carCount][1] = column * 27 + 22;
					this.carMap[this.carCount][2] = row * 26 + 5 + 10;
					if(this.carSImage == null) {
						this.carSImage = Image.createImage("/carh.png");
					}
					break;
				case 116:
					this.carMap[this.carCount][0] = 11;
					this.carMap[this.carCount][1] = column * 27 + 22;
					this.carMap[this.carCount][2] = row * 26 + 5 + 10;
					if(this.carTImage == null) {
						this.carTImage = Image.createImage("/cari.png");
					}
					break;
				// Any other byte, such as a carriage return, is skipped without taking a column.
				default:
					continue;
				}

				++column;
				++this.carCount;
				++targets;
			}

			input.close();
		} catch (Exception e) {
			System.out.println("create carmap error E = " + e);
		}

		// Even if reading fails, the target count found so far is stored, so the level-complete
		// check still has a value.
		this.levelCarTable[level - 1][0] = targets;
		// level / 5 is integer division: levels 1 to 4 give 2000, and levels 5 and 6 give 3000.
		this.levelCarTable[level - 1][1] = 2000 + level / 5 * 1000;
	}
	
	/**
	 * Returns a value between the two bounds, inclusive, whichever order they are given in. For
	 * example, randomRange(-100, -200) yields -200 to -100.
	 */
	private static int randomRange(int first, int second) {
		if(first == second) {
			return first;
		}

		int high;
		int low;
		if(first > second) {
			high = first;
			low = second;
		} else {
			high = second;
			low = first;
		}

		// The remainder of a non-negative value, plus low, stays within low to high.
		return Math.abs(sharedRandom.nextInt()) % (high - low + 1) + low;
	}
	
	/**
	 * Only live codes above 9 can be hit. The test point lies smokeWidth + shotOffsetX to the right
	 * of x. It must fall within 54 pixels (two cells) right of the cell's swayed left edge, and within
	 * 10 pixels of its lowered row. A hit turns the cell into blast code 4, so the same cell
	 * cannot be hit twice.
	 */
	private boolean checkCarHit(int x, int y, int index) {
		boolean hit = false;
		if(this.carMap[index][0] > 9 && x + smokeWidth + this.shotOffsetX > this.carMap[index][1] + this.swayOffset && x + smokeWidth + this.shotOffsetX < this.carMap[index][1] + this.swayOffset + 54 && y > this.carMap[index][2] - 10 + this.scrollOffset && y < this.carMap[index][2] + 10 + this.scrollOffset) {
			this.carMap[index][0] = 4;
			hit = true;
			if(this.carMap[index][0] <= 45) {
				// hitCounter counts hits from the fifth in a level on. carsDestroyed drives level
				// completion and survives a lost life, since resetLevel keeps it.
				if(this.carsDestroyed > 3) {
					++this.hitCounter;
				}

				++this.carsDestroyed;
			}
		}

		return hit;
	}
	
	/**
	 * This fills the first free slot among the first 15 of the 20 falling items with {kind, x, y}.
	 * kind is 1 to 9 and picks a frame of the nine-frame tools.png. Nothing happens when all 15
	 * slots are busy.
	 */
	private void spawnFallingItem(int x, int y) {
		for(int i = 0; i < 15; ++i) {
			if(this.fallingItems[i][0] <= 0) {
				// nextInt % 9 lies between -8 and 8, so kind is 1 to 9.
				this.fallingItems[i][0] = 1 + Math.abs(this.random.nextInt() % this.toolsCount);
				this.fallingItems[i][1] = x;
				this.fallingItems[i][2] = y;
				return;
			}
		}

	}
	
	private void movePlayer(int delta) {
		// The player and any car slot whose kind is 1 move by the same amount.
		this.playerX[0] += delta;

		for(int i = 0; i < 3; ++i) {
			if(this.carKinds[i] == 1) {
				this.carXs[i] += delta;
			}
		}

	}
	
	/**
	 * Starts a new game at level 1 with startLives lives. It loads the grid, resets the level and
	 * then draws the backdrop, in that order.
	 */
	private void restartGame() {
		this.currentLevel = 1;
		this.displayLevel = this.currentLevel;
		try {
			// Deleting a store that does not exist throws, and that is ignored.
			RecordStore.deleteRecordStore("GameRecord");
		} catch (Exception e) {
			;
		}

		this.hasSave = false;
		this.lifeCount = this.startLives;
		this.frameCounter = 0;
		this.levelTextTimer = 10;
		this.loadProgress = 0;
		this.overProgress = 0;
		this.score = 0;
		this.carsDestroyed = 0;
		this.loadCarMap(this.currentLevel);
		this.animating = true;
		this.resetLevel();
		this.loadBackground(this.backGraphics);
	}
	
	/**
	 * Centres the player above the bottom edge at x 120 and y = 315 minus the spring height. It
	 * clears the shot, falling items and held keys, resets scroll, and sets the items' speed to 7
	 * plus the level, so each level drops them one faster. The backdrop is
	 * levelBack1 to levelBack3, chosen by level mod 3, so levels 3 and 6 use levelBack3.
	 * springImage must already be loaded.
	 */
	private void resetLevel() {
		this.carTargetX[0] = -1;
		this.carTargetY[0] = -1;
		this.playerX[0] = this.screenWidth / 2;
		// With a 40-pixel spring image, the player sits at y 320 - 40 - 5 = 275.
		this.playerY[0] = this.screenHeight - this.springImage.getHeight() - 5;
		this.playerMode = 0;
		this.passTimer = 0;
		this.shotActive = false;
		this.playerLocked = false;
		this.leftHeld = false;
		this.rightHeld = false;
		this.levelPassed = false;
		this.carOffset = 0;
		this.carXs[0] = this.playerX[0] - this.carOffset;
		this.carYs[0] = this.playerY[0] - this.carOffset;
		this.carStates[0] = 0;
		this.carStates[1] = 0;
		this.carStates[2] = 0;
		this.carKinds[0] = 2;
		this.carKinds[1] = 0;
		this.carKinds[2] = 0;
		// nextInt % 70 lies between -69 and 69, so this is 216 to 354.
		this.sideRanges[0] = 285 + this.random.nextInt() % 70;
		this.sideRanges[1] = this.screenWidth - 5 + 1;
		this.sideRanges[2] = 183;
		this.scrollOffset = 0;
		this.carStepsA[0] = 12;
		this.carStepsB[0] = 12;
		// Level 1 gives 8 pixels per tick and level 6 gives 13.
		this.fallSpeed = (byte)(7 + this.currentLevel);
		this.hitCounter = 0;

		for(int i = 0; i < 20; ++i) {
			this.spawnMap[i][0] = 0;
		}

		for(int i = 0; i < 20; ++i) {
			this.fallingItems[i][0] = 0;
		}

		this.hitFlag = 0;
		this.hitFlag2 = 0;

		try {
			if(this.levelImage == null) {
				this.levelImage = Image.createImage("/level.png");
			}

			// level.png holds twelve frames side by side.
			this.levelDigitWidth = (byte)(this.levelImage.getWidth() / 12);
			this.levelDigitHeight = (byte)this.levelImage.getHeight();
			if(this.currentLevel % 3 == 0) {
				this.levelBackImage = Image.createImage("/levelBack3.png");
			} else {
				this.levelBackImage = Image.createImage("/levelBack" + this.currentLevel % 3 + ".png");
			}
		} catch (Exception e) {
			System.out.println("load car image error" + e);
		}

		this.clearOverImages();
		System.gc();
	}
	
	/**
	 * Draws the current level backdrop into the given graphics. Callers pass backGraphics, so it
	 * stays in backBuffer until the next call or the menu border.
	 */
	private void loadBackground(Graphics graphics) {
		graphics.drawImage(this.levelBackImage, 0, 0, 0);
	}
	
	/**
	 * Writes currentLevel as one int record, the same format loadAssets reads.
	 */
	private void saveProgress(String storeName) {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			output.writeInt(this.currentLevel);
			output.flush();
			output.close();
			byte[] record = bytes.toByteArray();
			// Record 1 is overwritten when it exists, so the store keeps a single record.
			if(store.getNumRecords() > 0) {
				store.setRecord(1, record, 0, record.length);
			} else {
				store.addRecord(record, 0, record.length);
			}
		} catch (Exception e) {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception closeError) {
					;
				}
			}
		} finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception closeError) {
					;
				}
			}

			// Set in finally, so hasSave becomes true whether or not the write succeeded.
			this.hasSave = true;
		}

	}
}
