/*
 * Adapts a Jenkins build and its environment to the AllureContext interface. Launch and job-run
 * ids, launch name, tags and the child flag come from Allure environment variables. Job and run
 * names, identifiers and URLs come from the build and its parent job. Every getter computes its
 * value on each call, and nothing is cached.
 */
package io.qameta.allure.jenkins;

import hudson.EnvVars;
import hudson.model.ParametersAction;
import hudson.model.Run;

import io.qameta.allure.ee.ci.AllureContext;
import io.qameta.allure.jenkins.util.AllureJenkinsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_JOB_RUN_CHILD;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_JOB_RUN_ID;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_LAUNCH_ID;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_LAUNCH_NAME;
import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_LAUNCH_TAGS;

public class AllureJenkinsContext implements AllureContext {

    private final Long projectId;

    private final Run<?, ?> build;

    private final EnvVars env;

    public AllureJenkinsContext(final Long projectId, final Run<?, ?> build, final EnvVars env) {
        this.projectId = projectId;
        this.build = build;
        this.env = env;
    }

    @Override
    public Long getProjectId() {
        return this.projectId;
    }

    @Override
    public Long getLaunchId() {
        // Gives null rather than throwing when the launch id variable yields no value.
        return AllureJenkinsUtils.getLongVariable(ALLURE_LAUNCH_ID, env).orElse(null);
    }

    @Override
    public String getLaunchName() {
        // Without ALLURE_LAUNCH_NAME, the name is the job name and the run display name joined by
        // " - ". For example, job api-tests and run #12 give "api-tests - #12". The fallback
        // string is built even when the variable is set.
        return AllureJenkinsUtils.getStringVariable(ALLURE_LAUNCH_NAME, env)
                .orElse(String.format("%s - %s", getJobName(), getJobRunName()));
    }

    @Override
    public List<String> getLaunchTags() {
        // The raw tag string goes to expandValues together with the same environment to produce
        // the list. With no tags variable, an empty mutable list is returned, never null.
        return AllureJenkinsUtils.getStringVariable(ALLURE_LAUNCH_TAGS, env)
                .map(tags -> AllureJenkinsUtils.expandValues(tags, env))
                .orElseGet(ArrayList::new);
    }

    @Override
    public String getCiUrl() {
        return AllureJenkinsUtils.getJenkinsBaseUrl();
    }

    @Override
    public String getCiType() {
        return "jenkins";
    }

    @Override
    public String getJobUid() {
        // The parent job's full name, which includes any folder path, serves as the job
        // identifier.
        return build.getParent().getFullName();
    }

    @Override
    public String getJobName() {
        return AllureJenkinsUtils.getBuildName(build);
    }

    @Override
    public String getJobUrl() {
        return AllureJenkinsUtils.getJenkinsRelativeUrl(build.getParent().getUrl());
    }

    @Override
    public Map<String, String> getJobParameters() {
        final Map<String, String> parameters = new HashMap<>();
        // Collects parameter names only, each mapped to an empty string; a build without a
        // ParametersAction gives an empty map.
        Optional.ofNullable(build.getAction(ParametersAction.class))
                .ifPresent(parameterValues -> parameterValues.forEach(parameter -> parameters.put(parameter.getName(), "")));
        return parameters;
    }

    @Override
    public Long getJobRunId() {
        return AllureJenkinsUtils.getLongVariable(ALLURE_JOB_RUN_ID, env).orElse(null);
    }

    @Override
    public String getJobRunName() {
        return build.getDisplayName();
    }

    @Override
    public String getJobRunUid() {
        return build.getExternalizableId();
    }

    @Override
    public String getJobRunUrl() {
        return AllureJenkinsUtils.getJenkinsRelativeUrl(build.getUrl());
    }

    @Override
    public boolean isJobRunChild() {
        // Only presence counts: any value, even "false", marks the run as a child.
        return AllureJenkinsUtils.getStringVariable(ALLURE_JOB_RUN_CHILD, env).isPresent();
    }

    @Override
    public Map<String, String> getJobRunParameters() {
        final Map<String, String> parameters = new HashMap<>();
        // Takes the names from getJobParameters and reads each value from the build environment,
        // so parameters with no environment value are left out.
        getJobParameters()
                .keySet()
                .forEach(name -> Optional
                        .ofNullable(env.get(name))
                        .ifPresent(value -> parameters.put(name, value)));
        return parameters;
    }

    @Override
    public Map<String, String> getSessionVariables() {
        return AllureJenkinsUtils.getEnvironment(env);
    }

}
