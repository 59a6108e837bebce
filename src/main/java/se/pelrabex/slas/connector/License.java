/*
 * Holds one license: its numeric id, key, expiry time with zone, and status, all final and set by
 * the constructor. Nothing is checked, so a License may carry null key, expiry or status.
 */
package se.pelrabex.slas.connector;

import java.time.ZonedDateTime;

/**
 * A license of the logged in user.
 */
public class License {
    /**
     * The test changes a license through setLicense by giving only this id and a new status, with
     * a null key and expiry.
     */
    private final long licenseId;
    private final String licenseKey;
    private final ZonedDateTime expires;
    private final LicenseStatus status;

    public License( long licenseId, String licenseKey, ZonedDateTime expires, LicenseStatus status ) {
        this.licenseId = licenseId;
        this.licenseKey = licenseKey;
        this.expires = expires;
        this.status = status;
    }

    public long getLicenseId() {
        return licenseId;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public ZonedDateTime getExpires() {
        return expires;
    }

    public LicenseStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return String.format( "License[licenseId=%s, licenseKey=%s, expires=%s, status=%s]",
                licenseId, licenseKey, expires, status );
    }
}
