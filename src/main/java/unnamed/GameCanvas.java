/*
 * Runs the whole game on one Canvas. The constructor starts a game thread, and each pass of run
 * reads keys for the current screen, calls updateLogic, repaints, and sleeps so a frame lasts
 * about 80 ms. screenState picks the top-level screen: logo, sound choice, intro, menus, play,
 * pause or loading. menuId, subState and overlayId pick the page inside the menus and inside play.
 * changeState and initState switch screens and load or drop the images each screen needs; entering
 * play goes through a background loader and the loading screen, whose tickLoading calls initState
 * once loading ends. Platform key events fill shared bit masks that the game thread reads through
 * consumeKey and isHeld, and the music and effect players sit in a channel array driven by
 * playLoop, playOnce, stopSound and setVolume.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Most state is static and so shared by every instance. The instance fields hold the hero, the
 * renderer, the scroll positions, the result tallies and the audio players.
 */
public final class GameCanvas
        extends Canvas
        implements Runnable {
    /**
     * Top-level screen: 0 logo, 1 sound choice, 2 intro, 3 menus, 4 play, 5 pause, 6 loading. It
     * is normally set by initState, but changeState sets 6 directly and run sets 4 directly when
     * resuming.
     */
    private static int screenState;
    /**
     * Page shown while screenState is 3. It is set only at the end of setMenuId, after that method
     * has loaded whatever the page draws.
     */
    private static int menuId;
    /**
     * Main menu rows. Each row's value picks both the strip drawn from the menu sprite sheets and
     * the action run performs on confirm.
     */
    private static MenuModel mainMenuData = new MenuModel();
    /**
     * Pause menu rows 0 to 3, read by updateInput as resume, sound page, help page and leave
     * confirmation.
     */
    private static MenuModel subMenuData;
    /**
     * Phase inside play (screenState 4): 0 playing, 2 an overlay page, 3 results, 4 failure, 6
     * dialog. It is changed only through setSubState, which prepares each phase first.
     */
    private static int subState;
    /**
     * Page shown over the frozen world while subState is 2: 0 pause menu, 3 sound, 4 help, 5
     * about, 6 leave confirmation.
     */
    private static int overlayId;
    /**
     * Score of the current run. At failure it is copied into bestScore when it is at least as
     * large.
     */
    public static long score;
    /**
     * Drawn as floating digits above the hero while comboTimer is above zero.
     */
    public static long totalScore;
    public static long bestScore;
    /**
     * Compared with levelScoreTargets[levelIndex] on every play frame. Passing the target ends the
     * level and resets this to 0.
     */
    public static int levelTimer;
    private static Image[] backgroundImages;
    /**
     * Current level. It indexes levelScoreTargets and picks the spawnPatterns row. It is advanced
     * or wrapped to 0 when a level is cleared, and set from the choice page.
     */
    public static int levelIndex;
    private static AudioManager audioManager;
    /**
     * Recreated by initState for every level, then initialised through its static init.
     */
    private WorldRenderer worldRenderer;
    /**
     * Updated once per play frame with the hero, after the hero has moved and the camera has
     * shifted.
     */
    public static PhysicsEngine gameLogic;
    /**
     * Ten pooled enemy objects, rebuilt by loadGameImages. findFreeSlot treats a slot whose slotId
     * is -1 as free.
     */
    public static Enemy[] enemies;
    /**
     * Ten pooled effects. They are rebuilt when the intro starts and again for each level, and are
     * drawn on the intro and play screens.
     */
    public static Effect[] effects;
    public Hero hero;
    /**
     * Only the latest pressed key bit, not a mask of several. It stays set until a consumeKey call
     * for exactly that bit clears it, or until a screen clears it directly.
     */
    private static int pressedKeys;
    /**
     * One bit per key currently down. keyPressed sets the bit and keyReleased clears it, and
     * isHeld tests it.
     */
    private static int heldKeys;
    /**
     * Collects every key pressed since the last pause; only hideNotify clears it.
     */
    private static int releasedKeys;
    /**
     * Highlighted row in the main menu, the pause menu or menu page 1. It is reset to 0 on
     * entering the menu state and on entering page 1.
     */
    private static int menuIndex;
    /**
     * Horizontal view offset in world pixels. The play update clamps it to 0 or more and does not
     * otherwise move it.
     */
    public static int cameraX;
    /**
     * Vertical view offset. It is clamped to 0 or below, so 0 shows the ground and climbing makes
     * it more negative. Spawning, despawning and screen-space drawing all subtract it or add to
     * it.
     */
    public static int cameraY;
    /**
     * Read from the device once in the constructor. screenHeight is fixed at 320 rather than
     * measured.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Loop condition for run. It is set true before the thread starts.
     */
    private static boolean running;
    private static Font font;
    /**
     * Advanced once per frame and wrapped back to 0 after 10000.
     */
    private static int frameCounter;
    /**
     * Loading progress out of 200, advanced by loadingStep every frame on the loading screen.
     */
    private static int loadingTicks;
    private static int loadingStep;
    /**
     * Text wrapped to screenWidth - 40 px whenever the help or about page opens. Both painters
     * index into these arrays directly.
     */
    private static String[] helpLines;
    private static String[] aboutLines;
    /**
     * Per-screen image caches. Entries are loaded on entering a screen or page and set back to
     * null on leaving it, so each painter relies on its screen's loader having run first.
     */
    private static Image[] soundImages;
    private static Image[] introFrames;
    private static Image[] menuImages;
    private static Image[] failImages;
    /**
     * Sheet of stacked 96×25 pause labels, loaded when overlay 0 opens and dropped by
     * releaseLevelImages.
     */
    private static Image pauseMenuLabels;
    private static Image[] winImages;
    /**
     * Single segment of the loading bar, drawn up to six times at 40 px spacing.
     */
    private static Image loadingImage;
    private static Image[] tipImages;
    private static Image[] gameImages;
    private static Image[] comboImages;
    private static Image[] winBadges;
    private static Image[] buttonImages;
    private static Image[] choiceImages;
    /**
     * First visible line of the help and about pages. updateInput and run keep these between 0 and
     * lines minus visible rows through clampIndex.
     */
    private int helpScroll;
    private int aboutScroll;
    private int visibleHelpRows;
    private int visibleAboutRows;
    /**
     * Holds the image for the exit pages. It is loaded lazily from /logo/last.png the first time
     * one of them paints.
     */
    private LogoScreen logo;
    /**
     * Slot of the enemy placed most recently. spawnEnemy measures the spawn gap from it, and -1
     * means only Enemy.reset runs.
     */
    static int activeEnemyIndex;
    /**
     * Minimum vertical distance between the last enemy and the top of the view before another
     * enemy is placed, indexed by how high the camera has climbed.
     */
    private int[] enemySpawnGaps;
    private static short[][] enemySizes;
    /**
     * One row per level. spawnEnemy passes a random entry of row levelIndex as the first argument
     * of Enemy.spawn.
     */
    private static int[][] spawnPatterns;
    /**
     * True once the music loop has been started by the sound choice, a volume raise or the initial
     * screen. Resuming from pause restarts music only when it is true.
     */
    private boolean soundStarted;
    /**
     * Gates playOnce: with sound off, effect calls return at once.
     */
    private boolean soundEnabled;
    /**
     * Intro stage. updateLogic steps it from 5 to 11, and on 11, the final still, any key opens
     * the main menu.
     */
    static int creditsStage;
    /**
     * Frame counter within one intro stage. It is reset to 0 when the stage advances.
     */
    private int animStep;
    /**
     * Sliding positions for intro images. A value of -500 parks an image off screen between
     * stages.
     */
    private int animX;
    private int animY;
    /**
     * Indexes into introFrames: A is played during stage 6 and B during stage 7. Stage 6 ends on
     * A's last entry and stage 7 on B's last, image 10.
     */
    private int[] frameSequenceA;
    private int[] frameSequenceB;
    private int animFrame;
    /**
     * Number of loading-bar segments drawn, grown by 1 per paint up to 6 and reset when a level
     * starts.
     */
    private static int loadingFrame;
    /**
     * Highlighted level on the choice page, wrapped within choiceCount.
     */
    private int selectedChoice;
    /**
     * Levels offered on the choice page. It starts at 1 and grows by one when clearing a level
     * brings levelIndex up to it.
     */
    public static int choiceCount;
    /**
     * Screen position of the combo digits.
     */
    private static int comboX;
    private static int comboY;
    /**
     * Painted frames left for the floating totalScore above the hero. paintGameWorld counts it
     * down.
     */
    static int comboTimer;
    /**
     * Drawn as a bar that is full at 50. Action 4 needs at least 10 to start and then drains 1 per
     * frame.
     */
    static int energy;
    /**
     * Score targets for levels 0 to 5. Shown on the loading screen, compared with levelTimer, and
     * used as the task score on the results page.
     */
    private int[] levelScoreTargets;
    /**
     * Set when the leave confirmation was opened from the failure screen, so that backing out of
     * it returns there.
     */
    private boolean retryRequested;
    /**
     * Results-screen frames, counted up to 30. The results are computed only while it is 0, and
     * one more line appears every 5 frames.
     */
    private int resultStage;
    /**
     * Guards the network score submission so it happens at most once per results screen.
     */
    private boolean scoreSent;
    private int taskScore;
    private int slicedScore;
    private int missedScore;
    private int comboScore;
    private int totalResult;
    private String resultName;
    /**
     * Frames spent moving down. It is 0 while rising and set to 40 on landing from state 3, and
     * the run fails once PhysicsEngine.levelEnded is set and this reaches 40.
     */
    int fallCounter;
    /**
     * Screen to return to after the pause screen.
     */
    private int lastState;
    /**
     * Ensures the network prompt on the intro is shown only once per canvas.
     */
    private boolean networkPrompted;
    /**
     * Set false by keyPressed and true after each pass of the game loop.
     */
    private boolean inputReady;
    /**
     * Fade level between 0 and 255, moved 20 per frame in the direction fadeDirection gives: 0
     * down, 1 up.
     */
    private static int fadeValue;
    /**
     * State to enter when the fade finishes, or -1 for none.
     */
    private static int fadeNextState;
    private static int fadeDirection;
    private static String pendingText;
    private static int fadeStep;
    /**
     * Dialog bookkeeping, cleared by tickLoading each time a load completes.
     */
    private static int resetCounter;
    private static int dialogResult;
    private static boolean pendingConfirm;
    private static int dialogStage;
    /**
     * Twenty log slots, replaced by a fresh array after each load.
     */
    private static String[] logLines;
    /**
     * Shared blink clock. Each screen that blinks advances it once per frame, and blinkOn wraps
     * it.
     */
    private static int blinkCounter;
    /**
     * Channel-indexed audio. loadSounds fills channels 0 and 1 with wav effects and channel 5 with
     * the MIDI music, and playing mirrors which channels were started.
     */
    private Player[] players;
    private boolean[] playing;
    /**
     * Sized 10 although there are seven players; only the indexes loadSounds fills hold controls.
     */
    private VolumeControl[] volumes;
    /**
     * Last level setVolume applied, between 0 and 90 in steps of 10 from the sound pages. The
     * sound page slider is drawn from it.
     */
    int volume;
    /**
     * Second step of the exit page: false shows the leave question, true shows the logo and the
     * website option.
     */
    private static boolean confirmingExit;

    static {
        int i;
        i = 0;
        // Main menu values 0 to 7 in order, so row i triggers action i in run.
        while (i < 8) {
            mainMenuData.add(i);
            ++i;
        }
        subMenuData = new MenuModel();
        i = 0;
        // Pause menu values 0 to 3, matching the cases updateInput handles.
        while (i < 4) {
            subMenuData.add(i);
            ++i;
        }
        GameCanvas.score = 0;
        GameCanvas.totalScore = 0;
        GameCanvas.bestScore = 0;
        GameCanvas.levelTimer = 0;
        GameCanvas.backgroundImages = new Image[3];
        GameCanvas.levelIndex = 0;
        // Both pools are empty arrays here; initState and loadGameImages fill them with objects
        // before anything reads slotId or isActive.
        GameCanvas.enemies = new Enemy[10];
        GameCanvas.effects = new Effect[10];
        // Small proportional font used for all text drawing and for the width measurements in
        // wrapText.
        GameCanvas.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Starting loading speed: 10 ticks per frame, so 20 frames fill the bar when loading is
        // already over.
        GameCanvas.loadingStep = 10;
        GameCanvas.helpLines = null;
        GameCanvas.aboutLines = null;
        GameCanvas.soundImages = new Image[3];
        GameCanvas.introFrames = new Image[11];
        GameCanvas.menuImages = new Image[10];
        GameCanvas.failImages = new Image[5];
        GameCanvas.winImages = new Image[2];
        GameCanvas.tipImages = new Image[2];
        GameCanvas.gameImages = new Image[5];
        GameCanvas.comboImages = new Image[2];
        GameCanvas.winBadges = new Image[4];
        GameCanvas.buttonImages = new Image[3];
        GameCanvas.choiceImages = new Image[5];
        GameCanvas.activeEnemyIndex = 0;
        // Only the first pair is read: the width and height handed to Enemy.spawn. The height is
        // also how far above the view enemies appear.
        GameCanvas.enemySizes = new short[][] {
                {43, 34}, {24, 23}, {21, 20}, {18, 17}, {13, 12}
        };
        // Every row ends in 8, 9, and row 6 has 17 entries against 16 in the others. Entries are
        // drawn uniformly, so in row 0 the value 0 comes up 5 times in 16.
        GameCanvas.spawnPatterns = new int[][] {
                {
                        0, 0, 0, 0, 0, 3, 3, 3, 3, 4, 4, 4, 4, 4, 8, 9
                },
                {
                        0, 0, 0, 0, 0, 6, 5, 6, 5, 5, 6, 5, 6, 7, 8, 9
                }, {
                        1, 1, 1, 1, 1, 1, 4, 3, 4, 3, 3, 3, 4, 7, 8, 9
                },
                {
                        1, 1, 1, 1, 5, 6, 6, 5, 6, 5, 6, 5, 6, 7, 8, 9
                }, {
                        2, 2, 2, 2, 2, 2, 2, 3, 3, 4, 3, 4, 4, 7, 8, 9
                },
                {
                        2, 2, 2, 2, 2, 5, 6, 5, 6, 5, 6, 5, 6, 7, 8, 9
                }, {
                        0, 1, 2, 3, 4, 5, 6, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9
                }
        };
        GameCanvas.creditsStage = 0;
        // Only the first level is offered until one is cleared.
        GameCanvas.choiceCount = 1;
        GameCanvas.comboX = 150;
        GameCanvas.comboY = 80;
        GameCanvas.comboTimer = 0;
        GameCanvas.energy = 0;
        // -1 means no state change is waiting on the fade.
        GameCanvas.fadeNextState = -1;
        GameCanvas.pendingText = "";
        GameCanvas.dialogResult = 0;
        GameCanvas.logLines = new String[20];
    }

    /**
     * Builds the hero, the renderer and the engines, loads sounds and enters the logo screen, then
     * starts the game thread. The thread starts last, so run never sees a canvas that is still
     * being built.
     */
    public GameCanvas()
    {
        this.worldRenderer = new WorldRenderer(this);
        this.hero = new Hero(this);
        this.helpScroll = 0;
        this.aboutScroll = 0;
        this.visibleHelpRows = 8;
        this.visibleAboutRows = 8;
        this.logo = new LogoScreen();
        // 33 gap values in pixels, rising from 50 to 250. spawnEnemy indexes them by -cameraY /
        // 2000.
        this.enemySpawnGaps = new int[] { 50, 60, 70, 80, 90, 100, 120, 140, 160, 180,
                200, 200, 220, 230, 230, 230, 230, 230, 240,
                240, 240, 240, 240, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250 };
        this.animStep = 0;
        this.animX = 0;
        this.animY = 0;
        this.frameSequenceA = new int[] {
                2, 2, 2, 2, 2, 3, 4
        };
        this.frameSequenceB = new int[] {
                8, 9, 10
        };
        this.animFrame = 0;
        this.selectedChoice = 0;
        // The level's target score, shown as digits on the loading screen and beaten by levelTimer
        // to clear the level.
        this.levelScoreTargets = new int[] {
                10000, 20000, 25000, 30000, 35000, 40000
        };
        this.retryRequested = false;
        this.resultStage = 0;
        this.scoreSent = false;
        this.fallCounter = 0;
        this.networkPrompted = false;
        // Seven players and a flag per player. The volume controls array is longer and indexed by
        // the same channel numbers.
        this.players = new Player[7];
        this.playing = new boolean[7];
        this.volumes = new VolumeControl[10];
        this.volume = 20;
        // Width is read from the device before full-screen mode is set, while height is fixed at
        // 320. The camera bands in updateLogic and the page layouts use that 320.
        GameCanvas.screenWidth = this.getWidth();
        GameCanvas.screenHeight = 320;
        this.setFullScreenMode(true);
        GameCanvas.gameLogic = new PhysicsEngine(this);
        GameCanvas.audioManager = new AudioManager();
        // Audio is loaded before the first state change, so the sound choice screen can start
        // music at once.
        AudioManager.load();
        this.loadSounds();
        // The logo screen. initState does nothing else for state 0 apart from dropping the
        // sound-choice images.
        this.changeState(0);
        System.out.println("<start thread>");
        // Must be true before the thread starts; otherwise run's loop would end on its first test.
        GameCanvas.running = true;
        new Thread(this).start();
    }

    /**
     * Switches the top-level screen. Entering play (4) goes through the background loader and the
     * loading screen; every other state goes straight to initState. Exceptions are printed and
     * swallowed, which can leave a screen partly set up.
     */
    public final void changeState(final int state) {
        try {
            System.out.println("<change state:" + state + ">");
            switch (state) {
            case 4: {
                // Drops the level-choice images except index 1, the cursor that the pause menu
                // keeps drawing during play.
                for (int i = 0; i < GameCanvas.choiceImages.length; ++i) {
                    if (i != 1 && GameCanvas.choiceImages[i] != null) {
                        GameCanvas.choiceImages[i] = null;
                    }
                }
                // Only one loader runs at a time; a repeat request while loading leaves the
                // running one alone and returns.
                if (!LoaderThread.loading) {
                    final LoaderThread loaderThread = new LoaderThread(this);
                    // Remembers the target so that tickLoading calls initState(4) on the game
                    // thread once the loader clears LoaderThread.loading.
                    LoaderThread.loadTarget = state;
                    LoaderThread.loading = true;
                    new Thread(loaderThread).start();
                    // Set directly rather than through initState, so the loading screen shows at
                    // once. On this path the sound-choice images are not cleared.
                    GameCanvas.screenState = 6;
                    // Whichever branch runs, the method returns without calling initState; play is
                    // set up later from tickLoading.
                    if (GameCanvas.loadingImage == null) {
                        GameCanvas.loadingImage = ImageLoader.load("/game/loading.png");
                        break;
                    }
                }
                return;
            }
            default: {
                this.initState(state);
                return;
            }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets screenState and prepares the objects and assets that state needs. changeState calls it
     * for every state but play, and tickLoading calls it for play once loading ends.
     */
    private void initState(final int state) {
        GameCanvas.screenState = state;
        // Every state except 1 drops the sound-choice images. Pausing enters state 5 and so drops
        // them too; resuming state 1 goes through changeState, which reloads them here.
        if (GameCanvas.screenState != 1) {
            for (int i = 0; i < GameCanvas.soundImages.length; ++i) {
                GameCanvas.soundImages[i] = null;
            }
        }
        switch (GameCanvas.screenState) {
        case 0: {
            return;
        }
        case 1: {
            // Loads only missing images, so re-entering the sound choice after a pause reloads
            // exactly what the pause dropped.
            for (int i = 0; i < GameCanvas.soundImages.length; ++i) {
                if (GameCanvas.soundImages[i] == null) {
                    GameCanvas.soundImages[i] = ImageLoader.load("/sound/" + i + ".png");
                }
            }
            return;
        }
        case 2: {
            int loop;
            // Intro frames 0 to 10 are read by the intro painter and, during play, by the about
            // overlay.
            for (loop = 0; loop < GameCanvas.introFrames.length; ++loop) {
                if (GameCanvas.introFrames[loop] == null) {
                    GameCanvas.introFrames[loop] = ImageLoader.load("/intro/" + loop + ".png");
                }
            }
            // Resets shared effect state and replaces all ten effects with fresh ones, then plays
            // effect kind 1 at the screen centre, for example (120, 160) on a 240 px wide screen.
            Effect.reset();
            for (loop = 0; loop < GameCanvas.effects.length; ++loop) {
                GameCanvas.effects[loop] = new Effect(this);
            }
            if ((loop = findFreeSlot(GameCanvas.effects)) != -1) {
                GameCanvas.effects[loop].play(1, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1);
                return;
            }
            break;
        }
        case 3: {
            // Entering the menus releases level and intro images and loads the two loading-tip
            // images, which the loading screen draws later.
            GameCanvas.menuIndex = 0;
            releaseLevelImages();
            releaseIntroImages();
            Effect.load();
            for (int i = 0; i < GameCanvas.tipImages.length; ++i) {
                if (GameCanvas.tipImages[i] == null) {
                    GameCanvas.tipImages[i] = ImageLoader.load("/game/tip" + i + ".png");
                }
            }
            return;
        }
        case 4: {
            // Starts a level from scratch: fallCounter, energy, timers and combo are zeroed, so
            // nothing carries over from a previous run.
            this.fallCounter = 0;
            WorldRenderer.scrollOffset = -500;
            GameCanvas.energy = 0;
            GameCanvas.levelTimer = 0;
            GameCanvas.comboTimer = 0;
            this.hero.combo = 0;
            // Menu images 2 to 4 are dropped. The play pages draw only menuImages 0, 1 and 6 to 9.
            GameCanvas.menuImages[2] = null;
            GameCanvas.menuImages[3] = null;
            GameCanvas.menuImages[4] = null;
            this.loadGameImages();
            // A fresh renderer per level, then its static init, after the game images it may rely
            // on are loaded.
            this.worldRenderer = new WorldRenderer(this);
            WorldRenderer.init();
            final Hero hero = this.hero;
            // The hero always starts as type 0, 77×73 px at (80, 290). 290 is the ground line that
            // updateLogic lands the hero on.
            final int heroType = 0;
            System.out.println("hero.type=" + heroType);
            hero.slotId = 0;
            hero.type = heroType;
            hero.width = 77;
            hero.height = 73;
            hero.x = 80;
            hero.y = 290;
            hero.dirX = 1;
            hero.dirY = 1;
            hero.reset();
            hero.setAction(0);
            // spawnEnemy still sees the activeEnemyIndex left over from before; the lines below
            // then set it to -1.
            this.spawnEnemy();
            GameCanvas.score = 0;
            GameCanvas.totalScore = 0;
            // With -1, each later spawnEnemy call only runs Enemy.reset until some code stores a
            // real slot here.
            GameCanvas.activeEnemyIndex = -1;
            // Clears the engine's end, counting and shake flags so that the new level does not
            // start already ended.
            PhysicsEngine.levelEnded = false;
            PhysicsEngine.counting = false;
            PhysicsEngine.shaking = false;
            PhysicsEngine.elapsed = 0;
            GameCanvas.cameraX = 0;
            GameCanvas.cameraY = 0;
            // Restarts the loading-bar segments for the next loading screen.
            GameCanvas.loadingFrame = 0;
            System.out.println("initGame()");
            return;
        }
        case 6: {
            if (GameCanvas.loadingImage == null) {
                GameCanvas.loadingImage = ImageLoader.load("/game/loading.png");
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Drops every image used only during play, including the shared enemy and role images.
     * loadGameImages reloads them before the next level draws.
     */
    private static void releaseLevelImages() {
        for (int i = 0; i < GameCanvas.failImages.length; ++i) {
            GameCanvas.failImages[i] = null;
        }
        for (int i = 0; i < GameCanvas.winImages.length; ++i) {
            GameCanvas.winImages[i] = null;
        }
        for (int i = 0; i < GameCanvas.backgroundImages.length; ++i) {
            GameCanvas.backgroundImages[i] = null;
        }
        GameCanvas.pauseMenuLabels = null;
        Enemy.sharedImage = null;
        CharacterBase.roleImages = null;
    }

    /**
     * Called on entering the menus; the intro is entered only from the sound choice, and initState
     * reloads the frames then.
     */
    private static void releaseIntroImages() {
        for (int i = 0; i < GameCanvas.introFrames.length; ++i) {
            GameCanvas.introFrames[i] = null;
        }
    }

    /**
     * Places at most one new enemy per call. It does so only once the last placed enemy is farther
     * from the top of the view than the current gap.
     */
    private void spawnEnemy() {
        if (GameCanvas.activeEnemyIndex < 0) {
            Enemy.reset();
            return;
        }
        // The gap required grows with height through the index -cameraY / 2000. For example,
        // cameraY -4500 gives index 2 and a gap of 70. The table has 33 entries; from cameraY
        // -64000 upward the last one holds.
        if (Math.abs(GameCanvas.enemies[GameCanvas.activeEnemyIndex].y
                - GameCanvas.cameraY)
                < this.enemySpawnGaps[Math.min(-GameCanvas.cameraY / 2000, this.enemySpawnGaps.length - 1)]) {
            return;
        }
        // Spawn lanes are 40 px apart, starting at x 20.
        final int x = 40 * ImageLoader.random(6) + 20;
        // Enemies appear just above the view: cameraY minus the 34 px height. For example, cameraY
        // -1000 gives y -1034.
        final int y = GameCanvas.cameraY - GameCanvas.enemySizes[0][1];
        final int freeSlot;
        // With all ten slots busy, nothing is placed and activeEnemyIndex keeps the previous slot,
        // so the gap test repeats on the next frame.
        if ((freeSlot = findFreeSlot(GameCanvas.enemies)) != -1) {
            // The first argument is a random entry from the current level's row of spawnPatterns;
            // the size always comes from the first pair of enemySizes.
            GameCanvas.enemies[freeSlot].spawn(GameCanvas.spawnPatterns[GameCanvas.levelIndex][ImageLoader.random(GameCanvas.spawnPatterns[GameCanvas.levelIndex].length)], x, y,
                    GameCanvas.enemySizes[0][0], GameCanvas.enemySizes[0][1]);
            GameCanvas.activeEnemyIndex = freeSlot;
        }
    }

    /**
     * Frees enemies that have fallen below the view. At ground level (cameraY 0) the cut-off is y
     * 250; otherwise it is 20 px under the view's bottom edge, for example -1000 + 320 + 20 =
     * -660.
     */
    private static void despawnEnemies() {
        for (int i = 0; i < GameCanvas.enemies.length; ++i) {
            if (GameCanvas.cameraY == 0) {
                if (GameCanvas.enemies[i].y > GameCanvas.cameraY + 250) {
                    GameCanvas.enemies[i].despawn();
                }
            } else if (GameCanvas.enemies[i].y > GameCanvas.cameraY + GameCanvas.screenHeight + 20) {
                GameCanvas.enemies[i].despawn();
            }
        }
    }

    /**
     * Replaces all enemy and effect objects, which discards any left from a previous level. It
     * then loads the play images: gameImages 0 to 4, the two combo images, and the shared role and
     * enemy images.
     */
    private void loadGameImages() {
        int i = 0;
        while (i < GameCanvas.enemies.length) {
            GameCanvas.enemies[i] = new Enemy(this);
            ++i;
        }
        i = 0;
        while (i < GameCanvas.effects.length) {
            GameCanvas.effects[i] = new Effect(this);
            ++i;
        }
        i = 0;
        while (i < GameCanvas.gameImages.length) {
            // In gameImages, 1 is the top-centre HUD image, 2 is a strip of ten digit glyphs, 3 is
            // the energy bar frame and 4 is its fill.
            GameCanvas.gameImages[i] = ImageLoader.load("/game/" + i + ".png");
            ++i;
        }
        i = 0;
        while (i < GameCanvas.comboImages.length) {
            // comboImages 0 is a ten-glyph digit strip and comboImages 1 is the label drawn beside
            // the combo count.
            GameCanvas.comboImages[i] = ImageLoader.load("/game/lj" + i + ".png");
            ++i;
        }
        CharacterBase.loadRoleImages();
        Enemy.loadImages();
    }

    /**
     * Loads or resets whatever a menu page needs and only then records it in menuId, so the page's
     * painter never runs before its images exist. Pages without a case keep whatever is already
     * loaded.
     */
    private void setMenuId(final int menuId) {
        switch (menuId) {
        case 0: {
            // Loads only the missing menu images, but reloads the three button images on every
            // return to the main menu.
            for (int i = 0; i < GameCanvas.menuImages.length; ++i) {
                if (GameCanvas.menuImages[i] == null) {
                    GameCanvas.menuImages[i] = ImageLoader.load("/mainMenu/" + i + ".png");
                }
            }
            for (int i = 0; i < GameCanvas.buttonImages.length; ++i) {
                GameCanvas.buttonImages[i] = ImageLoader.load("/mainMenu/button" + i + ".png");
            }
            break;
        }
        case 1: {
            GameCanvas.menuIndex = 0;
            break;
        }
        case 4: {
            this.helpScroll = 0;
            // Wraps the help text to the page width less 40 px and starts it scrolled to the top.
            GameCanvas.helpLines = wrapText(ImageLoader.helpText, GameCanvas.font, GameCanvas.screenWidth - 40);
            break;
        }
        case 5: {
            this.aboutScroll = 0;
            GameCanvas.aboutLines = wrapText(ImageLoader.aboutText, GameCanvas.font, GameCanvas.screenWidth - 40);
            break;
        }
        // The level choice page drops menu images 0 to 4 and loads the five choice images: 0
        // background, 1 cursor, 3 a sheet of six level rows, and 4 a title.
        case 12: {
            for (int i = 0; i < 5; ++i) {
                if (GameCanvas.menuImages[i] != null) {
                    GameCanvas.menuImages[i] = null;
                }
            }
            for (int i = 0; i < GameCanvas.choiceImages.length; ++i) {
                if (GameCanvas.choiceImages[i] == null) {
                    GameCanvas.choiceImages[i] = ImageLoader.load("/choice/" + i + ".png");
                }
            }
            break;
        }
        default:
            break;
        }
        GameCanvas.menuId = menuId;
    }

    /**
     * Prepares a play phase and only then records it in subState.
     */
    private void setSubState(final int subState) {
        switch (subState) {
        case 0: {
            // Resuming play restarts the engine's elapsed count.
            PhysicsEngine.elapsed = 0;
            break;
        }
        case 3: {
            // Results need the win badges; audio is stopped as the phase begins.
            for (int i = 0; i < GameCanvas.winBadges.length; ++i) {
                if (GameCanvas.winBadges[i] == null) {
                    GameCanvas.winBadges[i] = ImageLoader.load("/game/win" + i + ".png");
                }
            }
            AudioManager.stop();
            break;
        }
        case 4: {
            // Failure clears the engine flags, loads the failure images and clears retryRequested.
            // It also puts the camera back at the ground, so the failure screen starts from a
            // clean camera.
            PhysicsEngine.counting = false;
            PhysicsEngine.shaking = false;
            PhysicsEngine.elapsed = 0;
            PhysicsEngine.levelEnded = false;
            for (int i = 0; i < GameCanvas.failImages.length; ++i) {
                if (GameCanvas.failImages[i] == null) {
                    GameCanvas.failImages[i] = ImageLoader.load("/game/fail" + i + ".png");
                }
            }
            this.retryRequested = false;
            AudioManager.stop();
            GameCanvas.cameraX = 0;
            GameCanvas.cameraY = 0;
            break;
        }
        default:
            break;
        }
        GameCanvas.subState = subState;
    }

    /**
     * Loads what an overlay page needs, then records it in overlayId. Pages 3 and 6 need nothing
     * new.
     */
    private void setOverlay(final int overlayId) {
        switch (overlayId) {
        case 0: {
            // Pause labels are loaded on every opening of the pause menu, since releaseLevelImages
            // may have dropped them.
            GameCanvas.pauseMenuLabels = ImageLoader.load("/gamemenu/0.png");
            break;
        }
        case 4: {
            this.helpScroll = 0;
            GameCanvas.helpLines = wrapText(ImageLoader.helpText, GameCanvas.font, GameCanvas.screenWidth - 40);
            break;
        }
        case 5: {
            this.aboutScroll = 0;
            GameCanvas.aboutLines = wrapText(ImageLoader.aboutText, GameCanvas.font, GameCanvas.screenWidth - 40);
            break;
        }
        default:
            break;
        }
        GameCanvas.overlayId = overlayId;
    }

    /**
     * Clears the per-run tallies behind the results page. The results are computed only while
     * resultStage is 0, so this reset lets them be computed again.
     */
    public final void resetStats() {
        Enemy.slicedCount = 0;
        Enemy.missedCount = 0;
        this.hero.bestCombo = 0;
        this.resultStage = 0;
        this.taskScore = 0;
        this.slicedScore = 0;
        this.missedScore = 0;
        this.comboScore = 0;
        this.totalResult = 0;
        this.scoreSent = false;
    }

    /**
     * Draws the menu page chosen by menuId; the exit, about, help, sound and level choice pages
     * each draw their own background and buttons.
     */
    private void paintMenuScreen(final Graphics graphics) {
        switch (GameCanvas.menuId) {
        case 0: {
            graphics.setColor(0);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            for (int i = 0; i < GameCanvas.mainMenuData.size; ++i) {
                // menuImages[0] is a sheet of 8 equal strips. Item i draws the strip named by its
                // value, centred, at y 70 + 30 * i, so row 3 sits at y 160.
                ImageLoader.drawRegion(graphics, 0, GameCanvas.mainMenuData.get(i) * GameCanvas.menuImages[0].getHeight() / 8,
                        GameCanvas.menuImages[0].getWidth(), GameCanvas.menuImages[0].getHeight() / 8,
                        GameCanvas.screenWidth - GameCanvas.menuImages[0].getWidth() >> 1,
                        70 + i * 30, 0, GameCanvas.menuImages[0]);
            }
            // Redraws the selected row from the highlighted sheet menuImages[1] over the plain
            // one.
            ImageLoader.drawRegion(graphics, 0, GameCanvas.mainMenuData.get(GameCanvas.menuIndex) * GameCanvas.menuImages[1].getHeight() / 8,
                    GameCanvas.menuImages[1].getWidth(), GameCanvas.menuImages[1].getHeight() / 8,
                    GameCanvas.screenWidth - GameCanvas.menuImages[1].getWidth() >> 1,
                    70 + GameCanvas.menuIndex * 30, 0, GameCanvas.menuImages[1]);
            return;
        }
        // Pages 1 and 2 draw nothing here; the previous frame's picture stays on screen.
        case 1:
        case 2: {
            return;
        }
        case 3: {
            this.paintSoundPage(graphics);
            return;
        }
        case 4: {
            this.paintHelpPage(graphics);
            return;
        }
        case 5: {
            graphics.setColor(0);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.drawImage(GameCanvas.menuImages[7], 0, 0, 20);
            // menuImages[6] holds three title strips: 0 sound, 1 help, 2 about. The about page
            // uses strip 2.
            ImageLoader.drawRegion(graphics, 0, GameCanvas.menuImages[6].getHeight() / 3 << 1,
                    GameCanvas.menuImages[6].getWidth(), GameCanvas.menuImages[6].getHeight() / 3,
                    GameCanvas.screenWidth - GameCanvas.menuImages[6].getWidth() >> 1, 30, 0, GameCanvas.menuImages[6]);
            graphics.setFont(GameCanvas.font);
            graphics.setColor(0);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Reads visibleAboutRows lines from aboutScroll onward, so the wrapped text must
            // have at least that many lines.
            for (int i = 0; i < this.visibleAboutRows; ++i) {
                // Anchor 17 is HCENTER | TOP, so each line is centred on the screen and lines are
                // one font height apart from y 80.
                graphics.drawString(GameCanvas.aboutLines[i + this.aboutScroll], GameCanvas.screenWidth >> 1, 80 + i * GameCanvas.font.getHeight(), 17);
            }
            // The up arrow shows when scrolled down at all, and the down arrow shows until the
            // last scroll position.
            if (blinkOn(3)) {
                if (this.aboutScroll > 0) {
                    drawArrow(graphics, GameCanvas.screenWidth / 2, 65, 0, 16711680);
                }
                if (this.aboutScroll != GameCanvas.aboutLines.length - this.visibleAboutRows) {
                    drawArrow(graphics, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 20, 1, 16711680);
                }
            }
            GameCanvas.blinkCounter++;
            drawButtons(graphics, 0, GameCanvas.buttonImages[0], GameCanvas.buttonImages[1], GameCanvas.buttonImages[2]);
            return;
        }
        case 6: {
            // The exit page has two steps. First comes the leave question with Yes and No labels
            // at the bottom corners; after confirmation, confirmingExit shows the logo with the
            // site text above the same two corner labels.
            graphics.setFont(GameCanvas.font);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(-1);
            if (GameCanvas.confirmingExit) {
                // An IOException here is printed and the image stays null.
                if (this.logo.image == null) {
                    try {
                        this.logo.image = Image.createImage("/logo/last.png");
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                // Anchor 3 is HCENTER | VCENTER, so the logo is centred on the screen.
                graphics.drawImage(this.logo.image, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
                final String[] lines = {
                        "Больше игр", "на", "forum.games.example"
                };
                for (int i = 0; i < lines.length; ++i) {
                    graphics.drawString(lines[i], GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + i * 22, 17);
                }
                graphics.drawString("Выбрать", 1, GameCanvas.screenHeight - GameCanvas.font.getHeight(), 20);
                graphics.drawString("Выход", GameCanvas.screenWidth - GameCanvas.font.stringWidth("Выход"), GameCanvas.screenHeight - GameCanvas.font.getHeight(), 20);
                break;
            }
            graphics.drawString("Из игры?", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
            graphics.drawString("Да", 1, GameCanvas.screenHeight - GameCanvas.font.getHeight(), 20);
            graphics.drawString("Нет", GameCanvas.screenWidth - GameCanvas.font.stringWidth("Нет"), GameCanvas.screenHeight - GameCanvas.font.getHeight(), 20);
            return;
        }
        case 7:
        case 8:
        case 9:
        case 10:
        case 11: {
            return;
        }
        case 12: {
            // The cursor sits at x 40 beside the selected row. Rows are a sixth of the sheet's
            // height, starting at y 70, and choiceCount of them are drawn before the selected row
            // is drawn again on top.
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.drawImage(GameCanvas.choiceImages[0], 0, 0, 20);
            graphics.drawImage(GameCanvas.choiceImages[4], GameCanvas.screenWidth >> 1, 70, 17);
            graphics.drawImage(GameCanvas.choiceImages[1], 40, 70 + this.selectedChoice * GameCanvas.choiceImages[3].getHeight() / 6, 20);
            for (int i = 0; i < GameCanvas.choiceCount; ++i) {
                ImageLoader.drawRegion(graphics, 0, i * GameCanvas.choiceImages[3].getHeight() / 6,
                        GameCanvas.choiceImages[3].getWidth(), GameCanvas.choiceImages[3].getHeight() / 6,
                        GameCanvas.screenWidth - GameCanvas.choiceImages[3].getWidth() >> 1,
                        70 + i * GameCanvas.choiceImages[3].getHeight() / 6, 0, GameCanvas.choiceImages[3]);
            }
            ImageLoader.drawRegion(graphics, 0, this.selectedChoice * GameCanvas.choiceImages[3].getHeight() / 6,
                    GameCanvas.choiceImages[3].getWidth(), GameCanvas.choiceImages[3].getHeight() / 6,
                    GameCanvas.screenWidth - GameCanvas.choiceImages[3].getWidth() >> 1,
                    70 + this.selectedChoice * GameCanvas.choiceImages[3].getHeight() / 6, 0, GameCanvas.choiceImages[3]);
            break;
        }
        case 13: {
            // The second exit page draws the logo with a leave question, plus select and back
            // labels; the actual exit happens in run.
            graphics.setFont(GameCanvas.font);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (this.logo.image == null) {
                try {
                    this.logo.image = Image.createImage("/logo/last.png");
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            graphics.drawImage(this.logo.image, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
            graphics.setColor(-1);
            final String[] lines = {
                    " ", "Выйти из игры?"
            };
            for (int i = 0; i < lines.length; ++i) {
                graphics.drawString(lines[i], GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + i * 22, 17);
            }
            graphics.drawString("Выбрать", 1, GameCanvas.screenHeight - GameCanvas.font.getHeight(), 20);
            graphics.drawString("Назад", GameCanvas.screenWidth - GameCanvas.font.stringWidth("Назад"), GameCanvas.screenHeight - GameCanvas.font.getHeight(), 20);
            return;
        }
        default:
            break;
        }
    }

    /**
     * Runs once per frame on the loading screen. loadingTicks climbs by loadingStep and is held just
     * below 200 until LoaderThread.loading turns false. loadingStep grows by 1 per frame only after
     * loading ends. Example: a step of 10 from 0 reaches 200 on frame 20, is pulled back to 190,
     * and repeats that while loading continues.
     */
    private void tickLoading() {
        try {
            // Asks for garbage collection each loading frame while the loader thread runs
            // alongside.
            System.gc();
            GameCanvas.loadingTicks += GameCanvas.loadingStep;
            if (!LoaderThread.loading) {
                GameCanvas.loadingStep++;
            }
            if (GameCanvas.loadingTicks >= 200) {
                GameCanvas.loadingTicks = 200;
                if (!LoaderThread.loading) {
                    // Shows the full bar and waits half a second, then enters the target state on
                    // this game thread.
                    this.repaint();
                    this.serviceRepaints();
                    try {
                        Thread.sleep(500L);
                    }
                    catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    try {
                        this.initState(LoaderThread.loadTarget);
                        int nextState = -1;
                        int direction = 0;
                        // Starts a fade from 255 down to 0 with no follow-up state. nextState is
                        // -1, so screenState is never set to 100 here.
                        GameCanvas.fadeDirection = 0;
                        switch (direction) {
                        case 0: {
                            GameCanvas.fadeValue = 255;
                            break;
                        }
                        case 1: {
                            GameCanvas.fadeValue = 0;
                            break;
                        }
                        default:
                            break;
                        }
                        GameCanvas.fadeNextState = -1;
                        if (nextState >= 0) {
                            GameCanvas.screenState = 100;
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Clears dialog state so the new screen starts without leftovers.
                    GameCanvas.fadeStep = 0;
                    GameCanvas.resetCounter = 0;
                    GameCanvas.dialogResult = 0;
                    GameCanvas.pendingConfirm = false;
                    GameCanvas.dialogStage = 0;
                    GameCanvas.logLines = null;
                    GameCanvas.logLines = new String[20];
                    System.gc();
                    // Resets the counters, so the next load again starts at 0 with a step of 10.
                    GameCanvas.loadingTicks = 0;
                    GameCanvas.loadingStep = 10;
                }
                else {
                    // Pulls the count back one step, so the bar holds just below full until
                    // loading ends.
                    GameCanvas.loadingTicks -= GameCanvas.loadingStep;
                }
            }
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads keys for the play state once per frame, by subState. In subState 0 it turns held and
     * pressed keys into hero actions and velocities, which updateLogic applies afterwards.
     */
    private void updateInput() {
        l1: switch (GameCanvas.subState) {
            case 0: {
                // 4096 pauses play by opening the pause menu. updateLogic advances the world only
                // in subState 0, so the world freezes behind the overlay.
                if (consumeKey(4096)) {
                    this.setSubState(2);
                    this.setOverlay(0);
                }
                final Hero hero = this.hero;
                switch (hero.state) {
                    case 0: {
                        // In state 0, up (key 2) starts action 2, and left or right faces the hero
                        // and starts action 1. Up wins when several are held.
                        if (isHeld(1)) {
                            hero.setAction(2);
                            break l1;
                        }
                        if (isHeld(4)) {
                            hero.setDirection(0, true);
                            hero.setAction(1);
                            break l1;
                        }
                        if (isHeld(8)) {
                            hero.setDirection(1, true);
                            hero.setAction(1);
                            break l1;
                        }
                        break;
                    }
                    case 1: {
                        // In state 1 the same keys set a horizontal speed of 10 every frame, and
                        // releasing all of them returns to action 0. A key 5 press then switches
                        // to action 3.
                        if (isHeld(1)) {
                            hero.setAction(2);
                        }
                        else if (isHeld(4)) {
                            hero.setDirection(0, true);
                            hero.setVelocity(10, 0);
                            hero.setAction(1);
                        }
                        else if (isHeld(8)) {
                            hero.setDirection(1, true);
                            hero.setVelocity(10, 0);
                            hero.setAction(1);
                        }
                        else {
                            hero.setAction(0);
                        }
                        if (consumeKey(16)) {
                            hero.setAction(3);
                            break l1;
                        }
                        break;
                    }
                    case 2: {
                        // In state 2 the horizontal speed is 15 with a direction held and 1
                        // without one; velY is always kept.
                        if (isHeld(4)) {
                            hero.setDirection(0, true);
                            hero.setVelocity(15, hero.velY);
                        }
                        else if (isHeld(8)) {
                            hero.setDirection(1, true);
                            hero.setVelocity(15, hero.velY);
                        }
                        else {
                            hero.setVelocity(1, hero.velY);
                        }
                        if (consumeKey(16)) {
                            hero.setAction(3);
                        }
                        // An up press with at least 10 energy starts action 4. updateLogic then
                        // drains 1 energy per frame until the bar is empty and the hero is on the
                        // ground.
                        if (consumeKey(1) && GameCanvas.energy >= 10) {
                            hero.setAction(4);
                            break l1;
                        }
                        break;
                    }
                    case 3: {
                        // State 3 sets speed 10 only while a direction is held; otherwise the
                        // previous velX stays.
                        if (isHeld(4)) {
                            hero.setDirection(0, true);
                            hero.setVelocity(10, hero.velY);
                        }
                        else if (isHeld(8)) {
                            hero.setDirection(1, true);
                            hero.setVelocity(10, hero.velY);
                        }
                        if (consumeKey(16)) {
                            hero.setAction(3);
                        }
                        if (consumeKey(1) && GameCanvas.energy >= 10) {
                            hero.setAction(4);
                        }
                        break;
                    }
                    // Action 4 takes no key input until it ends.
                    case 4: {
                        break l1;
                    }
                    default:
                        break;
                }
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                switch (GameCanvas.overlayId) {
                    case 0: {
                        if (consumeKey(1) || consumeKey(4)) {
                            // Wraps at both ends: up from row 0 goes to row 3, and down from row 3
                            // returns to row 0.
                            GameCanvas.menuIndex = ((GameCanvas.menuIndex > 0) ? (GameCanvas.menuIndex - 1) : (GameCanvas.subMenuData.size - 1));
                            break;
                        }
                        if (consumeKey(2) || consumeKey(8)) {
                            GameCanvas.menuIndex = ((GameCanvas.menuIndex < GameCanvas.subMenuData.size - 1) ? (GameCanvas.menuIndex + 1) : 0);
                            break;
                        }
                        if (consumeKey(16) || consumeKey(4096)) {
                            // Values 0 resume, 1 open sound, 2 open help, 3 open the leave
                            // confirmation and stop audio.
                            switch (GameCanvas.subMenuData.get(GameCanvas.menuIndex)) {
                                case 0: {
                                    this.setSubState(0);
                                    break l1;
                                }
                                case 1: {
                                    this.setOverlay(3);
                                    break l1;
                                }
                                case 2: {
                                    this.setOverlay(4);
                                    break l1;
                                }
                                case 3: {
                                    this.setOverlay(6);
                                    AudioManager.stop();
                                    return;
                                }
                                default: {
                                    return;
                                }
                            }
                        }
                        // The back key also resumes play.
                        if (consumeKey(8192)) {
                            this.setSubState(0);
                        }
                        break l1;
                    }
                    case 1:
                    case 2: {
                        break l1;
                    }
                    case 3: {
                        if (consumeKey(8192)) {
                            this.setOverlay(0);
                            break;
                        }
                        // The negated chain uses up any confirm, key 5, up or down press, so only
                        // left and right change the volume.
                        if (!consumeKey(4096) && !consumeKey(16) && !consumeKey(1) && !consumeKey(2)) {
                            if (consumeKey(4)) {
                                int volume = this.volume;
                                // Lowers the volume by 10, which setVolume stops at 0. At 0 the
                                // music stops and soundStarted resets, so a later raise restarts
                                // the loop.
                                volume -= 10;
                                this.setVolume(5, volume);
                                if (this.volume <= 0) {
                                    this.soundEnabled = false;
                                    this.soundStarted = false;
                                    this.stopSound(5);
                                    break;
                                }
                            }
                            else if (consumeKey(8)) {
                                int volume2 = this.volume;
                                volume2 += 10;
                                this.setVolume(5, volume2);
                                // Raising from silence restarts the music; for example, from 0 one
                                // press sets 10 and starts the loop again.
                                if (!this.soundStarted) {
                                    if (this.volume > 0) {
                                        this.soundStarted = true;
                                        this.soundEnabled = true;
                                        this.playLoop(5, -1);
                                    }
                                }
                            }
                        }
                        break l1;
                    }
                    case 4: {
                        if (consumeKey(1)) {
                            // Scroll positions stay between 0 and line count minus visible rows.
                            this.helpScroll = clampIndex(this.helpScroll, 0, GameCanvas.helpLines.length - this.visibleHelpRows, 1);
                            break;
                        }
                        if (consumeKey(2)) {
                            this.helpScroll = clampIndex(this.helpScroll, 0, GameCanvas.helpLines.length - this.visibleHelpRows, 2);
                            break;
                        }
                        // Back leaves help for the pause menu; setSubState(2) keeps play frozen.
                        if (consumeKey(8192)) {
                            this.setSubState(2);
                            this.setOverlay(0);
                        }
                        break l1;
                    }
                    case 5: {
                        if (consumeKey(1)) {
                            this.aboutScroll = clampIndex(this.aboutScroll, 0, GameCanvas.aboutLines.length - this.visibleAboutRows, 1);
                            break;
                        }
                        if (consumeKey(2)) {
                            this.aboutScroll = clampIndex(this.aboutScroll, 0, GameCanvas.aboutLines.length - this.visibleAboutRows, 2);
                            break;
                        }
                        if (consumeKey(8192)) {
                            this.setSubState(2);
                            this.setOverlay(0);
                        }
                        break l1;
                    }
                    case 6: {
                        // Up and down presses are used up with no effect.
                        if (consumeKey(1) || consumeKey(2)) {
                            break;
                        }
                        // Confirm abandons the level for the main menu.
                        if (consumeKey(16) || consumeKey(4096)) {
                            this.changeState(3);
                            this.setMenuId(0);
                            break l1;
                        }
                        // Back returns to the pause menu, or to the failure screen when the
                        // confirmation was opened from there.
                        if (consumeKey(8192)) {
                            this.setOverlay(0);
                            if (this.retryRequested) {
                                this.setSubState(4);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 3: {
                // updateLogic has already advanced levelIndex on clearing, so confirm loads the
                // next level.
                if (consumeKey(4096)) {
                    this.setSubState(0);
                    this.changeState(4);
                    break;
                }
                // Back goes to the level choice page, which is loaded before the state switches to
                // the menus.
                if (consumeKey(8192)) {
                    this.setMenuId(12);
                    this.changeState(3);
                    break;
                }
                // Key 5 sends the total once, and only after all result lines are shown.
                if (this.resultStage >= 30 && consumeKey(16) && !this.scoreSent) {
                    NetworkHelper.submitScore(this.totalResult);
                    this.scoreSent = true;
                }
                return;
            }
            case 4: {
                // levelIndex is not advanced on failure, so confirm retries the same level.
                if (consumeKey(4096)) {
                    this.setSubState(0);
                    this.changeState(4);
                    break;
                }
                // Back opens the leave confirmation and flags that it came from the failure
                // screen.
                if (consumeKey(8192)) {
                    this.setSubState(2);
                    this.setOverlay(6);
                    this.retryRequested = true;
                }
                return;
            }
            case 5: {
                return;
            }
            case 6: {
                // In the dialog phase, key 5 closes the dialog through resetDialog.
                if (consumeKey(16)) {
                    this.resetDialog();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the play state by subState. Phases 0, 2 and 6 draw the world first, and the overlays
     * paint over it.
     */
    private void paintPlayScreen(final Graphics graphics) {
        graphics.setFont(GameCanvas.font);
        switch (GameCanvas.subState) {
            case 0: {
                this.paintGameWorld(graphics);
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                this.paintGameWorld(graphics);
                switch (GameCanvas.overlayId) {
                    case 0: {
                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        // The pause panel is centred, and labels sit 30 px apart from y 110,
                        // matching the rows updateInput moves through.
                        graphics.drawImage(GameCanvas.menuImages[7], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
                        for (int i = 0; i < GameCanvas.subMenuData.size; ++i) {
                            // pauseMenuLabels holds stacked 96×25 labels; the subMenuData value
                            // picks the row.
                            graphics.drawRegion(GameCanvas.pauseMenuLabels, 0, GameCanvas.subMenuData.get(i) * 25, 96, 25, 0, GameCanvas.screenWidth >> 1, 110 + i * 30, 17);
                        }
                        // The cursor from the choice images sits at x 45 beside the highlighted
                        // pause row.
                        graphics.drawImage(GameCanvas.choiceImages[1], 45, 110 + GameCanvas.menuIndex * 30, 20);
                        return;
                    }
                    case 3: {
                        this.paintSoundPage(graphics);
                        return;
                    }
                    case 4: {
                        this.paintHelpPage(graphics);
                        return;
                    }
                    case 5: {
                        graphics.setColor(0);
                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        graphics.drawImage(GameCanvas.menuImages[6], 0, 0, 20);
                        for (int j = 0; j < 2; ++j) {
                            // The about page in play draws strips of introFrames[7], a sheet of
                            // three rows, as decoration along the top and sides.
                            ImageLoader.drawRegion(graphics, 0, 0 * (GameCanvas.introFrames[7].getHeight() / 3),
                                    GameCanvas.introFrames[7].getWidth(), GameCanvas.introFrames[7].getHeight() / 3,
                                    j * (GameCanvas.screenWidth - 20) - 40, 5, 0, GameCanvas.introFrames[7]);
                            ImageLoader.drawRegion(graphics, 0, 1 * (GameCanvas.introFrames[7].getHeight() / 3),
                                    GameCanvas.introFrames[7].getWidth(), GameCanvas.introFrames[7].getHeight() / 3,
                                    j * (GameCanvas.screenWidth - 50) - 20, 100, 0, GameCanvas.introFrames[7]);
                        }
                        ImageLoader.drawRegion(graphics, 0, 0 * (GameCanvas.introFrames[7].getHeight() / 3), GameCanvas.introFrames[7].getWidth(),
                                GameCanvas.introFrames[7].getHeight() / 3, 30, 60, 0, GameCanvas.introFrames[7]);
                        ImageLoader.drawRegion(graphics, 0, 2 * (GameCanvas.introFrames[7].getHeight() / 3), GameCanvas.introFrames[7].getWidth(),
                                GameCanvas.introFrames[7].getHeight() / 3, 70, 40, 0, GameCanvas.introFrames[7]);
                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        graphics.drawImage(GameCanvas.menuImages[1], (GameCanvas.screenWidth - GameCanvas.menuImages[1].getWidth()) / 2, GameCanvas.menuImages[1]
                                .getHeight() / 4, 20);
                        // Here menuImages[0] is read as five strips, and menuIndex picks the strip
                        // drawn under the title.
                        ImageLoader.drawRegion(graphics, 0, GameCanvas.menuIndex * (GameCanvas.menuImages[0].getHeight() / 5),
                                GameCanvas.menuImages[0].getWidth(),
                                GameCanvas.menuImages[0].getHeight() / 5, (GameCanvas.screenWidth - GameCanvas.menuImages[0]
                                .getWidth()) / 2, GameCanvas.menuImages[1].getHeight()
                                / 4 + 5, 0, GameCanvas.menuImages[0]);
                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        graphics.drawImage(GameCanvas.menuImages[7], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
                        graphics.setFont(GameCanvas.font);
                        graphics.setColor(0);
                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        for (int j = 0; j < this.visibleAboutRows; ++j) {
                            graphics.drawString(GameCanvas.aboutLines[j + this.aboutScroll], 25, 75 + j * GameCanvas.font.getHeight(), 20);
                        }
                        if (blinkOn(3)) {
                            if (this.aboutScroll > 0) {
                                drawArrow(graphics, GameCanvas.screenWidth / 2, 65, 0, 16711680);
                            }
                            if (this.aboutScroll != GameCanvas.aboutLines.length - this.visibleAboutRows) {
                                drawArrow(graphics, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 55, 1, 16711680);
                            }
                        }
                        drawButtons(graphics, 0, GameCanvas.buttonImages[0], GameCanvas.buttonImages[1], GameCanvas.buttonImages[2]);
                        GameCanvas.blinkCounter++;
                        return;
                    }
                    case 6: {
                        graphics.setColor(0);
                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        graphics.setColor(16777215);
                        graphics.drawString("Вернуться в меню?", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 200, 17);
                        // Anchors 36 and 40 are BOTTOM | LEFT and BOTTOM | RIGHT, which puts Yes
                        // and No in the lower corners under the soft keys.
                        graphics.drawString("Да", 0, GameCanvas.screenHeight, 36);
                        graphics.drawString("Нет", GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 3: {
                // Result lines appear one every 5 frames as resultStage passes 0, 5, ..., 25. At
                // 30 the send prompt shows until the score has been sent.
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.drawImage(GameCanvas.menuImages[7], 0, 0, 20);
                graphics.drawImage(GameCanvas.winBadges[1], 5, GameCanvas.screenHeight - GameCanvas.winBadges[1]
                        .getHeight() - 6, 20);
                graphics.drawImage(GameCanvas.winBadges[2], GameCanvas.screenWidth - GameCanvas.winBadges[2]
                        .getWidth() - 5, GameCanvas.screenHeight - GameCanvas.winBadges[2]
                        .getHeight() - 6, 20);
                if (this.resultStage >= 0) {
                    graphics.drawString("Задача: " + this.taskScore, GameCanvas.screenWidth >> 1, 10, 17);
                }
                if (this.resultStage >= 5) {
                    graphics.drawString("Разрезаных: " + Enemy.slicedCount, GameCanvas.screenWidth >> 1, 30, 17);
                }
                if (this.resultStage >= 10) {
                    graphics.drawString("Количество пропущенных:" + Enemy.missedCount, GameCanvas.screenWidth >> 1, 50, 17);
                }
                if (this.resultStage >= 15) {
                    graphics.drawString("Количество комбо: " + this.hero.bestCombo, GameCanvas.screenWidth >> 1, 70, 17);
                }
                if (this.resultStage >= 20) {
                    graphics.drawString("Общая оценка: " + this.totalResult, GameCanvas.screenWidth >> 1, 90, 17);
                }
                if (this.resultStage >= 25) {
                    graphics.drawString("Название: " + this.resultName, GameCanvas.screenWidth >> 1, 110, 17);
                }
                if (this.resultStage >= 30 && !this.scoreSent) {
                    graphics.drawString("Отправить счет?", GameCanvas.screenWidth >> 1, 130, 17);
                    graphics.drawString("(По сети)", GameCanvas.screenWidth >> 1, 150, 17);
                    graphics.drawString("Отправить", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight, 33);
                }
                return;
            }
            case 4: {
                // Failure page: current and best scores as digits at x 150, and an image that
                // alternates between y 200 and y 230 every two frames.
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(16777215);
                graphics.drawImage(GameCanvas.menuImages[7], 0, 0, 20);
                graphics.drawImage(GameCanvas.failImages[0], 30, 40, 20);
                graphics.drawImage(GameCanvas.failImages[1], 30, 80, 20);
                graphics.drawImage(GameCanvas.failImages[3], GameCanvas.screenWidth >> 1, 150, 17);
                graphics.drawImage(GameCanvas.failImages[4], GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight - GameCanvas.failImages[4].getHeight() - 15, 17);
                if (blinkOn(2)) {
                    graphics.drawImage(GameCanvas.failImages[2], GameCanvas.screenWidth >> 1, 200, 17);
                }
                else {
                    graphics.drawImage(GameCanvas.failImages[2], GameCanvas.screenWidth + 2 >> 1, 230, 17);
                }
                drawScore(graphics, GameCanvas.score, 150, 45);
                drawScore(graphics, GameCanvas.bestScore, 150, 85);
                GameCanvas.blinkCounter++;
                // Mode 2 draws both the confirm and back buttons, matching the two keys the
                // failure phase handles.
                drawButtons(graphics, 2, GameCanvas.buttonImages[0], GameCanvas.buttonImages[1], GameCanvas.buttonImages[2]);
                return;
            }
            case 5: {
                return;
            }
            case 6: {
                this.paintGameWorld(graphics);
                break;
            }
            default:
                break;
        }
    }

    /** Moves an index one step up or down within [0, max] depending on the key. */
    private static int clampIndex(int index, final int min, final int max, final int key) {
        // The lower bound min is not read; a step down stops at 0. If max is negative, because
        // there are fewer lines than visible rows, a step down returns max.
        switch (key) {
            case 1:
            case 4: {
                index = (index > 0) ? (index - 1) : 0;
                break;
            }
            case 2:
            case 8: {
                // For example, 12 help lines with 8 visible rows give a max of 4, so down stops at
                // 4.
                index = (index < max) ? (index + 1) : max;
                break;
            }
            default:
                break;
        }
        return index;
    }

    /**
     * Shared by the main menu and in-play sound pages, with title strip 0 of menuImages[6].
     */
    private void paintSoundPage(final Graphics graphics) {
        graphics.setFont(GameCanvas.font);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(GameCanvas.menuImages[7], 0, 0, 20);
        ImageLoader.drawRegion(graphics, 0, 0, GameCanvas.menuImages[6].getWidth(), GameCanvas.menuImages[6].getHeight() / 3,
                GameCanvas.screenWidth - GameCanvas.menuImages[6].getWidth() >> 1, 40, 0, GameCanvas.menuImages[6]);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(GameCanvas.menuImages[8], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
        // The slider moves 13 px per 10 volume steps: volume 0 puts it at x 58 and volume 90 at x
        // 175.
        graphics.drawImage(GameCanvas.menuImages[9], 58 + (this.volume / 10) * 13, GameCanvas.screenHeight - 6 >> 1, 20);
        drawButtons(graphics, 0, GameCanvas.buttonImages[0], GameCanvas.buttonImages[1], GameCanvas.buttonImages[2]);
    }

    /**
     * Shared by the main menu and in-play help pages, with title strip 1.
     */
    private void paintHelpPage(final Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(GameCanvas.menuImages[7], 0, 0, 20);
        ImageLoader.drawRegion(graphics, 0, GameCanvas.menuImages[6].getHeight() / 3, GameCanvas.menuImages[6].getWidth(),
                GameCanvas.menuImages[6].getHeight() / 3, GameCanvas.screenWidth
                - GameCanvas.menuImages[6].getWidth() >> 1, 40, 0, GameCanvas.menuImages[6]);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setFont(GameCanvas.font);
        graphics.setColor(0);
        // Reads visibleHelpRows lines from helpScroll onward, so the wrapped text must have at
        // least that many lines.
        for (int i = 0; i < this.visibleHelpRows; ++i) {
            // Lines are 20 px apart from y 75 at x 25, so 8 rows end near y 215.
            graphics.drawString(GameCanvas.helpLines[i + this.helpScroll], 25, 75 + i * 20, 20);
        }
        if (blinkOn(3)) {
            if (this.helpScroll > 0) {
                drawArrow(graphics, GameCanvas.screenWidth / 2, 65, 0, 16711680);
            }
            if (this.helpScroll != GameCanvas.helpLines.length - this.visibleHelpRows) {
                drawArrow(graphics, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 80, 1, 16711680);
            }
        }
        drawButtons(graphics, 0, GameCanvas.buttonImages[0], GameCanvas.buttonImages[1], GameCanvas.buttonImages[2]);
    }

    /**
     * Draws the play world back to front: world, hero, active enemies, active effects, then the
     * combo, the floating score and the HUD on top.
     */
    private void paintGameWorld(final Graphics graphics) {
        this.worldRenderer.paint(graphics);
        this.hero.draw(graphics);
        for (int i = 0; i < GameCanvas.enemies.length; ++i) {
            if (GameCanvas.enemies[i].isActive()) {
                GameCanvas.enemies[i].draw(graphics);
            }
        }
        for (int i = 0; i < GameCanvas.effects.length; ++i) {
            if (GameCanvas.effects[i].isActive()) {
                GameCanvas.effects[i].draw(graphics);
            }
        }
        // The combo counter shows only from 2 upward, so a single hit draws no combo.
        if (this.hero.combo > 1) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.drawImage(GameCanvas.comboImages[1], 187, 75, 20);
            ImageLoader.drawDigits(graphics, String.valueOf(this.hero.combo), GameCanvas.comboImages[0]
                    .getWidth() / 10, GameCanvas.comboImages[0].getHeight(), GameCanvas.comboX,
                    GameCanvas.comboY, GameCanvas.comboImages[0], true);
        }
        // comboTimer counts painted frames. While it runs, totalScore floats 70 px above the hero,
        // turned into screen coordinates by subtracting the camera.
        if (GameCanvas.comboTimer > 0) {
            GameCanvas.comboTimer--;
            drawScore(graphics, GameCanvas.totalScore, this.hero.x - GameCanvas.cameraX, this.hero.y - 70 - GameCanvas.cameraY);
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(GameCanvas.gameImages[1], GameCanvas.screenWidth >> 1, 0, 17);
        graphics.drawImage(GameCanvas.gameImages[3], GameCanvas.screenWidth - 10 - GameCanvas.gameImages[3].getWidth(), 5, 20);
        // Clips the fill to energy / 50 of the bar width, so energy 25 shows half. At 50 or more
        // the full fill blinks every two frames.
        graphics.setClip(GameCanvas.screenWidth - 10 - GameCanvas.gameImages[3].getWidth(), 0, GameCanvas.energy * GameCanvas.gameImages[3]
                .getWidth() / 50, GameCanvas.screenHeight);
        if (GameCanvas.energy >= 50) {
            if (blinkOn(2)) {
                graphics.drawImage(GameCanvas.gameImages[4], GameCanvas.screenWidth - 10 - GameCanvas.gameImages[3].getWidth(), 5, 20);
            }
            GameCanvas.blinkCounter++;
        }
        else {
            graphics.drawImage(GameCanvas.gameImages[4], GameCanvas.screenWidth - 10 - GameCanvas.gameImages[3].getWidth(), 5, 20);
        }
        drawScore(graphics, GameCanvas.score, 40, 5);
        // Leaves a 240×100 clip and white colour set for whatever draws next with this Graphics.
        graphics.setClip(0, 0, 240, 100);
        graphics.setColor(16777215);
    }

    private static void drawScore(final Graphics graphics, final long value, final int x, final int y) {
        // Each glyph is one tenth of the strip's width. ImageLoader.drawDigits draws the value's
        // decimal digits from it.
        ImageLoader.drawDigits(graphics, String.valueOf(value), GameCanvas.gameImages[2].getWidth() / 10, GameCanvas.gameImages[2].getHeight(), x, y, GameCanvas.gameImages[2], true);
    }

    /**
     * Bottom-corner soft-key buttons, 5 px from the edges. Mode 0 draws only the right one, mode 1
     * adds image2 on the left and mode 2 adds image on the left.
     */
    private static void drawButtons(final Graphics graphics, final int mode, final Image image, final Image image2, final Image image3) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        switch (mode) {
        case 0: {
            graphics.drawImage(image3, GameCanvas.screenWidth - image3.getWidth() - 5, GameCanvas.screenHeight - image3.getHeight() - 5, 20);
            break;
        }
        case 1: {
            graphics.drawImage(image3, GameCanvas.screenWidth - image3.getWidth() - 5, GameCanvas.screenHeight - image3.getHeight() - 5, 20);
            ImageLoader.drawRegion(graphics, 0, 0, image2.getWidth(), image2.getHeight(), 5, GameCanvas.screenHeight - image2.getHeight() - 5, 0, image2);
            break;
        }
        case 2: {
            graphics.drawImage(image3, GameCanvas.screenWidth - image3.getWidth() - 5, GameCanvas.screenHeight - image3.getHeight() - 5, 20);
            ImageLoader.drawRegion(graphics, 0, 0, image.getWidth(), image.getHeight(), 5, GameCanvas.screenHeight - image.getHeight() - 5, 0, image);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Called when the canvas is hidden. It stops music channels 5 and 6, clears all keys and
     * switches to the pause screen.
     */
    protected final void hideNotify() {
        if (this.playing[6]) {
            this.stopSound(6);
        }
        if (this.playing[5]) {
            this.stopSound(5);
        }
        // Keeps the state to resume to; a second hide while already paused does not overwrite it
        // with 5.
        if (GameCanvas.screenState != 5) {
            this.lastState = GameCanvas.screenState;
        }
        // Clears all key state, so a key held when the app was hidden does not act after resuming.
        GameCanvas.pressedKeys = 0;
        GameCanvas.heldKeys = 0;
        GameCanvas.releasedKeys = 0;
        this.changeState(5);
        System.out.println("<hideNotify>");
    }

    protected final void showNotify() {
        System.out.println("<showNotify>");
    }

    /**
     * Matches only when the last mapped key equals the given key exactly; it is not a bit test. On a
     * match it clears the key, so one press is handled by at most one check per frame. In a chain
     * such as consumeKey(1) || consumeKey(4) either key works. A chain of negated calls consumes and
     * drops every listed key it gets past.
     */
    public static boolean consumeKey(final int key) {
        if (GameCanvas.pressedKeys == key) {
            GameCanvas.pressedKeys = 0;
            return true;
        }
        return false;
    }

    /**
     * True when any of the given bits is held, so a combined mask tests for either key.
     */
    public static boolean isHeld(final int keys) {
        if ((GameCanvas.heldKeys & keys) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True while a press is waiting to be consumed, whatever the key.
     */
    private static boolean hasKeyPressed() {
        if (GameCanvas.pressedKeys != 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the platform's event thread. Only the latest key is stored, so a second press before
     * the game thread polls replaces the first.
     */
    protected final void keyPressed(int keyCode) {
        try {
            GameCanvas.pressedKeys = (keyCode = mapKeyCode(keyCode));
            GameCanvas.releasedKeys |= keyCode;
            GameCanvas.heldKeys |= keyCode;
            this.inputReady = false;
        }
        catch (Exception ex) {
            System.out.println("ex  = " + ex);
        }
    }

    /**
     * Clears only the held bit.
     */
    protected final void keyReleased(final int keyCode) {
        try {
            GameCanvas.heldKeys &= (~mapKeyCode(keyCode));
            // pressedKeys is left for consumeKey, so a tap released before the game thread polls
            // still counts once.
        }
        catch (Exception ex) {}
    }

    /**
     * Maps device key codes to one bit each: the standard Canvas codes for the digit keys, * and #.
     * Codes -6 and -7 become 4096 and 8192, which every screen here treats as confirm and back.
     * Bits: 1 is key 2, 2 is key 8, 4 is key 4, 8 is key 6, 16 is key 5, 32 is key 0, 64 is key 1,
     * 128 is key 3, 256 is key 7, 512 is key 9, 1024 is *, 2048 is #.
     */
    private int mapKeyCode(final int keyCode) {
        if (keyCode == Canvas.KEY_NUM5) {
            return 16;
        }
        if (keyCode == Canvas.KEY_NUM0) {
            return 32;
        }
        if (keyCode == -6) {
            return 4096;
        }
        if (keyCode == -7) {
            return 8192;
        }
        if (keyCode == Canvas.KEY_NUM2) {
            return 1;
        }
        if (keyCode == Canvas.KEY_NUM8) {
            return 2;
        }
        if (keyCode == Canvas.KEY_NUM4) {
            return 4;
        }
        if (keyCode == Canvas.KEY_NUM6) {
            return 8;
        }
        if (keyCode == Canvas.KEY_NUM1) {
            return 64;
        }
        if (keyCode == Canvas.KEY_NUM3) {
            return 128;
        }
        if (keyCode == Canvas.KEY_NUM7) {
            return 256;
        }
        if (keyCode == Canvas.KEY_NUM9) {
            return 512;
        }
        if (keyCode == Canvas.KEY_STAR) {
            return 1024;
        }
        if (keyCode == Canvas.KEY_POUND) {
            return 2048;
        }
        // Fallback for keys with no digit code. The Canvas game actions UP, LEFT, RIGHT, DOWN and
        // FIRE map onto the same bits as keys 2, 4, 6, 8 and 5. Any other key yields 0, which
        // counts as no press.
        switch (this.getGameAction(keyCode)) {
        case Canvas.UP: {
            return 1;
        }
        case Canvas.LEFT: {
            return 4;
        }
        case Canvas.RIGHT: {
            return 8;
        }
        case Canvas.DOWN: {
            return 2;
        }
        case Canvas.FIRE: {
            return 16;
        }
        default: {
            return 0;
        }
        }
    }

    /**
     * Advances the current screen by one frame after run has handled keys, then steps the fade.
     */
    private void updateLogic() {
        switch (GameCanvas.screenState) {
            case 0: {
                LogoScreen.tick();
                break;
            }
            case 2: {
                // Shows the optional network prompt once, on the first intro frame; PromptScreen
                // then takes input and painting until it closes.
                if (!this.networkPrompted) {
                    PromptScreen.startWithListener(new String[] {
                            " ", " ", "Подключиться к сети?", "(Не обязательно!)"
                    }, 3, new NetworkListener(this));
                    this.networkPrompted = true;
                }
                // Stage 5 drops introFrames[1] in over three painted frames at animY -h - 20, -h +
                // 80 and -h + 180. For a 100 px image that is -120, -20 and 80, after which later
                // stages hold it at y 104.
                if (GameCanvas.creditsStage == 5) {
                    this.animY = -GameCanvas.introFrames[1].getHeight() + this.animStep * 100 - 20;
                    if (this.animStep < 3) {
                        this.animStep++;
                        break;
                    }
                    this.animStep = 0;
                    GameCanvas.creditsStage++;
                    this.animY = -500;
                    break;
                }
                // Stage 6 paints frameSequenceA entries 1 to 5 with animY at -50, 20, 90, 160 and
                // 230; on step 5 it drops to the shared tail that ends the stage.
                if (GameCanvas.creditsStage == 6) {
                    this.animY = -50 + this.animStep * 70;
                    if (this.animStep < 5) {
                        this.animFrame++;
                        this.animStep++;
                        break;
                    }
                    this.animFrame = 0;
                }
                else {
                    if (GameCanvas.creditsStage == 7) {
                        // Stage 7 paints frameSequenceB entries 1 and 2, then parks animY; later
                        // stages show image 10, the sequence's last frame.
                        if (this.animStep < 2) {
                            this.animFrame++;
                            this.animStep++;
                            break;
                        }
                        this.animFrame = 0;
                        this.animStep = 0;
                        GameCanvas.creditsStage++;
                        this.animY = -500;
                        break;
                    }
                    if (GameCanvas.creditsStage == 8) {
                        // Stage 8 shows introFrames[5] once at -h + 8, then later stages hold it
                        // at y 8.
                        this.animY = -GameCanvas.introFrames[5].getHeight() + this.animStep * GameCanvas.introFrames[5].getHeight() + 8;
                        if (this.animStep < 1) {
                            this.animStep++;
                            break;
                        }
                        this.animStep = 0;
                        GameCanvas.creditsStage++;
                        this.animX = -500;
                        break;
                    }
                    if (GameCanvas.creditsStage == 9) {
                        // Stage 9 slides introFrames[6] in from the left, 60 px per frame,
                        // starting at -width + 20.
                        this.animX = -GameCanvas.introFrames[6].getWidth() + this.animStep * 60 + 20;
                        if (this.animStep < 2) {
                            this.animStep++;
                            break;
                        }
                        this.animStep = 0;
                        GameCanvas.creditsStage++;
                        break;
                    }
                    if (GameCanvas.creditsStage != 10) {
                        break;
                    }
                    // Stage 10 moves the pair from x 80 to 50, then the tail sets stage 11, the
                    // final still.
                    this.animX = -this.animStep * 30 + 80;
                    if (this.animStep < 1) {
                        this.animStep++;
                        break;
                    }
                }
                this.animStep = 0;
                GameCanvas.creditsStage++;
                break;
            }
            case 4: {
                switch (GameCanvas.subState) {
                case 0: {
                    final Hero hero = this.hero;
                    // The window is set to 20 only while combo is 0, so it counts from the first
                    // step of a combo rather than the latest one. About 20 frames later, roughly
                    // 1.6 s, combo returns to 0.
                    if (hero.combo == 0) {
                        hero.combo += PhysicsEngine.comboStep;
                        hero.comboWindow = 20;
                    }
                    else if (hero.comboWindow > 0) {
                        hero.combo += PhysicsEngine.comboStep;
                    }
                    if (hero.combo > hero.bestCombo) {
                        hero.bestCombo = hero.combo;
                        System.out.println("Количество комбо: " + hero.bestCombo);
                    }
                    if (hero.comboWindow > 0) {
                        hero.comboWindow--;
                        if (hero.comboWindow <= 0) {
                            hero.combo = 0;
                            hero.comboWindow = 0;
                        }
                    }
                    switch (hero.state) {
                        case 0: {
                            if (hero.isOnGround()) {
                                // States 0 and 1 switch to animation mode 0 whenever the hero is
                                // on the ground; state 1 also moves.
                                hero.animMode = 0;
                            }
                            break;
                        }
                        case 1: {
                            if (hero.isOnGround()) {
                                hero.animMode = 0;
                            }
                            hero.move();
                            break;
                        }
                        case 2: {
                            // State 2 adds getBoost to velY each frame before moving. On reaching
                            // y 290, the ground line, the hero stops and returns to action 0.
                            hero.setVelocity(hero.velX, hero.velY + hero.getBoost());
                            hero.move();
                            if (hero.y >= 290) {
                                hero.setAction(0);
                                hero.velX = 0;
                                hero.velY = 0;
                                hero.y = 290;
                            }
                            break;
                        }
                        case 3: {
                            // State 3 adds 1 to velY per frame as gravity. Landing at 290 sets
                            // fallCounter to 40, which triggers failure once
                            // PhysicsEngine.levelEnded is set.
                            hero.move();
                            hero.velY++;
                            if (hero.isOnGround()) {
                                hero.animMode = 2;
                                hero.jumpCount = 1;
                            }
                            if (hero.y >= 290) {
                                hero.setAction(0);
                                hero.velX = 0;
                                hero.velY = 0;
                                hero.y = 290;
                                hero.canvas.fallCounter = 40;
                            }
                            break;
                        }
                        case 4: {
                            hero.move();
                            // Energy drains by 1 each frame of action 4. The action ends only when
                            // energy is spent and the hero is on the ground.
                            if (--GameCanvas.energy <= 0 && hero.isOnGround()) {
                                hero.setAction(2);
                            }
                            break;
                        }
                        case 6: {
                            // State 6 counts cooldown down by 1 per frame and returns to action 2
                            // when it reaches 0.
                            if (--hero.cooldown == 0) {
                                hero.setAction(2);
                                hero.cooldown = 0;
                            }
                            hero.move();
                            break;
                        }
                        default:
                            break;
                    }
                    // Camera follows the hero vertically
                    int shift = 0;
                    // Screen bands for the fixed 320 px height: height >> 3 << 2 = 160 (the
                    // middle), (height >> 3) * 6 = 240 and (height >> 3) * 7 = 280. step is the
                    // camera step. It is 10 while the hero is vertically still and |velY| - 1
                    // otherwise, so velY -12 gives 11.
                    final int height = GameCanvas.screenHeight;
                    final int top = GameCanvas.cameraY;
                    final int heroY = hero.y;
                    final int nextY = hero.y + hero.velY;
                    int step = 10;
                    if (hero.velY != 0) {
                        step = Math.abs(hero.velY) - 1;
                    }
                    // Vertically still: the camera moves 10 px per frame to keep the hero between
                    // 160 and 240 px from the top of the view. A negative shift moves the view up.
                    if (hero.velY == 0) {
                        if (heroY - top < height >> 3 << 2) {
                            shift = -step;
                        }
                        else if (heroY - top > (height >> 3) * 6) {
                            shift = step;
                        }
                    }
                    // While rising, the view leads the hero. For example, velY -12 gives a step of
                    // 11, and with the hero above the middle and its next position also above it,
                    // shift is -11 - 12 = -23.
                    if (hero.velY < 0) {
                        if (heroY - top < height >> 1) {
                            shift -= step;
                        }
                        if (nextY - top < height >> 1) {
                            shift += hero.velY;
                        }
                        // Rising resets the fall count, so only an unbroken descent can reach the
                        // 40 frames that fail the run.
                        hero.canvas.fallCounter = 0;
                    }
                    else if (hero.velY > 0) {
                        // While falling, the view follows only once the hero passes 280 px into
                        // the view, seven eighths of 320.
                        if (heroY - top > (height >> 3) * 7) {
                            shift += step;
                        }
                        if (nextY - top > (height >> 3) * 7) {
                            shift += hero.velY;
                        }
                        hero.canvas.fallCounter++;
                    }
                    GameCanvas.cameraY += shift;
                    if (GameCanvas.cameraX <= 0) {
                        GameCanvas.cameraX = 0;
                    }
                    // The view never goes below the ground: any positive cameraY is pulled back to
                    // 0.
                    if (GameCanvas.cameraY >= 0) {
                        GameCanvas.cameraY = 0;
                    }
                    // The engine runs after the hero has moved and the camera has shifted, and
                    // spawning then measures gaps against the new camera.
                    GameCanvas.gameLogic.update(hero);
                    this.spawnEnemy();
                    // elapsed advances only while the engine is counting, and wraps to 0 after
                    // passing 100.
                    if (PhysicsEngine.counting) {
                        PhysicsEngine.elapsed += 1;
                    }
                    if (PhysicsEngine.elapsed > 100) {
                        PhysicsEngine.elapsed = 0;
                    }
                    // Enemies below the view are freed before the update loop, so freed slots are
                    // not updated this frame.
                    despawnEnemies();
                    for (int i = 0; i < GameCanvas.enemies.length; ++i) {
                        if (GameCanvas.enemies[i].isActive()) {
                            GameCanvas.enemies[i].update();
                        }
                    }
                    // Clearing a level advances levelIndex, wrapping from 5 to 0, and unlocks the
                    // next choice row. For example, with choiceCount 1, clearing level 0 makes
                    // levelIndex 1, so choiceCount becomes 2.
                    if (GameCanvas.levelTimer > this.levelScoreTargets[GameCanvas.levelIndex]) {
                        if (GameCanvas.levelIndex < 5) {
                            GameCanvas.levelIndex++;
                            if (GameCanvas.choiceCount == GameCanvas.levelIndex) {
                                GameCanvas.choiceCount++;
                            }
                        }
                        else {
                            GameCanvas.levelIndex = 0;
                        }
                        GameCanvas.levelTimer = 0;
                        this.setSubState(3);
                    }
                    // Failure needs both the engine's end flag and 40 frames of falling or a hard
                    // landing; bestScore takes the score on a tie too.
                    if (PhysicsEngine.levelEnded && this.fallCounter >= 40) {
                        this.setSubState(4);
                        if (GameCanvas.bestScore <= GameCanvas.score) {
                            GameCanvas.bestScore = GameCanvas.score;
                        }
                    }
                    break;
                }
                case 3: {
                    // Runs once per results screen. levelIndex already points past the cleared
                    // level, so index - 1 is the cleared level, and 0 means level 5 with factor 6.
                    if (this.resultStage == 0) {
                        int factor;
                        if (GameCanvas.levelIndex == 0) {
                            this.taskScore = this.levelScoreTargets[this.levelScoreTargets.length - 1];
                            factor = this.levelScoreTargets.length;
                        }
                        else {
                            this.taskScore = this.levelScoreTargets[GameCanvas.levelIndex - 1];
                            factor = GameCanvas.levelIndex;
                        }
                        // Example: after clearing level 0, levelIndex is 1, so taskScore is 10000
                        // with factor 1. With 20 sliced, 5 missed and a best combo of 3, that
                        // gives 20 * 61 = 1220, 5 * 31 = 155 and 3 * 501 = 1503, for a total of
                        // 12568 in the lowest band.
                        this.slicedScore = Enemy.slicedCount * (factor * 61);
                        this.missedScore = Enemy.missedCount * (factor * 31);
                        this.comboScore = this.hero.bestCombo * (factor * 501);
                        this.totalResult = this.taskScore + this.slicedScore - this.missedScore + this.comboScore;
                        int result;
                        // Rank bands run in steps of 15000 from 45000, the last from 120000 on.
                        if ((result = this.totalResult) < 45000) {
                            this.resultName = "Ся";
                        }
                        else if (result >= 45000 && result < 60000) {
                            this.resultName = "Медведь";
                        }
                        else if (result >= 60000 && result < 75000) {
                            this.resultName = "Медведь Шан";
                        }
                        else if (result >= 75000 && result < 90000) {
                            this.resultName = "Люди положить вверх с";
                        }
                        else if (result >= 90000 && result < 105000) {
                            this.resultName = "Медведь";
                        }
                        else if (result >= 105000 && result < 120000) {
                            this.resultName = "День";
                        }
                        else if (result >= 120000) {
                            this.resultName = "Тень";
                        }
                        else {
                            this.resultName = "Джон Доу";
                        }
                    }
                    // Stops at 30, when every line and the send prompt are shown.
                    if (this.resultStage < 30) {
                        this.resultStage++;
                    }
                    break;
                }
                default:
                    break;
                }
                break;
            }
            case 6: {
                this.tickLoading();
                break;
            }
            default:
                break;
        }
        // Steps the fade by 20 per frame toward 0 or 255. Falling from 255 takes 13 frames, 255,
        // 235, ..., 15, before -5 is clamped to 0; then any pending fadeNextState is entered and
        // cleared.
        int fadeSpeed = 20;
        switch (GameCanvas.fadeDirection) {
        case 0: {
            if ((GameCanvas.fadeValue -= fadeSpeed) <= 0) {
                if (GameCanvas.fadeNextState >= 0) {
                    this.changeState(GameCanvas.fadeNextState);
                    GameCanvas.fadeNextState = -1;
                }
                fadeSpeed = 0;
                GameCanvas.fadeValue = 0;
                break;
            }
            break;
        }
        case 1: {
            if ((GameCanvas.fadeValue += fadeSpeed) >= 255) {
                if (GameCanvas.fadeNextState >= 0) {
                    this.changeState(GameCanvas.fadeNextState);
                    GameCanvas.fadeNextState = -1;
                }
                fadeSpeed = 0;
                GameCanvas.fadeValue = 255;
                break;
            }
            break;
        }
        default:
            break;
        }
    }

    protected final void paint(final Graphics graphics) {
        // An active prompt replaces the whole screen, matching run, which then sends all keys to
        // the prompt.
        if (PromptScreen.active) {
            PromptScreen.paintPrompt(graphics);
            return;
        }
        switch (GameCanvas.screenState) {
        case 0: {
            LogoScreen.paint(graphics);
            return;
        }
        case 1: {
            graphics.setColor(0);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Sound choice page: a centred image near the top, and two images in the bottom-left
            // and bottom-right corners for the two soft keys.
            graphics.drawImage(GameCanvas.soundImages[1], GameCanvas.screenWidth >> 1, 50, 3);
            graphics.drawImage(GameCanvas.soundImages[2], 0, GameCanvas.screenHeight - GameCanvas.soundImages[2].getHeight(), 20);
            graphics.drawImage(GameCanvas.soundImages[0], GameCanvas.screenWidth
                    - GameCanvas.soundImages[0].getWidth(), GameCanvas.screenHeight
                    - GameCanvas.soundImages[0].getHeight(), 20);
            return;
        }
        case 2: {
            graphics.setColor(0);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Intro layers build up by stage: each image is drawn sliding in on its own stage and
            // at a fixed spot on every later stage.
            if (GameCanvas.creditsStage == 5) {
                graphics.drawImage(GameCanvas.introFrames[1], GameCanvas.screenWidth >> 1, this.animY, 17);
            }
            else if (GameCanvas.creditsStage > 5) {
                graphics.drawImage(GameCanvas.introFrames[1], GameCanvas.screenWidth >> 1, 104, 17);
            }
            if (GameCanvas.creditsStage == 7) {
                graphics.drawImage(GameCanvas.introFrames[this.frameSequenceB[this.animFrame]], GameCanvas.screenWidth >> 1, 120, 17);
            }
            else if (GameCanvas.creditsStage > 7) {
                graphics.drawImage(GameCanvas.introFrames[10], GameCanvas.screenWidth >> 1, 120, 17);
            }
            if (GameCanvas.creditsStage == 6) {
                graphics.drawImage(GameCanvas.introFrames[this.frameSequenceA[this.animFrame]], GameCanvas.screenWidth >> 1, this.animY, 17);
            }
            else if (GameCanvas.creditsStage > 6) {
                graphics.drawImage(GameCanvas.introFrames[this.frameSequenceA[6]], GameCanvas.screenWidth >> 1, 208, 17);
            }
            if (GameCanvas.creditsStage == 8) {
                graphics.drawImage(GameCanvas.introFrames[5], GameCanvas.screenWidth >> 1, this.animY, 17);
            }
            else if (GameCanvas.creditsStage > 8) {
                graphics.drawImage(GameCanvas.introFrames[5], GameCanvas.screenWidth >> 1, 8, 17);
            }
            if (GameCanvas.creditsStage == 9) {
                graphics.drawImage(GameCanvas.introFrames[6], this.animX, 68, 20);
            }
            if (GameCanvas.creditsStage == 10) {
                graphics.drawImage(GameCanvas.introFrames[7], this.animX + 115, 81, 20);
                graphics.drawImage(GameCanvas.introFrames[6], this.animX, 68, 20);
            }
            else if (GameCanvas.creditsStage > 10) {
                graphics.drawImage(GameCanvas.introFrames[7], GameCanvas.screenWidth - GameCanvas.introFrames[7].getWidth(), 81, 20);
                graphics.drawImage(GameCanvas.introFrames[6], GameCanvas.screenWidth >> 1, 68, 17);
                // The final still blinks introFrames[0] near the bottom, 5 frames on and 5 off.
                if (blinkOn(5)) {
                    graphics.drawImage(GameCanvas.introFrames[0], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 30, 17);
                }
            }
            GameCanvas.blinkCounter++;
            for (int i = 0; i < GameCanvas.effects.length; ++i) {
                if (GameCanvas.effects[i].isActive()) {
                    GameCanvas.effects[i].draw(graphics);
                }
            }
            return;
        }
        case 3: {
            this.paintMenuScreen(graphics);
            return;
        }
        case 4: {
            this.paintPlayScreen(graphics);
            return;
        }
        case 5: {
            graphics.setColor(0);
            // Pause screen: the fill does not reset the clip, and any key resumes, handled in run.
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(16777215);
            graphics.drawString("Пауза", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 17);
            graphics.drawString("Нажмите любую клавишу", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + 30, 17);
            return;
        }
        case 6: {
            try {
                graphics.setFont(GameCanvas.font);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Loading screen: a tip image, the target score of levelIndex as digits at y 80,
                // and a bar of up to six 40 px segments along the bottom.
                graphics.drawImage(GameCanvas.tipImages[0], GameCanvas.screenWidth >> 1, 40, 17);
                ImageLoader.drawDigits(graphics, String.valueOf(this.levelScoreTargets[GameCanvas.levelIndex]), GameCanvas.tipImages[1]
                        .getWidth() / 10, GameCanvas.tipImages[1].getHeight(), GameCanvas.screenWidth >> 1, 80, GameCanvas.tipImages[1], true);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                for (int i = 0; i < GameCanvas.loadingFrame; ++i) {
                    graphics.drawImage(GameCanvas.loadingImage, i * 40, GameCanvas.screenHeight - 40, 20);
                }
                // loadingFrame advances on each paint, so the bar fills over six frames and holds
                // at six.
                if (++GameCanvas.loadingFrame > 6) {
                    GameCanvas.loadingFrame = 6;
                }
                return;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                break;
            }
        }
        default:
            break;
        }
    }

    /**
     * Game loop on its own thread. Each pass handles keys for the screen, calls updateLogic, then
     * repaints and waits for the paint before pacing the frame.
     */
    public final void run() {
        while (GameCanvas.running) {
            try {
                final long frameStart = System.currentTimeMillis();
                // While a prompt is open it gets the latest key and the key is cleared, so no
                // screen behind it reacts.
                if (PromptScreen.active) {
                    PromptScreen.onKey(GameCanvas.pressedKeys);
                    GameCanvas.pressedKeys = 0;
                }
                else {
                    switch (GameCanvas.screenState) {
                        case 0: {
                            LogoScreen.update();
                            break;
                        }
                        case 1: {
                            // Confirm or key 5 turns sound on and starts the music loop. Back
                            // turns sound off with volume 0. Both go on to the intro.
                            if (consumeKey(4096) || consumeKey(16)) {
                                this.soundStarted = true;
                                this.soundEnabled = true;
                                this.playLoop(5, -1);
                                this.changeState(2);
                                break;
                            }
                            if (consumeKey(8192)) {
                                this.soundStarted = false;
                                this.soundEnabled = false;
                                this.volume = 0;
                                this.changeState(2);
                            }
                            break;
                        }
                        case 2: {
                            // On the final intro still any key opens the main menu, and that key
                            // is used up so the menu does not act on it.
                            if (GameCanvas.creditsStage == 11 && hasKeyPressed()) {
                                this.changeState(3);
                                this.setMenuId(0);
                                GameCanvas.pressedKeys = 0;
                                GameCanvas.creditsStage = 11;
                            }
                            break;
                        }
                        case 3: {
                            switch (GameCanvas.menuId) {
                                case 0: {
                                    if (consumeKey(1) || consumeKey(4)) {
                                        GameCanvas.menuIndex = ((GameCanvas.menuIndex != 0) ? (GameCanvas.menuIndex - 1) : (GameCanvas.mainMenuData.size - 1));
                                        break;
                                    }
                                    if (consumeKey(2) || consumeKey(8)) {
                                        GameCanvas.menuIndex = ((GameCanvas.menuIndex != GameCanvas.mainMenuData.size - 1) ? (GameCanvas.menuIndex + 1) : 0);
                                        break;
                                    }
                                    if (consumeKey(4096) || consumeKey(16)) {
                                        switch (GameCanvas.mainMenuData.get(GameCanvas.menuIndex)) {
                                            case 0: {
                                                this.setMenuId(12);
                                                break;
                                            }
                                            case 1: {
                                                // The first connect request shows the network
                                                // prompt; once NetworkHelper.connecting is set,
                                                // confirm connects directly.
                                                if (!NetworkHelper.connecting) {
                                                    PromptScreen.startWithListener(new String[] {
                                                            " ", " ", "Подключиться к сети?", "(Не обязательно!)"
                                                    }, 3, new ConnectListener(this));
                                                    break;
                                                }
                                                NetworkHelper.connect(MyMIDlet.midlet);
                                                break;
                                            }
                                            case 2: {
                                                if (!NetworkHelper.connecting) {
                                                    PromptScreen.startWithListener(new String[] {
                                                            " ", " ", "Подключиться к сети?", "(Не обязательно!)"
                                                    }, 3, new SyncListener(this));
                                                    break;
                                                }
                                                NetworkHelper.sync(MyMIDlet.midlet);
                                                break;
                                            }
                                            case 3: {
                                                this.setMenuId(13);
                                                break;
                                            }
                                            case 4: {
                                                this.setMenuId(3);
                                                break;
                                            }
                                            case 5: {
                                                this.setMenuId(4);
                                                break;
                                            }
                                            case 6: {
                                                this.setMenuId(5);
                                                break;
                                            }
                                            case 7: {
                                                this.setMenuId(6);
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    if (consumeKey(1)) {
                                        // Page 1 has three rows, 0 to 2, wrapping at both ends.
                                        GameCanvas.menuIndex = ((GameCanvas.menuIndex != 0) ? (GameCanvas.menuIndex - 1) : 2);
                                        break;
                                    }
                                    if (consumeKey(2)) {
                                        GameCanvas.menuIndex = ((GameCanvas.menuIndex != 2) ? (GameCanvas.menuIndex + 1) : 0);
                                        break;
                                    }
                                    // Back is used up here with no effect.
                                    if (!consumeKey(4096) && !consumeKey(16)) {
                                        consumeKey(8192);
                                        break;
                                    }
                                    switch (GameCanvas.menuIndex) {
                                        case 0: {
                                            this.setSubState(0);
                                            this.changeState(4);
                                            break;
                                        }
                                        case 1: {
                                            // The second row starts play only when
                                            // AudioManager.load returns true.
                                            if (AudioManager.load()) {
                                                this.setSubState(0);
                                                this.changeState(4);
                                            }
                                            break;
                                        }
                                        case 2: {
                                            this.setMenuId(0);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                case 3: {
                                    if (consumeKey(8192)) {
                                        this.setMenuId(0);
                                        break;
                                    }
                                    if (!consumeKey(4096) && !consumeKey(16) && !consumeKey(1) && !consumeKey(2)) {
                                        if (consumeKey(4)) {
                                            int volume = this.volume;
                                            volume -= 10;
                                            this.setVolume(5, volume);
                                            if (this.volume <= 0) {
                                                this.soundEnabled = false;
                                                this.soundStarted = false;
                                                this.stopSound(5);
                                            }
                                        }
                                        else if (consumeKey(8)) {
                                            int volume2 = this.volume;
                                            volume2 += 10;
                                            this.setVolume(5, volume2);
                                            if (!this.soundStarted) {
                                                if (this.volume > 0) {
                                                    this.soundStarted = true;
                                                    this.soundEnabled = true;
                                                    this.playLoop(5, -1);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 4: {
                                    if (consumeKey(1)) {
                                        this.helpScroll = clampIndex(this.helpScroll, 0, GameCanvas.helpLines.length - this.visibleHelpRows, 1);
                                        break;
                                    }
                                    if (consumeKey(2)) {
                                        this.helpScroll = clampIndex(this.helpScroll, 0, GameCanvas.helpLines.length - this.visibleHelpRows, 2);
                                        break;
                                    }
                                    if (consumeKey(8192)) {
                                        this.setMenuId(0);
                                    }
                                    break;
                                }
                                case 5: {
                                    if (consumeKey(1)) {
                                        this.aboutScroll = clampIndex(this.aboutScroll, 0, GameCanvas.aboutLines.length - this.visibleAboutRows, 1);
                                        break;
                                    }
                                    if (consumeKey(2)) {
                                        this.aboutScroll = clampIndex(this.aboutScroll, 0, GameCanvas.aboutLines.length - this.visibleAboutRows, 2);
                                        break;
                                    }
                                    if (consumeKey(8192)) {
                                        this.setMenuId(0);
                                    }
                                    break;
                                }
                                case 6: {
                                    // On the second exit step, confirm opens the website and
                                    // exits, while back exits without it. On the first step,
                                    // confirm advances to the second step and back returns to the
                                    // main menu.
                                    if (GameCanvas.confirmingExit) {
                                        if (!consumeKey(4096) && !consumeKey(16)) {
                                            if (consumeKey(8192)) {
                                                this.stopSound(5);
                                                MyMIDlet.midlet.exitApp();
                                            }
                                            break;
                                        }
                                        this.stopSound(5);
                                        openWebsite();
                                        MyMIDlet.midlet.exitApp();
                                        break;
                                    }
                                    if (!consumeKey(4096) && !consumeKey(16)) {
                                        if (consumeKey(8192)) {
                                            this.setMenuId(0);
                                            GameCanvas.confirmingExit = false;
                                        }
                                        break;
                                    }
                                    this.stopSound(0);
                                    GameCanvas.confirmingExit = true;
                                    break;
                                }
                                case 8: {
                                    if (consumeKey(8192)) {
                                        this.setMenuId(7);
                                    }
                                    break;
                                }
                                case 12: {
                                    if (consumeKey(1)) {
                                        // Wraps within the unlocked rows; with 3 unlocked, up from
                                        // row 0 goes to row 2.
                                        this.selectedChoice = ((this.selectedChoice != 0) ? (this.selectedChoice - 1) : (GameCanvas.choiceCount - 1));
                                        break;
                                    }
                                    if (consumeKey(2)) {
                                        this.selectedChoice = ((this.selectedChoice != GameCanvas.choiceCount - 1) ? (this.selectedChoice + 1) : 0);
                                        break;
                                    }
                                    if (consumeKey(8192)) {
                                        this.setMenuId(0);
                                        break;
                                    }
                                    if (!consumeKey(4096) && !consumeKey(16)) {
                                        break;
                                    }
                                    // The chosen row becomes the level, and play starts through
                                    // the loader.
                                    GameCanvas.levelIndex = this.selectedChoice;
                                    this.changeState(4);
                                    this.setSubState(0);
                                    break;
                                }
                                case 13: {
                                    if (!consumeKey(4096) && !consumeKey(16)) {
                                        if (consumeKey(8192)) {
                                            this.setMenuId(0);
                                        }
                                        break;
                                    }
                                    this.stopSound(0);
                                    openWebsite();
                                    MyMIDlet.midlet.exitApp();
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        case 4: {
                            this.updateInput();
                            break;
                        }
                        case 5: {
                            if (hasKeyPressed()) {
                                // The resuming key is used up here, as at the credits' last still.
                                GameCanvas.pressedKeys = 0;
                                if (this.soundStarted) {
                                    this.playLoop(5, -1);
                                }
                                // Play is resumed by setting the state directly. changeState(4)
                                // would start the loader and reset the level. Other screens go
                                // through changeState, which reloads what the pause dropped.
                                if (this.lastState == 4) {
                                    GameCanvas.screenState = 4;
                                    break;
                                }
                                this.changeState(this.lastState);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                this.updateLogic();
                // serviceRepaints blocks until the paint has run, so a frame's update and its
                // drawing do not overlap.
                this.repaint();
                this.serviceRepaints();
                if (++GameCanvas.frameCounter > 10000) {
                    GameCanvas.frameCounter = 0;
                }
                // Frame pacing: a 30 ms frame sleeps 50 ms to make 80, and a frame of 80 ms or
                // more still sleeps 1 ms.
                final long elapsed = System.currentTimeMillis() - frameStart;
                Thread.yield();
                if (elapsed < 80L) {
                    Thread.sleep(80L - elapsed);
                }
                else {
                    Thread.sleep(1L);
                }
            }
            catch (Exception ex) {
                // An exception ends only the current frame; the loop carries on with the next one.
                ex.printStackTrace();
            }
            this.inputReady = true;
        }
    }

    /**
     * Returns the first slot whose slotId is -1, or -1 when none is free. Every entry must already
     * hold an object.
     */
    static int findFreeSlot(final Actor[] slots) {
        for (int i = 0; i < slots.length; ++i) {
            if (slots[i].slotId == -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets dialogResult to -1 whichever branch runs. progress only tags the log line when an
     * exception is printed.
     */
    private void resetDialog() {
        int progress = 0;
        try {
            if (0 <= 0 * (GameCanvas.resetCounter + 1)) {
                GameCanvas.dialogResult = -1;
            }
            else {
                GameCanvas.dialogResult = -1;
            }
            progress = 1;
        }
        catch (Exception ex) {
            System.out.println("dialog  error = " + ex + progress);
        }
    }

    /** Splits text into lines that fit the given pixel width, honouring explicit line breaks. */
    static String[] wrapText(final String text, final Font font, final int width) {
        // An empty string gives an empty result. A line is cut at a newline when the text before it
        // fits. Otherwise the cut is the longest prefix within width pixels, found by stepping one
        // character at a time from the previous line's length. One newline left at the start of
        // the remainder is dropped. If any step throws, the lines gathered so far are returned.
        // Callers pass screenWidth - 40, for example 200 px on a 240 px screen.
        final Vector<String> lines = new Vector<String>();
        String rest = text;
        int lastLength = 1;
        try {
            while (!rest.equals("")) {
                int i;
                // A newline at index 0 skips the width test and gives an empty line; the check
                // further down then drops that newline.
                if ((i = rest.indexOf("\n")) > 0 && font.stringWidth(rest.substring(0, i)) > width) {
                    i = -1;
                }
                if (i == -1) {
                    // A remainder shorter than the previous line's length is taken whole without
                    // measuring it.
                    if (lastLength > rest.length()) {
                        i = rest.length();
                    }
                    else {
                        i = lastLength;
                        // Starting from the previous length, the step is -1 when that prefix is
                        // too wide and +1 when it fits. The loop stops where the prefix fits and
                        // one more character would not, or at the end of the text.
                        final int step = (font.stringWidth(rest.substring(0, i)) > width) ? -1 : 1;
                        if (i < rest.length()) {
                            while ((font.stringWidth(rest.substring(0, i)) > width
                                    || font.stringWidth(rest.substring(0, i + 1)) <= width)
                                    && (i += step) != rest.length()) {}
                        }
                    }
                }
                lastLength = i;
                lines.addElement(rest.substring(0, i));
                if (i == rest.length()) {
                    rest = "";
                    continue;
                }
                if ((rest = rest.substring(i)).substring(0, 1).equals("\n")) {
                    rest = rest.substring(1);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Shared blink clock. blinkCounter cycles through 0 to 2 * period - 1, and the result is true
     * for the first period values. With period 3 that is 3 frames on and 3 off, 240 ms each.
     * Callers advance blinkCounter once per frame. Calls with different periods on one frame wrap
     * it at different points.
     */
    private static boolean blinkOn(final int period) {
        if (GameCanvas.blinkCounter >= period << 1) {
            GameCanvas.blinkCounter = 0;
        }
        if (GameCanvas.blinkCounter / period % 2 == 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws a three-line triangle of the given colour with its tip at (x, y). Direction 0 points
     * up, 1 down, 2 left and 3 right. 16711680 is 0xFF0000, red. It tests blinkOn(3) again, so it
     * draws only when that test also passes.
     */
    private static void drawArrow(final Graphics graphics, final int x, final int y, final int direction, final int color) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(color);
        if (blinkOn(3)) {
            switch (direction) {
                case 0: {
                    for (int i = 0; i < 3; ++i) {
                        graphics.drawLine(x - i, y + i, x + i, y + i);
                    }
                    return;
                }
                case 1: {
                    for (int i = 0; i < 3; ++i) {
                        graphics.drawLine(x - i, y - i, x + i, y - i);
                    }
                    return;
                }
                case 2: {
                    for (int i = 0; i < 3; ++i) {
                        graphics.drawLine(x + i, y - i, x + i, y + i);
                    }
                    return;
                }
                case 3: {
                    for (int i = 0; i < 3; ++i) {
                        graphics.drawLine(x - i, y - i, x - i, y + i);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Creates each player once, in MMAPI order: realize, then fetch its VolumeControl, which needs
     * a realized player, then prefetch and set the level. Effects 0 and 1 reset the shared volume
     * to 20, and the music takes the volume as it then stands. Any failure skips the remaining
     * loads and is only printed.
     */
    public final void loadSounds() {
        try {
            if (this.players[0] == null) {
                this.players[0] = Manager.createPlayer(this.getClass().getResourceAsStream("/music/effect0"), "audio/x-wav");
                this.players[0].realize();
                this.volumes[0] = (VolumeControl) this.players[0].getControl("VolumeControl");
                this.players[0].prefetch();
                this.volume = 20;
                this.setVolume(0, this.volume);
            }
            if (this.players[1] == null) {
                this.players[1] = Manager.createPlayer(this.getClass().getResourceAsStream("/music/effect1"), "audio/x-wav");
                this.players[1].realize();
                this.volumes[1] = (VolumeControl) this.players[1].getControl("VolumeControl");
                this.players[1].prefetch();
                this.volume = 20;
                this.setVolume(1, this.volume);
            }
            if (this.players[5] == null) {
                this.players[5] = Manager.createPlayer(this.getClass().getResourceAsStream("/music/game.mid"), "audio/midi");
                this.players[5].realize();
                this.volumes[5] = (VolumeControl) this.players[5].getControl("VolumeControl");
                this.players[5].prefetch();
                this.setVolume(5, this.volume);
            }
        }
        catch (Exception ex) {
            System.out.println("load music = " + ex);
        }
    }

    /**
     * Always drives the music channel 5, whatever channel it is given. A running track is not
     * restarted. In MMAPI a loop count of -1 loops forever.
     */
    public final void playLoop(final int channel, final int loopCount) {
        if (this.players[5] != null && this.players[5].getState() != Player.STARTED) {
            this.players[5].setLoopCount(loopCount);
            try {
                this.players[5].prefetch();
                this.players[5].start();
                this.playing[5] = true;
            }
            catch (MediaException ex) {
                System.err.println("music err: " + ex + " " + 5);
            }
        }
    }

    /**
     * Plays a channel once, and only when sound is enabled and the player exists. A sound that is
     * still running is not restarted.
     */
    public final void playOnce(final int channel, final int n2) {
        if (!this.soundEnabled) {
            return;
        }
        if (this.players[channel] != null && this.players[channel].getState() != Player.STARTED) {
            this.players[channel].setLoopCount(1);
            try {
                this.players[channel].prefetch();
                this.players[channel].start();
                this.playing[channel] = true;
            }
            catch (MediaException ex) {
                System.err.println("music err: " + ex + " " + channel);
            }
        }
    }

    /**
     * Acts only on a started player. If stop throws, the playing flag keeps its value.
     */
    private void stopSound(final int channel) {
        if (this.players[channel] != null && this.players[channel].getState() == Player.STARTED) {
            try {
                this.players[channel].stop();
                this.playing[channel] = false;
            }
            catch (MediaException ex) {}
        }
    }

    /**
     * Clamps the level to 0–90 (VolumeControl accepts 0–100). The shared volume field changes only
     * when that channel has a control, so it holds the last level actually applied.
     */
    public final void setVolume(final int channel, int volume) {
        try {
            if (volume < 0) {
                volume = 0;
            }
            else if (volume >= 90) {
                volume = 90;
            }
            if (this.volumes[channel] != null) {
                this.volumes[channel].setLevel(volume);
                this.volume = volume;
            }
        }
        catch (Exception ex) {
            System.out.println("setVolume " + ex);
        }
    }

    public final int getVolume() {
        return this.volume;
    }

    /**
     * Asks the platform to open the game's web address. Failure is printed, and the callers exit
     * right after anyway.
     */
    private static void openWebsite() {
        try {
            MyMIDlet.midlet.platformRequest("http://forum.games.example");
        }
        catch (ConnectionNotFoundException ex) {
            System.out.println("Ошибка! " + ex);
        }
    }
}
