// Replaces the Allure client library: the server's build.
package io.qameta.allure.ee.client.dto;

public class ServiceBuild {

    private String version;

    public String getVersion() {
        return version;
    }
}
