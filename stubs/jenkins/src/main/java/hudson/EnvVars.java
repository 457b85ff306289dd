// Stands in for the Jenkins host: a build's environment variables.
package hudson;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names compare case-sensitively in this stub, while Jenkins's EnvVars ignores case in variable
 * names.
 */
public class EnvVars extends TreeMap<String, String> {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}|\\$([A-Za-z_][A-Za-z0-9_]*)");

    public EnvVars() {
    }

    public EnvVars(final Map<String, String> values) {
        super(values);
    }

    public String expand(final String value) {
        final Matcher matcher = VARIABLE.matcher(value);
        final StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            final String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            final String replacement = containsKey(name) ? get(name) : matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Unlike Jenkins, a PATH+NAME key is stored as given rather than prepended to PATH.
     */
    public void overrideAll(final Map<String, String> values) {
        values.forEach((name, value) -> {
            if (value == null || value.isEmpty()) {
                remove(name);
            } else {
                put(name, value);
            }
        });
    }
}
