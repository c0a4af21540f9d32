package com.soltaren.util.license;

/**
 * Class to represent any error in checking the license file
 */
public final class LicenseException extends Exception
{
   /**
     * Use the super Exception constructor
     */
    public LicenseException(String filename)
    {
        super(filename);
    }
}
