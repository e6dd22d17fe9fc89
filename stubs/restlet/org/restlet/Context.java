package org.restlet;

/**
 * Stand-in for the Restlet framework's context (no registry serves Restlet), for the in-process SolrCloud of
 * the contacts test.
 */
public class Context {
}
