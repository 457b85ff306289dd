package io.qameta.allure.jenkins

import org.jenkinsci.plugins.workflow.cps.CpsScript

/**
 * The pipeline global variable allureServer: hands on to the plugin's two steps.
 */
class AllureServer implements Serializable {

    private final CpsScript script

    AllureServer(CpsScript script) {
        this.script = script
    }

    def withLaunch(Map args, Closure body) {
        script.withAllureLaunch(args, body)
    }

    def withUpload(Map args, Closure body) {
        script.withAllureUpload(args, body)
    }
}
