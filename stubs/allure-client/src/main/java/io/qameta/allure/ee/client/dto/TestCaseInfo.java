// Replaces the Allure client library: a planned test case: its id and the selector that finds it.
package io.qameta.allure.ee.client.dto;

public class TestCaseInfo {

    private Long id;
    private String selector;

    public Long getId() {
        return id;
    }

    public TestCaseInfo setId(final Long id) {
        this.id = id;
        return this;
    }

    public String getSelector() {
        return selector;
    }

    public TestCaseInfo setSelector(final String selector) {
        this.selector = selector;
        return this;
    }
}
