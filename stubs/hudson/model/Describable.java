// Stand-in for the Jenkins API: an object with a descriptor.
package hudson.model;

public interface Describable<T> {
    Descriptor<T> getDescriptor();
}
