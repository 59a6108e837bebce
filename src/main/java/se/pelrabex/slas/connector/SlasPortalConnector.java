/*
 * Client for a licensing portal's REST API that maps each operation to one HTTP call and its JSON
 * reply. Public methods call the get, put, post and delete helpers. These go through send, which
 * decodes the JSON body, and then sendRaw, which builds the URL, attaches the session token and
 * turns the status code into a stream or an exception. login stores the token and the customer and
 * user ids in instance fields, and every /portal/customers path is built from those ids, so login
 * must succeed before those calls. activate alone skips send and parses the raw XML reply.
 */
package se.pelrabex.slas.connector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonWriter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class SlasPortalConnector {
    private static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Root of every request URL, which the slas.base system property overrides. Service paths
     * begin with a slash and are appended directly.
     */
    private static final String BASE = System.getProperty( "slas.base", "https://licensing.example/slas/api/v2" );
    /**
     * Session token set by login and sent as the auth_token header while non-null; it stays null
     * until a login succeeds.
     */
    private String token;

    /**
     * Ids filled in by login and formatted into the portal paths; before a login they hold 0.
     */
    private long customerId;
    private long userId;

    /**
     * Demonstration run that exercises the API in session order: login, contact read and write,
     * servers, activation, licenses, customer, logout. setLicense takes the first listed license,
     * so the account needs at least one.
     */
    public static void main( String[] args ) throws Exception {
        SlasPortalConnector conn = new SlasPortalConnector();

        System.out.println( "Logging in..." );

        boolean result = conn.login( "user@mail.example", "PASSWORD" );
        System.out.println( "Login result: " + result );

        System.out.println( "" );
        System.out.println( "getContacts()" );
        Contact contact = conn.getContact();
        System.out.println( contact );

        System.out.println( "" );
        System.out.println( "setContact()" );
        conn.setContact( contact );

        System.out.println( "" );
        System.out.println( "getServers()" );
        System.out.println( conn.getServers( ClientMode.LITE_STANDALONE ) );

        System.out.println( "" );
        System.out.println( "activate()" );
        Document doc = conn.activate( ClientMode.LITE_STANDALONE, "4.2.1", 0l, "demo-user", "LatTipTop5", "company.example" );
        // An identity transformer serializes the activation document to standard output.
        Transformer tf = TransformerFactory.newInstance().newTransformer();
        System.out.println("done");
        tf.transform( new DOMSource( doc ), new StreamResult( System.out ) );

        System.out.println( "" );
        System.out.println( "getLicenses()" );
        List<License> licenses = conn.getLicenses();
        System.out.println( licenses );

        System.out.println( "" );
        System.out.println( "setLicense()" );
        conn.setLicense(licenses.get(0));

        System.out.println( "" );
        System.out.println( "getCustomer()" );
        Customer customer = conn.getCustomer();
        System.out.println( customer );

        System.out.println( "" );
        // Writes back the same invoice address, so setCustomer sends unchanged data.
        customer.setInvoiceAddress(customer.getInvoiceAddress());
        System.out.println( "setCustomer()" );
        conn.setCustomer( customer );

        System.out.println( "" );
        System.out.println( "logout()" );
        conn.logout();

        System.out.println("");
    }

    /**
     * Login at the remote server.
     *
     * @param username  name of user
     * @param password  user's password
     * @return      true if login was successful, otherwise false
     * @exception   IOException if an I/O error occurs
     */
    public boolean login( String username, String password ) throws IOException {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add( "username", username );
        builder.add( "password", password );

        try {
            // A 401 reply surfaces as AuthorizationException and becomes false below; any other
            // non-2xx status or transport error propagates as an IOException.
            JsonObject obj = post( "/portal/auth", builder.build() ).getJsonObject( "result" );

            // The result object must carry auth_token, customerId and userId; the two ids are kept
            // for building every later portal path.
            token = obj.getString( "auth_token" );
            customerId = obj.getJsonNumber( "customerId" ).longValue();
            userId = obj.getJsonNumber( "userId" ).longValue();

            return true;
        } catch ( AuthorizationException ex ) {
            return false;
        }
    }

    /**
     * Logout from the server.
     *
     * @exception   IOException if an I/O error occurs
     */
    public void logout() throws IOException {
        // Sends DELETE with the current token header; the token and ids remain in the fields
        // afterwards.
        delete( "/portal/auth" );
    }

    /**
     * Posts the username with the JVM default locale's language code, such as en. It returns true
     * whenever the call does not throw, because failures surface as exceptions.
     */
    public boolean sendPasswordResetEmail( String username ) throws IOException {
        post( "/portal/auth/password-reset", Json.createObjectBuilder()
                .add( "username", username )
                .add( "locale", Locale.getDefault().getLanguage() )
                .build() );
        return true;
    }

    /**
     * Return a server for a given activation ID
     *
     * @param activationId  identifier for the activation
     * @param version       identifier for the version
     * @return      an optional server, which can be empty if activation id does not exist
     * @throws IOException  if an I/O error occurs
     */
    public Optional<Server> getServer( Long activationId, String version ) throws IOException {
        // Uses the /public path without customer or user ids, so it does not depend on the fields
        // set by login.
        JsonArray result = get( String.format( "/public/contacts/%s/servers?version=%s", activationId, version ) )
                .getJsonArray( "result" );

        if ( result == null || result.isEmpty() ) {
            return Optional.empty();
        }

        // Only the first entry of the result array is used.
        JsonObject obj = result.getJsonObject( 0 );
        // The public endpoint supplies no description or credentials, so those Server fields are
        // null.
        return Optional.of( new Server( obj.getString( "name" ), null,
                obj.getString( "hostname" ),
                obj.getInt( "http-port" ),
                obj.getBoolean( "ssl" ),
                null,
                null ) );
    }

    public Contact getContact() throws IOException {
        JsonObject obj = get( String.format( "/portal/customers/%s/users/%s/contact", customerId, userId ) )
                .getJsonObject( "result" );

        // Each field is read with getString, so the reply must contain all four as strings.
        return new Contact(
                obj.getString( "firstName" ),
                obj.getString( "lastName" ),
                obj.getString( "email" ),
                obj.getString( "phoneNumber" ) );
    }

    public void setContact( Contact contact ) throws IOException {
        // Only non-null fields are added, so a null field is left out of the PUT body rather than
        // sent as JSON null.
        JsonObjectBuilder builder = Json.createObjectBuilder();
        if ( contact.getFirstName() != null ) {
            builder.add( "firstName", contact.getFirstName() );
        }
        if ( contact.getLastName() != null ) {
            builder.add( "lastName", contact.getLastName() );
        }
        if ( contact.getEmail() != null ) {
            builder.add( "email", contact.getEmail() );
        }
        if ( contact.getPhoneNumber() != null ) {
            builder.add( "phoneNumber", contact.getPhoneNumber() );
        }
        put( String.format( "/portal/customers/%s/users/%s/contact", customerId, userId ), builder.build() );
    }

    public void setPassword( String newPassword ) throws IOException {
        JsonObjectBuilder builder = Json.createObjectBuilder()
                .add( "password", newPassword );
        // The new password is sent as the only field of the PUT body.
        put( String.format( "/portal/customers/%s/users/%s/password", customerId, userId ), builder.build() );
    }

    public List<Server> getServers( ClientMode client ) throws IOException {
        List<Server> result = new ArrayList<>();

        Map<String, String> parameters = new HashMap<>();
        // The enum constant name, such as LITE_STANDALONE, becomes the client query parameter;
        // createURL URL-encodes it.
        parameters.put( "client", client.name() );

        JsonArray arr = get( String.format( "/portal/customers/%s/users/%s/servers", customerId, userId ), parameters )
                .getJsonArray( "result" );
        // Each array entry becomes a Server that includes its connection username and password.
        for ( int i = 0; i < arr.size(); i++ ) {
            JsonObject s = arr.getJsonObject( i );

            result.add( new Server(
                    s.getString( "name" ),
                    s.getString( "description" ),
                    s.getString( "hostname" ),
                    s.getInt( "http-port" ),
                    s.getBoolean( "ssl" ),
                    s.getString( "username" ),
                    s.getString( "password" ) ) );
        }
        return result;
    }

    public Document activate( ClientMode client, String version, long activationTrackId, String username,
                              String computer, String domain ) throws IOException {
        // activation-version is fixed at 2, and activationTrackId is sent as a JSON number.
        JsonObject data = Json.createObjectBuilder()
                .add( "activation-track-id", activationTrackId )
                .add( "computer", computer )
                .add( "version", version )
                .add( "domain", domain )
                .add( "client", client.name() )
                .add( "username", username )
                .add( "activation-version", 2 )
                .build();

        String service = String.format( "/portal/customers/%s/users/%s/activations", customerId, userId );

        Document document;
        // Calls sendRaw directly to ask for application/xml instead of JSON; try-with-resources
        // closes the response stream after parsing.
        try ( InputStream input = sendRaw( "POST", service, null, data, "application/xml" ) ) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware( true );
                // Any parser or configuration failure is rewrapped below as an IOException, so
                // callers handle a single exception type.
                document = dbf.newDocumentBuilder().parse( input );
            } catch ( Exception ex ) {
                throw new IOException( "Failed to parse activation file", ex );
            }
        }

        return document;
    }

    public List<License> getLicenses() throws IOException {
        List< License > result = new ArrayList<>();

        String service = String.format( "/portal/customers/%s/users/%s/licenses", customerId, userId );
        JsonArray arr = get( service )
                .getJsonArray( "result" );
        for ( int i = 0; i < arr.size(); i++ ) {
            JsonObject obj = arr.getJsonObject( i );
            // expires must be an ISO-8601 zoned date-time string for ZonedDateTime.parse,
            // otherwise an unchecked DateTimeParseException escapes.
            ZonedDateTime date = ZonedDateTime.parse( obj.getString( "expires" ) );
            // status must exactly match ACTIVE or TERMINATED, or valueOf throws
            // IllegalArgumentException.
            result.add( new License( obj.getJsonNumber( "license-id" ).longValue(),
                                     obj.getString( "license-key" ), date, LicenseStatus.valueOf( obj.getString( "status" ) ) ) );
        }
        return result;
    }

    public void setLicense( License lic ) throws IOException {
        // Only the status is written; key and expiry in the License object are not sent.
        String service = String.format( "/portal/customers/%s/users/%s/licenses/%s", customerId, userId, lic.getLicenseId() );
        put( service, Json.createObjectBuilder()
                .add( "status", lic.getStatus().name() )
                .build() );
    }

    public Customer getCustomer() throws IOException {
        // Customer paths use only customerId, not userId.
        String service = String.format( "/portal/customers/%s", customerId );

        JsonObject data = get( service ).getJsonObject( "result" );

        return new Customer( data.getString( "customer-no" ), data.getString( "name" ), data.getString( "invoice-address" ) );
    }

    public void setCustomer( Customer customer ) throws IOException {
        String service = String.format( "/portal/customers/%s", customerId );

        // Only invoice-address is sent, so changes to the name or customer number in the object
        // have no effect.
        put( service, Json.createObjectBuilder()
                .add( "invoice-address", customer.getInvoiceAddress() )
                .build() );
    }

    /**
     * These helpers fix the HTTP method and pass parameters and body through to send; only the
     * second get adds a query string.
     */
    private JsonObject get( String service ) throws IOException {
        return send( "GET", service, null, null );
    }

    private JsonObject get( String service, Map< String, String > parameters ) throws IOException {
        return send( "GET", service, parameters, null );
    }

    private JsonObject put( String service, JsonObject data ) throws IOException {
        return send( "PUT", service, null, data );
    }

    private JsonObject post( String service, JsonObject data ) throws IOException {
        return send( "POST", service, null, data );
    }

    private void delete( String service ) throws IOException {
        send( "DELETE", service, null, null );
    }

    private JsonObject send( String method, String service, Map< String, String > parameters, JsonObject data ) throws IOException {
        // The whole body is read into a string first. An empty body yields null, so callers that
        // chain getJsonObject or getJsonArray rely on the server returning content.
        String content = read( sendRaw( method, service, parameters, data, "application/json" ) );
        if ( !content.isEmpty() ) {
            JsonReader reader = Json.createReader( new StringReader( content ) );
            return reader.readObject();
        }

        return null;
    }

    private InputStream sendRaw( String method, String service, Map< String, String > parameters, JsonObject data, String accept ) throws IOException {
        // A null parameters map selects the plain URL; a map, even an empty one, goes through the
        // query-building overload.
        URL url = parameters != null ? createURL( service, parameters ) : createURL( service );
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        // Before a successful login the token is null and no auth header is sent.
        if ( token != null ) {
            conn.setRequestProperty( "auth_token", token );
        }

        conn.setRequestMethod( method );

        // Accept and Content-Type headers and a body are set only when there is data, so GET and
        // DELETE calls send none of them.
        if ( data != null ) {
            conn.setDoOutput( true );
            if ( accept != null ) {
                conn.setRequestProperty( "Accept", accept );
            }
            conn.setRequestProperty( "Accept-Charset", "UTF-8" );
            conn.setRequestProperty( "Content-Type", "application/json" );
            // Closing the writer flushes the body and closes the connection's output stream before
            // the response code is read.
            try( JsonWriter w = Json.createWriter( conn.getOutputStream() ) ) {
                w.writeObject( data );
            }
        }

        // getResponseCode sends the request if it has not been sent yet and blocks until the
        // status arrives.
        int code = conn.getResponseCode();

        if ( code >= 200 && code < 300 ) {
            // The caller owns this stream and must close it; send does so through read.
            return conn.getInputStream();
        } else if ( code == 401 ) {
            // getErrorStream may return null, which read turns into an empty string, so the
            // exception message then has an empty error text.
            throw new AuthorizationException( conn.getResponseCode(), read( conn.getErrorStream() ), url );
        } else {
            // Every other non-2xx status, including redirects and 5xx, becomes a plain
            // RequestException.
            throw new RequestException( conn.getResponseCode(), read( conn.getErrorStream() ), url );
        }
    }

    /**
     * Keys and values are each URL-encoded and joined with &; for example {client=LITE_STANDALONE}
     * gives BASE + service + ?client=LITE_STANDALONE, and an empty map leaves a trailing ?.
     */
    private static URL createURL( String service, Map< String, String > parameters ) {
        String params = parameters.entrySet().stream()
                .map( entry -> String.format( "%s=%s", encode( entry.getKey() ), encode( entry.getValue() ) ) )
                .collect( Collectors.joining( "&" ) );
        try {
            return new URL( BASE + service + "?" + params );
        } catch ( MalformedURLException ex ) {
            // A malformed base or path becomes an unchecked exception, so callers see a
            // RuntimeException rather than an IOException.
            throw new RuntimeException( ex );
        }
    }

    private static URL createURL( String service ) {
        try {
            return new URL( BASE + service );
        } catch ( MalformedURLException ex ) {
            throw new RuntimeException( ex );
        }
    }

    /**
     * Null input, such as a missing error stream, gives an empty string. Otherwise the stream is
     * decoded as UTF-8 and closed, and its lines are joined with \n, which normalizes line endings
     * and drops a final newline.
     */
    private static String read( InputStream input ) throws IOException {
        if ( input == null ) {
            return "";
        }
        try ( BufferedReader reader = new BufferedReader( new InputStreamReader( input, "UTF-8" ) ) ) {
            return reader.lines().collect( Collectors.joining( "\n" ) );
        }
    }

    private static String encode( String str ) {
        try {
            // Form encoding, so a space becomes + and & becomes %26; for example a b&c encodes to
            // a+b%26c.
            return URLEncoder.encode( str, "UTF-8" );
        } catch ( UnsupportedEncodingException ex ) {
            // Every Java platform must support UTF-8, so this branch is turned into an Error
            // instead of a checked exception.
            throw new InternalError( "UTF-8 not supported" );
        }
    }

}
