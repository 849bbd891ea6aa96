// Stand-in for the Jenkins API: the user a thread acts as (plain user names; SYSTEM holds every permission).
package hudson.security;

public final class ACL {
    public static final String SYSTEM = "SYSTEM";
    public static final String SYSTEM2 = SYSTEM;
    public static final String ANONYMOUS = "anonymous";

    private static final ThreadLocal<String> CURRENT = ThreadLocal.withInitial(() -> ANONYMOUS);

    private ACL() {
    }

    public static String current() {
        return CURRENT.get();
    }

    public static ACLContext as(String user) {
        String previous = CURRENT.get();
        CURRENT.set(user);
        return () -> CURRENT.set(previous);
    }

    public static ACLContext as2(String user) {
        return as(user);
    }
}
