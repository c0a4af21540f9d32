/*
 * Reads and writes licenses as key:value text. Reading loads Properties and joins customer ID,
 * product ID and expiry date, in that order, into the license string passed to SimpleLicense with
 * the stored key. Writing emits PRODUCTID, CUSTOMERID, EXPIRYDATE and LICENSEKEY lines. It
 * rebuilds the product ID from code, undotted version and revision, and writes the date as
 * zero-padded year, month and day.
 */
package com.soltaren.util.license;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Properties;

/** License Format class to read/write simple format key-files.
 *
 **/
public class SimpleFormat extends LicenseFormat
{
    public static final String SEPARATOR = ":";
    public static final String PID = "PRODUCTID";
    public static final String CID = "CUSTOMERID";
    public static final String EDATE = "EXPIRYDATE";
    public static final String KEY = "LICENSEKEY";

    public License read(String filepath) throws LicenseException {

        try {
            // Errors opening the file become a LicenseException that names the path.
            return read(new FileInputStream(filepath));
        } catch (IOException e) {
            throw new LicenseException("Error reading "+filepath+" : "+e);
        }
    }

    public License read(InputStream stream) throws LicenseException
    {
        Properties prop = null;
        try
       {
            prop = new Properties();
            // Properties accepts ':' as well as '=' between key and value, so files written by
            // this class read back.
            prop.load(stream);
            return read(prop);
       } catch(IOException e)
       {
           throw new LicenseException("Error reading from stream");
       }
    }

    public License read(Properties prop) throws LicenseException {
        String PID = (String)prop.get("PRODUCTID");
        String CID = (String)prop.get("CUSTOMERID");
        String EDATE = (String)prop.get("EXPIRYDATE");
        String key = (String) prop.get("LICENSEKEY");
        // SimpleLicense slices characters 0-8, 8-16 and 16-24, so the fields line up only when
        // each is 8 characters long. A missing property joins in as the text "null".
        return new SimpleLicense(CID + PID + EDATE, key);
    }

    /**
     * Writes to the specified file
     */
    public void write(License license, String filepath) throws LicenseException {
        try {
            write(license, new FileOutputStream(filepath));
        } catch (IOException e) {
            throw new LicenseException("Error writing License "+e);
        }
    }

    /**
     * Writes the license format out to an output stream
     */
    public void write(License license, OutputStream stream) throws LicenseException
    {
        try
        {
            int i;
            byte[] sep=SimpleFormat.SEPARATOR.getBytes();
            byte[] nl="\n".getBytes();
            byte[] zero="0".getBytes();

            stream.write(SimpleFormat.PID.getBytes());
            stream.write(sep);
            stream.write((license.getProductCode()).getBytes());
            String version=license.getProductVersion();
            // Drops index 1, the dot that SimpleLicense inserts: "1.2" becomes "12", so code,
            // version and revision form the 8-character product ID again.
            stream.write((version.substring(0,1)+version.substring(2)).getBytes());
            stream.write(license.getRevision().getBytes());

            stream.write(nl);
            stream.write(SimpleFormat.CID.getBytes());
            stream.write(sep);
            stream.write(license.getCustomerID().getBytes());
            stream.write(nl);

            java.util.Calendar ex=license.getExpiryDate();
            // The println calls only trace to standard output.
            System.out.println("write License "+license.getLicense()+" "+ex.get(Calendar.YEAR));
            stream.write(SimpleFormat.EDATE.getBytes());
            stream.write(sep);
            stream.write((""+ex.get(Calendar.YEAR)).getBytes());
            System.out.println("write year "+ex.get(Calendar.YEAR));
            // Calendar.MONTH counts from 0; month 3 and day 7 are written as 03 and 07.
            i=ex.get(Calendar.MONTH)+1;
            System.out.println("write month "+i);
            if (i<10) stream.write(zero);
            stream.write((""+i).getBytes());
            i=ex.get(Calendar.DATE);
            System.out.println("write day "+i);
            if (i<10) stream.write(zero);
            stream.write((""+i).getBytes());

            stream.write(nl);
            stream.write(SimpleFormat.KEY.getBytes());
            stream.write(sep);
            stream.write(license.getKey().getBytes());
            stream.write(nl);

            // Flushes the stream but does not close it.
            stream.flush();
        } catch (IOException e)
        {
            throw new LicenseException("Error writing to stream");
        }
    }

}
