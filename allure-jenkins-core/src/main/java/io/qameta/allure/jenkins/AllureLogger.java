/*
 * Writes plugin messages to a build's task listener, each prefixed with [Allure] and the current
 * thread id. Debug lines print only when enabled; the environment constructor takes this setting
 * from ALLURE_DEBUG, which defaults to off.
 */
package io.qameta.allure.jenkins;

import hudson.EnvVars;
import hudson.model.TaskListener;

import java.util.Optional;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

import static io.qameta.allure.jenkins.AllurePlugin.Environment.ALLURE_DEBUG;

public class AllureLogger {

    private final boolean debugEnabled;

    private final TaskListener listener;

    public AllureLogger(TaskListener listener, EnvVars env) {
        // BooleanUtils.toBoolean accepts true, yes or on in any case; an absent variable means
        // false.
        this(listener, Optional.ofNullable(env.get(ALLURE_DEBUG))
                .map(BooleanUtils::toBoolean)
                .orElse(false));
    }

    public AllureLogger(TaskListener listener, boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
        this.listener = listener;
    }

    public void info(String message, Object... args) {
        listener.getLogger().println(getMessage(message, args));
    }

    public void debug(String message, Object... args) {
        if (debugEnabled) {
            listener.getLogger().println(getMessage(message, args));
        }
    }

    public void error(String message, Throwable exception) {
        error(
            String.format("%s: %s", message, exception.getMessage()),
            ExceptionUtils.getStackTrace(exception)
        );
    }

    public void error(String message, String trace) {
        // The message is passed through "%s", so percent signs in it print as they are. In info
        // and debug, by contrast, the message is itself a format string.
        listener.getLogger().println(getMessage("%s", message));
        listener.getLogger().println(trace);
    }

    private String getMessage(String message, Object... args) {
        String messageDetails = String.format("[Allure] [%s]", Thread.currentThread().getId());
        String messageData = String.format(message, args);
        return String.format("%s %s", messageDetails, messageData);
    }
}
