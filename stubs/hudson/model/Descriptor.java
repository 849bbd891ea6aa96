// Stand-in for the Jenkins API: the per-instance singleton that describes a class (by default the enclosing class).
package hudson.model;

public abstract class Descriptor<T> implements ModelObject {
    public final Class<? extends T> clazz;

    @SuppressWarnings("unchecked")
    protected Descriptor() {
        this.clazz = (Class<? extends T>) getClass().getEnclosingClass();
    }

    protected Descriptor(Class<? extends T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public String getDisplayName() {
        return clazz.getSimpleName();
    }
}
