/*
 * Exercises SlasPortalConnector over HTTP against stub.SlasServer on localhost. A free port is
 * picked once for the class and written into the slas.base system property before any connector
 * exists. Before each test a fresh server loads the data file on that port, and a shared connector
 * logs in as USER. After each test the server is stopped, so writes such as a new password or
 * contact never reach the next test. Tests that must not use the shared session, or that need a
 * second one, build their own connector.
 */
package se.pelrabex.slas.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stub.SlasServer;

/**
 * Calls the connector as a caller would, against the stand-in SLAS server, started anew with the
 * data of stubs/slas-data.json for each test.
 */
public class SlasPortalConnectorTest {
    /**
     * This user must be in the data file, since the tests read this user's contact, servers,
     * licenses and customer.
     */
    private static final String USER = "user@mail.example";
    private static final String PASSWORD = "PASSWORD";

    /**
     * Static because it is chosen once in pointAtStandIn and then reused by every test's server
     * start.
     */
    private static int port;
    private HttpServer server;
    private SlasPortalConnector conn;

    @BeforeClass
    public static void pointAtStandIn() throws IOException {
        // Binding port 0 makes the system pick a free port. The socket is closed right away so
        // that SlasServer.start can bind the same port.
        try ( ServerSocket socket = new ServerSocket( 0 ) ) {
            port = socket.getLocalPort();
        }
        // The path matches the context that SlasServer serves, so the connector's URLs land on its
        // handler.
        System.setProperty( "slas.base", "http://localhost:" + port + "/slas/api/v2" );
    }

    @Before
    public void startStandInAndLogin() throws IOException {
        // A new server per test rereads the data file, which throws away state that an earlier
        // test changed.
        server = SlasServer.start( port, "stubs/slas-data.json" );
        conn = new SlasPortalConnector();
        // The result is not checked here; loginChecksThePassword tests login itself.
        conn.login( USER, PASSWORD );
    }

    @After
    public void stopStandIn() {
        // A delay of 0 stops the server at once and frees the port for the next test's start.
        server.stop( 0 );
    }

    @Test
    public void loginChecksThePassword() throws IOException {
        // Fresh connectors keep the session made in setup out of this check.
        assertTrue( new SlasPortalConnector().login( USER, PASSWORD ) );
        assertFalse( new SlasPortalConnector().login( USER, "wrong" ) );
    }

    @Test
    public void callsFailAfterLogout() throws IOException {
        conn.logout();
        // The server drops the token on logout and answers later portal calls with 401. The test
        // expects that to reach the caller as AuthorizationException.
        assertThrows( AuthorizationException.class, conn::getContact );
    }

    @Test
    public void passwordResetMailIsSentForKnownUsersOnly() throws IOException {
        assertTrue( conn.sendPasswordResetEmail( USER ) );
        // The server answers an unknown user with 404 and the text "no such user: " plus the name,
        // and the test expects both in the message.
        RequestException ex = assertThrows( RequestException.class, () -> conn.sendPasswordResetEmail( "nobody@mail.example" ) );
        assertTrue( ex.getMessage(), ex.getMessage().contains( "error 404: no such user: nobody@mail.example" ) );
    }

    @Test
    public void getServerFindsTheServerOfAnActivationId() throws IOException {
        // No login happens: this call needs no token. Activation id 1001 with version 4.2.1 must
        // match a user's activation-id and a server's version in the data. Id 999 matches none,
        // which gives an empty Optional.
        Server found = new SlasPortalConnector().getServer( 1001L, "4.2.1" ).get();
        assertEquals( "lite-main", found.getName() );
        assertEquals( "lite.company.example", found.getHostname() );
        assertEquals( 8443, found.getHttpPort() );
        assertTrue( found.isSsl() );
        assertFalse( new SlasPortalConnector().getServer( 999L, "4.2.1" ).isPresent() );
    }

    @Test
    public void setContactKeepsTheFieldsLeftNull() throws IOException {
        assertEquals( "Ada", conn.getContact().getFirstName() );
        // The null first name should leave the stored name as it was, while the other three fields
        // are replaced.
        conn.setContact( new Contact( null, "Lind", "ada@mail.example", "+46 8 654 321" ) );
        Contact contact = conn.getContact();
        assertEquals( "Ada", contact.getFirstName() );
        assertEquals( "Lind", contact.getLastName() );
        assertEquals( "ada@mail.example", contact.getEmail() );
        assertEquals( "+46 8 654 321", contact.getPhoneNumber() );
    }

    @Test
    public void setPasswordChangesTheLoginPassword() throws IOException {
        conn.setPassword( "NEW-PASSWORD" );
        // Both logins reach the same server instance, which now holds only the new password.
        assertTrue( new SlasPortalConnector().login( USER, "NEW-PASSWORD" ) );
        assertFalse( new SlasPortalConnector().login( USER, PASSWORD ) );
    }

    @Test
    public void getServersListsOnlyThoseOfTheClientMode() throws IOException {
        // The server keeps just the user's servers whose client field matches the requested mode,
        // and the data holds one for this mode.
        List< Server > servers = conn.getServers( ClientMode.MODELING_TOOL );
        assertEquals( 1, servers.size() );
        assertEquals( "modeling", servers.get( 0 ).getName() );
        assertEquals( "modeler", servers.get( 0 ).getUsername() );
    }

    @Test
    public void activationIsRefused() {
        // The server refuses every activation with 403, so any arguments will do here.
        RequestException ex = assertThrows( RequestException.class,
                () -> conn.activate( ClientMode.LITE_STANDALONE, "4.2.1", 0L, "demo-user", "pc", "company.example" ) );
        assertTrue( ex.getMessage(), ex.getMessage().contains( "error 403" ) );
    }

    @Test
    public void licensesAreReadAndTheirStatusSet() throws IOException {
        License license = conn.getLicenses().get( 0 );
        assertEquals( 11, license.getLicenseId() );
        assertEquals( "AAAA-BBBB-CCCC", license.getLicenseKey() );
        // ZonedDateTime.equals compares the date-time, offset and zone, so the expiry must keep
        // its region zone and not just the +02:00 offset.
        assertEquals( ZonedDateTime.parse( "2027-06-30T23:59:59+02:00[Europe/Stockholm]" ), license.getExpires() );
        assertEquals( LicenseStatus.ACTIVE, license.getStatus() );
        // Only the id and the new status matter; the key and expiry are left null.
        conn.setLicense( new License( 11, null, null, LicenseStatus.TERMINATED ) );
        assertEquals( LicenseStatus.TERMINATED, conn.getLicenses().get( 0 ).getStatus() );
    }

    @Test
    public void customerInvoiceAddressIsReadAndSet() throws IOException {
        Customer customer = conn.getCustomer();
        assertEquals( "C-1001", customer.getCustomerNo() );
        assertEquals( "Company AB", customer.getName() );
        // Changing the object sends nothing by itself. setCustomer writes it, and a new
        // getCustomer reads it back from the server.
        customer.setInvoiceAddress( "Box 2, 222 22 Göteborg" );
        conn.setCustomer( customer );
        assertEquals( "Box 2, 222 22 Göteborg", conn.getCustomer().getInvoiceAddress() );
    }

    @Test
    public void errorMessageIsEmptyWhenTheBodyHoldsNone() throws IOException {
        URL url = new URL( "http://localhost/slas/api/v2/portal/auth" );
        // Two spaces end the message: one follows the colon, and then comes the empty message
        // text.
        String expected = "calling " + url + " returned error 500:  ";
        assertEquals( expected, new RequestException( 500, "<html>Internal error</html>", url ).getMessage() );
        // This body keeps its text under "message", so it too is expected to give no message text,
        // the same as the body that isn't JSON.
        assertEquals( expected, new RequestException( 500, "{\"message\":\"Internal error\"}", url ).getMessage() );
    }
}
