// Stands in for the Jenkins host: the causes of a build.
package hudson.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CauseAction implements Action {

    private final List<Cause> causes;

    public CauseAction(final Cause... causes) {
        this.causes = Collections.unmodifiableList(Arrays.asList(causes.clone()));
    }

    public List<Cause> getCauses() {
        return causes;
    }

    @Override
    public String getIconFileName() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return "Causes";
    }

    @Override
    public String getUrlName() {
        return "causes";
    }
}
