// Stands in for the Jenkins host: a secret text credential.
package org.jenkinsci.plugins.plaincredentials.impl;

import com.cloudbees.plugins.credentials.common.StandardCredentials;

import hudson.util.Secret;

public class StringCredentialsImpl implements StandardCredentials {

    private final String id;
    private final String description;
    private final Secret secret;

    /**
     * Unlike the real plugin class, this stub's constructor takes no CredentialsScope argument.
     */
    public StringCredentialsImpl(final String id, final String description, final Secret secret) {
        this.id = id;
        this.description = description;
        this.secret = secret;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public Secret getSecret() {
        return secret;
    }
}
