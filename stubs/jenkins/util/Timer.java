// Stand-in for the Jenkins API: the shared timer, one daemon thread that runs tasks in the order given.
package jenkins.util;

import hudson.util.DaemonThreadFactory;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class Timer {
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());

    private Timer() {
    }

    public static ScheduledExecutorService get() {
        return TIMER;
    }
}
