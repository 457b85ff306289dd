// Stands in for the Jenkins host: a test that a credential must pass.
package com.cloudbees.plugins.credentials;

public interface CredentialsMatcher {

    boolean matches(Credentials item);
}
