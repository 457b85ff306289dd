// Stands in for the Jenkins host: a job, whose builds are runs.
package hudson.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Changes stay in memory; Jenkins sets the property's owner and saves the job.
 */
public abstract class Job<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> extends AbstractItem {

    private final List<JobProperty> properties = new CopyOnWriteArrayList<>();
    private int nextBuildNumber = 1;

    protected Job(final ItemGroup<? extends Item> parent, final String name) {
        super(parent, name);
    }

    public <T extends JobProperty> T getProperty(final Class<T> type) {
        for (final JobProperty property : properties) {
            if (type.isInstance(property)) {
                return type.cast(property);
            }
        }
        return null;
    }

    public void addProperty(final JobProperty property) {
        properties.add(property);
    }

    synchronized int assignBuildNumber() {
        return nextBuildNumber++;
    }
}
