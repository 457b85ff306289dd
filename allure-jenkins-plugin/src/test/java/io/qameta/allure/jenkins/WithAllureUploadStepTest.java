/*
 * Runs the upload step through PluginFixture with a body that writes result files once the
 * uploader watches. It then checks the build action, the files the server stored for the session,
 * the archived session zip and the job run status. One case runs a fresh upload on both upload
 * APIs; the other joins an existing job run as a child and reads the test plan the step hands to
 * the body.
 */
package io.qameta.allure.jenkins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import hudson.EnvVars;
import hudson.model.Run;

import io.qameta.allure.jenkins.config.AllureResultsConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.jenkinsci.plugins.workflow.cps.CpsStepContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WithAllureUploadStepTest {

    @TempDir
    Path dir;

    /**
     * 3.133.0 is served through the older upload API, 3.140.0 through the newer one.
     */
    @ParameterizedTest
    @ValueSource(strings = {"3.140.0", "3.133.0"})
    void uploadsTheResultsThatTheBodyWritesAndRecordsThemOnTheBuild(final String version) throws Exception {
        try (PluginFixture fixture = new PluginFixture(dir, version)) {
            // The config asks for a delay of 60 and the environment for 0: the elapsed-time check
            // below passes only if the environment value is the one used.
            fixture.config.setDelayBeforeUploadFinish(60);
            final EnvVars env = new EnvVars();
            env.put("ALLURE_DELAYBEFOREUPLOADFINISH", "0");
            final long start = System.currentTimeMillis();

            final CpsStepContext context = fixture.run(step(), env, fixture.writing("a-result.json", "b-result.json"));

            assertTrue(System.currentTimeMillis() - start < 30_000, "the delay comes from the environment");
            assertNull(context.getFailure());
            assertEquals("done", context.getResult());
            final Run<?, ?> run = context.get(Run.class);
            final AllureBuildAction badge = run.getAction(AllureBuildAction.class);
            // One results config gives one session, so the first entry of the map is the one under
            // test.
            final AllureBuildAction.SessionStatus session = badge.getSessions().values().iterator().next();
            // Both written files are processed without errors, and a clean session shows the green
            // icon.
            assertEquals(2, session.getProcessed());
            assertEquals(0, session.getErrors());
            assertTrue(session.getStatusIconPath().endsWith("green.gif"));
            // The badge links to the job run's page on the server.
            assertEquals(fixture.url + "/jobrun/" + session.getJobRunId(), badge.getUrlName());
            assertEquals(Long.toString(session.getJobRunId()), context.getBodyEnv().get("ALLURE_JOB_RUN_ID"));
            // The server keeps each session's files in a folder session-<id> under storage, so
            // finding both files there proves they reached it.
            final Path uploaded = fixture.storage.resolve("session-" + session.getSessionId());
            assertTrue(Files.exists(uploaded.resolve("a-result.json")) && Files.exists(uploaded.resolve("b-result.json")));
            // The step also archives the session on the build as allure-testops-session-<id>.zip.
            assertTrue(Files.exists(run.getArtifactsDir().toPath()
                    .resolve("allure-testops-session-" + session.getSessionId() + ".zip")));
            assertEquals("PASSED", fixture.jobRun(session.getJobRunId()).get("status").asText());
        }
    }

    @Test
    void aChildRunUploadsIntoTheGivenJobRunAndGetsItsTestPlan() throws Exception {
        try (PluginFixture fixture = new PluginFixture(dir)) {
            final EnvVars env = new EnvVars();
            // These two variables make the step a child: it uploads into job run 100 instead of
            // starting one, and that run is still RUNNING afterwards.
            env.put("ALLURE_JOB_RUN_ID", "100");
            env.put("ALLURE_JOB_RUN_CHILD", "true");

            final CpsStepContext context = fixture.run(step(), env, fixture.writing("a-result.json"));

            final AllureBuildAction.SessionStatus session = context.get(Run.class).getAction(AllureBuildAction.class)
                    .getSessions().values().iterator().next();
            assertEquals(100L, session.getJobRunId());
            assertTrue(Files.exists(fixture.storage.resolve("session-" + session.getSessionId() + "/a-result.json")));
            final EnvVars bodyEnv = context.getBodyEnv();
            // The ids 11 and 12 are what the server returns for job run 100. The step passes them
            // to the body three ways: as a comma list, as a tag expression, and as a plan file
            // whose path is in ALLURE_TESTPLAN_PATH.
            assertEquals("11,12", bodyEnv.get("ALLURE_TESTPLAN_IDS"));
            assertEquals("@allure.id:11 or @allure.id:12", bodyEnv.get("AS_TESTPLAN_TAGS"));
            final JsonNode plan = new ObjectMapper()
                    .readTree(new File(bodyEnv.get("ALLURE_TESTPLAN_PATH")));
            // The file carries version 1.0 and one selector per test.
            assertEquals("1.0", plan.get("version").asText());
            assertEquals("com.example.LoginTest.loginWorks", plan.get("tests").get(0).get("selector").asText());
            assertEquals("RUNNING", fixture.jobRun(100L).get("status").asText());
        }
    }

    private static WithAllureUploadStep step() {
        return new WithAllureUploadStep("1", Collections.singletonList(new AllureResultsConfig("allure-results")));
    }
}
