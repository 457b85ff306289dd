// Stands in for the Jenkins host: builds domain requirements from a URI; the stand-in keeps no credential domains, so it builds none.
package com.cloudbees.plugins.credentials.domains;

import java.util.ArrayList;
import java.util.List;

public final class URIRequirementBuilder {

    private URIRequirementBuilder() {
    }

    public static URIRequirementBuilder fromUri(final String uri) {
        return new URIRequirementBuilder();
    }

    public List<DomainRequirement> build() {
        return new ArrayList<>();
    }
}
