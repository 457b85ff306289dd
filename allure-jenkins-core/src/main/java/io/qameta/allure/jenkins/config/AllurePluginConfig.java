package io.qameta.allure.jenkins.config;

import hudson.Extension;
import hudson.XmlFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jenkins.model.GlobalConfiguration;
import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Global configuration for Allure plugin.
 */
@Extension
public class AllurePluginConfig extends GlobalConfiguration {

    /**
     * Global configuration which is empty.
     */
    public static final AllurePluginConfig EMPTY_CONFIG = new AllurePluginConfig(Collections.emptyList());

    private static final Logger LOGGER = LoggerFactory.getLogger(AllurePluginConfig.class);

    private List<AllureServerConfig> serverConfigs;

    /**
     * Default constructor.
     */
    public AllurePluginConfig() {
        this.serverConfigs = new ArrayList<>();
        load();
    }

    /**
     * Constructs configuration with given server configs.
     *
     * @param serverConfigs servers configurations
     */
    public AllurePluginConfig(final List<AllureServerConfig> serverConfigs) {
        this.serverConfigs = serverConfigs;
    }

    /**
     * Updates saved server configs by new configs.
     *
     * @param serverConfigs new configs for saving
     */
    public void setServerConfigs(final List<AllureServerConfig> serverConfigs) {
        this.serverConfigs = serverConfigs;
    }

    /**
     * Returns all servers configs.
     *
     * @return list of servers configs
     */
    public List<AllureServerConfig> getServerConfigs() {
        return serverConfigs;
    }

    @Override
    public String getId() {
        return "allure-config";
    }

    @Override
    public String getDisplayName() {
        return  "Allure";
    }

    @Override
    protected XmlFile getConfigFile() {
        return new XmlFile(Jenkins.XSTREAM2, super.getConfigFile().getFile());
    }

    @Override
    public boolean configure(final StaplerRequest req, final JSONObject json) {
        try {
            req.bindJSON(this, json);
        } catch (Exception e) {
            LOGGER.error("Problem while submitting form for Allure Plugin ({})", e.getMessage(), e);
            return false;
        }
        save();
        return true;
    }

}
