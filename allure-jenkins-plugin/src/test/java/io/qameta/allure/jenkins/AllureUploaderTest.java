/*
 * Tests AllureUploader and the choice of upload API against a PluginFixture. One case checks that
 * createTestPlan leaves an existing plan file alone and sets no ids variable unless its second
 * argument is true. The other checks that AllureServerUtils picks the older or the newer
 * operations class from the version the server reports. Each case opens its own fixture in a
 * temporary folder and closes it, which stops the server.
 */
package io.qameta.allure.jenkins;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;

import io.qameta.allure.ee.ci.AllureOperations;
import io.qameta.allure.ee.ci.AllureOperationsV1;
import io.qameta.allure.jenkins.util.AllureServerUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jenkinsci.plugins.workflow.cps.CpsStepContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AllureUploaderTest {

    @TempDir
    Path dir;

    @Test
    void aTestPlanFromAFilterKeepsAnExistingPlanFileUnlessOverridden() throws Exception {
        try (PluginFixture fixture = new PluginFixture(dir)) {
            final Path existing = Files.write(fixture.workspace.resolve("plan.json"), "{}".getBytes());
            final EnvVars env = new EnvVars();
            // The plan variable points at the file just written, relative to the workspace; with
            // false below, the test expects that file to keep its content and no ids variable to
            // be set.
            env.put("ALLURE_TESTPLAN_PATH", "plan.json");
            final AllureUploader uploader = uploader(fixture, env);
            final FilePath workspace = new FilePath(fixture.workspace.toFile());

            uploader.createTestPlan("tag = \"smoke\"", false, workspace);
            assertFalse(uploader.getEnv().containsKey("ALLURE_TESTPLAN_IDS"));
            assertEquals("{}", new String(Files.readAllBytes(existing)));

            // With true the plan is built from the filter anyway: the ids 11,13 are what the
            // fixture's server returns for this filter, and the new plan goes under .allure-ee in
            // the workspace.
            uploader.createTestPlan("tag = \"smoke\"", true, workspace);
            assertEquals("11,13", uploader.getEnv().get("ALLURE_TESTPLAN_IDS"));
            assertTrue(Files.exists(fixture.workspace.resolve(".allure-ee/testplan.json")));
        }
    }

    /**
     * An unknown version (no server answers) and a SNAPSHOT build get the newer API.
     */
    @ParameterizedTest
    @CsvSource({"3.133.9, V1", "3.134.0, V2", "3.120.0-SNAPSHOT, V2", "unreachable, V2"})
    void theServerVersionChoosesTheUploadApi(final String version, final String api) throws Exception {
        try (PluginFixture fixture = new PluginFixture(dir, version)) {
            // Only the unreachable row moves the endpoint; the other rows read the version from
            // the seed that the fixture wrote.
            if ("unreachable".equals(version)) {
                fixture.config.setEndpoint("http://127.0.0.1:1");
            }
            // The expected column decides whether the result must be an AllureOperationsV1, so the
            // rows place the switch between 3.133.9 and 3.134.0.
            final AllureOperations operations = AllureServerUtils.createAllureOperations(fixture.config.copy().lookupToken());
            // the older operations extend the newer ones
            assertEquals("V1".equals(api), operations instanceof AllureOperationsV1);
        }
    }

    /**
     * The uploader takes its run, launcher and listener from a new build's step context, whose
     * body it never receives. Its server config is the one the fixture registers under the id
     * allure.
     */
    private static AllureUploader uploader(final PluginFixture fixture, final EnvVars env) throws Exception {
        final CpsStepContext context = fixture.context(env, bodyEnv -> null);
        final TaskListener listener = context.get(TaskListener.class);
        return new AllureUploader(AllurePlugin.requireServerConfig("allure"), "1", context.get(Run.class),
                context.get(Launcher.class), listener, env, new AllureLogger(listener, false));
    }
}
