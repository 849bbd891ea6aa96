// Stand-in for the Jenkins API: where a task writes its log.
package hudson.model;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * error and fatalError print a prefix and message, returning an autoflushing writer.
 */
public interface TaskListener {
    PrintStream getLogger();

    default PrintWriter error(String msg) {
        getLogger().print("ERROR: ");
        getLogger().println(msg);
        return new PrintWriter(getLogger(), true);
    }

    default PrintWriter error(String format, Object... args) {
        return error(String.format(format, args));
    }

    default PrintWriter fatalError(String msg) {
        getLogger().print("FATAL: ");
        getLogger().println(msg);
        return new PrintWriter(getLogger(), true);
    }

    default PrintWriter fatalError(String format, Object... args) {
        return fatalError(String.format(format, args));
    }
}
