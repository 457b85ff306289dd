// Stands in for the Jenkins host: the build parameters a job declares.
package hudson.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds a job's parameter definitions; unlike Jenkins, it is not also an action.
 */
public class ParametersDefinitionProperty extends JobProperty {

    private final List<ParameterDefinition> parameterDefinitions;

    public ParametersDefinitionProperty(final ParameterDefinition... parameterDefinitions) {
        this.parameterDefinitions = Collections.unmodifiableList(Arrays.asList(parameterDefinitions.clone()));
    }

    public List<ParameterDefinition> getParameterDefinitions() {
        return parameterDefinitions;
    }

    public List<String> getParameterDefinitionNames() {
        final List<String> names = new ArrayList<>();
        for (final ParameterDefinition definition : parameterDefinitions) {
            names.add(definition.getName());
        }
        return names;
    }
}
