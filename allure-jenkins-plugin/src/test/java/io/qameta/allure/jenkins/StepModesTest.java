/*
 * Runs both steps, chosen by the upload flag, through PluginFixture in two modes: a disabled
 * server config and a project that the server rejects. With a disabled server, the body must run
 * untouched, with no job run and no upload storage. A rejected project fails the step with
 * AllurePluginException; a silent step instead still runs the body, but without Allure variables.
 */
package io.qameta.allure.jenkins;

import hudson.EnvVars;

import io.qameta.allure.jenkins.config.AllureResultsConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.jenkinsci.plugins.workflow.cps.CpsStepContext;
import org.jenkinsci.plugins.workflow.steps.Step;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * A disabled server and silent mode, in both steps.
 */
class StepModesTest {

    @TempDir
    Path dir;

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void aDisabledServerRunsTheBodyWithoutAllure(final boolean upload) throws Exception {
        try (PluginFixture fixture = new PluginFixture(dir)) {
            fixture.config.setEnabled(false);

            // The body only returns done, so the result shows that it ran.
            final CpsStepContext context = fixture.run(step(upload, "1", false), new EnvVars(), env -> "done");

            assertEquals("done", context.getResult());
            assertFalse(context.getBodyEnv().containsKey("ALLURE_JOB_RUN_ID"));
            // The fixture never creates storage itself, so its absence means the server stored no
            // upload.
            assertFalse(Files.exists(fixture.storage));
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void aServerErrorFailsTheStepUnlessItIsSilent(final boolean upload) throws Exception {
        try (PluginFixture fixture = new PluginFixture(dir)) {
            // Project 99 is not among the server's projects, so preparing the launch fails, and
            // the exception comes out of run instead of being recorded on the context.
            final AllurePluginException failure = assertThrows(AllurePluginException.class,
                    () -> fixture.run(step(upload, "99", false), new EnvVars(), env -> "done"));
            assertEquals("Can not prepare launch", failure.getMessage());

            final CpsStepContext silent = fixture.run(step(upload, "99", true), new EnvVars(), env -> "done");

            assertNull(silent.getFailure());
            assertEquals("done", silent.getResult());
            assertFalse(silent.getBodyEnv().containsKey("ALLURE_JOB_RUN_ID"));
        }
    }

    /**
     * Builds the step under test with the given project and silent flag. The upload variant
     * watches the allure-results folder.
     */
    private static Step step(final boolean upload, final String projectId, final boolean silent) {
        if (upload) {
            final WithAllureUploadStep step = new WithAllureUploadStep(projectId,
                    Collections.singletonList(new AllureResultsConfig("allure-results")));
            step.setSilent(silent);
            return step;
        }
        final WithAllureLaunchStep step = new WithAllureLaunchStep(projectId);
        step.setSilent(silent);
        return step;
    }
}
