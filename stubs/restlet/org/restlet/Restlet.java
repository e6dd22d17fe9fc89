package org.restlet;

/**
 * Stand-in for the Restlet framework's request handler (no registry serves Restlet), for the in-process
 * SolrCloud of the contacts test, which serves no REST resource through it.
 */
public abstract class Restlet {
    private final Context context;

    protected Restlet(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Empty here, unlike Restlet's stop, which marks the restlet stopped.
     */
    public void stop() throws Exception {
    }
}
