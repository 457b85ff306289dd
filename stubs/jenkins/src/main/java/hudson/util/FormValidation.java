// Stands in for the Jenkins host: the outcome of checking a form field.
package hudson.util;

import java.io.IOException;

/**
 * Unlike Jenkins, this has no warning factories and does not escape messages as HTML.
 */
public final class FormValidation extends IOException {

    public final Kind kind;

    private FormValidation(final Kind kind, final String message, final Throwable cause) {
        super(message, cause);
        this.kind = kind;
    }

    public static FormValidation ok() {
        return new FormValidation(Kind.OK, null, null);
    }

    public static FormValidation ok(final String format, final Object... args) {
        return new FormValidation(Kind.OK, String.format(format, args), null);
    }

    public static FormValidation error(final String message) {
        return new FormValidation(Kind.ERROR, message, null);
    }

    public static FormValidation error(final Throwable cause, final String message) {
        return new FormValidation(Kind.ERROR, message, cause);
    }

    public enum Kind {
        OK, WARNING, ERROR
    }
}
