// Replaces the Allure client library: a project on the server.
package io.qameta.allure.ee.client.dto;

public class Project {

    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
