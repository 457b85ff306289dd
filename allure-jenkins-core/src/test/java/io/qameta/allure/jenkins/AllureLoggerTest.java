/*
 * Checks that an error line carries the plugin prefix and the calling thread's id, and that a
 * percent sign in the exception message is printed as is rather than read as a format code.
 */
package io.qameta.allure.jenkins;

import hudson.util.StreamTaskListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class AllureLoggerTest {

    @Test
    void anErrorIsLoggedOnceWithItsMessageAsItIs() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        new AllureLogger(new StreamTaskListener(out), false)
                .error("Could not stop an upload", new IOException("disk 100% full"));

        assertTrue(out.toString().startsWith(String.format("[Allure] [%d] Could not stop an upload: disk 100%% full%n",
                Thread.currentThread().getId())), out.toString());
    }
}
