/*
 * Defines the withAllureLaunch pipeline block step and how it runs. The step object holds the
 * user's parameters, and Execution turns them into a server config with credentials, creates an
 * AllureUploader, starts a job run, and starts the body with the uploader's variables added to its
 * environment. StopUploadCallback stops the job run when the body ends. If the step is
 * interrupted, Execution.stop stops it instead. The silent flag decides whether setup and stop
 * failures fail the step or are only logged. Descriptor registers the function name and fills the
 * configuration dropdowns.
 */
package io.qameta.allure.jenkins;

import com.google.inject.Inject;

import hudson.EnvVars;
import hudson.Extension;
import hudson.Launcher;
import hudson.model.Item;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.util.ListBoxModel;

import io.qameta.allure.jenkins.config.AllureServerConfig;
import io.qameta.allure.jenkins.step.EmptyCallback;
import io.qameta.allure.jenkins.step.OverriddenEnvironment;
import io.qameta.allure.jenkins.util.AllureDescriptorUtils;

import javax.annotation.CheckForNull;

import net.sf.json.JSONObject;

import org.jenkinsci.plugins.workflow.steps.AbstractStepDescriptorImpl;
import org.jenkinsci.plugins.workflow.steps.AbstractStepExecutionImpl;
import org.jenkinsci.plugins.workflow.steps.AbstractStepImpl;
import org.jenkinsci.plugins.workflow.steps.BodyExecutionCallback;
import org.jenkinsci.plugins.workflow.steps.BodyInvoker;
import org.jenkinsci.plugins.workflow.steps.EnvironmentExpander;
import org.jenkinsci.plugins.workflow.steps.StepContext;
import org.jenkinsci.plugins.workflow.steps.StepContextParameter;
import org.kohsuke.stapler.AncestorInPath;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest;

/**
 * Pipeline block step withAllureLaunch. It starts a job run, runs the body with Allure variables
 * in its environment, and stops the job run when the body ends. Only projectId is required.
 */
public class WithAllureLaunchStep extends AbstractStepImpl {

    /**
     * Must be an all-digit string. AllureUploader parses it whenever it builds a context, so a
     * value like "abc" makes startJobRun fail with "Can not prepare launch".
     */
    private final String projectId;
    /**
     * Passed to AllurePlugin.requireServerConfig to pick which configured server to use.
     */
    private String serverId;
    private String credentialsId;
    /**
     * Written into the build env as the launch name only when non-null, so an unset name leaves
     * any existing value in env untouched.
     */
    private String name;
    /**
     * Works like name: null tags leave the env entry as it was.
     */
    private String tags;
    /**
     * When true, errors from starting or stopping the job run are logged instead of thrown, and
     * the body still runs.
     */
    private boolean silent;

    @DataBoundConstructor
    public WithAllureLaunchStep(final String projectId) {
        this.projectId = projectId;
        this.silent = false;
    }

    @DataBoundSetter
    public void setServerId(final String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return serverId;
    }

    public String getCredentialsId() {
        return credentialsId;
    }

    @DataBoundSetter
    public void setCredentialsId(@CheckForNull final String credentialsId) {
        this.credentialsId = credentialsId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getName() {
        return name;
    }

    @DataBoundSetter
    public void setName(final String name) {
        this.name = name;
    }

    public String getTags() {
        return tags;
    }

    @DataBoundSetter
    public void setTags(final String tags) {
        this.tags = tags;
    }

    public boolean isSilent() {
        return silent;
    }

    @DataBoundSetter
    public void setSilent(final boolean silent) {
        this.silent = silent;
    }

    private static class Execution extends AbstractStepExecutionImpl {

        private static final long serialVersionUID = 1L;
        /**
         * Transient fields are not serialized, so they are empty if this execution is restored
         * from disk.
         */
        @Inject(optional = true)
        private transient WithAllureLaunchStep step;
        @StepContextParameter
        private transient EnvVars env;
        @StepContextParameter
        private transient Run<?, ?> run;
        @StepContextParameter
        private transient Launcher launcher;
        @StepContextParameter
        private transient TaskListener listener;

        /**
         * Stays null when the server is disabled or when setup fails before this assignment. stop
         * relies on that null check.
         */
        private transient AllureUploader uploader;

        @Override
        public boolean start() throws Exception {
            // Built from the injected listener and env, so these context parameters must already
            // be set when start runs.
            final AllureLogger logger = new AllureLogger(listener, env);
            final BodyInvoker bodyInvoker = getContext().newBodyInvoker();
            // Credentials are resolved against the job that owns this run (run.getParent()).
            final AllureServerConfig config = AllurePlugin.requireServerConfig(step.getServerId())
                    .withCredentials(step.getCredentialsId(), run.getParent());
            try {
                // With a disabled server, the body runs without Allure variables and nothing is
                // stopped afterwards.
                if (config.isDisabled()) {
                    listener.getLogger().println(String.format("Allure server '%s' is disabled", config.getId()));
                    bodyInvoker.withCallback(new EmptyCallback());
                    // Returning false means the step does not finish here. It finishes later, when
                    // the body and its callback complete.
                    return false;
                }
                // This uses the same env object the body will see, so startJobRun's name and tag
                // entries are written into it.
                uploader = new AllureUploader(config, step.getProjectId(), run, launcher, listener, env, logger);
                // Must run before uploader.getEnv(), because the launch and job run ids in that
                // map come from the job run stored here.
                uploader.startJobRun(step.name, step.tags);
                // Allure variables are merged with the enclosing expander, so the body sees both.
                bodyInvoker
                        .withContext(
                                EnvironmentExpander.merge(
                                        getContext().get(EnvironmentExpander.class),
                                        new OverriddenEnvironment(uploader.getEnv())
                                ))
                        .withCallback(new StopUploadCallback(uploader));
                // The step completes only after StopUploadCallback has run following the body.
                return false;
            } catch (final Exception e) {
                logger.error("Could not create launch", e);
                // In silent mode the failure is only logged, and the body still runs without
                // Allure.
                if (step.isSilent()) {
                    bodyInvoker.withCallback(new EmptyCallback());
                    return false;
                } else {
                    // The error is rethrown to the caller after logging, and the finally block
                    // still starts the body.
                    throw e;
                }
            } finally {
                // The body is started on every path, including the one that rethrows.
                bodyInvoker.start();
            }
        }

        @Override
        public void stop(final Throwable cause) {
            // A new logger is created here because the one from start is not kept in a field.
            final AllureLogger logger = new AllureLogger(listener, env);
            try {
                // When uploader is null, no job run was started, so there is nothing to stop.
                if (uploader != null) {
                    uploader.stopJobRun();
                }
            } catch (Exception e) {
                logger.error("Could not stop an upload", e);
                // In non-silent mode the stop error is passed on to the caller.
                if (!step.isSilent()) {
                    throw e;
                }
            }
        }
    }

    /**
     * Runs stopJobRun after the body finishes. A failure there is reported to the step context
     * instead of the body's own outcome.
     */
    public static class StopUploadCallback extends BodyExecutionCallback.TailCall {

        private static final long serialVersionUID = 1L;

        /**
         * Held only in memory. It is not written out when the callback is serialized.
         */
        private final transient AllureUploader uploader;

        /**
         * The uploader passed in must already have a started job run, which start ensures before
         * it attaches this callback.
         */
        public StopUploadCallback(final AllureUploader uploader) {
            this.uploader = uploader;
        }

        @Override
        protected void finished(final StepContext context) {
            try {
                // If this succeeds, the TailCall base class passes the body's own result on
                // unchanged.
                uploader.stopJobRun();
            } catch (Throwable e) {
                // Throwable is caught, so errors as well as exceptions fail the step through the
                // context instead of escaping the callback.
                context.onFailure(e);
            }
        }
    }

    @Extension
    public static class Descriptor extends AbstractStepDescriptorImpl {

        public Descriptor() {
            // Ties this descriptor to Execution, the class that is run when the step is invoked.
            super(Execution.class);
            load();
        }

        @Override
        public String getFunctionName() {
            // This is the name used to call the step in a pipeline script.
            return "withAllureLaunch";
        }

        @Override
        public String getDisplayName() {
            return "Allure: with launch";
        }

        @Override
        public boolean takesImplicitBlockArgument() {
            // Returning true makes the step take a closure, which becomes the body that Execution
            // starts.
            return true;
        }

        @Override
        public boolean isAdvanced() {
            return false;
        }

        @Override
        public boolean configure(final StaplerRequest req, final JSONObject json) {
            // Always returns true, so saving the form never fails on this descriptor.
            req.bindJSON(WithAllureLaunchStep.class, json);
            return true;
        }

        public ListBoxModel doFillServerIdItems() {
            // Fills the server dropdown for the serverId field.
            return AllureDescriptorUtils.listServers();
        }

        /**
         * The credential list depends on the chosen server and apiUrl. The project list depends on
         * the chosen server and credentials.
         */
        public ListBoxModel doFillCredentialsIdItems(@AncestorInPath final Item context,
                                                     @QueryParameter final String apiUrl,
                                                     @QueryParameter final String serverId) {
            // Lists the credentials available to the job in context for the chosen server and
            // apiUrl.
            return AllureDescriptorUtils.listCredentials(context, serverId, apiUrl);
        }

        public ListBoxModel doFillProjectIdItems(@AncestorInPath final Item context,
                                                 @QueryParameter final String serverId,
                                                 @QueryParameter final String credentialsId) {
            // Lists the projects of the chosen server visible with the chosen credentials. The
            // chosen entry becomes the projectId.
            return AllureDescriptorUtils.listProjects(context, serverId, credentialsId);
        }
    }
}
