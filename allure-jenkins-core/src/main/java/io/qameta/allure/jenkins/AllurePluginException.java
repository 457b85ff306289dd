/*
 * Unchecked exception thrown for plugin configuration problems, such as a missing Allure server.
 */
package io.qameta.allure.jenkins;

public class AllurePluginException extends RuntimeException {

    public AllurePluginException(final String message) {
        super(message);
    }

    public AllurePluginException(final String message, final Throwable e) {
        super(message, e);
    }


}
