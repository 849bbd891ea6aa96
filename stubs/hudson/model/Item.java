// Stand-in for the Jenkins API: an item in the instance's tree.
package hudson.model;

import hudson.security.Permission;

public interface Item extends ModelObject {
    Permission READ = new Permission("Item.READ");

    String getName();

    String getFullName();

    String getFullDisplayName();

    boolean hasPermission(Permission permission);
}
