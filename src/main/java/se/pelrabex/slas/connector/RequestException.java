package se.pelrabex.slas.connector;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * Exception thrown by calls to methods in {@link se.pelrabex.slas.connector.SlasPortalConnector},
 * if the HTTP call failed or returned an error code.
 */
public class RequestException extends IOException {
    private static final long serialVersionUID = 1L;

    public RequestException( int httpCode, String response, URL url ) {
        super( String.format( "calling %s returned error %s: %s ", url, httpCode, parseBody( response ) ) );
    }

    /**
     * Extracts the error message from a JSON object.
     *
     * @param body a body in JSON format with the error message
     * @return      the error message; or an empty string if the body could not be parsed as JSON, or
     *              if the body contains no error field
     */
    private static String parseBody( String body ) {
        if ( body == null ) {
            return "";
        }
        try {
            JsonObject obj = Json.createReader( new StringReader( body ) ).readObject();
            return obj.getString( "error" );
        } catch ( Throwable th ) {
            return "";
        }
    }
}
