// Stands in for the Jenkins host: a credential with an id and a description.
package com.cloudbees.plugins.credentials.common;

import com.cloudbees.plugins.credentials.Credentials;

public interface StandardCredentials extends Credentials {

    String getId();

    String getDescription();
}
