package unnamed;

/**
 * Prepares a round off the game thread while the loading screen shows: clears the round's
 * counters and loads the level background. GameCanvas sets loading and loadTarget before starting
 * it and builds loadTarget once loading is false.
 */
public final class LoaderThread implements Runnable {
    static boolean loading;
    static int loadTarget;
    private GameCanvas canvas;

    public LoaderThread(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        this.canvas.resetStats();
        PhysicsEngine.top = 290;
        WorldRenderer.background = ImageLoader.load("/game/bg" + (GameCanvas.levelIndex % 3) + ".png");
        loading = false;
    }
}
