// Stand-in for the Jenkins API: an object with a display name.
package hudson.model;

public interface ModelObject {
    String getDisplayName();
}
