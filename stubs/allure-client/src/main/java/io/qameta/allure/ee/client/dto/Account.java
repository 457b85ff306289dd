// Replaces the Allure client library: the account an API token belongs to.
package io.qameta.allure.ee.client.dto;

public class Account {

    private String username;

    public String getUsername() {
        return username;
    }
}
