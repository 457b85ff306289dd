// Stands in for the Jenkins host: the singleton that describes a class and keeps its global settings.
package hudson.model;

import hudson.XmlFile;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest;

/**
 * Loads and saves descriptor settings, but save here only writes the file, without the bulk-change
 * check and save listeners that Jenkins applies.
 */
public abstract class Descriptor<T extends Describable<T>> {

    private static final Logger LOGGER = Logger.getLogger(Descriptor.class.getName());

    public final transient Class<? extends T> clazz;

    protected Descriptor(final Class<? extends T> clazz) {
        this.clazz = clazz;
    }

    @SuppressWarnings("unchecked")
    protected Descriptor() {
        this.clazz = (Class<? extends T>) (this instanceof Describable ? getClass() : getClass().getEnclosingClass());
    }

    public String getId() {
        return clazz.getName();
    }

    public abstract String getDisplayName();

    public boolean configure(final StaplerRequest request, final JSONObject json) {
        return true;
    }

    protected XmlFile getConfigFile() {
        return new XmlFile(Jenkins.XSTREAM2, new File(Jenkins.get().getRootDir(), getId() + ".xml"));
    }

    public synchronized void load() {
        final XmlFile file = getConfigFile();
        if (file.exists()) {
            try {
                file.unmarshal(this);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Failed to load " + file.getFile(), e);
            }
        }
    }

    public synchronized void save() {
        final XmlFile file = getConfigFile();
        try {
            file.write(this);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to save " + file.getFile(), e);
        }
    }
}
