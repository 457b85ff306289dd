// Stands in for the Jenkins host: what a running step can ask of its pipeline.
package org.jenkinsci.plugins.workflow.steps;

import java.io.IOException;
import java.io.Serializable;

public abstract class StepContext implements Serializable {

    public abstract <T> T get(Class<T> key) throws IOException, InterruptedException;

    public abstract BodyInvoker newBodyInvoker();

    public abstract void onSuccess(Object result);

    public abstract void onFailure(Throwable failure);
}
