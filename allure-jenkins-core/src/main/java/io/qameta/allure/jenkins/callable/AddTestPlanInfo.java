/*
 * Supplies a test plan and a fixed file name to the base callable, which writes the plan as JSON
 * into that file inside the target directory on the agent.
 */
package io.qameta.allure.jenkins.callable;

import io.qameta.allure.jenkins.AllurePlugin;
import io.qameta.allure.testfilter.TestPlanV1_0;

/**
 * Callable that writes given test plan into the workspace.
 */
public class AddTestPlanInfo extends AbstractAddInfo {

    private final TestPlanV1_0 testPlan;

    public AddTestPlanInfo(final TestPlanV1_0 testPlan) {
        this.testPlan = testPlan;
    }

    @Override
    protected Object getData() {
        return testPlan;
    }

    @Override
    protected String getFileName() {
        return AllurePlugin.TESTPLAN_FILE_NAME;
    }
}
