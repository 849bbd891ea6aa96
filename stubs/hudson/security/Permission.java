// Stand-in for the Jenkins API: a named permission.
package hudson.security;

public final class Permission {
    public final String name;

    public Permission(String name) {
        this.name = name;
    }
}
