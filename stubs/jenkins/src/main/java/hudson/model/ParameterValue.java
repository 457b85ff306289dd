// Stands in for the Jenkins host: the value of one build parameter.
package hudson.model;

import java.io.Serializable;

public abstract class ParameterValue implements Serializable {

    private final String name;
    private final String description;

    protected ParameterValue(final String name, final String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public abstract Object getValue();
}
