// Replaces the Allure client library: the server's report information.
package io.qameta.allure.ee.client.dto;

public class ServiceInfo {

    private ServiceBuild build;

    public ServiceBuild getBuild() {
        return build;
    }
}
