package com.soltaren.util.license;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Interface for reading/writing licenses
 *
 **/
public interface Format
{

    /**
     * Returns type of format
     */
    public String getType();

    /**
     * Reads a License from a file.
     */
    public License read(String filepath) throws LicenseException;

    /**
     * Reads a License from a stream.
     */
    public License read(InputStream stream) throws LicenseException;

    /**
     * Creates a License from the given Properties.
     */
    public License read(Properties properties) throws LicenseException;

    /**
     * Writes a License to a File.
     */
    public void write(License license, String filepath) throws LicenseException;

    /**
     * Writes a License to an outputstream.
     */
    public void write(License license, OutputStream stream) throws LicenseException;

}
