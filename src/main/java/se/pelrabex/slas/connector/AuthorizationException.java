/*
 * Signals an HTTP 401 reply, so login can tell rejected credentials apart from other request
 * failures.
 */
package se.pelrabex.slas.connector;

import java.net.URL;

public class AuthorizationException extends RequestException {
    private static final long serialVersionUID = 1L;
    
    public AuthorizationException( int httpCode, String response, URL url ) {
        super( httpCode, response, url );
    }
}
