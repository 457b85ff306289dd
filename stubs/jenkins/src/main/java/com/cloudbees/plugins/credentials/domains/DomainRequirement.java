// Stands in for the Jenkins host: a requirement on the domain of a credential.
package com.cloudbees.plugins.credentials.domains;

import java.io.Serializable;

public class DomainRequirement implements Serializable {
}
