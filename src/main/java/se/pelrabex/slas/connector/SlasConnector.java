package se.pelrabex.slas.connector;

import java.io.IOException;
import java.util.Optional;

public interface SlasConnector {
    /**
     * Login at the remote server.
     *
     * @return         an optional connector to the portal
     * @throws IOException    if an error occurs during the transfer
     */
    public Optional<SlasPortalConnector> login() throws IOException;

    String getUsername();

    String getPassword();
}
