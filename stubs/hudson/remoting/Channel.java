// Stand-in for the Jenkins API: the link to one controller; calls run on the channel's thread with that controller's instance current.
package hudson.remoting;

import hudson.util.DaemonThreadFactory;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import jenkins.model.Jenkins;

/**
 * Runs each call on one daemon thread inside the remote instance through act, after starting that
 * instance. call unwraps the cause of an ExecutionException, and close makes later calls throw
 * IOException.
 */
public class Channel {
    private final String name;
    private final Jenkins remote;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
    private final Map<Object, Object> properties = new ConcurrentHashMap<>();
    private volatile boolean closed;

    public Channel(String name, Jenkins remote) {
        this.name = name;
        this.remote = remote;
        thread.submit(onRemote(() -> {
            remote.start();
            return null;
        }));
    }

    public String getName() {
        return name;
    }

    public <V, T extends Throwable> Future<V> callAsync(Callable<V, T> callable) throws IOException {
        if (closed) {
            throw new IOException("Channel " + name + " is closed");
        }
        return thread.submit(onRemote(callable));
    }

    private <V, T extends Throwable> java.util.concurrent.Callable<V> onRemote(Callable<V, T> callable) {
        return () -> {
            try {
                return remote.act(callable);
            } catch (Exception | Error e) {
                throw e;
            } catch (Throwable t) {
                throw new ExecutionException(t);
            }
        };
    }

    @SuppressWarnings("unchecked")
    public <V, T extends Throwable> V call(Callable<V, T> callable) throws T, IOException, InterruptedException {
        try {
            return callAsync(callable).get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw (T) cause;
        }
    }

    public <T> T export(Class<T> type, T instance) {
        // Returns the object itself, unlike remoting, which returns an exported proxy.
        return instance;
    }

    public void pin(Object instance) {
    }

    public Object getProperty(Object key) {
        return properties.get(key);
    }

    public void setProperty(Object key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public boolean isClosingOrClosed() {
        return closed;
    }

    public void close() {
        closed = true;
        thread.shutdown();
    }
}
