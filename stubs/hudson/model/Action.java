// Stand-in for the Jenkins API: something shown on an object's page.
package hudson.model;

public interface Action extends ModelObject {
}
