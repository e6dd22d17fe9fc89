/*
 * The two HTTP methods a connector can use, GET and POST.
 */
package org.renbelio.im;

public enum ConnectorHttpMethod {
    GET,
    POST
}
