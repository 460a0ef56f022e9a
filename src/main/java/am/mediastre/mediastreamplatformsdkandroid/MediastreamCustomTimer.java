/*
 * Keeps at most one java.util.Timer: startTimer swaps in a new one that runs a fresh factory task
 * at once, and endTimer cancels it. Both lock the instance, so the swap happens as one step.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import java.util.Timer;

/**
 * Runs a task from its factory at once and, when repeating, every second after, until endTimer.
 */
public class MediastreamCustomTimer {
    private static final long PERIOD_MS = 1000;
    private final MediastreamICustomTaskFactory taskFactory;
    private final boolean repeat;
    private Timer timer;

    public MediastreamCustomTimer(MediastreamICustomTaskFactory taskFactory, boolean repeat) {
        this.taskFactory = taskFactory;
        this.repeat = repeat;
    }

    public synchronized void startTimer() {
        // Cancels the previous timer first, or its task would go on running beside the new one.
        endTimer();
        timer = new Timer();
        if (repeat) {
            timer.schedule(taskFactory.getNewTask(), 0, PERIOD_MS);
        } else {
            timer.schedule(taskFactory.getNewTask(), 0);
        }
    }

    public synchronized void endTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
