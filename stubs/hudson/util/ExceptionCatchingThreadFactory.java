// Stand-in for the Jenkins API: logs what a thread of another factory throws.
package hudson.util;

import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps another factory so uncaught exceptions are logged as warnings.
 */
public class ExceptionCatchingThreadFactory implements ThreadFactory {
    private static final Logger LOGGER = Logger.getLogger(ExceptionCatchingThreadFactory.class.getName());
    private final ThreadFactory core;

    public ExceptionCatchingThreadFactory(ThreadFactory core) {
        this.core = core;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = core.newThread(r);
        t.setUncaughtExceptionHandler((thread, e) -> LOGGER.log(Level.WARNING, "Thread " + thread.getName() + " terminated unexpectedly", e));
        return t;
    }
}
