// Stand-in for the Jenkins API: finds the descriptor of its class in the current instance.
package hudson.model;

import jenkins.model.Jenkins;

public abstract class AbstractDescribableImpl<T> implements Describable<T> {
    @Override
    @SuppressWarnings("unchecked")
    public Descriptor<T> getDescriptor() {
        return (Descriptor<T>) Jenkins.get().getDescriptorOrDie(getClass());
    }
}
