/*
 * Builds a context from a pipeline run and its environment and checks what it reports. When Allure
 * variables are set, values come from them, or from their aliases, after variable expansion.
 * Without them, the launch name, uids, URL and parameter maps are derived from the job's place in
 * the folder tree and from the environment.
 */
package io.qameta.allure.jenkins;

import com.cloudbees.hudson.plugins.folder.Folder;

import hudson.EnvVars;
import hudson.model.Hudson;
import hudson.model.ParametersAction;
import hudson.model.StringParameterValue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;
import org.jenkinsci.plugins.workflow.multibranch.WorkflowMultiBranchProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AllureJenkinsContextTest {

    @TempDir
    File home;

    @Test
    void variablesAreReadThroughTheirAliasesAndExpanded() throws Exception {
        final Hudson jenkins = new Hudson(home, "http://ci/");
        final WorkflowRun run = new WorkflowRun(jenkins.createProject(WorkflowJob.class, "tests"));
        final EnvVars env = new EnvVars();
        env.put("BRANCH", "dev");
        // The tags are split on commas and trimmed, the blank entry is dropped and ${BRANCH} is
        // expanded, giving smoke, dev, nightly.
        env.put("ALLURE_LAUNCH_TAGS", "smoke, ${BRANCH}, ,nightly");
        env.put("ALLURE_LAUNCH_NAME", "$BRANCH build");
        // ALLURE_JOB_RUN_ID holds a non-number while its alias AS_EXECUTION_ID holds 42, and 42 is
        // the job run id the context is expected to report.
        env.put("ALLURE_JOB_RUN_ID", "abc");
        env.put("AS_EXECUTION_ID", "42");
        env.put("AS_LAUNCH_ID", "5");
        env.put("ALLURE_JOB_RUN_CHILD", "true");

        final AllureJenkinsContext context = new AllureJenkinsContext(1L, run, env);

        assertEquals(Arrays.asList("smoke", "dev", "nightly"), context.getLaunchTags());
        assertEquals("dev build", context.getLaunchName());
        assertEquals(42L, context.getJobRunId());
        assertEquals(5L, context.getLaunchId());
        assertTrue(context.isJobRunChild());
    }

    @Test
    void aBuildWithoutAllureVariablesIsDescribedByItsJob() throws Exception {
        final Hudson jenkins = new Hudson(home, "http://ci/");
        final WorkflowMultiBranchProject project = jenkins.createProject(Folder.class, "team")
                .createProject(WorkflowMultiBranchProject.class, "app");
        // The job sits at team > app > master and this is its first run, so number 1 appears in
        // the launch name, the run uid and the URL.
        final WorkflowRun run = new WorkflowRun(project.createProject(WorkflowJob.class, "master"));
        // The run's own value main shows up in neither map: job parameters pair BRANCH with an
        // empty string, and job-run parameters take dev from the environment.
        run.addAction(new ParametersAction(new StringParameterValue("BRANCH", "main", "")));
        final EnvVars env = new EnvVars();
        env.put("BRANCH", "dev");
        // A single space and a 256-character value are both expected to be missing from the
        // session variables, which keep only BRANCH.
        env.put("BLANK", " ");
        env.put("LONG", StringUtils.repeat('x', 256));

        final AllureJenkinsContext context = new AllureJenkinsContext(1L, run, env);

        assertEquals("app > master - #1", context.getLaunchName());
        assertEquals("team/app/master", context.getJobUid());
        assertEquals("team/app/master#1", context.getJobRunUid());
        assertEquals("http://ci/job/team/job/app/job/master/1/", context.getJobRunUrl());
        assertEquals(Collections.singletonMap("BRANCH", ""), context.getJobParameters());
        assertEquals(Collections.singletonMap("BRANCH", "dev"), context.getJobRunParameters());
        assertEquals(Collections.singletonMap("BRANCH", "dev"), context.getSessionVariables());
        assertTrue(context.getLaunchTags().isEmpty());
        assertNull(context.getJobRunId());
        assertFalse(context.isJobRunChild());
    }
}
