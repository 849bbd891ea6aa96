// Stand-in for the Jenkins API: restores the previous user when closed.
package hudson.security;

public interface ACLContext extends AutoCloseable {
    @Override
    void close();
}
