// Stand-in for the Jenkins API: the list of an object's describable parts, found by their class.
package hudson.util;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class DescribableList<T> implements Iterable<T> {
    private final CopyOnWriteArrayList<T> data = new CopyOnWriteArrayList<>();

    public void add(T item) {
        data.add(item);
    }

    public <U extends T> U get(Class<U> type) {
        for (T item : data) {
            if (type.isInstance(item)) {
                return type.cast(item);
            }
        }
        return null;
    }

    @Override
    public Iterator<T> iterator() {
        return data.iterator();
    }
}
