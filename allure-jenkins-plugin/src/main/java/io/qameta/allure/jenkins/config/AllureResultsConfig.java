package io.qameta.allure.jenkins.config;

import hudson.Extension;
import hudson.model.AbstractDescribableImpl;
import hudson.model.Descriptor;

import java.io.Serializable;

import org.kohsuke.stapler.DataBoundConstructor;

/**
 * A folder of results, relative to the workspace, that the upload step watches.
 */
public class AllureResultsConfig extends AbstractDescribableImpl<AllureResultsConfig> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String path;

    @DataBoundConstructor
    public AllureResultsConfig(final String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * Descriptor for a results folder.
     */
    @Extension
    public static class DescriptorImpl extends Descriptor<AllureResultsConfig> {

        @Override
        public String getDisplayName() {
            return "Allure results";
        }
    }
}
