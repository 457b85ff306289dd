/*
 * An environment expander that keeps a fixed map of variables and, on each expansion, writes all
 * of them onto the supplied EnvVars.
 */
package io.qameta.allure.jenkins.step;

import hudson.EnvVars;

import java.util.Map;

import org.jenkinsci.plugins.workflow.steps.EnvironmentExpander;

public class OverriddenEnvironment extends EnvironmentExpander {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> overridden;

    public OverriddenEnvironment(final Map<String, String> overridden) {
        this.overridden = overridden;
    }

    @Override
    public void expand(final EnvVars env) {
        // Entries from the stored map replace any existing variables of the same name rather than
        // being merged with them.
        env.overrideAll(overridden);
    }
}
