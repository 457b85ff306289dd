/*
 * A body-execution tail callback whose finishing hook does nothing, so a step body can end without
 * any extra work once it completes.
 */
package io.qameta.allure.jenkins.step;

import org.jenkinsci.plugins.workflow.steps.BodyExecutionCallback;
import org.jenkinsci.plugins.workflow.steps.StepContext;

public class EmptyCallback extends BodyExecutionCallback.TailCall {

    @Override
    protected void finished(StepContext context) {
        // do nothing
    }
}
