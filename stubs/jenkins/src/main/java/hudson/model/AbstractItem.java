// Stands in for the Jenkins host: an item with a name in its parent.
package hudson.model;

import hudson.security.Permission;

import java.io.File;
import java.io.IOException;

import jenkins.model.Jenkins;

public abstract class AbstractItem extends Actionable implements Item {

    private final ItemGroup<? extends Item> parent;
    private final String name;

    protected AbstractItem(final ItemGroup<? extends Item> parent, final String name) {
        this.parent = parent;
        this.name = name;
    }

    /**
     * Creates an item of the given type in the given parent through its (parent, name) constructor.
     */
    public static <T> T create(final ItemGroup<?> parent, final Class<T> type, final String name) throws IOException {
        try {
            return type.getConstructor(ItemGroup.class, String.class).newInstance(parent, name);
        } catch (ReflectiveOperationException e) {
            throw new IOException("Unable to create " + name, e);
        }
    }

    @Override
    public ItemGroup<? extends Item> getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        final String parentName = parent.getFullName();
        return parentName.isEmpty() ? name : parentName + "/" + name;
    }

    public String getDisplayName() {
        return name;
    }

    public String getUrl() {
        return parent.getUrl() + "job/" + name + "/";
    }

    public File getRootDir() {
        return new File(new File(parent.getRootDir(), "jobs"), name);
    }

    @Override
    public boolean hasPermission(final Permission permission) {
        // This asks the host rather than the item's own ACL, as Jenkins does, and the stub host
        // grants every permission.
        return Jenkins.get().hasPermission(permission);
    }

    @Override
    public void checkPermission(final Permission permission) {
        Jenkins.get().checkPermission(permission);
    }
}
