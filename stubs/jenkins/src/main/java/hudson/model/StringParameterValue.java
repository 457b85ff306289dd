// Stands in for the Jenkins host: a string build parameter value.
package hudson.model;

public class StringParameterValue extends ParameterValue {

    private final String value;

    public StringParameterValue(final String name, final String value, final String description) {
        super(name, description);
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
