/*
 * Builds the option lists for the server, credentials and project dropdowns of the configuration
 * form. Server entries come from the plugin's stored server configs. Credential entries are string
 * credentials visible to the item being configured, offered only when the chosen server id
 * resolves. Project entries come from a live request to the chosen server, made through a client
 * that AllureServerUtils builds from that server's config with the selected credentials applied.
 */
package io.qameta.allure.jenkins.util;

import com.cloudbees.plugins.credentials.CredentialsMatchers;
import com.cloudbees.plugins.credentials.common.StandardListBoxModel;
import com.cloudbees.plugins.credentials.domains.URIRequirementBuilder;

import hudson.model.Item;
import hudson.model.Queue;
import hudson.model.queue.Tasks;
import hudson.util.ListBoxModel;

import io.qameta.allure.ee.client.ServerClient;
import io.qameta.allure.ee.client.ServerClientException;
import io.qameta.allure.jenkins.AllurePlugin;
import io.qameta.allure.jenkins.config.AllureServerConfig;

import java.util.Optional;

import jenkins.model.Jenkins;

import org.apache.commons.lang3.StringUtils;
import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AllureDescriptorUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(AllureDescriptorUtils.class);

    private AllureDescriptorUtils() {
        throw new IllegalStateException("do not instance");
    }

    public static ListBoxModel listServers() {
        final ListBoxModel model = new ListBoxModel();
        // The empty value is what a form submits when no server is selected; every configured
        // server follows, with its id as both label and value.
        model.add(new ListBoxModel.Option("- none - ", ""));
        AllurePlugin.getPluginConfig().getServerConfigs().stream()
                .map(AllureServerConfig::getId)
                .forEach(model::add);
        return model;
    }

    public static StandardListBoxModel listCredentials(final Item context,
                                                       final String serverId,
                                                       final String apiUrl) {
        final StandardListBoxModel model = new StandardListBoxModel();
        // The empty value here means the server's own default credentials are used.
        model.add(new ListBoxModel.Option("- server default -", ""));
        // Users without configure permission on the item, or calls with no item, get only the
        // default entry.
        if (context != null && context.hasPermission(Item.CONFIGURE)) {
            // Credentials are added only when a Jenkins instance exists and the server id matches
            // a stored config; otherwise the model keeps just the default entry.
            Optional.ofNullable(Jenkins.getInstance())
                    .flatMap(jenkins -> AllurePlugin.getServerConfig(serverId))
                    .ifPresent(config -> model.includeMatchingAs(
                            Tasks.getAuthenticationOf((Queue.Task) context),
                            context,
                            StringCredentialsImpl.class,
                            URIRequirementBuilder.fromUri(StringUtils.defaultIfBlank(apiUrl, StringUtils.EMPTY)).build(),
                            CredentialsMatchers.always()
                    ));
        }
        return model;
    }

    public static ListBoxModel listProjects(final Item context, final String serverId, final String credentialsId) {
        final ListBoxModel model = new ListBoxModel();
        // An unknown server id yields an empty list, with no request made.
        AllurePlugin.getServerConfig(serverId).ifPresent(config -> {
            // The selected credentials are set on the config before the client is built, so the
            // project listing uses them for authentication.
            final AllureServerConfig uploaderConfig = config.copy().withCredentials(credentialsId, context);
            final ServerClient client = AllureServerUtils.createDefaultClient(uploaderConfig);
            try {
                // Each option shows the project name and submits the numeric id as a string, e.g.
                // a project with id 42 is stored as "42".
                client.listProjects()
                        .forEach(p -> model.add(p.getName(), Long.toString(p.getId())));
            } catch (ServerClientException e) {
                // A failed request is logged and whatever options were added before the failure
                // are returned, so the form still renders.
                LOGGER.error("Unable to get project list", e);
            }
        });
        return model;
    }

}
