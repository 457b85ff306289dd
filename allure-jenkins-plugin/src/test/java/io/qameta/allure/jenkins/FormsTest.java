/*
 * Calls the descriptors of AllureServerConfig and of both pipeline steps directly, without any
 * form, and checks the FormValidation kinds and messages and the ListBoxModel entries they return.
 * It also checks how a server config resolves its token from string credentials that are stored
 * globally and in a folder. The names and values helpers turn list boxes into plain lists, so that
 * a whole option list can be compared at once.
 */
package io.qameta.allure.jenkins;

import com.cloudbees.hudson.plugins.folder.Folder;
import com.cloudbees.plugins.credentials.CredentialsProvider;

import hudson.model.Hudson;
import hudson.security.Permission;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;
import hudson.util.Secret;

import io.qameta.allure.jenkins.config.AllureServerConfig;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The server settings' form checks and the steps' form lists.
 */
class FormsTest {

    @TempDir
    Path dir;

    @Test
    void serverFieldsAreChecked() throws Exception {
        try (PluginFixture fixture = new PluginFixture(dir)) {
            final AllureServerConfig.DescriptorImpl descriptor = (AllureServerConfig.DescriptorImpl)
                    fixture.jenkins.getDescriptorOrDie(AllureServerConfig.class);

            // An id is required, but an empty endpoint passes. A bare host such as allure.local is
            // rejected, and the fixture's own URL is accepted.
            assertEquals(FormValidation.Kind.ERROR, descriptor.doCheckId("").kind);
            assertEquals(FormValidation.Kind.OK, descriptor.doCheckId("main").kind);
            assertEquals(FormValidation.Kind.OK, descriptor.doCheckEndpoint("").kind);
            assertEquals(FormValidation.Kind.ERROR, descriptor.doCheckEndpoint("allure.local").kind);
            assertEquals(FormValidation.Kind.OK, descriptor.doCheckEndpoint(fixture.url).kind);
            // Numeric fields: a count of 4 passes, while a negative batch size and a depth that is
            // not a number are errors.
            assertEquals(FormValidation.Kind.OK, descriptor.doCheckThreadsCount("4").kind);
            assertEquals(FormValidation.Kind.ERROR, descriptor.doCheckBatchSize("-1").kind);
            assertEquals(FormValidation.Kind.ERROR, descriptor.doCheckMaxDepth("one").kind);
            // Verifying with the stored id token authorizes against the server and reports the
            // user name it returns. An id that is stored nowhere gives an error.
            assertEquals("Successfully authorized as example-user",
                    descriptor.doVerifyCredentials(fixture.url, "token", true).getMessage());
            assertEquals(FormValidation.Kind.ERROR, descriptor.doVerifyCredentials(fixture.url, "missing", true).kind);
            // The credentials list starts with an empty choice labelled - none -, followed by the
            // one global string credential, shown by its description.
            assertEquals(names("- none -", "Allure token"), names(descriptor.doFillCredentialsIdItems(fixture.url, "token")));

            // This Hudson is built only for its effect: from here on the permission check answers
            // false only for ADMINISTER, so the same verify call must throw SecurityException.
            new Hudson(dir.resolve("user").toFile(), "http://ci/") {
                @Override
                public boolean hasPermission(final Permission permission) {
                    return permission != Jenkins.ADMINISTER;
                }
            };
            assertThrows(SecurityException.class, () -> descriptor.doVerifyCredentials(fixture.url, "token", true));
        }
    }

    @Test
    void aTokenIsFoundInGlobalCredentialsFirstThenInFolders() throws Exception {
        try (PluginFixture fixture = new PluginFixture(dir)) {
            final Folder team = fixture.jenkins.createProject(Folder.class, "team");
            // The folder gets one credential whose id only it has, and one that repeats the global
            // id token with a different secret.
            CredentialsProvider.store(team).add(new StringCredentialsImpl("team-token", "", Secret.fromString("t1")));
            CredentialsProvider.store(team).add(new StringCredentialsImpl("token", "", Secret.fromString("t2")));

            // Lookup through the config: team-token exists only in the folder and is still found.
            // token resolves to the global secret, not the folder's t2. An id stored nowhere gives
            // null.
            fixture.config.setCredentialsId("team-token");
            assertEquals("t1", AllurePlugin.requireServerConfig("allure").getToken());
            fixture.config.setCredentialsId("token");
            assertEquals("example-token", AllurePlugin.requireServerConfig("allure").getToken());
            fixture.config.setCredentialsId("missing");
            assertNull(AllurePlugin.requireServerConfig("allure").getToken());

            final WorkflowJob inside = team.createProject(WorkflowJob.class, "inside");
            final WorkflowJob outside = fixture.jenkins.createProject(WorkflowJob.class, "outside");
            // Passing a job narrows the search to that job's folders: the job inside team sees t1,
            // and the job at the root gets null.
            assertEquals("t1", fixture.config.copy().withCredentials("team-token", inside).getToken());
            assertNull(fixture.config.copy().withCredentials("team-token", outside).getToken());
        }
    }

    @Test
    void bothStepsListServersCredentialsAndTheServersProjects() throws Exception {
        try (PluginFixture fixture = new PluginFixture(dir)) {
            final WorkflowJob job = fixture.jenkins.createProject(WorkflowJob.class, "tests");
            final WithAllureLaunchStep.Descriptor launch = (WithAllureLaunchStep.Descriptor)
                    fixture.jenkins.getDescriptorOrDie(WithAllureLaunchStep.class);
            final WithAllureUploadStep.DescriptorImpl upload = (WithAllureUploadStep.DescriptorImpl)
                    fixture.jenkins.getDescriptorOrDie(WithAllureUploadStep.class);

            // Both steps list the same servers: an empty value first, then the id of each
            // configured server.
            for (ListBoxModel servers : new ListBoxModel[]{launch.doFillServerIdItems(), upload.doFillServerIdItems()}) {
                assertEquals(names("", "allure"), values(servers));
            }
            // A step's credentials list starts with a server-default entry. For server id other,
            // which is not configured, only that entry is left.
            assertEquals(names("- server default -", "Allure token"),
                    names(upload.doFillCredentialsIdItems(job, fixture.url, "allure")));
            assertEquals(names("- server default -"), names(launch.doFillCredentialsIdItems(job, fixture.url, "other")));
            // The project names and ids come from the server. A credentials id that does not exist
            // yields an empty list rather than an error.
            final ListBoxModel projects = launch.doFillProjectIdItems(job, "allure", "");
            assertEquals(names("Demo", "Mobile"), names(projects));
            assertEquals(names("1", "2"), values(projects));
            assertEquals(0, upload.doFillProjectIdItems(job, "allure", "missing").size());
        }
    }

    private static List<String> names(final String... names) {
        return Arrays.asList(names);
    }

    private static List<String> names(final ListBoxModel model) {
        return model.stream().map(option -> option.name).collect(Collectors.toList());
    }

    private static List<String> values(final ListBoxModel model) {
        return model.stream().map(option -> option.value).collect(Collectors.toList());
    }
}
