// Stands in for the Jenkins host: the context of a step run in a build, whose block runs at once on the caller's thread.
package org.jenkinsci.plugins.workflow.cps;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;

import org.jenkinsci.plugins.workflow.steps.BodyExecutionCallback;
import org.jenkinsci.plugins.workflow.steps.BodyInvoker;
import org.jenkinsci.plugins.workflow.steps.EnvironmentExpander;
import org.jenkinsci.plugins.workflow.steps.StepContext;

public class CpsStepContext extends StepContext {

    private final transient Run<?, ?> run;
    private final transient FilePath workspace;
    private final transient Launcher launcher;
    private final transient TaskListener listener;
    private final EnvVars env;
    private final transient Body body;

    private boolean done;
    private Object result;
    private Throwable failure;
    private EnvVars bodyEnv;

    public CpsStepContext(final Run<?, ?> run, final FilePath workspace, final Launcher launcher,
                          final TaskListener listener, final EnvVars env, final Body body) {
        this.run = run;
        this.workspace = workspace;
        this.launcher = launcher;
        this.listener = listener;
        this.env = env;
        this.body = body;
    }

    public CpsStepContext withBody(final Body newBody) {
        return new CpsStepContext(run, workspace, launcher, listener, env, newBody);
    }

    @Override
    public <T> T get(final Class<T> key) {
        if (key == EnvVars.class) {
            return key.cast(new EnvVars(env));
        }
        for (final Object value : new Object[]{run, workspace, launcher, listener}) {
            if (key.isInstance(value)) {
                return key.cast(value);
            }
        }
        // Any other key, such as EnvironmentExpander, gives null in this stub, while the real
        // context can supply one set by an enclosing block.
        return null;
    }

    @Override
    public BodyInvoker newBodyInvoker() {
        return new Invoker();
    }

    @Override
    public synchronized void onSuccess(final Object value) {
        if (!done) {
            done = true;
            result = value;
        }
    }

    @Override
    public synchronized void onFailure(final Throwable error) {
        if (!done) {
            done = true;
            failure = error;
        }
    }

    public synchronized boolean isDone() {
        return done;
    }

    public synchronized Object getResult() {
        return result;
    }

    public synchronized Throwable getFailure() {
        return failure;
    }

    public synchronized EnvVars getBodyEnv() {
        return bodyEnv;
    }

    @FunctionalInterface
    public interface Body {
        Object run(EnvVars env) throws Exception;
    }

    private final class Invoker extends BodyInvoker {

        private EnvironmentExpander expander;
        private BodyExecutionCallback callback;

        @Override
        public BodyInvoker withContext(final Object override) {
            // This stub accepts only an EnvironmentExpander and throws on anything else, while the
            // real invoker also takes other kinds of context object.
            if (!(override instanceof EnvironmentExpander)) {
                throw new IllegalArgumentException("Unsupported block context: " + override);
            }
            expander = (EnvironmentExpander) override;
            return this;
        }

        @Override
        public BodyInvoker withCallback(final BodyExecutionCallback newCallback) {
            callback = newCallback;
            return this;
        }

        @Override
        public void start() {
            final Object value;
            try {
                final EnvVars expanded = new EnvVars(env);
                if (expander != null) {
                    expander.expand(expanded);
                }
                synchronized (CpsStepContext.this) {
                    bodyEnv = expanded;
                }
                value = body.run(expanded);
            } catch (Throwable error) {
                if (callback == null) {
                    onFailure(error);
                } else {
                    callback.onFailure(CpsStepContext.this, error);
                }
                return;
            }
            if (callback == null) {
                onSuccess(value);
            } else {
                callback.onSuccess(CpsStepContext.this, value);
            }
        }
    }
}
