package io.qameta.allure.jenkins.config;

/**
 * The list of supported by jenkins plugin api versions.
 */
public enum AllureApiVersion {
    /**
     * First version of api.
     */
    VERSION_1_0("1.0"),
    /**
     * Second version of api.
     */
    VERSION_1_1("1.1");

    private String name;

    AllureApiVersion(final String name) {
        this.name = name;
    }

    /**
     * Get the stringified version.
     *
     * @return stringified version.
     */
    public String version() {
        return name;
    }
}
