/*
 * Every task goes through a shared pool of four daemon threads. Each task is wrapped so that, when
 * its delay ends, it checks the paused flag under the waiting list's lock and either parks itself
 * or runs. resume clears the flag and resubmits parked tasks at once, in the order they were
 * parked. pause affects only tasks whose delay ends later, not tasks already running.
 */
package unnamed;

import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on background threads after a delay. While the app is paused (no activity resumed),
 * a task whose delay has run out waits, and all waiting tasks run when the app resumes.
 */
public final class TaskScheduler {
    private static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4, new ThreadFactory() {
        @Override
        public final Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "TaskScheduler");
            // Daemon threads do not keep the JVM alive for tasks still pending.
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final ArrayList waiting = new ArrayList();
    private static boolean paused = false;

    public static void schedule(final Runnable task, long delayMs) {
        executor.schedule(new Runnable() {
            @Override
            public final void run() {
                synchronized (waiting) {
                    if (paused) {
                        waiting.add(task);
                        return;
                    }
                }
                // Runs outside the lock, so a long task never blocks pause, resume or another
                // task's check.
                task.run();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    public static void pause() {
        synchronized (waiting) {
            paused = true;
        }
    }

    public static void resume() {
        synchronized (waiting) {
            paused = false;
            for (Object task : waiting) {
                executor.execute((Runnable) task);
            }
            waiting.clear();
        }
    }
}
