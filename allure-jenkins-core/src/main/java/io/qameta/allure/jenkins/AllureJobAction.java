/*
 * Attaches an allure-ee action to every Jenkins job; its POST build endpoint queues a run. Each
 * defined parameter takes the request value when present and its default otherwise, and any other
 * request parameters are passed along as extras. The run is scheduled with an AllureCause, a
 * ParametersAction holding both sets, and an AllureParametersAction holding only the extras.
 * AllureParametersAction later copies those extras into the build environment.
 */
package io.qameta.allure.jenkins;

import hudson.Extension;
import hudson.model.Action;
import hudson.model.Cause;
import hudson.model.CauseAction;
import hudson.model.Hudson;
import hudson.model.Item;
import hudson.model.Job;
import hudson.model.ParameterDefinition;
import hudson.model.ParameterValue;
import hudson.model.ParametersAction;
import hudson.model.ParametersDefinitionProperty;
import hudson.model.Queue;
import hudson.model.StringParameterValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import jenkins.model.TransientActionFactory;

import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;
import org.kohsuke.stapler.interceptor.RequirePOST;

public class AllureJobAction implements Action {

    @Override
    public String getIconFileName() {
        // A null icon keeps the action out of the job's side panel, while its URL stays reachable.
        return null;
    }

    @Override
    public String getDisplayName() {
        return "Allure Job Actions";
    }

    @Override
    public String getUrlName() {
        return "allure-ee";
    }

    @RequirePOST
    public void doBuild(final StaplerRequest request,
                        final StaplerResponse response) throws IOException {

        // The job is found from the Stapler path. checkPermission throws when the caller lacks
        // build rights, so nothing is queued for them.
        final Job<?, ?> job = request.findAncestorObject(Job.class);
        job.checkPermission(Item.BUILD);

        final ParametersDefinitionProperty parametersDefinition = getParametersDefinition(job);
        final List<ParameterValue> jobParameters = new ArrayList<>();
        // For example, with BRANCH defined with default main, a request carrying BRANCH=dev gives
        // dev, and one without it gives main.
        parametersDefinition.getParameterDefinitions().forEach(definition -> {
            final ParameterValue value = request.hasParameter(definition.getName())
                    ? definition.createValue(request)
                    : definition.getDefaultParameterValue();
            jobParameters.add(value);
        });

        final List<ParameterValue> additionalParameters = new ArrayList<>();
        final Map<String, ParameterValue> requestParameterMap = getRequestParameterMap(request);
        requestParameterMap.forEach((name, value) -> {
            // Request names that match a definition were already handled above, so only unknown
            // names become extras, e.g. ALLURE_LAUNCH_ID=5 on a job that does not define it.
            if (!parametersDefinition.getParameterDefinitionNames().contains(name)) {
                additionalParameters.add(value);
            }
        });

        final List<ParameterValue> all = new ArrayList<>();
        all.addAll(jobParameters);
        all.addAll(additionalParameters);

        // Uses a zero quiet period. The cast requires the job to be a queue task and throws
        // ClassCastException otherwise.
        Hudson.getInstance().getQueue().schedule(
                (Queue.Task) job, 0,
                new CauseAction(new AllureCause()),
                new ParametersAction(all),
                new AllureParametersAction(additionalParameters)
        );
    }

    /**
     * A job with no parameter definitions gets an empty property, so every request parameter
     * becomes an extra.
     */
    private ParametersDefinitionProperty getParametersDefinition(final Job<?, ?> job) {
        return Optional
                .ofNullable(job.getProperty(ParametersDefinitionProperty.class))
                .orElseGet(() -> new ParametersDefinitionProperty(new ParameterDefinition[]{}));
    }

    public Map<String, ParameterValue> getRequestParameterMap(final StaplerRequest request) {
        final Map<String, ParameterValue> result = new HashMap<>();
        Collections.list(request.getParameterNames()).stream().forEach(name -> {
            final String[] values = request.getParameterValues(name);
            // Keeps only the first value of a repeated parameter; a name with no values maps to a
            // string parameter with a null value.
            final String value = values.length == 0 ? null : values[0];
            result.put(name, new StringParameterValue(name, value, ""));
        });
        return result;
    }

    public static final class AllureCause extends Cause {
        @Override
        public String getShortDescription() {
            return "Job started from Allure EE";
        }
    }

    @Extension
    public static final class AllureRunBuildActionFactory extends TransientActionFactory<Job> {
        @Override
        public Class<Job> type() {
            return Job.class;
        }

        @Nonnull
        @Override
        public Collection<? extends Action> createFor(@Nonnull final Job target) {
            return Collections.singleton(new AllureJobAction());
        }

    }

}
