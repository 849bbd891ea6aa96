// Stand-in for the Jenkins API: an item with a name inside a parent group.
package hudson.model;

import hudson.security.Permission;
import jenkins.model.Jenkins;

/**
 * Unlike Jenkins's AbstractItem, hasPermission checks only the instance-wide permission, never an
 * ACL of the item.
 */
public abstract class AbstractItem implements Item {
    private final ItemGroup<?> parent;
    private final String name;

    protected AbstractItem(ItemGroup<?> parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public ItemGroup<?> getParent() {
        return parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public String getFullName() {
        return parent instanceof Item ? ((Item) parent).getFullName() + "/" + name : name;
    }

    @Override
    public String getFullDisplayName() {
        return parent instanceof Item ? ((Item) parent).getFullDisplayName() + " » " + getDisplayName() : getDisplayName();
    }

    @Override
    public boolean hasPermission(Permission permission) {
        return Jenkins.get().hasPermission(permission);
    }
}
