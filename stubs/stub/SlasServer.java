/*
 * Stand-in for the SLAS portal server, for running and testing SlasPortalConnector where the real
 * server can't be had. It answers, under /slas/api/v2, just the calls that the connector makes, and
 * keeps its data in memory as read from a JSON file. It stands for a licence server, so it refuses
 * every activation.
 *
 * Usage: SlasServer PORT DATA-FILE
 */
package stub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SlasServer {
    private static final String BASE = "/slas/api/v2";
    private static final Pattern PUBLIC_SERVERS = Pattern.compile( "GET /public/contacts/(\\d+)/servers" );
    private static final Pattern PORTAL = Pattern.compile( "/portal/customers/(\\d+)(?:/users/(\\d+)/(.+))?" );
    private static final Pattern LICENSE = Pattern.compile( "PUT licenses/(\\d+)" );

    private final Map< Long, JsonObject > users = new HashMap<>();
    private final Map< Long, JsonObject > customers = new HashMap<>();
    private final Map< String, Long > tokens = new HashMap<>();

    public static void main( String[] args ) throws IOException {
        HttpServer server = start( Integer.parseInt( args[ 0 ] ), args[ 1 ] );
        System.out.println( "SLAS stand-in listening on http://localhost:" + server.getAddress().getPort() + BASE );
    }

    /**
     * Starts the stand-in on localhost.
     *
     * @param port      port to listen on, 0 for a free one
     * @param dataFile  JSON file with the users and customers
     * @return      the running server
     * @throws IOException  if the data file can't be read or the port can't be bound
     */
    public static HttpServer start( int port, String dataFile ) throws IOException {
        SlasServer stub = new SlasServer();
        try ( JsonReader reader = Json.createReader( new FileInputStream( dataFile ) ) ) {
            JsonObject data = reader.readObject();
            data.getJsonArray( "users" ).getValuesAs( JsonObject.class ).forEach( u -> stub.users.put( id( u, "userId" ), u ) );
            data.getJsonArray( "customers" ).getValuesAs( JsonObject.class ).forEach( c -> stub.customers.put( id( c, "customerId" ), c ) );
        }
        HttpServer server = HttpServer.create( new InetSocketAddress( "localhost", port ), 0 );
        server.createContext( BASE, stub::handle );
        server.start();
        return server;
    }

    private void handle( HttpExchange exchange ) throws IOException {
        int code = 200;
        JsonObject answer;
        try {
            String method = exchange.getRequestMethod();
            JsonObject in = method.equals( "POST" ) || method.equals( "PUT" )
                    ? Json.createReader( exchange.getRequestBody() ).readObject() : null;
            answer = answer( method, exchange.getRequestURI().getPath().substring( BASE.length() ),
                    query( exchange.getRequestURI().getQuery() ), exchange.getRequestHeaders().getFirst( "auth_token" ), in );
        } catch ( Failure f ) {
            code = f.code;
            answer = Json.createObjectBuilder().add( "error", f.getMessage() ).build();
        } catch ( RuntimeException ex ) {
            code = 400;
            answer = Json.createObjectBuilder().add( "error", "bad request: " + ex ).build();
        }
        byte[] body = answer == null ? new byte[ 0 ] : answer.toString().getBytes( StandardCharsets.UTF_8 );
        exchange.getResponseHeaders().set( "Content-Type", "application/json" );
        exchange.sendResponseHeaders( code, body.length == 0 ? -1 : body.length );
        try ( OutputStream out = exchange.getResponseBody() ) {
            out.write( body );
        }
    }

    private JsonObject answer( String method, String path, Map< String, String > query, String token, JsonObject in ) {
        String call = method + " " + path;
        if ( call.equals( "POST /portal/auth" ) ) {
            JsonObject user = user( u -> u.getString( "username" ).equals( in.getString( "username" ) )
                    && u.getString( "password" ).equals( in.getString( "password" ) ),
                    new Failure( 401, "wrong username or password" ) );
            String newToken = UUID.randomUUID().toString();
            tokens.put( newToken, id( user, "userId" ) );
            return result( Json.createObjectBuilder().add( "auth_token", newToken )
                    .add( "customerId", user.get( "customerId" ) ).add( "userId", user.get( "userId" ) ).build() );
        }
        if ( call.equals( "DELETE /portal/auth" ) ) {
            tokens.remove( token );
            return null;
        }
        if ( call.equals( "POST /portal/auth/password-reset" ) ) {
            String username = in.getString( "username" );
            user( u -> u.getString( "username" ).equals( username ), new Failure( 404, "no such user: " + username ) );
            System.out.printf( "A password-reset mail would go to %s, in locale %s (no mail is sent)%n", username, in.getString( "locale" ) );
            return null;
        }
        Matcher publicServers = PUBLIC_SERVERS.matcher( call );
        if ( publicServers.matches() ) {
            JsonArrayBuilder servers = Json.createArrayBuilder();
            users.values().stream().filter( u -> u.get( "activation-id" ).toString().equals( publicServers.group( 1 ) ) )
                    .flatMap( u -> u.getJsonArray( "servers" ).getValuesAs( JsonObject.class ).stream() )
                    .filter( s -> s.getString( "version" ).equals( query.get( "version" ) ) )
                    .forEach( s -> servers.add( copy( Json.createObjectBuilder(), s, "name", "hostname", "http-port", "ssl" ) ) );
            return result( servers.build() );
        }
        Matcher portal = PORTAL.matcher( path );
        if ( portal.matches() ) {
            return portal( method, portal, query, tokens.get( token ), in );
        }
        throw new Failure( 404, "no such call: " + call );
    }

    private JsonObject portal( String method, Matcher path, Map< String, String > query, Long userId, JsonObject in ) {
        JsonObject user = userId == null ? null : users.get( userId );
        if ( user == null || !path.group( 1 ).equals( user.get( "customerId" ).toString() )
                || path.group( 2 ) != null && !path.group( 2 ).equals( userId.toString() ) ) {
            throw new Failure( 401, "no live token for this customer and user" );
        }
        long customerId = id( user, "customerId" );
        String call = method + " " + ( path.group( 3 ) == null ? "customer" : path.group( 3 ) );
        switch ( call ) {
        case "GET customer":
            return result( customers.get( customerId ) );
        case "PUT customer":
            customers.put( customerId, copy( Json.createObjectBuilder( customers.get( customerId ) ), in, "invoice-address" ) );
            return null;
        case "GET contact":
            return result( user.getJsonObject( "contact" ) );
        case "PUT contact":
            JsonObject contact = copy( Json.createObjectBuilder( user.getJsonObject( "contact" ) ), in,
                    "firstName", "lastName", "email", "phoneNumber" );
            users.put( userId, Json.createObjectBuilder( user ).add( "contact", contact ).build() );
            return null;
        case "PUT password":
            users.put( userId, copy( Json.createObjectBuilder( user ), in, "password" ) );
            return null;
        case "GET servers":
            JsonArrayBuilder servers = Json.createArrayBuilder();
            user.getJsonArray( "servers" ).getValuesAs( JsonObject.class ).stream()
                    .filter( s -> s.getString( "client" ).equals( query.get( "client" ) ) ).forEach( servers::add );
            return result( servers.build() );
        case "GET licenses":
            return result( user.getJsonArray( "licenses" ) );
        case "POST activations":
            throw new Failure( 403, "activation refused: this stand-in for the licence server grants none" );
        default:
        }
        Matcher license = LICENSE.matcher( call );
        if ( !license.matches() ) {
            throw new Failure( 404, "no such call: " + method + " " + path.group() );
        }
        JsonArray licenses = user.getJsonArray( "licenses" );
        for ( int i = 0; i < licenses.size(); i++ ) {
            if ( licenses.getJsonObject( i ).get( "license-id" ).toString().equals( license.group( 1 ) ) ) {
                JsonObject changed = copy( Json.createObjectBuilder( licenses.getJsonObject( i ) ), in, "status" );
                users.put( userId, Json.createObjectBuilder( user )
                        .add( "licenses", Json.createArrayBuilder( licenses ).set( i, changed ) ).build() );
                return null;
            }
        }
        throw new Failure( 404, "no such license: " + license.group( 1 ) );
    }

    private JsonObject user( Predicate< JsonObject > match, Failure failure ) {
        return users.values().stream().filter( match ).findFirst().orElseThrow( () -> failure );
    }

    private static JsonObject copy( JsonObjectBuilder builder, JsonObject from, String... keys ) {
        for ( String key : keys ) {
            if ( from.containsKey( key ) ) {
                builder.add( key, from.get( key ) );
            }
        }
        return builder.build();
    }

    private static JsonObject result( JsonValue value ) {
        return Json.createObjectBuilder().add( "result", value ).build();
    }

    private static long id( JsonObject obj, String key ) {
        return obj.getJsonNumber( key ).longValue();
    }

    private static Map< String, String > query( String query ) {
        Map< String, String > result = new HashMap<>();
        for ( String pair : query == null ? new String[ 0 ] : query.split( "&" ) ) {
            String[] keyValue = pair.split( "=", 2 );
            result.put( keyValue[ 0 ], keyValue.length > 1 ? keyValue[ 1 ] : "" );
        }
        return result;
    }

    private static class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final int code;

        Failure( int code, String message ) {
            super( message );
            this.code = code;
        }
    }
}
