// Stands in for the Jenkins host: a drop-down of credentials.
package com.cloudbees.plugins.credentials.common;

import com.cloudbees.plugins.credentials.CredentialsMatcher;
import com.cloudbees.plugins.credentials.CredentialsMatchers;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.domains.DomainRequirement;

import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.util.ListBoxModel;

import java.util.List;

import org.acegisecurity.Authentication;
import org.apache.commons.lang.StringUtils;

public class StandardListBoxModel extends ListBoxModel {

    public StandardListBoxModel includeEmptyValue() {
        add("- none -", "");
        return this;
    }

    public StandardListBoxModel includeCurrentValue(final String value) {
        if (StringUtils.isNotEmpty(value) && stream().noneMatch(option -> value.equals(option.value))) {
            add(value, value);
        }
        return this;
    }

    public StandardListBoxModel includeMatchingAs(final Authentication authentication, final ItemGroup<?> context,
                                                  final Class<? extends StandardCredentials> type,
                                                  final List<DomainRequirement> domainRequirements,
                                                  final CredentialsMatcher matcher) {
        for (final StandardCredentials credentials : CredentialsMatchers.filter(
                CredentialsProvider.lookupCredentials(type, context, authentication, domainRequirements), matcher)) {
            // The label is the description, or the id when that is blank; the credentials plugin
            // builds labels through its name providers instead.
            add(StringUtils.isBlank(credentials.getDescription()) ? credentials.getId() : credentials.getDescription(),
                    credentials.getId());
        }
        return this;
    }

    public StandardListBoxModel includeMatchingAs(final Authentication authentication, final Item context,
                                                  final Class<? extends StandardCredentials> type,
                                                  final List<DomainRequirement> domainRequirements,
                                                  final CredentialsMatcher matcher) {
        return includeMatchingAs(authentication, context.getParent(), type, domainRequirements, matcher);
    }
}
