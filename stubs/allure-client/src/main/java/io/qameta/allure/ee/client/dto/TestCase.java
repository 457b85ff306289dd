// Replaces the Allure client library: a test case found by a search.
package io.qameta.allure.ee.client.dto;

public class TestCase {

    private Long id;
    private String fullName;

    public Long getId() {
        return id;
    }

    public String getFullName() {
        return fullName;
    }
}
