package se.pelrabex.slas.connector;

public enum ClientMode {
    /**
     * Software client using SLAS for licensing.
     */
    MODELING_TOOL,

    /**
     * Standalone Lite update client.
     */
    LITE_STANDALONE,

    /**
     * Lite update client as part of a Lite workflow client.
     */
    LITE_WORKFLOW;
}
