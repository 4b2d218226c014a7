package app.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread on one shared pool.
 */
public final class Background {
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    private Background() {
    }

    public static void execute(Runnable task) {
        pool.execute(task);
    }
}
