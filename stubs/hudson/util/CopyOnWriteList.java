// Stand-in for the Jenkins API: a list that is copied on each change, so readers never see it change.
package hudson.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class CopyOnWriteList<E> implements Iterable<E> {
    private final CopyOnWriteArrayList<E> core = new CopyOnWriteArrayList<>();

    public void add(E e) {
        core.add(e);
    }

    public void addAll(Collection<? extends E> items) {
        core.addAll(items);
    }

    public boolean remove(E e) {
        return core.remove(e);
    }

    public boolean contains(Object o) {
        return core.contains(o);
    }

    public boolean isEmpty() {
        return core.isEmpty();
    }

    public void clear() {
        core.clear();
    }

    @Override
    public Iterator<E> iterator() {
        return core.iterator();
    }
}
