package com.soltaren.util.license;

import java.util.Calendar;

/**
 * Interface for accessing information about a license-key.
 */
public abstract class License
{
    final static boolean VERBOSE = false;
    public static final int LICENSE_OK                             = 0;
    public static final int INCORRECT_LICENSE_FORMAT_VERSION       = 1;
    public static final int INCORRECT_PRODUCT                      = 3;
    public static final int INCORRECT_PRODUCT_VERSION              = 4;
    public static final int INVALID_LICENSE                        = 5;
    public static final int LICENSE_EXPIRED                        = 6;
    public static final int LICENSE_ERROR                          = 7;

    /**
     * Gets the error-message associated with a particular license-error-code.
     */
    public static String getErrorString(int code)
    {
        switch(code)
        {
            case INCORRECT_LICENSE_FORMAT_VERSION:
                return "Unknown License Format";
            case INCORRECT_PRODUCT:
                return "Incorrect License Product code";
            case INVALID_LICENSE:
                return "Invalid License";
            case LICENSE_EXPIRED:
                return "License Expired";
            case LICENSE_ERROR:
                return "Unknown License Error";
            default:
                return null;
        }
    }

    /**
     * Initialises a license from the given license string and key.
     */
    public abstract void initialise(String license, String key)
        throws LicenseException;

    /**
     * License details (excluding key).
     */
    public abstract String getLicense();

    /**
     * Returns Expiry date
     */
	public abstract Calendar getExpiryDate() throws LicenseException;

    /**
     * Returns product version
     */
	public abstract String getProductVersion() throws LicenseException;

    /**
     * Returns license version
     */
    public abstract String getLicenseVersion() throws LicenseException;

    /**
     * Returns product code
     */
    public abstract String getProductCode() throws LicenseException;

    /**
     * Returns product revision
     */
    public abstract String getRevision() throws LicenseException;

    /**
     * Returns customerID
     */
    public abstract String getCustomerID() throws LicenseException;

    /**
     * Returns licence-key.
     */
    public abstract String getKey() throws LicenseException;
}
