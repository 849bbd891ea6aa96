// Stand-in for the Jenkins API: an object that holds items.
package hudson.model;

import java.util.Collection;

public interface ItemGroup<T extends Item> extends ModelObject {
    Collection<T> getItems();
}
