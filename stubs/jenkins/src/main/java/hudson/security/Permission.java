// Stands in for the Jenkins host: a permission a user may hold.
package hudson.security;

public final class Permission {

    private final String name;

    public Permission(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
