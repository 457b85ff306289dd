// Stands in for the Jenkins host: told how the block of a block step ended.
package org.jenkinsci.plugins.workflow.steps;

import java.io.Serializable;

public abstract class BodyExecutionCallback implements Serializable {

    public abstract void onSuccess(StepContext context, Object result);

    public abstract void onFailure(StepContext context, Throwable failure);

    public abstract static class TailCall extends BodyExecutionCallback {

        protected abstract void finished(StepContext context) throws Exception;

        @Override
        public final void onSuccess(final StepContext context, final Object result) {
            if (finishedWithoutFailure(context)) {
                context.onSuccess(result);
            }
        }

        @Override
        public final void onFailure(final StepContext context, final Throwable failure) {
            // Here a throw from finished replaces the block's failure; the real TailCall reports
            // the block's failure, suppressing the other.
            if (finishedWithoutFailure(context)) {
                context.onFailure(failure);
            }
        }

        private boolean finishedWithoutFailure(final StepContext context) {
            try {
                finished(context);
                return true;
            } catch (Exception e) {
                context.onFailure(e);
                return false;
            }
        }
    }
}
