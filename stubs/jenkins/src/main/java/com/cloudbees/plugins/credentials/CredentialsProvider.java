// Stands in for the Jenkins host: credentials kept in memory for Jenkins (global ones) and for each folder.
package com.cloudbees.plugins.credentials;

import com.cloudbees.plugins.credentials.domains.DomainRequirement;

import hudson.model.Item;
import hudson.model.ItemGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.acegisecurity.Authentication;

public final class CredentialsProvider {

    private static final Map<ItemGroup<?>, List<Credentials>> STORES = new WeakHashMap<>();

    private CredentialsProvider() {
    }

    public static synchronized List<Credentials> store(final ItemGroup<?> context) {
        return STORES.computeIfAbsent(context, key -> new CopyOnWriteArrayList<>());
    }

    /**
     * Authentication and domain requirements are ignored here, unlike Jenkins, which filters by
     * them; this stub returns every stored credential of the type from the context up its parent
     * chain.
     */
    public static synchronized <C extends Credentials> List<C> lookupCredentials(
            final Class<C> type, final ItemGroup<?> context, final Authentication authentication,
            final List<DomainRequirement> domainRequirements) {
        final List<C> found = new ArrayList<>();
        for (ItemGroup<?> group = context; group != null; group = group instanceof Item ? ((Item) group).getParent() : null) {
            for (final Credentials credentials : STORES.getOrDefault(group, Collections.emptyList())) {
                if (type.isInstance(credentials)) {
                    found.add(type.cast(credentials));
                }
            }
        }
        return found;
    }
}
