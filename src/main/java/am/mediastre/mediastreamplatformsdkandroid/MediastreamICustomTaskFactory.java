package am.mediastre.mediastreamplatformsdkandroid;

import java.util.TimerTask;

/**
 * Gives MediastreamCustomTimer a fresh task each time it starts, since a TimerTask runs on one
 * Timer only.
 */
public interface MediastreamICustomTaskFactory {
    /**
     * Must return a new, unscheduled task on every call; Timer throws IllegalStateException for a
     * task it has already scheduled.
     */
    TimerTask getNewTask();
}
