package im.dart.boot.common.util;

import java.util.concurrent.Callable;

public class Runner {

    /**
     * Runs the task and returns its result, or null when it throws.
     */
    public static <T> T safeRun(Callable<T> task) {
        try {
            return task.call();
        } catch (Exception e) {
            return null;
        }
    }
}
