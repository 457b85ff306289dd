// Stands in for the Jenkins host: a loaded plugin.
package hudson;

public class PluginWrapper {

    private final String shortName;
    private final Plugin plugin;

    public PluginWrapper(final String shortName, final Plugin plugin) {
        this.shortName = shortName;
        this.plugin = plugin;
    }

    public String getShortName() {
        return shortName;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
