package org.restlet.routing;

/**
 * Stand-in for the Restlet framework's route (no registry serves Restlet), for the in-process SolrCloud of the
 * contacts test.
 */
public class TemplateRoute {
}
