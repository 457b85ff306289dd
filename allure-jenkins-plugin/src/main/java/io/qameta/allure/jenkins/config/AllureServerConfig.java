/*
 * Holds one Allure server entry of the global settings: id, endpoint, credentials id, on/off and
 * SSL flags, and upload tuning numbers, each bound from the form by its setter. Fields stay null
 * when unset and the getters supply defaults, so a saved entry records only what was chosen. The
 * token is not bound from the form; it is filled by looking up a Jenkins string credential by id,
 * at global scope first and then in folders. The nested descriptor serves the form: it lists
 * credentials, verifies them against the server and checks field values.
 */
package io.qameta.allure.jenkins.config;

import com.cloudbees.hudson.plugins.folder.Folder;
import com.cloudbees.plugins.credentials.CredentialsMatchers;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.StandardListBoxModel;
import com.cloudbees.plugins.credentials.domains.URIRequirementBuilder;

import hudson.Extension;
import hudson.model.AbstractDescribableImpl;
import hudson.model.Descriptor;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.security.ACL;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;
import hudson.util.Secret;

import io.qameta.allure.ee.client.ServerClient;
import io.qameta.allure.ee.client.dto.Account;
import io.qameta.allure.jenkins.util.AllureServerUtils;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import jenkins.model.Jenkins;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.verb.POST;

/**
 * Target object for configuration of Allure Server.
 *
 */
@SuppressWarnings("all")
public class AllureServerConfig extends AbstractDescribableImpl<AllureServerConfig> implements Serializable {

    private String id;

    private String endpoint;

    /**
     * Not bound from the form, since setToken has no DataBoundSetter; it is set by lookupToken,
     * withCredentials, copy or the verify action, and holds the credential's plain-text secret.
     */
    private String token;

    private String credentialsId;

    /**
     * Boxed so that null can mean unset; the getters then return a default, true for this flag and
     * for enabled.
     */
    private Boolean enableSslValidation;

    private Boolean enabled;

    /**
     * Defaults when unset: threads 2, batch size 25, max depth 1, process interval 2, index
     * interval 1, delay interval 2, delay before upload finish 10.
     */
    private Integer threadsCount;

    private Integer batchSize;

    private Integer maxDepth;

    private Integer processInterval;

    private Integer indexInterval;

    private Integer delayInterval;

    private Integer delayBeforeUploadFinish;

    @DataBoundConstructor
    public AllureServerConfig() {
    }

    public String getId() {
        return id;
    }

    @DataBoundSetter
    public void setId(@CheckForNull String id) {
        this.id = id;
    }

    public String getEndpoint() {
        return endpoint;
    }

    @DataBoundSetter
    public void setEndpoint(@CheckForNull String endpoint) {
        this.endpoint = endpoint;
    }

    public String getCredentialsId() {
        return credentialsId;
    }

    @DataBoundSetter
    public void setCredentialsId(@CheckForNull String credentialsId) {
        this.credentialsId = credentialsId;
    }

    /**
     * Null counts as enabled, so an entry saved without the flag is active and only an explicit
     * false turns it off.
     */
    public boolean isEnabled() {
        return Optional.ofNullable(enabled).orElse(true);
    }

    public boolean isDisabled() {
        return !isEnabled();
    }

    /**
     * Never returns null: an unset flag means validation is on.
     */
    public Boolean getEnableSslValidation() {
        return Optional.ofNullable(enableSslValidation).orElse(true);
    }

    @DataBoundSetter
    public void setEnableSslValidation(Boolean enableSslValidation) {
        this.enableSslValidation = enableSslValidation;
    }

    @DataBoundSetter
    public void setEnabled(@CheckForNull Boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getThreadsCount() {
        return Optional.ofNullable(threadsCount).orElse(2);
    }

    @DataBoundSetter
    public void setThreadsCount(@CheckForNull Integer threadsCount) {
        this.threadsCount = threadsCount;
    }

    public Integer getBatchSize() {
        return Optional.ofNullable(batchSize).orElse(25);
    }

    @DataBoundSetter
    public void setBatchSize(@CheckForNull Integer batchSize) {
        this.batchSize = batchSize;
    }

    public Integer getMaxDepth() {
        return Optional.ofNullable(maxDepth).orElse(1);
    }

    @DataBoundSetter
    public void setMaxDepth(@CheckForNull Integer maxDepth) {
        this.maxDepth = maxDepth;
    }

    public Integer getProcessInterval() {
        return Optional.ofNullable(processInterval).orElse(2);
    }

    @DataBoundSetter
    public void setProcessInterval(@CheckForNull Integer processInterval) {
        this.processInterval = processInterval;
    }

    public Integer getIndexInterval() {
        return Optional.ofNullable(indexInterval).orElse(1);
    }

    @DataBoundSetter
    public void setIndexInterval(@CheckForNull Integer indexInterval) {
        this.indexInterval = indexInterval;
    }

    public Integer getDelayInterval() {
        return Optional.ofNullable(delayInterval).orElse(2);
    }

    @DataBoundSetter
    public void setDelayInterval(@CheckForNull Integer delayInterval) {
        this.delayInterval = delayInterval;
    }

    public Integer getDelayBeforeUploadFinish() {
        return Optional.ofNullable(delayBeforeUploadFinish).orElse(10);
    }

    @DataBoundSetter
    public void setDelayBeforeUploadFinish(@CheckForNull Integer delayBeforeUploadFinish) {
        this.delayBeforeUploadFinish = delayBeforeUploadFinish;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Replaces the token with whatever the stored credentials id resolves to, global scope first
     * and then top-level folders; if nothing matches, the token becomes null.
     */
    public AllureServerConfig lookupToken() {
        setToken(DescriptorImpl.getToken(this.credentialsId));
        return this;
    }

    /**
     * Unlike lookupToken, a null or empty id leaves the current token untouched. Otherwise global
     * scope is searched first and then only the item's parent group, or global scope alone when
     * the item is null; a miss sets the token to null.
     */
    public AllureServerConfig withCredentials(final String credentialsId, @CheckForNull final Item context) {
        if (credentialsId != null && !credentialsId.isEmpty()) {
            setToken(DescriptorImpl.getToken(credentialsId,
                    context == null ? Collections.emptyList() : Collections.singletonList(context.getParent())));
        }
        return this;
    }

    /**
     * Copies the raw fields rather than the getters, so unset values stay null in the copy and
     * still take their defaults there; the token is carried over as it is.
     */
    public AllureServerConfig copy() {
        AllureServerConfig config = new AllureServerConfig();
        config.setId(id);
        config.setEnabled(enabled);
        config.setToken(token);
        config.setEndpoint(endpoint);
        config.setCredentialsId(credentialsId);
        config.setEnableSslValidation(enableSslValidation);
        config.setThreadsCount(threadsCount);
        config.setBatchSize(batchSize);
        config.setMaxDepth(maxDepth);
        config.setProcessInterval(processInterval);
        config.setIndexInterval(indexInterval);
        config.setDelayInterval(delayInterval);
        config.setDelayBeforeUploadFinish(delayBeforeUploadFinish);
        return config;
    }

    /**
     * Resolve credentials by CredentialsId.
     * Global credentials prevail over the given folders
     * @param credentialsId credentials id
     * @param folders the folders whose credentials may be used
     * @return Optional<StringCredentialsImpl> credentials
     */
    @Nonnull
    public static Optional<StringCredentialsImpl> credentials(final String credentialsId,
                                                             final List<? extends ItemGroup<?>> folders) {
        // A credential found at global scope is returned even if a folder holds one with the same
        // id.
        Optional<StringCredentialsImpl> maybeGlobalCredentials = lookupGlobalCredentials(credentialsId);
        if (maybeGlobalCredentials.isPresent()) {
            return maybeGlobalCredentials;
        }
        return lookupFoldersCredentials(credentialsId, folders);
    }

    private static Optional<StringCredentialsImpl> lookupGlobalCredentials(final String credentialsId) {
        // Runs as SYSTEM with no domain requirements and keeps the first credential whose id
        // equals the trimmed id, so ' token ' finds 'token'.
        return CredentialsMatchers.filter(
                CredentialsProvider.lookupCredentials(
                        StringCredentialsImpl.class,
                        Jenkins.get(),
                        ACL.SYSTEM,
                        Collections.emptyList()
                ),
                CredentialsMatchers.withId(StringUtils.trimToEmpty(credentialsId))
        ).stream().findFirst();
    }

    private static Optional<StringCredentialsImpl> lookupFoldersCredentials(final String credentialsId,
                                                                          final List<? extends ItemGroup<?>> folders) {
        // A null or empty folder list means no folder search at all.
        if (CollectionUtils.isEmpty(folders)) {
            return Optional.empty();
        }
        // Folders are tried in list order, and the first one holding a match wins.
        for (final ItemGroup<?> f : folders) {
            final Optional<StringCredentialsImpl> maybeCreds = CredentialsMatchers.filter(
                    CredentialsProvider.lookupCredentials(
                            StringCredentialsImpl.class,
                            f,
                            ACL.SYSTEM,
                            Collections.emptyList()
                    ),
                    CredentialsMatchers.withId(StringUtils.trimToEmpty(credentialsId))
            ).stream().findFirst();
            if (maybeCreds.isPresent()) {
                return maybeCreds;
            }
        }
        return Optional.empty();
    }

    @Extension
    public static class DescriptorImpl extends Descriptor<AllureServerConfig> {

        @Override
        public String getDisplayName() {
            return "Allure Server";
        }

        public ListBoxModel doFillCredentialsIdItems(@QueryParameter final String apiUrl,
                                                     @QueryParameter final String credentialsId) {
            // A missing instance fails here with a message rather than with a bare null
            // dereference further down.
            final Jenkins jenkins = Optional.ofNullable(Jenkins.getInstance())
                    .orElseThrow(() -> new NullPointerException("Jenkins can't be null"));
            // Without ADMINISTER the list holds only the value already selected, so other
            // credential ids are not listed.
            if (!jenkins.hasPermission(Jenkins.ADMINISTER)) {
                return new StandardListBoxModel().includeCurrentValue(credentialsId);
            }
            // Admins get an empty choice plus every string credential at root scope that fits the
            // API URL's requirements; a blank URL is passed on as an empty string.
            return new StandardListBoxModel()
                    .includeEmptyValue()
                    .includeMatchingAs(
                            ACL.SYSTEM,
                            jenkins,
                            StringCredentialsImpl.class,
                            URIRequirementBuilder.fromUri(StringUtils.defaultIfBlank(apiUrl, "")).build(),
                            CredentialsMatchers.always());
        }

        @POST
        public FormValidation doVerifyCredentials(@QueryParameter final String endpoint,
                                                  @QueryParameter final String credentialsId,
                                                  @QueryParameter final Boolean enableSslValidation) {
            // The admin check comes before anything else, so a caller without ADMINISTER gets an
            // exception before any request goes to the endpoint.
            Jenkins.get().checkPermission(Jenkins.ADMINISTER);

            final AllureServerConfig test = new AllureServerConfig();
            test.setEndpoint(endpoint);
            // The token is resolved by id at global scope and then in top-level folders; a miss
            // leaves it null.
            test.setToken(getToken(credentialsId));
            test.setEnableSslValidation(enableSslValidation);

            final ServerClient client = AllureServerUtils.createDefaultClient(test);

            // Any failure, from a network error to a rejected token, comes back as a form error
            // carrying the exception; success names the account's user.
            try {
                final Account account = client.getAccount();
                return FormValidation.ok("Successfully authorized as %s", account.getUsername());
            } catch (Exception e) {
                return FormValidation.error(e, "Unsuccessfully");
            }
        }

        public FormValidation doCheckEndpoint(@QueryParameter final String value) {
            // An empty endpoint passes; only a non-empty value is parsed.
            if (StringUtils.isEmpty(value)) {
                return FormValidation.ok();
            }
            try {
                // Text without a scheme, such as allure/api, cannot be parsed and yields the Bad
                // endpoint error.
                new URL(value);
            } catch (MalformedURLException e) {
                return FormValidation.error(e, "Bad endpoint");
            }
            return FormValidation.ok();
        }

        public FormValidation doCheckId(@QueryParameter final String value) {
            // Null and the empty string both count as empty, while a value of blanks passes.
            if (StringUtils.isEmpty(value)) {
                return FormValidation.error("Id cannot be empty");
            }
            return FormValidation.ok();
        }

        public FormValidation doCheckThreadsCount(@QueryParameter String value) {
            return checkPositiveInteger(value, "threads Count");
        }

        public FormValidation doCheckBatchSize(@QueryParameter String value) {
            return checkPositiveInteger(value, "batch size");
        }

        public FormValidation doCheckMaxDepth(@QueryParameter String value) {
            return checkPositiveInteger(value, "max depth");
        }

        public FormValidation doCheckProcessInterval(@QueryParameter String value) {
            return checkPositiveInteger(value, "process interval");
        }

        public FormValidation doCheckIndexInterval(@QueryParameter String value) {
            return checkPositiveInteger(value, "index interval");
        }

        public FormValidation doCheckDelayInterval(@QueryParameter String value) {
            return checkPositiveInteger(value, "delay interval");
        }

        /**
         * isDigits needs a non-empty string of digits only: 0 and 25 pass, while null, an empty
         * string, -3 and 2.5 fail, and length is not limited.
         */
        private FormValidation checkPositiveInteger(String value, String name) {
            if (!NumberUtils.isDigits(value)) {
                return FormValidation.error(String.format("Bad %s", name));
            }
            return FormValidation.ok();
        }

        public static String getToken(final String credentialsId) {
            // Jenkins.getItems(Folder.class) yields only folders at the top level, so folders
            // nested inside them are not searched.
            return getToken(credentialsId, Jenkins.get().getItems(Folder.class));
        }

        public static String getToken(final String credentialsId, final List<? extends ItemGroup<?>> folders) {
            // Returns the secret in plain text, or null when no credential matches.
            return AllureServerConfig.credentials(credentialsId, folders)
                    .map(StringCredentialsImpl::getSecret)
                    .map(Secret::getPlainText)
                    .orElse(null);
        }

    }
}
