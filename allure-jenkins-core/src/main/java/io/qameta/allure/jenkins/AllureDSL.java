/*
 * Provides a pipeline global variable named allureServer, with one object per script. The first
 * access loads the AllureServer class through the script's own class loader and constructs it with
 * the script. It then caches the object in the script binding, so later accesses return the same
 * instance.
 */
package io.qameta.allure.jenkins;

import groovy.lang.Binding;

import hudson.Extension;

import org.jenkinsci.plugins.workflow.cps.CpsScript;
import org.jenkinsci.plugins.workflow.cps.GlobalVariable;

@Extension
public class AllureDSL extends GlobalVariable {

    @Override
    public String getName() {
        return "allureServer";
    }

    @Override
    public Object getValue(final CpsScript script) throws Exception {
        final Binding binding = script.getBinding();
        if (binding.hasVariable(getName())) {
            return binding.getVariable(getName());
        }
        final Object allure = script.getClass().getClassLoader()
                .loadClass("io.qameta.allure.jenkins.AllureServer")
                .getConstructor(CpsScript.class)
                .newInstance(script);
        binding.setVariable(getName(), allure);
        return allure;
    }
}
