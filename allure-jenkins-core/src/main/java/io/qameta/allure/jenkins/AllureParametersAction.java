/*
 * Carries the extra parameters of an Allure-started run apart from the build's ordinary
 * ParametersAction, and copies them into the build environment. The superclass receives an empty
 * array, so getParameters and getParameter are overridden to serve this class's own list.
 */
package io.qameta.allure.jenkins;

import hudson.EnvVars;
import hudson.Extension;
import hudson.model.EnvironmentContributor;
import hudson.model.ParameterValue;
import hudson.model.ParametersAction;
import hudson.model.Run;
import hudson.model.TaskListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Allure action to pass additional parameters when started jobrun from Allure
 */
public class AllureParametersAction extends ParametersAction {

    private final List<ParameterValue> parameters;

    /**
     * Copies the collection, so later changes to it do not reach this action.
     */
    public AllureParametersAction(Collection<ParameterValue> parameters) {
        this(new ArrayList<>(parameters));
    }

    public AllureParametersAction(List<ParameterValue> parameters) {
        super(new ParameterValue[]{});
        this.parameters = parameters;
    }

    @Override
    public String getDisplayName() {
        return "Allure Parameters";
    }

    @Override
    public String getUrlName() {
        return "allure-parameters";
    }

    @Override
    public List<ParameterValue> getParameters() {
        // Returns a read-only view; the backing list is shared with whoever passed it to the List
        // constructor.
        return Collections.unmodifiableList(this.parameters);
    }

    @Override
    public ParameterValue getParameter(String name) {
        for (ParameterValue parameter : parameters) {
            // Skips null entries; the first entry with a matching name wins.
            if (parameter != null && parameter.getName().equals(name))
                return parameter;
        }
        return null;
    }

    @Extension
    public static final class AllureEnvironmentContributor extends EnvironmentContributor {

        @Override
        public void buildEnvironmentFor(Run run, @Nonnull EnvVars env, @Nonnull TaskListener listener) throws IOException, InterruptedException {
            // putIfAbsent leaves variables already in the environment untouched, and a null
            // parameter value becomes the string "null".
            run.getActions(AllureParametersAction.class).forEach(parameters ->
                    parameters.getParameters().forEach(p -> env.putIfAbsent(p.getName(), String.valueOf(p.getValue())))
            );
            super.buildEnvironmentFor(run, env, listener);
        }
    }

}
