import java.util.TimerTask;

public class FrameTimerTask extends TimerTask {
    public PoolMIDlet midlet;
    public int nextFrameTime;

    public FrameTimerTask(PoolMIDlet midlet) {
        this.midlet = midlet;
    }

    // Runs game ticks in fixed 67 ms steps until caught up, then renders one frame.
    public final synchronized void run() {
        int currentTime = (int)System.currentTimeMillis();
        // Zero marks the first run, which ticks once and starts the clock. Later runs catch up in
        // 67 ms steps, so running 200 ms late gives two ticks.
        for (; nextFrameTime == 0 || currentTime - nextFrameTime >= 67;) {
            midlet.gameTick();
            if (nextFrameTime == 0) {
                nextFrameTime = (int)System.currentTimeMillis();
            } else
                nextFrameTime += 67;
        }
        midlet.canvas.renderFrame();
    }

}
