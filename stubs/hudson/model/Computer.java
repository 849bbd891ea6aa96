// Stand-in for the Jenkins API: the thread pool for remoting work.
package hudson.model;

import hudson.util.DaemonThreadFactory;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Computer {
    public static final ExecutorService threadPoolForRemoting = Executors.newCachedThreadPool(new DaemonThreadFactory());
}
