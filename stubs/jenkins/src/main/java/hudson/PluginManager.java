// Stands in for the Jenkins host: the plugins the host has loaded.
package hudson;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginManager {

    private final List<PluginWrapper> plugins = new CopyOnWriteArrayList<>();

    public List<PluginWrapper> getPlugins() {
        return plugins;
    }

    public PluginWrapper getPlugin(final Class<? extends Plugin> type) {
        for (final PluginWrapper wrapper : plugins) {
            if (type.isInstance(wrapper.getPlugin())) {
                return wrapper;
            }
        }
        return null;
    }
}
