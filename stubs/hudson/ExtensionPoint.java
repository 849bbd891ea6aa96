// Stand-in for the Jenkins API: marks a type whose implementations are extensions.
package hudson;

public interface ExtensionPoint {
}
