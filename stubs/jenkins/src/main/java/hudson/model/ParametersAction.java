// Stands in for the Jenkins host: the parameter values of a build.
package hudson.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ParametersAction implements Action, Iterable<ParameterValue> {

    private final List<ParameterValue> parameters;

    public ParametersAction(final ParameterValue... parameters) {
        this(Arrays.asList(parameters));
    }

    public ParametersAction(final List<ParameterValue> parameters) {
        this.parameters = new ArrayList<>(parameters);
    }

    /**
     * This returns every stored value, unlike Jenkins, which by default leaves out values whose
     * names the job does not declare.
     */
    public List<ParameterValue> getParameters() {
        return Collections.unmodifiableList(parameters);
    }

    public ParameterValue getParameter(final String name) {
        for (final ParameterValue parameter : getParameters()) {
            if (parameter != null && parameter.getName().equals(name)) {
                return parameter;
            }
        }
        return null;
    }

    @Override
    public Iterator<ParameterValue> iterator() {
        return getParameters().iterator();
    }

    @Override
    public String getIconFileName() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return "Parameters";
    }

    @Override
    public String getUrlName() {
        return "parameters";
    }
}
