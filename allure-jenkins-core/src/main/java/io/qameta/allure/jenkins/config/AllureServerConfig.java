package io.qameta.allure.jenkins.config;

import com.cloudbees.plugins.credentials.CredentialsMatchers;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.StandardListBoxModel;
import com.cloudbees.plugins.credentials.domains.URIRequirementBuilder;

import hudson.Extension;
import hudson.model.AbstractDescribableImpl;
import hudson.model.Descriptor;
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
import java.util.Optional;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import jenkins.model.Jenkins;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.verb.POST;

/**
 * Model that configures allure server.
 */
public class AllureServerConfig
        extends AbstractDescribableImpl<AllureServerConfig>
        implements Serializable {

    private String id;
    private String endpoint;
    private String token;
    private String credentialsId;
    private Boolean enableSslValidation;
    private Boolean enabled;
    private Integer threadsCount;
    private Integer batchSize;
    private Integer maxDepth;
    private Integer processInterval;
    private Integer indexInterval;
    private Integer delayInterval;
    private Integer delayBeforeUploadFinish;

    /**
     * Default constructor.
     */
    @DataBoundConstructor
    public AllureServerConfig() {
        // do nothing.
    }

    public String getId() {
        return id;
    }

    /**
     * Sets an id for the Allure server.
     *
     * @param id the id for the Allure server.
     */
    @DataBoundSetter
    public void setId(@CheckForNull final String id) {
        this.id = id;
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Sets an endpoint to the Allure server.
     *
     * @param endpoint the endpoint to the Allure Report server.
     */
    @DataBoundSetter
    public void setEndpoint(@CheckForNull final String endpoint) {
        this.endpoint = endpoint;
    }

    public String getCredentialsId() {
        return credentialsId;
    }

    /**
     * Sets credentials id in case if allure server uses it.
     *
     * @param credentialsId credentials id in case if allure server uses it.
     */
    @DataBoundSetter
    public void setCredentialsId(@CheckForNull final String credentialsId) {
        this.credentialsId = credentialsId;
    }

    public boolean isEnabled() {
        return Optional.ofNullable(enabled).orElse(true);
    }

    /**
     * Indicate if server is disabled.
     *
     * @return true if server is disabled and false otherwise.
     */
    public boolean isDisabled() {
        return !isEnabled();
    }

    public Boolean getEnableSslValidation() {
        return Optional.ofNullable(enableSslValidation).orElse(true);
    }

    /**
     * Sets the flag for disabling ssl check in case when server has self-signed certificate.
     *
     * @param enableSslValidation pass false to disable ssl validation
     */
    @DataBoundSetter
    public void setEnableSslValidation(final Boolean enableSslValidation) {
        this.enableSslValidation = enableSslValidation;
    }

    /**
     * Set the flag to indicate that server is enabled or not.
     *
     * @param enabled when true the server is enabled.
     */
    @DataBoundSetter
    public void setEnabled(@CheckForNull final Boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getThreadsCount() {
        return Optional.ofNullable(threadsCount).orElse(2);
    }

    /**
     * Sets threads count for uploading files.
     *
     * @param threadsCount count of threads for uploading files
     */
    @DataBoundSetter
    public void setThreadsCount(@CheckForNull final Integer threadsCount) {
        this.threadsCount = threadsCount;
    }

    public Integer getBatchSize() {
        return Optional.ofNullable(batchSize).orElse(25);
    }

    /**
     * Set the batch size for upload process, how many files will be uploaded in a single batch.
     *
     * @param batchSize batch size for upload
     */
    @DataBoundSetter
    public void setBatchSize(@CheckForNull final Integer batchSize) {
        this.batchSize = batchSize;
    }

    public Integer getMaxDepth() {
        return Optional.ofNullable(maxDepth).orElse(1);
    }

    /**
     * Set maximum depth of the resultsDir directory to look for results (zero means only resultsDir directory).
     *
     * @param maxDepth maximum depth of the resultsDir directory.
     */
    @DataBoundSetter
    public void setMaxDepth(@CheckForNull final Integer maxDepth) {
        this.maxDepth = maxDepth;
    }

    public Integer getProcessInterval() {
        return Optional.ofNullable(processInterval).orElse(2);
    }

    /**
     * Sets the interval for processing files.
     *
     * @param processInterval the process interval.
     */
    @DataBoundSetter
    public void setProcessInterval(@CheckForNull final Integer processInterval) {
        this.processInterval = processInterval;
    }

    public Integer getIndexInterval() {
        return Optional.ofNullable(indexInterval).orElse(1);
    }

    /**
     * Sets the interval for indexing files.
     *
     * @param indexInterval the index interval.
     */
    @DataBoundSetter
    public void setIndexInterval(@CheckForNull final Integer indexInterval) {
        this.indexInterval = indexInterval;
    }

    public Integer getDelayInterval() {
        return Optional.ofNullable(delayInterval).orElse(2);
    }

    /**
     * Sets server delay interval.
     *
     * @param delayInterval the delay interval.
     */
    @DataBoundSetter
    public void setDelayInterval(@CheckForNull final Integer delayInterval) {
        this.delayInterval = delayInterval;
    }

    /**
     * Gets the delay in seconds the plugin will wait server to be ready to accept requests after upload.
     *
     * @return seconds.
     */
    public Integer getDelayBeforeUploadFinish() {
        return Optional.ofNullable(delayBeforeUploadFinish).orElse(10);
    }

    /**
     * Sets the delay in seconds the plugin will wait the server to be ready to accept requests after upload.
     * Default value is 10
     *
     * @param delayBeforeUploadFinish seconds to wait before finish uploading.
     */
    @DataBoundSetter
    public void setDelayBeforeUploadFinish(@CheckForNull final Integer delayBeforeUploadFinish) {
        this.delayBeforeUploadFinish = delayBeforeUploadFinish;
    }

    public String getToken() {
        return token;
    }

    /**
     * Sets token.
     *
     * @param token value.
     */
    public void setToken(final String token) {
        this.token = token;
    }

    /**
     * Search the credentials and applies them.
     *
     * @return the updated config.
     */
    public AllureServerConfig lookupToken() {
        setToken(DescriptorImpl.getToken(credentialsId));
        return this;
    }

    /**
     * Sets the credentials from the given string.
     *
     * @param credentialsId the given string with credentials id.
     * @return the updated server config.
     */
    public AllureServerConfig withCredentials(final String credentialsId) {
        if (credentialsId != null && !credentialsId.isEmpty()) {
            setToken(DescriptorImpl.getToken(credentialsId));
        }
        return this;
    }

    /**
     * Creates a new instance with the same data.
     *
     * @return the copy of the current config.
     */
    public AllureServerConfig copy() {
        final AllureServerConfig config = new AllureServerConfig();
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
     * Descriptor for server configuration.
     */
    @Extension
    public static class DescriptorImpl extends Descriptor<AllureServerConfig> {

        @Override
        public String getDisplayName() {
            return "Allure Server";
        }

        /**
         * Fill credentialsId in the server config.
         *
         * @param apiUrl        the server api url.
         * @param credentialsId the identifier of the credentials.
         * @return the model for select list.
         */
        public ListBoxModel doFillCredentialsIdItems(@QueryParameter final String apiUrl,
                                                     @QueryParameter final String credentialsId) {
            final Jenkins jenkins = Optional.ofNullable(Jenkins.getInstance())
                    .orElseThrow(() -> new NullPointerException("Jenkins can't be null"));

            if (!jenkins.hasPermission(Jenkins.ADMINISTER)) {
                return new StandardListBoxModel().includeCurrentValue(credentialsId);
            }
            return new StandardListBoxModel().includeEmptyValue().includeMatchingAs(
                    ACL.SYSTEM,
                    jenkins,
                    StringCredentialsImpl.class,
                    URIRequirementBuilder.fromUri(StringUtils.defaultIfBlank(apiUrl, "")).build(),
                    CredentialsMatchers.always()
            );
        }

        /**
         * Check the credentials against the server.
         *
         * @param endpoint             the server api url.
         * @param credentialsId        the {@link StringCredentialsImpl} id from {@link CredentialsProvider}.
         * @param enableSslValidation  the value of the flag of ssl verification.
         * @return validation of the input field.
         */
        @POST
        public FormValidation doVerifyCredentials(@QueryParameter final String endpoint,
                                                  @QueryParameter final String credentialsId,
                                                  @QueryParameter final Boolean enableSslValidation) {
            Jenkins.get().checkPermission(Jenkins.ADMINISTER);
            final AllureServerConfig test = new AllureServerConfig();
            test.setEndpoint(endpoint);
            test.setToken(getToken(credentialsId));
            test.setEnableSslValidation(enableSslValidation);
            final ServerClient client = AllureServerUtils.createDefaultClient(test);
            try {
                final Account account = client.getAccount();
                return FormValidation.ok("Successfully authorized as %s", account.getUsername());
            } catch (Exception e) {
                return FormValidation.error(e, "Unsuccessfully");
            }
        }

        /**
         * Checks the entered string for correctness.
         *
         * @param value the string from the user.
         * @return validation of the input field.
         */
        public FormValidation doCheckEndpoint(@QueryParameter final String value) {
            if (StringUtils.isEmpty(value)) {
                return FormValidation.ok();
            }
            try {
                new URL(value);
            } catch (MalformedURLException e) {
                return FormValidation.error(e, "Bad endpoint");
            }
            return FormValidation.ok();
        }

        /**
         * Checks the given id, the field should be required by the jenkins.
         *
         * @param value the string from the user.
         * @return validation of the input field.
         */
        public FormValidation doCheckId(@QueryParameter final String value) {
            if (StringUtils.isEmpty(value)) {
                return FormValidation.error("Id cannot be empty");
            }
            return FormValidation.ok();
        }

        /**
         * Checks threads count value.
         *
         * @param value threads count string value
         * @return validation result {@link FormValidation}.
         */
        public FormValidation doCheckThreadsCount(@QueryParameter final String value) {
            return checkPositiveInteger(value, "threads Count");
        }

        /**
         * Checks batch size value.
         *
         * @param value batch size string value
         * @return validation result {@link FormValidation}.
         */
        public FormValidation doCheckBatchSize(@QueryParameter final String value) {
            return checkPositiveInteger(value, "batch size");
        }

        /**
         * Checks max depth value.
         *
         * @param value max depth string value
         * @return validation result {@link FormValidation}.
         */
        public FormValidation doCheckMaxDepth(@QueryParameter final String value) {
            return checkPositiveInteger(value, "max depth");
        }

        /**
         * Checks process interval value.
         *
         * @param value process interval string value
         * @return validation result {@link FormValidation}.
         */
        public FormValidation doCheckProcessInterval(@QueryParameter final String value) {
            return checkPositiveInteger(value, "process interval");
        }

        /**
         * Checks index interval value.
         *
         * @param value index interval string value
         * @return validation result {@link FormValidation}.
         */
        public FormValidation doCheckIndexInterval(@QueryParameter final String value) {
            return checkPositiveInteger(value, "index interval");
        }

        /**
         * Checks delay interval value.
         *
         * @param value delay interval string value
         * @return validation result {@link FormValidation}.
         */
        public FormValidation doCheckDelayInterval(@QueryParameter final String value) {
            return checkPositiveInteger(value, "delay interval");
        }

        private FormValidation checkPositiveInteger(final String value, final String name) {
            if (!NumberUtils.isDigits(value)) {
                return FormValidation.error(String.format("Bad %s", name));
            } else {
                return FormValidation.ok();
            }
        }

        /**
         * Returns the authorization token from the credentials with the given id.
         *
         * @param credentialsId credential ID
         * @return the authorization token.
         */
        public static String getToken(final String credentialsId) {
            return credentials(credentialsId)
                    .map(StringCredentialsImpl::getSecret)
                    .map(Secret::getPlainText)
                    .orElse(null);
        }
    }

    /**
     * Returns credentials by given credentials id.
     *
     * @param credentialsId credential ID
     * @return the optional with {@link StringCredentialsImpl} inside.
     */
    @Nonnull
    public static Optional<StringCredentialsImpl> credentials(final String credentialsId) {
        return CredentialsMatchers.filter(
                CredentialsProvider.lookupCredentials(
                        StringCredentialsImpl.class,
                        Jenkins.getInstance(),
                        ACL.SYSTEM,
                        Collections.emptyList()
                ),
                CredentialsMatchers.withId(StringUtils.trimToEmpty(credentialsId))
        ).stream().findFirst();
    }
}
