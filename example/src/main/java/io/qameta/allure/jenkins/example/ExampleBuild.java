/*
 * Builds a Hudson in a temporary home, registers the plugin, stores the token as a string
 * credential and saves a single server config. It then creates one workflow run and drives the
 * chosen step through a CpsStepContext, whose body copies the given result files into a fresh
 * workspace. After the step returns, it prints the Allure variables the body saw, the build
 * result, the badge and its per-session counts if the step attached an action, and the names of
 * the archived artifacts.
 */
package io.qameta.allure.jenkins.example;

import com.cloudbees.plugins.credentials.CredentialsProvider;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.PluginWrapper;
import hudson.model.Hudson;
import hudson.util.Secret;
import hudson.util.StreamTaskListener;

import io.qameta.allure.jenkins.AllureBuildAction;
import io.qameta.allure.jenkins.AllurePlugin;
import io.qameta.allure.jenkins.WithAllureLaunchStep;
import io.qameta.allure.jenkins.WithAllureUploadStep;
import io.qameta.allure.jenkins.config.AllurePluginConfig;
import io.qameta.allure.jenkins.config.AllureResultsConfig;
import io.qameta.allure.jenkins.config.AllureServerConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Stream;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.jenkinsci.plugins.workflow.cps.CpsStepContext;
import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;
import org.jenkinsci.plugins.workflow.steps.Step;

/**
 * Does the Jenkins host's part for one pipeline build that runs a step of the plugin against an
 * Allure server. Arguments: server URL, API token, project id, folder of result files, and the
 * step: upload (the default) or launch.
 */
public final class ExampleBuild {

    private ExampleBuild() {
    }

    public static void main(final String[] args) throws Exception {
        // Fewer than four arguments print the usage and exit with status 2. Any fifth argument
        // other than upload, not only launch, selects the launch step.
        if (args.length < 4) {
            System.err.println("Arguments: <server url> <api token> <project id> <results folder> [upload|launch]");
            System.exit(2);
        }
        final boolean upload = args.length < 5 || "upload".equals(args[4]);

        final Jenkins jenkins = new Hudson(Files.createTempDirectory("jenkins-home").toFile(), "http://localhost:8080/");
        jenkins.getPluginManager().getPlugins().add(new PluginWrapper("allure-jenkins-plugin", new AllurePlugin()));
        CredentialsProvider.store(jenkins)
                .add(new StringCredentialsImpl("allure-token", "Allure API token", Secret.fromString(args[1])));
        final AllureServerConfig server = new AllureServerConfig();
        server.setId("allure");
        server.setEndpoint(args[0]);
        server.setCredentialsId("allure-token");
        final AllurePluginConfig config = AllurePlugin.getPluginConfig();
        config.setServerConfigs(Collections.singletonList(server));
        config.save();

        final WorkflowRun run = new WorkflowRun(jenkins.createProject(WorkflowJob.class, "example"));
        final StreamTaskListener listener = new StreamTaskListener(System.out);
        final EnvVars env = run.getEnvironment(listener);
        // A new empty workspace, so the only result files are the ones the body copies in.
        final FilePath workspace = new FilePath(Files.createTempDirectory("workspace").toFile());
        final Path results = Paths.get(args[3]);
        // Both steps take the project id; only the upload step is told to watch allure-results,
        // the folder the body fills.
        final Step step = upload
                ? new WithAllureUploadStep(args[2], Collections.singletonList(new AllureResultsConfig("allure-results")))
                : new WithAllureLaunchStep(args[2]);

        // The body: the tests write their result files while the uploader watches.
        final CpsStepContext context = new CpsStepContext(run, workspace, new Launcher.LocalLauncher(listener),
                listener, env, bodyEnv -> {
                    // For the upload step, the body polls every 100 ms for up to 10 seconds for
                    // the watcher. The launch step has no watcher, so copying starts at once.
                    final long deadline = System.currentTimeMillis() + 10_000;
                    while (upload && !uploaderWatches(workspace) && System.currentTimeMillis() < deadline) {
                        Thread.sleep(100);
                    }
                    // Each entry of the given folder is copied flat into the results folder,
                    // replacing any file of the same name. A subfolder is copied only as an empty
                    // folder, because Files.copy does not copy a directory's contents.
                    final Path target = Files.createDirectories(Paths.get(workspace.getRemote(), "allure-results"));
                    try (Stream<Path> files = Files.list(results)) {
                        // Casting the iterator to an Iterable allows a plain for-each loop, so an
                        // IOException from copy can leave the body directly instead of having to
                        // be wrapped inside a stream lambda.
                        for (Path file : (Iterable<Path>) files::iterator) {
                            Files.copy(file, target.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                    // The body returns null, so there is no body result for this example to print.
                    return null;
                });
        step.start(context).start();

        System.out.println("Allure variables the body saw:");
        context.getBodyEnv().forEach((name, value) -> {
            if (name.startsWith("ALLURE_")) {
                // Masking ALLURE_TOKEN keeps the API token out of the console output.
                System.out.printf("  %s=%s%n", name, "ALLURE_TOKEN".equals(name) ? "****" : value);
            }
        });
        System.out.println("Build result: " + (context.getFailure() == null ? "SUCCESS" : "FAILURE " + context.getFailure()));
        final AllureBuildAction badge = run.getAction(AllureBuildAction.class);
        if (badge != null) {
            System.out.println("Badge link: " + badge.getUrlName());
            // The per-session counts show files that were ignored or failed, as well as those that
            // were processed.
            badge.getSessions().values().forEach(session -> System.out.printf(
                    "  session %d: indexed %d, processed %d, ignored %d, errors %d, icon %s%n",
                    session.getSessionId(), session.getIndexed(), session.getProcessed(),
                    session.getIgnored(), session.getErrors(), session.getStatusIconPath()));
        }
        final File[] artifacts = run.getArtifactsDir().listFiles();
        System.out.println("Archived artifacts:");
        // listFiles returns null when the folder is missing or unreadable; an empty array is used
        // instead, so an empty list is printed.
        for (File artifact : artifacts == null ? new File[0] : artifacts) {
            System.out.println("  " + artifact.getName());
        }
    }

    /**
     * The uploader has made its session folder once it knows which files were there before.
     */
    private static boolean uploaderWatches(final FilePath workspace) {
        // list returns null while .allure-ee does not exist yet, which counts as not watching.
        final String[] sessions = new File(workspace.getRemote(), ".allure-ee").list();
        return sessions != null && Arrays.stream(sessions).anyMatch(name -> name.startsWith("session-"));
    }
}
