// Replaces the Allure client library: an environment variable kept with an upload session.
package io.qameta.allure.ee.client.dto;

public class SessionVariable {

    private String key;
    private String value;

    public SessionVariable setKey(final String key) {
        this.key = key;
        return this;
    }

    public SessionVariable setValue(final String value) {
        this.value = value;
        return this;
    }
}
