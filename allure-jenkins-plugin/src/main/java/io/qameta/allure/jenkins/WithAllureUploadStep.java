/*
 * Defines a Jenkins Pipeline block step that wraps its body in an Allure upload session. At start
 * it resolves the chosen server configuration with credentials, opens a job run on that server,
 * and starts an uploader over the expanded result paths. It then runs the body with the uploader's
 * environment merged in. When the body ends, a tail-call callback stops the uploader and then the
 * job run, and stop() does the same if the step is interrupted. The descriptor registers the step
 * under its function name and fills the server, credentials and project dropdowns.
 */
package io.qameta.allure.jenkins;

import com.google.inject.Inject;

import hudson.EnvVars;
import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Item;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.util.ListBoxModel;

import io.qameta.allure.jenkins.config.AllureResultsConfig;
import io.qameta.allure.jenkins.config.AllureServerConfig;
import io.qameta.allure.jenkins.step.EmptyCallback;
import io.qameta.allure.jenkins.step.OverriddenEnvironment;
import io.qameta.allure.jenkins.util.AllureDescriptorUtils;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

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

public class WithAllureUploadStep extends AbstractStepImpl {

    /**
     * Optional launch name passed to startJobRun; Execution reads the field directly through
     * step.name rather than the getter.
     */
    private String name;

    private String tags;

    /**
     * When true, failures while starting or stopping the upload are logged and swallowed instead
     * of failing the step.
     */
    private boolean silent = false;

    private boolean indexExistingFiles;

    private final String projectId;

    /**
     * Result directory configs; Execution drops entries with a null path and expands the rest
     * against the build environment.
     */
    private final List<AllureResultsConfig> results;

    private String serverId;

    private String credentialsId;

    /**
     * projectId and results are the required step arguments; every other field comes from an
     * optional setter.
     */
    @DataBoundConstructor
    public WithAllureUploadStep(final String projectId,
                                final List<AllureResultsConfig> results) {
        this.results = results;
        this.projectId = projectId;
    }

    public String getName() {
        return name;
    }

    @DataBoundSetter
    public void setName(String name) {
        this.name = name;
    }

    public String getTags() {
        return tags;
    }

    @DataBoundSetter
    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getProjectId() {
        return projectId;
    }

    @DataBoundSetter
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return serverId;
    }

    public String getCredentialsId() {
        return credentialsId;
    }

    @DataBoundSetter
    public void setCredentialsId(@CheckForNull String credentialsId) {
        this.credentialsId = credentialsId;
    }

    public List<AllureResultsConfig> getResults() {
        return results;
    }

    public boolean isSilent() {
        return silent;
    }

    /**
     * Takes a boxed Boolean so that a missing value becomes false rather than null.
     */
    @DataBoundSetter
    public void setSilent(Boolean silent) {
        this.silent = Optional.ofNullable(silent).orElse(false);
    }

    @DataBoundSetter
    public void setIndexExistingFiles(boolean indexExistingFiles) {
        this.indexExistingFiles = indexExistingFiles;
    }

    public boolean isIndexExistingFiles() {
        return indexExistingFiles;
    }

    /**
     * Every field is transient, so these values are injected when the execution starts and are not
     * part of its serialized state.
     */
    public static class Execution extends AbstractStepExecutionImpl {

        private static final long serialVersionUID = 1L;

        @Inject(optional = true)
        private transient WithAllureUploadStep step;

        @StepContextParameter
        private transient Run<?, ?> run;

        @StepContextParameter
        private transient TaskListener listener;

        @StepContextParameter
        private transient Launcher launcher;

        @StepContextParameter
        private transient FilePath workspace;

        @StepContextParameter
        private transient EnvVars env;

        private transient AllureUploader uploader;

        /**
         * Every path that returns gives false, so the step does not complete here; the body is
         * started in the finally block.
         */
        @Override
        public boolean start() throws Exception {

            final BodyInvoker bodyInvoker = getContext().newBodyInvoker();
            AllureLogger logger = new AllureLogger(listener, env);
            // Server lookup and credential binding run before the try, so anything they throw
            // skips the silent handling.
            AllureServerConfig config = AllurePlugin.requireServerConfig(step.getServerId())
                    .withCredentials(step.getCredentialsId(), run.getParent());
            try {
                if (config.isDisabled()) {
                    listener.getLogger()
                            .println(String.format("Allure server '%s' is disabled", config.getId()));
                    // The body still runs through the finally block, but with EmptyCallback
                    // instead of StopUploadCallback.
                    bodyInvoker.withCallback(new EmptyCallback());
                    return false;
                }
                // Example: a path "${WORKSPACE}/allure-results" is expanded through env into the
                // build's actual workspace path.
                final List<String> results = step.results.stream()
                        .map(AllureResultsConfig::getPath)
                        .filter(Objects::nonNull)
                        .map(env::expand)
                        .collect(Collectors.toList());
                uploader = new AllureUploader(
                        config, step.getProjectId(), run, launcher, listener, env, logger
                );
                // The job run is opened before the uploader starts; both stop paths undo this in
                // reverse order, stopping the uploader first and then the job run.
                uploader.startJobRun(step.name, step.getTags());
                uploader.startUploader(workspace, step.isIndexExistingFiles(), results);
                // The body sees uploader.getEnv() layered over any environment expander already
                // present in the enclosing context.
                bodyInvoker
                        .withContext(EnvironmentExpander.merge(
                                getContext().get(EnvironmentExpander.class),
                                new OverriddenEnvironment(uploader.getEnv()))
                        )
                        .withCallback(new StopUploadCallback(uploader));
                return false;
            } catch (Throwable e) {
                logger.error("Could not execute an upload", e);
                if (step.isSilent()) {
                    bodyInvoker.withCallback(new EmptyCallback());
                    return false;
                }

                throw e;
            } finally {
                // Runs on every exit path, including the rethrow, so the body is started whether
                // or not setup succeeded.
                bodyInvoker.start();
            }
        }

        /**
         * Called when the step is interrupted; uploader stays null if start failed before
         * constructing it or the server was disabled, and then nothing is stopped.
         */
        @Override
        public void stop(Throwable cause) throws Exception {
            AllureLogger logger = new AllureLogger(listener, env);
            try {
                if (uploader != null) {
                    uploader.stopUploader(workspace);
                    uploader.stopJobRun();
                }
            } catch (Exception e) {
                logger.error("Could not stop an upload", e);
                if (!step.isSilent()) {
                    throw e;
                }
            }
        }
    }

    /**
     * As a tail call, finished runs once the body ends, whether it succeeded or failed, before
     * that outcome is passed on.
     */
    public static class StopUploadCallback extends BodyExecutionCallback.TailCall {

        private static final long serialVersionUID = 1L;

        private final transient AllureUploader uploader;

        public StopUploadCallback(AllureUploader uploader) {
            this.uploader = uploader;
        }

        @Override
        protected void finished(StepContext context) {
            try {
                // Uses the workspace from the body's context rather than the one injected at
                // start.
                uploader.stopUploader(context.get(FilePath.class));
                uploader.stopJobRun();
            } catch (Throwable e) {
                // A teardown failure here fails the step through the context, whether or not
                // silent is set.
                context.onFailure(e);
            }
        }
    }

    @Extension
    public static class DescriptorImpl extends AbstractStepDescriptorImpl {

        /**
         * load() restores any descriptor configuration previously saved by Jenkins.
         */
        public DescriptorImpl() {
            super(Execution.class);
            load();
        }

        @Override
        public String getFunctionName() {
            return "withAllureUpload";
        }

        @Override
        public String getDisplayName() {
            return "Allure: upload results";
        }

        /**
         * Makes withAllureUpload a block step whose closure becomes the body run by Execution.
         */
        public boolean takesImplicitBlockArgument() {
            return true;
        }

        @Override
        public boolean isAdvanced() {
            return false;
        }

        @Override
        public boolean configure(final StaplerRequest req, final JSONObject json) {
            // Binds the submitted form JSON to a step instance and reports success; the bound
            // instance is not stored.
            req.bindJSON(WithAllureUploadStep.class, json);
            return true;
        }

        public ListBoxModel doFillServerIdItems() {
            return AllureDescriptorUtils.listServers();
        }

        /**
         * apiUrl and serverId come from the form's query parameters and are passed on with
         * serverId first.
         */
        public ListBoxModel doFillCredentialsIdItems(
                @AncestorInPath final Item context,
                @QueryParameter final String apiUrl,
                @QueryParameter final String serverId
        ) {
            return AllureDescriptorUtils.listCredentials(context, serverId, apiUrl);
        }

        /**
         * The project list depends on the server and credentials currently selected in the form.
         */
        public ListBoxModel doFillProjectIdItems(@AncestorInPath final Item context,
                                                 @QueryParameter final String serverId,
                                                 @QueryParameter final String credentialsId) {
            return AllureDescriptorUtils.listProjects(context, serverId, credentialsId);
        }
    }
}
