// Stands in for the Jenkins host: helpers about queue tasks.
package hudson.model.queue;

import hudson.model.Queue;
import hudson.security.ACL;

import org.acegisecurity.Authentication;

public final class Tasks {

    private Tasks() {
    }

    public static Authentication getAuthenticationOf(final Queue.Task task) {
        return ACL.SYSTEM;
    }
}
