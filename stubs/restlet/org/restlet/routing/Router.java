package org.restlet.routing;

import org.restlet.Context;
import org.restlet.Restlet;

/**
 * Stand-in for the Restlet framework's router (no registry serves Restlet), for the in-process SolrCloud of
 * the contacts test: it keeps the routes it is given.
 */
public class Router extends Restlet {
    private final java.util.Map<String, Class<?>> routes = new java.util.LinkedHashMap<>();

    public Router(Context context) {
        super(context);
    }

    public TemplateRoute attach(String pattern, Class<?> target) {
        routes.put(pattern, target);
        return new TemplateRoute();
    }

    /**
     * Kept as the route for pattern "", unlike Restlet's separate default route.
     */
    public TemplateRoute attachDefault(Class<?> target) {
        return attach("", target);
    }
}
