/*
 * Exercises the global plugin settings. A submitted form is saved and then read back by a fresh
 * instance on the same home folder. The tests also cover server lookup by id and by default, and
 * the admin check that guards credential verification.
 */
package io.qameta.allure.jenkins;

import com.cloudbees.plugins.credentials.CredentialsProvider;

import hudson.model.Hudson;
import hudson.security.Permission;
import hudson.util.Secret;

import io.qameta.allure.jenkins.config.AllureServerConfig;

import java.io.File;
import java.util.Collections;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AllurePluginConfigTest {

    @TempDir
    File home;

    @Test
    void formIsBoundSavedAndLoadedAtTheNextStart() throws Exception {
        new Hudson(home, "http://ci/");
        // The request carries no parameters and no ancestor; all data comes from the JSON, whose
        // second entry leaves enabled and credentials unset.
        AllurePlugin.getPluginConfig().configure(Forms.request(null, Collections.emptyMap()), JSONObject.fromObject(
                "{serverConfigs: [{id: 'main', endpoint: 'http://allure', credentialsId: 'token', enabled: false},"
                        + " {id: 'second', endpoint: 'http://other'}]}"));

        final Hudson restarted = new Hudson(home, "http://ci/");
        // The credential is created only after the restart, so the token must be resolved when the
        // server is looked up rather than stored when the form was saved.
        CredentialsProvider.store(restarted).add(new StringCredentialsImpl("token", "", Secret.fromString("secret")));
        final AllureServerConfig main = AllurePlugin.requireServerConfig("main");
        assertEquals("http://allure", main.getEndpoint());
        assertEquals("secret", main.getToken());
        assertTrue(main.isDisabled());
        // A null id yields main, the first entry, even though it is disabled.
        assertEquals("main", AllurePlugin.requireServerConfig(null).getId());
        assertEquals("Can't find allure server by id other",
                assertThrows(AllurePluginException.class, () -> AllurePlugin.requireServerConfig("other")).getMessage());
    }

    @Test
    void onlyAnAdministratorVerifiesCredentials() {
        // Every permission except ADMINISTER is granted, so the check that opens
        // doVerifyCredentials throws before any connection to port 1 is tried.
        new Hudson(home, "http://ci/") {
            @Override
            public boolean hasPermission(final Permission permission) {
                return permission != Jenkins.ADMINISTER;
            }
        };
        final AllureServerConfig.DescriptorImpl descriptor = new AllureServerConfig.DescriptorImpl();
        assertThrows(SecurityException.class, () -> descriptor.doVerifyCredentials("http://localhost:1", "token", true));
    }

    @Test
    void noServerIsAnErrorForTheDefaultServer() {
        new Hudson(home, "http://ci/");
        assertEquals("No information about allure server installation",
                assertThrows(AllurePluginException.class, () -> AllurePlugin.requireServerConfig(null)).getMessage());
    }
}
