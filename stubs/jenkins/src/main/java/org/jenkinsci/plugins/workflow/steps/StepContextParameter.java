// Stands in for the Jenkins host: marks an execution field filled from the step context.
package org.jenkinsci.plugins.workflow.steps;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StepContextParameter {
}
