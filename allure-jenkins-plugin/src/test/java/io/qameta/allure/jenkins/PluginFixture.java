/*
 * Sets up, for each test, a fresh Hudson holding one Allure server config with id allure, which
 * points at a StubServer started on a free port. It also prepares a workspace and a storage path
 * under the test's folder. Tests build step contexts with context or run, make bodies with writing
 * that wait for the uploader before writing result files, and read a job run back over HTTP with
 * jobRun. close stops the server.
 */
package io.qameta.allure.jenkins;

import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Hudson;
import hudson.util.Secret;
import hudson.util.StreamTaskListener;

import io.qameta.allure.ee.server.StubServer;
import io.qameta.allure.jenkins.config.AllureServerConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.jenkinsci.plugins.workflow.cps.CpsStepContext;
import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;
import org.jenkinsci.plugins.workflow.steps.Step;

/**
 * A Jenkins with the plugin set up for one Allure server, the stand-in server started on a free
 * port with the shipped seed data, and a workspace for the builds.
 */
final class PluginFixture implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    final Path workspace;
    final Path storage;
    final String url;
    final Hudson jenkins;
    /**
     * This object stays registered as the plugin's only server config, so setters that a test
     * calls later take effect in later lookups by id allure.
     */
    final AllureServerConfig config = new AllureServerConfig();

    private final StubServer server;
    /**
     * Counts the contexts created, so each new build gets its own job: job1, job2 and so on.
     */
    private int builds;

    PluginFixture(final Path dir, final String version) throws IOException {
        // The shipped seed is read relative to the working directory and its version is replaced.
        // The copy is written into the test folder, so the server reports the version the test
        // asked for.
        final ObjectNode seed = (ObjectNode) MAPPER.readTree(new File("../stubs/allure-server/seed.json"));
        seed.put("version", version);
        MAPPER.writeValue(dir.resolve("seed.json").toFile(), seed);
        workspace = Files.createDirectories(dir.resolve("workspace"));
        // Storage is only resolved here, never created, so a test can read its absence as proof
        // that nothing was uploaded.
        storage = dir.resolve("storage");
        server = new StubServer(dir.resolve("seed.json"), storage);
        // Port 0 lets the server pick a free port, and the returned URL becomes the config's
        // endpoint.
        url = server.start(0);
        jenkins = new Hudson(dir.resolve("home").toFile(), "http://ci/");
        CredentialsProvider.store(jenkins)
                .add(new StringCredentialsImpl("token", "Allure token", Secret.fromString("example-token")));
        config.setId("allure");
        config.setEndpoint(url);
        config.setCredentialsId("token");
        // Small intervals and zero delays keep the polling and the finishing wait of the steps
        // short, so builds end quickly.
        config.setIndexInterval(1);
        config.setProcessInterval(1);
        config.setDelayInterval(0);
        config.setDelayBeforeUploadFinish(0);
        AllurePlugin.getPluginConfig().setServerConfigs(Collections.singletonList(config));
    }

    /**
     * Defaults the server version to 3.140.0, which lies on the newer-API side of
     * AllureUploaderTest's cases.
     */
    PluginFixture(final Path dir) throws IOException {
        this(dir, "3.140.0");
    }

    /**
     * The context of a step in a new build, whose block is the given body.
     */
    CpsStepContext context(final EnvVars env, final CpsStepContext.Body body) throws IOException {
        // The pre-increment runs before the concatenation, so the first build's job is job1.
        final WorkflowRun run = new WorkflowRun(jenkins.createProject(WorkflowJob.class, "job" + ++builds));
        final StreamTaskListener listener = new StreamTaskListener(System.out);
        return new CpsStepContext(run, new FilePath(workspace.toFile()), new Launcher.LocalLauncher(listener),
                listener, env, body);
    }

    CpsStepContext run(final Step step, final EnvVars env, final CpsStepContext.Body body) throws Exception {
        final CpsStepContext context = context(env, body);
        // The tests read the result and the body environment right after this returns, so start is
        // expected to finish the step, body included, before the context is handed back.
        step.start(context).start();
        return context;
    }

    /**
     * A body that, once the uploader watches, writes the given result files as tests do.
     */
    CpsStepContext.Body writing(final String... files) {
        return env -> {
            // Polls every 50 ms for up to 30 seconds. If the session folder never appears, the
            // files are still written once the deadline passes.
            final long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);
            while (!uploaderWatches() && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            final Path results = Files.createDirectories(workspace.resolve("allure-results"));
            for (String file : files) {
                // The content {} is enough: the tests count and locate these files, they do not
                // parse them.
                Files.write(results.resolve(file), "{}".getBytes());
            }
            return "done";
        };
    }

    /**
     * Fetches a job run of project 1 as JSON with the fixture's bearer token, so tests can check
     * the status, launch id, name and tags that a step left on the server.
     */
    JsonNode jobRun(final Long id) throws IOException {
        final Request request = new Request.Builder().url(url + "/api/projects/1/jobruns/" + id)
                .header("Authorization", "Bearer example-token").build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return MAPPER.readTree(response.body().string());
        }
    }

    /**
     * Counts as watching once any entry named session-... exists under .allure-ee in the
     * workspace. A missing .allure-ee folder means not watching yet.
     */
    private boolean uploaderWatches() throws IOException {
        final Path meta = workspace.resolve(".allure-ee");
        if (!Files.isDirectory(meta)) {
            return false;
        }
        // The listing stream holds an open directory handle, hence the try-with-resources.
        try (Stream<Path> sessions = Files.list(meta)) {
            return sessions.anyMatch(path -> path.getFileName().toString().startsWith("session-"));
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
