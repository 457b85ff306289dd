/*
 * Covers the action a job offers for starting builds from the server. A form post queues the job
 * with an Allure cause, and the job's defaults are merged into the posted values. The
 * Allure-specific values are also copied into their own parameters action. That action's values
 * then reach a run's environment without replacing a variable that is already set.
 */
package io.qameta.allure.jenkins;

import hudson.EnvVars;
import hudson.model.CauseAction;
import hudson.model.Hudson;
import hudson.model.ParameterValue;
import hudson.model.ParametersAction;
import hudson.model.ParametersDefinitionProperty;
import hudson.model.Queue;
import hudson.model.StringParameterDefinition;
import hudson.model.StringParameterValue;
import hudson.util.StreamTaskListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

class AllureJobActionTest {

    @TempDir
    File home;

    @Test
    void buildFromTheServerSchedulesTheJobWithItsParameters() throws Exception {
        final Hudson jenkins = new Hudson(home, "http://ci/");
        final WorkflowJob job = jenkins.createProject(WorkflowJob.class, "tests");
        job.addProperty(new ParametersDefinitionProperty(
                new StringParameterDefinition("BRANCH", "main", ""),
                new StringParameterDefinition("MODE", "fast", "")));
        // The action is looked up among everything the job reports rather than added by the test,
        // and the test fails if none is there.
        final AllureJobAction action = job.getAllActions().stream()
                .filter(AllureJobAction.class::isInstance).map(AllureJobAction.class::cast)
                .findFirst().orElseThrow(AssertionError::new);
        final Map<String, String> request = new HashMap<>();
        request.put("BRANCH", "dev");
        request.put("ALLURE_JOB_RUN_ID", "7");

        // No response object is passed; the outcome is read back from the queue instead.
        action.doBuild(Forms.request(job, request), null);

        final Queue.Item item = jenkins.getQueue().getItems()[0];
        assertSame(job, item.getTask());
        assertInstanceOf(AllureJobAction.AllureCause.class, item.getAction(CauseAction.class).getCauses().get(0));
        // AllureParametersAction is itself a ParametersAction, so it is filtered out to reach the
        // ordinary one.
        final Map<String, Object> all = values(item.getActions(ParametersAction.class).stream()
                .filter(parameters -> !(parameters instanceof AllureParametersAction))
                .findFirst().orElseThrow(AssertionError::new));
        // Expected are BRANCH=dev and ALLURE_JOB_RUN_ID=7 as posted, plus MODE=fast from the job's
        // default because the post left MODE out.
        final Map<String, Object> expected = new HashMap<>(request);
        expected.put("MODE", "fast");
        assertEquals(expected, all);
        assertEquals(Collections.singletonMap("ALLURE_JOB_RUN_ID", "7"),
                values(item.getAction(AllureParametersAction.class)));
    }

    @Test
    void parametersTheJobDoesNotDefineReachTheBuildEnvironment() throws Exception {
        final Hudson jenkins = new Hudson(home, "http://ci/");
        final WorkflowRun run = new WorkflowRun(jenkins.createProject(WorkflowJob.class, "tests"));
        run.addAction(new AllureParametersAction(Arrays.<ParameterValue>asList(
                new StringParameterValue("ALLURE_JOB_RUN_ID", "7", ""),
                new StringParameterValue("PATH", "/opt/tools", ""))));

        // The listener writes into a buffer nobody reads; only the returned variables matter.
        final EnvVars env = run.getEnvironment(new StreamTaskListener(new ByteArrayOutputStream()));
        assertEquals("7", env.get("ALLURE_JOB_RUN_ID"));
        // PATH keeps the test process's value, so the action adds variables but does not override
        // one the environment already has.
        assertEquals(System.getenv("PATH"), env.get("PATH"));
    }

    /**
     * Collectors.toMap throws on two parameters with the same name or on a null value, which fails
     * the calling test.
     */
    private static Map<String, Object> values(final Iterable<ParameterValue> parameters) {
        return StreamSupport.stream(parameters.spliterator(), false)
                .collect(Collectors.toMap(ParameterValue::getName, ParameterValue::getValue));
    }
}
