// Stands in for the Jenkins host: a string build parameter a job declares.
package hudson.model;

import org.kohsuke.stapler.StaplerRequest;

public class StringParameterDefinition extends ParameterDefinition {

    private final String defaultValue;

    public StringParameterDefinition(final String name, final String defaultValue, final String description) {
        super(name, description);
        this.defaultValue = defaultValue;
    }

    @Override
    public ParameterValue createValue(final StaplerRequest request) {
        final String[] values = request.getParameterValues(getName());
        if (values == null || values.length == 0) {
            return getDefaultParameterValue();
        }
        // This takes the first of several values and treats an empty array as absent, where
        // Jenkins rejects any count other than one.
        return new StringParameterValue(getName(), values[0], getDescription());
    }

    @Override
    public ParameterValue getDefaultParameterValue() {
        return new StringParameterValue(getName(), defaultValue, getDescription());
    }
}
