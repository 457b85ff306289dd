// Stands in for the Jenkins host: access control, with the system's own authentication.
package hudson.security;

import org.acegisecurity.Authentication;
import org.acegisecurity.GrantedAuthority;

/**
 * Keeps only the system authentication; Jenkins's ACL also decides permissions through
 * hasPermission.
 */
public abstract class ACL {

    public static final Authentication SYSTEM = new SystemAuthentication();

    private static final class SystemAuthentication implements Authentication {

        @Override
        public GrantedAuthority[] getAuthorities() {
            return new GrantedAuthority[0];
        }

        @Override
        public Object getCredentials() {
            return null;
        }

        @Override
        public Object getDetails() {
            return null;
        }

        @Override
        public Object getPrincipal() {
            return getName();
        }

        @Override
        public boolean isAuthenticated() {
            return true;
        }

        @Override
        public void setAuthenticated(final boolean authenticated) {
            throw new IllegalArgumentException("The system authentication is always authenticated");
        }

        @Override
        public String getName() {
            return "SYSTEM";
        }
    }
}
