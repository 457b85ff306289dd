// Stands in for the Jenkins host: the host program under its older name.
package hudson.model;

import java.io.File;

import jenkins.model.Jenkins;

public class Hudson extends Jenkins {

    public static final String RESOURCE_PATH = "/static/stand-in";

    public Hudson(final File rootDir, final String rootUrl) {
        super(rootDir, rootUrl);
    }

    public static Hudson getInstance() {
        return (Hudson) Jenkins.getInstanceOrNull();
    }
}
