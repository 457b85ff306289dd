// Stands in for the Jenkins host: the host program, its top-level items and its extensions.
package jenkins.model;

import hudson.Extension;
import hudson.ExtensionList;
import hudson.PluginManager;
import hudson.model.AbstractItem;
import hudson.model.Describable;
import hudson.model.Descriptor;
import hudson.model.ItemGroup;
import hudson.model.Queue;
import hudson.model.TopLevelItem;
import hudson.security.Permission;
import hudson.util.XStream2;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.sezpoz.Index;
import net.java.sezpoz.IndexItem;

public class Jenkins implements ItemGroup<TopLevelItem> {

    public static final XStream2 XSTREAM2 = new XStream2();

    public static final Permission ADMINISTER = new Permission("Jenkins.Administer");

    private static volatile Jenkins instance;

    private final File rootDir;
    private final String rootUrl;
    private final PluginManager pluginManager = new PluginManager();
    private final Queue queue = new Queue();
    private final List<TopLevelItem> items = new CopyOnWriteArrayList<>();
    private List<Object> extensions;

    protected Jenkins(final File rootDir, final String rootUrl) {
        this.rootDir = rootDir;
        this.rootUrl = rootUrl;
        instance = this;
    }

    public static Jenkins getInstance() {
        return instance;
    }

    public static Jenkins getInstanceOrNull() {
        return instance;
    }

    public static Jenkins get() {
        final Jenkins jenkins = instance;
        if (jenkins == null) {
            throw new IllegalStateException("Jenkins has not been started");
        }
        return jenkins;
    }

    @Override
    public File getRootDir() {
        return rootDir;
    }

    public String getRootUrl() {
        return rootUrl;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Queue getQueue() {
        return queue;
    }

    @Override
    public String getFullName() {
        return "";
    }

    @Override
    public String getDisplayName() {
        return "Jenkins";
    }

    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public List<TopLevelItem> getItems() {
        return new ArrayList<>(items);
    }

    public <T> List<T> getItems(final Class<T> type) {
        final List<T> found = new ArrayList<>();
        for (final TopLevelItem item : items) {
            if (type.isInstance(item)) {
                found.add(type.cast(item));
            }
        }
        return found;
    }

    public <T extends TopLevelItem> T createProject(final Class<T> type, final String name) throws IOException {
        final T item = AbstractItem.create(this, type, name);
        items.add(item);
        return item;
    }

    public boolean hasPermission(final Permission permission) {
        // This grants every permission, where Jenkins asks its authorization strategy, so
        // checkPermission below never throws here.
        return true;
    }

    public void checkPermission(final Permission permission) {
        if (!hasPermission(permission)) {
            throw new SecurityException("Missing permission " + permission);
        }
    }

    public <T> ExtensionList<T> getExtensionList(final Class<T> type) {
        final ExtensionList<T> found = new ExtensionList<>();
        for (final Object extension : extensions()) {
            if (type.isInstance(extension)) {
                found.add(type.cast(extension));
            }
        }
        return found;
    }

    @SuppressWarnings("rawtypes")
    public Descriptor getDescriptor(final Class<? extends Describable> type) {
        for (final Descriptor descriptor : getExtensionList(Descriptor.class)) {
            if (descriptor.clazz == type) {
                return descriptor;
            }
        }
        return null;
    }

    @SuppressWarnings("rawtypes")
    public Descriptor getDescriptorOrDie(final Class<? extends Describable> type) {
        final Descriptor descriptor = getDescriptor(type);
        if (descriptor == null) {
            throw new IllegalStateException("No descriptor for " + type.getName());
        }
        return descriptor;
    }

    private synchronized List<Object> extensions() {
        if (extensions == null) {
            final Map<String, Object> found = new LinkedHashMap<>();
            for (final IndexItem<Extension, Object> item : Index.load(Extension.class, Object.class, Jenkins.class.getClassLoader())) {
                if (!found.containsKey(item.className())) {
                    found.put(item.className(), instantiate(item));
                }
            }
            extensions = new ArrayList<>(found.values());
        }
        return extensions;
    }

    private static Object instantiate(final IndexItem<Extension, Object> item) {
        try {
            final Constructor<?> constructor = ((Class<?>) item.element()).getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create the extension " + item.className(), e);
        }
    }
}
