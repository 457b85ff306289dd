/*
 * Runs a short pipeline script with CpsScript as its base class and checks that the allureServer
 * global variable passes each body's result back, through both withLaunch and withUpload.
 */
package io.qameta.allure.jenkins;

import groovy.lang.GroovyShell;

import hudson.EnvVars;

import java.nio.file.Path;
import java.util.Arrays;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.jenkinsci.plugins.workflow.cps.CpsScript;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AllureDslTest {

    @TempDir
    Path dir;

    @Test
    void thePipelineVariableHandsOnToBothSteps() throws Exception {
        try (PluginFixture fixture = new PluginFixture(dir)) {
            final CompilerConfiguration configuration = new CompilerConfiguration();
            configuration.setScriptBaseClass(CpsScript.class.getName());
            final CpsScript script = (CpsScript) new GroovyShell(getClass().getClassLoader(), configuration).parse(
                    "[allureServer.withLaunch(projectId: '1', name: 'From a pipeline') { 'launched' },"
                            + " allureServer.withUpload(projectId: '1', results: [[path: 'allure-results']]) { 'uploaded' }]");
            // The step context comes from the fixture with an empty environment, and the script's
            // list is expected to hold both bodies' results in order.
            script.setStepContext(fixture.context(new EnvVars(), env -> null));

            assertEquals(Arrays.asList("launched", "uploaded"), script.run());
        }
    }
}
