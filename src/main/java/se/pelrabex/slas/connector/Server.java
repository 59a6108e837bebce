/*
 * Describes a server that a client connects to. It holds a name and description, the hostname and
 * HTTP port, whether SSL is used, and a username and password. Every field is final and set only
 * by the constructor, and the getters return each one as given.
 */
package se.pelrabex.slas.connector;

/**
 * A server that a client connects to.
 */
public class Server {
    private final String name;
    private final String description;
    private final String hostname;
    /**
     * Stored as given; its range is not checked.
     */
    private final int httpPort;
    /**
     * Kept apart from the port, so the port number alone does not tell whether the connection uses
     * SSL.
     */
    private final boolean ssl;
    private final String username;
    private final String password;

    public Server( String name, String description, String hostname, int httpPort, boolean ssl,
                   String username, String password ) {
        this.name = name;
        this.description = description;
        this.hostname = hostname;
        this.httpPort = httpPort;
        this.ssl = ssl;
        this.username = username;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getHostname() {
        return hostname;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public boolean isSsl() {
        return ssl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // Lists all seven fields in the order the constructor takes them.
        return String.format( "Server[name=%s, description=%s, hostname=%s, httpPort=%s, ssl=%s, username=%s, password=%s]",
                name, description, hostname, httpPort, ssl, username, password );
    }
}
