/*
 * Builds a StaplerRequest out of dynamic proxies so tests can post form data. Parameter queries
 * are answered from a map and ancestor lookup returns the given object. Any other call goes to a
 * real RequestImpl, so JSON binding works as it does for a live request.
 */
package io.qameta.allure.jenkins;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.kohsuke.stapler.RequestImpl;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest;

/**
 * A request as a form post brings it: named parameters, the object its URL names, and stapler's
 * own data binding.
 */
final class Forms {

    private Forms() {
    }

    static StaplerRequest request(final Object ancestor, final Map<String, String> parameters) throws ServletException {
        final Map<Object, Object> attributes = new HashMap<>();
        // Only setAttribute and getAttribute are served, from the local map; other calls return
        // null, which a proxy turns into a NullPointerException for methods with a primitive
        // return type.
        final ServletContext context = proxy(ServletContext.class, (method, args) -> "setAttribute".equals(method.getName())
                ? attributes.put(args[0], args[1]) : "getAttribute".equals(method.getName()) ? attributes.get(args[0]) : null);
        final Stapler stapler = new Stapler();
        // Stapler is initialized with this config so the binder has a servlet context; the config
        // offers no init parameters.
        stapler.init(proxy(ServletConfig.class, (method, args) -> "getServletContext".equals(method.getName())
                ? context : "getInitParameterNames".equals(method.getName()) ? Collections.emptyEnumeration() : null));
        final RequestImpl binder = new RequestImpl(stapler, proxy(HttpServletRequest.class, (method, args) -> null),
                Collections.emptyList(), null);
        return proxy(StaplerRequest.class, (method, args) -> {
            switch (method.getName()) {
                // Every ancestor lookup returns the same object, whatever type is asked for.
                case "findAncestorObject":
                    return ancestor;
                case "hasParameter":
                    return parameters.containsKey(args[0]);
                case "getParameterNames":
                    return Collections.enumeration(parameters.keySet());
                case "getParameterValues":
                    // Each name holds one value, so the array has exactly one element, or is null
                    // when the name was not posted.
                    return parameters.containsKey(args[0]) ? new String[]{parameters.get(args[0])} : null;
                default:
                    // Anything else, getParameter included, goes to the binder, whose wrapped
                    // request answers null to every call.
                    return method.invoke(binder, args);
            }
        });
    }

    private static <T> T proxy(final Class<T> type, final Handler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (self, method, args) -> handler.handle(method, args)));
    }

    private interface Handler {
        Object handle(Method method, Object[] args) throws Exception;
    }
}
