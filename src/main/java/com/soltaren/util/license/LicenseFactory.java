package com.soltaren.util.license;

import java.util.Hashtable;

/**
 * Entry-point for verfying ,creating, importing & exporting licence keys.
 */
public class LicenseFactory
{
    private static Hashtable verifierTable = new Hashtable();
    private static Hashtable licenseClassTable = new Hashtable();
    private static Hashtable formatTable = new Hashtable();

    /**
     * Defines and loads an instance of a license-key verifier.
     */
    public static synchronized void addVerifier(String name, String def) throws LicenseException
    {
        LicenseVerifier lv = new HashVerifier(name, def);
        verifierTable.put(lv.getVerifierKey(), lv);
    }

    /**
     * Loads an instance of a license-key verifier - this methos enables custom verifiers
     * to add themselve 'dynamically'
     */
    public static synchronized void addVerifier(LicenseVerifier lv)
    {
        verifierTable.put(lv.getVerifierKey(), lv);
    }

    /**
     * Defines and loads a license-key Format.
     */
    public static synchronized void addFormat(String type, String name)
        throws LicenseException
    {
        try {
            LicenseFormat format = (LicenseFormat)Class.forName(name).newInstance();
            format.setType(type);
            formatTable.put(type, format);
        } catch(ClassNotFoundException e) {
            throw new LicenseException("Class not found "+name);
        } catch(InstantiationException e) {
            throw new LicenseException("Cannot instantiate "+name);
        } catch(IllegalAccessException e) {
            throw new LicenseException("Cannot access "+name);
        }
    }

    /**
     * Defines and load a lisence-key class.
     */
    public static synchronized void addLicense(String type,String name)
        throws LicenseException
    {
        try
        {
            Class licClass = Class.forName(name);
            licenseClassTable.put(type, licClass);

        } catch(ClassNotFoundException e)
        {
            throw new LicenseException("Class not found "+name);
        }
    }

    /**
     * Returns the 'Verifier Key' for a specific license. -- the key used to store
     * license attributes in our hashtable.
     */
    public static String getVerifierKey(String license)
    {
        String key = license.substring(8,13);
        return (key.substring(0,4)+"."+key.substring(4));
    }

    public static String getVerifierKey(License license)
    {
        return getVerifierKey(license.getLicense());
    }

    protected static LicenseVerifier getVerifier(License licen)
    {
        return ((LicenseVerifier)verifierTable.get(getVerifierKey(licen)));
    }

    protected static LicenseVerifier getVerifier(String lic)
    {
        return((LicenseVerifier)verifierTable.get(getVerifierKey(lic)));
    }

    /**
     * Creates a license from a string
     */
    public static License create(String license) throws LicenseException
    {
        LicenseVerifier lv = getVerifier(license);
        if (lv==null)
        {
            throw new LicenseException("Unknown license-type: "+getVerifierKey(license));
        }
        return createLicense(license, lv.generateKey(license));
    }

    public static Format getFormat(String type) throws LicenseException
    {
        Format format = (Format)formatTable.get(type);
       if (format==null)
       {
           throw new LicenseException("Unknown format-type "+type);
       }
       return format;
   }

    /**
     * Creates and initialises a license.
     */
    public static License createLicense(String license, String key) throws LicenseException
    {
        License newLicense;
        Class licClass = (Class)licenseClassTable.get(getVerifierKey(license));
        if (licClass != null)
        {
            //Create a new license from the class table
            try
            {
                newLicense = (License)licClass.newInstance();
                newLicense.initialise(license, key);
            } catch (Exception e)
            {
                newLicense = null;
            }
        } else
        {
            //create a simple-License
            newLicense = new SimpleLicense(license,key);
        }

        return newLicense;
    }

    /**
     * Calls the verifier specific verify method.
     */
    public static int validate(License license) throws LicenseException
    {
        LicenseVerifier lv = getVerifier(license);
        if (lv==null)
        {
            throw new LicenseException("Unknown license-type "+license);
        }
        return lv.verify(license);
    }
}
