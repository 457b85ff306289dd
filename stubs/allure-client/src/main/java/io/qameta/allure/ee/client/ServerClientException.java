// Replaces the Allure client library: a failed ServerClient call, with the server's message.
package io.qameta.allure.ee.client;

public class ServerClientException extends Exception {

    public ServerClientException(final String message) {
        super(message);
    }

    public ServerClientException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
