/*
 * Runs the launch step with a name and tags against a PluginFixture. It then checks the Allure
 * variables the body saw, and the job run those variables point to: closed as PASSED, with the
 * same launch id, the given name and the expanded tags.
 */
package io.qameta.allure.jenkins;

import com.fasterxml.jackson.databind.JsonNode;

import hudson.EnvVars;

import java.nio.file.Path;

import org.jenkinsci.plugins.workflow.cps.CpsStepContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class WithAllureLaunchStepTest {

    @TempDir
    Path dir;

    @Test
    void startsAJobRunForTheBodyAndStopsItAfterwards() throws Exception {
        try (PluginFixture fixture = new PluginFixture(dir)) {
            final WithAllureLaunchStep step = new WithAllureLaunchStep("1");
            step.setName("Nightly");
            // ${BRANCH} is expanded from the step's environment, and the space after the comma is
            // dropped, so the server records the tags smoke and dev.
            step.setTags("smoke, ${BRANCH}");
            final EnvVars env = new EnvVars();
            env.put("BRANCH", "dev");

            final CpsStepContext context = fixture.run(step, env, bodyEnv -> "done");

            assertNull(context.getFailure());
            final EnvVars bodyEnv = context.getBodyEnv();
            assertEquals("1", bodyEnv.get("ALLURE_PROJECT_ID"));
            assertEquals("allure", bodyEnv.get("ALLURE_SERVER_ID"));
            assertEquals(fixture.url, bodyEnv.get("ALLURE_ENDPOINT"));
            // The job run id is taken from the body's environment, which ties the variables to the
            // server record.
            final JsonNode jobRun = fixture.jobRun(Long.valueOf(bodyEnv.get("ALLURE_JOB_RUN_ID")));
            assertEquals("PASSED", jobRun.get("status").asText());
            assertEquals(bodyEnv.get("ALLURE_LAUNCH_ID"), jobRun.get("launchId").asText());
            assertEquals("Nightly", jobRun.get("launchName").asText());
            assertEquals("[\"smoke\",\"dev\"]", jobRun.get("launchTags").toString());
        }
    }
}
