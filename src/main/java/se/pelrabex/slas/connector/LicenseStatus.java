package se.pelrabex.slas.connector;

/**
 * Status of a license.
 */
public enum LicenseStatus {
    /**
     * The license is active.
     */
    ACTIVE,

    /**
     * The license is terminated.
     */
    TERMINATED;
}
