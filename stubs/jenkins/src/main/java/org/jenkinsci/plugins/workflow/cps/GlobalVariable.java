// Stands in for the Jenkins host: an extension that gives pipeline scripts a named variable.
package org.jenkinsci.plugins.workflow.cps;

public abstract class GlobalVariable {

    public abstract String getName();

    public abstract Object getValue(CpsScript script) throws Exception;
}
