// Stands in for the Jenkins host: the base of a pipeline script, which calls steps and global variables by name.
package org.jenkinsci.plugins.workflow.cps;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.MissingMethodException;
import groovy.lang.MissingPropertyException;
import groovy.lang.Script;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.codehaus.groovy.runtime.InvokerHelper;
import org.jenkinsci.plugins.workflow.steps.Step;
import org.jenkinsci.plugins.workflow.steps.StepDescriptor;
import org.jenkinsci.plugins.workflow.steps.StepExecution;
import org.kohsuke.stapler.RequestImpl;
import org.kohsuke.stapler.Stapler;

public abstract class CpsScript extends Script {

    private transient CpsStepContext stepContext;

    protected CpsScript() {
    }

    protected CpsScript(final Binding binding) {
        super(binding);
    }

    public void setStepContext(final CpsStepContext stepContext) {
        this.stepContext = stepContext;
    }

    @Override
    public Object getProperty(final String property) {
        try {
            return super.getProperty(property);
        } catch (MissingPropertyException e) {
            final GlobalVariable variable = extension(GlobalVariable.class, v -> v.getName().equals(property));
            if (variable == null || !property.equals(e.getProperty())) {
                throw e;
            }
            try {
                return variable.getValue(this);
            } catch (Exception failure) {
                throw CpsScript.<RuntimeException>rethrow(failure);
            }
        }
    }

    @Override
    public Object invokeMethod(final String name, final Object args) {
        try {
            return super.invokeMethod(name, args);
        } catch (MissingMethodException e) {
            final StepDescriptor descriptor = extension(StepDescriptor.class, d -> d.getFunctionName().equals(name));
            if (descriptor == null || !name.equals(e.getMethod())) {
                throw e;
            }
            try {
                return runStep(descriptor, InvokerHelper.asArray(args));
            } catch (Throwable failure) {
                throw CpsScript.<RuntimeException>rethrow(failure);
            }
        }
    }

    private static <T> T extension(final Class<T> type, final Predicate<T> matcher) {
        for (final T extension : Jenkins.get().getExtensionList(type)) {
            if (matcher.test(extension)) {
                return extension;
            }
        }
        return null;
    }

    /**
     * The step runs at once on the calling thread and must be done when start returns, or this
     * throws; the real engine lets a step finish later, after start has returned.
     */
    private Object runStep(final StepDescriptor descriptor, final Object[] args) throws Throwable {
        Map<?, ?> arguments = Collections.emptyMap();
        Closure<?> body = null;
        for (final Object arg : args) {
            if (arg instanceof Map) {
                arguments = (Map<?, ?>) arg;
            } else if (arg instanceof Closure) {
                body = (Closure<?>) arg;
            } else {
                // Real pipeline scripts may also pass one positional value, as in echo 'text', but
                // this stub accepts only a map of named arguments and a closure.
                throw new IllegalArgumentException(descriptor.getFunctionName() + " takes named arguments and a block");
            }
        }
        final Step step = bind(descriptor.clazz, JSONObject.fromObject(arguments));
        final Closure<?> block = body;
        final CpsStepContext context = stepContext.withBody(env -> block == null ? null : block.call());
        final StepExecution execution = step.start(context);
        execution.start();
        if (!context.isDone()) {
            throw new IllegalStateException(descriptor.getFunctionName() + " did not complete");
        }
        if (context.getFailure() != null) {
            throw context.getFailure();
        }
        return context.getResult();
    }

    private static <T> T bind(final Class<T> type, final JSONObject json) throws Exception {
        final Map<String, Object> attributes = new HashMap<>();
        final ServletContext servletContext = proxy(ServletContext.class, attributes, null);
        final Stapler stapler = new Stapler();
        stapler.init(proxy(ServletConfig.class, attributes, servletContext));
        final HttpServletRequest request = proxy(HttpServletRequest.class, new HashMap<>(), servletContext);
        return new RequestImpl(stapler, request, Collections.emptyList(), null).bindJSON(type, json);
    }

    private static <T> T proxy(final Class<T> type, final Map<String, Object> attributes, final ServletContext context) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "getAttribute":
                    return attributes.get((String) args[0]);
                case "setAttribute":
                    attributes.put((String) args[0], args[1]);
                    return null;
                case "getServletContext":
                    return context;
                case "getInitParameterNames":
                    return Collections.emptyEnumeration();
                default:
                    return null;
            }
        }));
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E rethrow(final Throwable failure) throws E {
        throw (E) failure;
    }
}
