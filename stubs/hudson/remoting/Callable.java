// Stand-in for the Jenkins API: work sent over a channel to the other side.
package hudson.remoting;

import java.io.Serializable;

public interface Callable<V, T extends Throwable> extends Serializable {
    V call() throws T;
}
