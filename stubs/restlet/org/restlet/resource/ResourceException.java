package org.restlet.resource;

import org.restlet.data.Status;

/**
 * Stand-in for the Restlet framework's resource error (no registry serves Restlet), for the in-process SolrCloud
 * of the contacts test: the error the Solr core's managed-resource code throws, with its status.
 */
public class ResourceException extends RuntimeException {
    private final Status status;

    public ResourceException(Status status) {
        this(status, String.valueOf(status), null);
    }

    public ResourceException(Status status, String message) {
        this(status, message, null);
    }

    public ResourceException(Status status, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
