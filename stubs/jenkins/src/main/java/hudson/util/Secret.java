// Stands in for the Jenkins host: a secret value such as a token.
package hudson.util;

import java.io.Serializable;

public final class Secret implements Serializable {

    private final String value;

    private Secret(final String value) {
        this.value = value;
    }

    public static Secret fromString(final String value) {
        return new Secret(value);
    }

    public String getPlainText() {
        return value;
    }
}
