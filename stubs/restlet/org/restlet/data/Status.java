package org.restlet.data;

/**
 * Stand-in for the Restlet framework's HTTP status (no registry serves Restlet), for the in-process SolrCloud
 * of the contacts test: the statuses the Solr core's managed-resource code names, each with its HTTP code.
 */
public final class Status {
    public static final Status CLIENT_ERROR_BAD_REQUEST = new Status(400);
    public static final Status CLIENT_ERROR_NOT_FOUND = new Status(404);
    public static final Status SERVER_ERROR_INTERNAL = new Status(500);
    public static final Status SERVER_ERROR_NOT_IMPLEMENTED = new Status(501);

    private final int code;

    private Status(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Only the code, unlike Restlet's Status, whose text adds the reason phrase.
     */
    @Override
    public String toString() {
        return String.valueOf(code);
    }
}
