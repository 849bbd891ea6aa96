// Stand-in for the Jenkins API: the outcome of a form check.
package hudson.util;

/**
 * Holds a kind and plain message; unlike Jenkins's FormValidation, it is not an exception.
 */
public final class FormValidation {
    public enum Kind { OK, WARNING, ERROR }

    public final Kind kind;
    private final String message;

    private FormValidation(Kind kind, String message) {
        this.kind = kind;
        this.message = message;
    }

    public static FormValidation ok() {
        return new FormValidation(Kind.OK, null);
    }

    public static FormValidation warning(String message) {
        return new FormValidation(Kind.WARNING, message);
    }

    public static FormValidation error(String message) {
        return new FormValidation(Kind.ERROR, message);
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return kind + (message == null ? "" : ": " + message);
    }
}
