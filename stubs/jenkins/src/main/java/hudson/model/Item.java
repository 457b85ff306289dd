// Stands in for the Jenkins host: a job or folder.
package hudson.model;

import hudson.security.Permission;

public interface Item {

    Permission CONFIGURE = new Permission("Item.Configure");

    Permission BUILD = new Permission("Item.Build");

    ItemGroup<? extends Item> getParent();

    boolean hasPermission(Permission permission);

    void checkPermission(Permission permission);
}
