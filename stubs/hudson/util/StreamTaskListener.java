// Stand-in for the Jenkins API: a task listener writing to a stream.
package hudson.util;

import hudson.model.TaskListener;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public class StreamTaskListener implements TaskListener {
    private final PrintStream out;

    public StreamTaskListener(OutputStream out) {
        this.out = new PrintStream(out, true, StandardCharsets.UTF_8);
    }

    @Override
    public PrintStream getLogger() {
        return out;
    }
}
