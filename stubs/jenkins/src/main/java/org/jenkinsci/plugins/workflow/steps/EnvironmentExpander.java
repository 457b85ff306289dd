// Stands in for the Jenkins host: changes the environment a block sees.
package org.jenkinsci.plugins.workflow.steps;

import hudson.EnvVars;

import java.io.IOException;
import java.io.Serializable;

/**
 * merge wraps a null subsequent expander, which then fails in expand; Jenkins returns the original
 * instead.
 */
public abstract class EnvironmentExpander implements Serializable {

    public abstract void expand(EnvVars env) throws IOException, InterruptedException;

    public static EnvironmentExpander merge(final EnvironmentExpander original, final EnvironmentExpander subsequent) {
        if (original == null) {
            return subsequent;
        }
        return new Merged(original, subsequent);
    }

    private static final class Merged extends EnvironmentExpander {

        private final EnvironmentExpander original;
        private final EnvironmentExpander subsequent;

        Merged(final EnvironmentExpander original, final EnvironmentExpander subsequent) {
            this.original = original;
            this.subsequent = subsequent;
        }

        @Override
        public void expand(final EnvVars env) throws IOException, InterruptedException {
            original.expand(env);
            subsequent.expand(env);
        }
    }
}
