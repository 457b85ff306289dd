// Stands in for the Jenkins host: a step whose execution the host creates and fills in.
package org.jenkinsci.plugins.workflow.steps;

import com.google.inject.Inject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public abstract class AbstractStepImpl extends Step {

    @Override
    public StepExecution start(final StepContext context) throws Exception {
        final AbstractStepDescriptorImpl descriptor = (AbstractStepDescriptorImpl) getDescriptor();
        final Constructor<? extends StepExecution> constructor = descriptor.getExecutionType().getDeclaredConstructor();
        constructor.setAccessible(true);
        final StepExecution execution = constructor.newInstance();
        // Fields are set by reflection here rather than through a Guice injector, so only field
        // injection is honoured.
        for (Class<?> type = execution.getClass(); type != null; type = type.getSuperclass()) {
            for (final Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(Inject.class) && field.getType().isInstance(this)) {
                    field.setAccessible(true);
                    field.set(execution, this);
                } else if (field.isAnnotationPresent(StepContextParameter.class)) {
                    field.setAccessible(true);
                    field.set(execution, context.get(field.getType()));
                }
            }
        }
        execution.setContext(context);
        return execution;
    }
}
