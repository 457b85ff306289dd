// Stands in for the Jenkins host: common credential matchers.
package com.cloudbees.plugins.credentials;

import com.cloudbees.plugins.credentials.common.StandardCredentials;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CredentialsMatchers {

    private CredentialsMatchers() {
    }

    public static <C extends Credentials> List<C> filter(final Collection<C> credentials, final CredentialsMatcher matcher) {
        final List<C> matching = new ArrayList<>();
        for (final C item : credentials) {
            if (matcher.matches(item)) {
                matching.add(item);
            }
        }
        return matching;
    }

    public static CredentialsMatcher withId(final String id) {
        return item -> item instanceof StandardCredentials && id.equals(((StandardCredentials) item).getId());
    }

    public static CredentialsMatcher always() {
        return item -> true;
    }
}
