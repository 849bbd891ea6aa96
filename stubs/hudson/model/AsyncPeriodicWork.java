// Stand-in for the Jenkins API: periodic work whose run() calls execute with a listener on standard output.
package hudson.model;

import hudson.util.StreamTaskListener;
import java.io.IOException;

/**
 * Unlike Jenkins, run executes synchronously on the caller's thread and logs to standard output.
 */
public abstract class AsyncPeriodicWork extends PeriodicWork {
    public final String name;

    protected AsyncPeriodicWork(String name) {
        this.name = name;
    }

    @Override
    public void run() {
        StreamTaskListener listener = new StreamTaskListener(System.out);
        listener.getLogger().println("Started " + name);
        try {
            execute(listener);
        } catch (IOException e) {
            e.printStackTrace(listener.error("Failed " + name));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        listener.getLogger().println("Finished " + name);
    }

    protected abstract void execute(TaskListener listener) throws IOException, InterruptedException;
}
