/*
 * Runs background tasks on one fixed pool sized to the processor count; shutdown stops the pool
 * only after execute has submitted a task.
 */
package com.ixsaren.filegui.system;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncRunner {

    private static boolean used = false;

    private static final ExecutorService executor =
            Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    public static void shutdown() {
        if (used) {
            executor.shutdown();
        }
    }

    public static void execute(Runnable runnable) {
        executor.submit(runnable);
        used = true;
    }
}
