/*
 * Builds the drop-down models that configuration forms use to pick an Allure server, a string
 * credential and a project. The server choices come from the plugin's global server
 * configurations. The project list is fetched live from the chosen server, using a copy of that
 * server's configuration with the selected credentials applied. Credentials are listed only when
 * the caller may configure the item and the server id resolves to a known configuration.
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

import java.util.Objects;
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
        // The empty-value first option lets a form keep no server selected; each configured server
        // id is then used as both label and value.
        model.add(new ListBoxModel.Option("- none - ", ""));
        AllurePlugin.getPluginConfig().getServerConfigs().stream()
                .map(AllureServerConfig::getId)
                .forEach(model::add);
        return model;
    }

    public static StandardListBoxModel listCredentials(Item context, String serverId, String apiUrl) {
        final StandardListBoxModel model = new StandardListBoxModel();
        model.add(new ListBoxModel.Option("- server default -", ""));
        // With no context item, or without configure permission on it, only the default option is
        // returned, so credential ids are never listed to users who cannot edit the item.
        if (Objects.isNull(context) || !context.hasPermission(Item.CONFIGURE)) {
            return model;
        }
        // Credentials are added only while Jenkins is running and serverId matches a
        // configuration. The context is cast to Queue.Task to get the authentication to search as,
        // and a blank apiUrl becomes an empty URI requirement.
        Optional.ofNullable(Jenkins.getInstance())
                .flatMap(jenkins -> AllurePlugin.getServerConfig(serverId))
                .ifPresent(config -> model.includeMatchingAs(Tasks.getAuthenticationOf((Queue.Task) context),
                        context, StringCredentialsImpl.class,
                        URIRequirementBuilder.fromUri(StringUtils.defaultIfBlank(apiUrl, "")).build(),
                        CredentialsMatchers.always()));
        return model;
    }

    public static ListBoxModel listProjects(final String serverId, final String credentialsId) {
        final ListBoxModel model = new ListBoxModel();
        AllurePlugin.getServerConfig(serverId).ifPresent(config -> {
            // Copying first leaves the stored server configuration untouched while the selected
            // credentials are applied just for this request.
            final AllureServerConfig uploaderConfig = config.copy().withCredentials(credentialsId);
            final ServerClient client = AllureServerUtils.createDefaultClient(uploaderConfig);
            try {
                // Each project is shown by its name, with its numeric id as the stored value.
                client.listProjects().forEach(p -> model.add(p.getName(), Long.toString(p.getId())));
            } catch (ServerClientException e) {
                // A failed request is logged and the model is returned as filled so far, so the
                // form still renders.
                LOGGER.error("Unable to get project list", e);
            }
        });
        return model;
    }
}
