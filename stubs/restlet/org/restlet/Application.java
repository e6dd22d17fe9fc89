package org.restlet;

/**
 * Stand-in for the Restlet framework's application (no registry serves Restlet): the base of the Solr core's
 * schema REST API, which the in-process SolrCloud of the contacts test loads and never serves.
 */
public abstract class Application extends Restlet {
    protected Application() {
        super(new Context());
    }

    public abstract Restlet createInboundRoot();
}
