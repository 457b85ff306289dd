// Stands in for the Jenkins host: a build parameter a job declares.
package hudson.model;

import java.io.Serializable;

import org.kohsuke.stapler.StaplerRequest;

/**
 * getDefaultParameterValue is abstract here; Jenkins's default body returns null.
 */
public abstract class ParameterDefinition implements Serializable {

    private final String name;
    private final String description;

    protected ParameterDefinition(final String name, final String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public abstract ParameterValue createValue(StaplerRequest request);

    public abstract ParameterValue getDefaultParameterValue();
}
