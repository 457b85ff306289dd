// Stands in for the Jenkins host: an extension that adds variables to a build's environment.
package hudson.model;

import hudson.EnvVars;

import java.io.IOException;

public abstract class EnvironmentContributor {

    public void buildEnvironmentFor(final Run<?, ?> run, final EnvVars env, final TaskListener listener)
            throws IOException, InterruptedException {
    }
}
