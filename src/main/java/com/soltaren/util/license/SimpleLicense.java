/*
 * Holds a license parsed from a 24-character string made of an 8-character customer ID, product ID
 * and expiry date. Both argument-taking constructors and initialise funnel into init. init parses
 * the date, rebuilds the license string in that order, and splits the product ID into the code,
 * version and revision that the getters return; the license version is always "1.0".
 */
package com.soltaren.util.license;

import java.util.Calendar;

/**
 * Class for managing Simple Format Encrypted License Keys
 */
public class SimpleLicense extends License
{
	private String license;
	private String key;
	protected Calendar expiryDate;
	private String productID;
	private String productVersion;
	private String productCode;
	private String revision;
	private String customerID;

	/**
	 * Leaves all fields null until initialise runs, as LicenseFactory does after newInstance.
	 */
	public SimpleLicense(){}

    public SimpleLicense(String license, String key) throws LicenseException
    {
        if (license==null) throw new LicenseException("License can't be null");
        if (key==null) throw new LicenseException("Key can't be null");
        // Arguments are product ID (8-16), customer ID (0-8) and date (16-24); a string shorter
        // than 24 characters throws StringIndexOutOfBoundsException.
        init(license.substring(8,16),license.substring(0,8),license.substring(16,24),key);
    }

    public SimpleLicense(String pid, String cid, String date, String key) throws LicenseException
    {
		if (pid==null || cid==null || date==null) throw new LicenseException("Invalid license info "+pid+" : "+cid +" : "+date);
		if (key==null) throw new LicenseException("Key can't be null");
        init(pid,cid,date,key);
    }

    public void init(String pid, String cid, String date, String key) throws LicenseException
    {
		int expiryYear;
		int expiryMonth;
		int expiryDay;
		try
		{
			// The date is yyyyMMdd, with everything after index 6 as the day. Non-numeric parts
			// raise a LicenseException, and fewer than six characters throw
			// StringIndexOutOfBoundsException.
			expiryYear = Integer.parseInt(date.substring(0,4));
			// Calendar months start at 0.
			expiryMonth = Integer.parseInt(date.substring(4,6))-1;
			expiryDay = Integer.parseInt(date.substring(6));
		}
		catch (NumberFormatException nfe)
		{
			throw new LicenseException("Error getting expiry date");
		}


		this.license = cid+pid+date;
		this.key = key;
		expiryDate = Calendar.getInstance();
		// 23:59:59 keeps the license valid through its final day.
		expiryDate.set(expiryYear, expiryMonth, expiryDay, 23,59,59);

        this.productID = pid;
		// "ABC12REV" gives code "ABC", version "1.2" and revision "REV".
		this.productVersion = pid.substring(3,4) + "." + pid.substring(4,5);
		this.productCode = pid.substring(0,3);
		this.revision = pid.substring(5,8);
        this.customerID = cid;

    }

    public void initialise(String license, String key) throws LicenseException
    {
        init(license.substring(8,16),license.substring(0,8),license.substring(16,24),key);
    }

    /**
     * Returns License without key.
     */
    public String getLicense()
    {
		return license;
    }

    /**
     * Returns The Expiry Date.
     */
    public Calendar getExpiryDate()
    {
		return expiryDate;
    }

    /**
     * Return product version.
     */
    public String getProductVersion()
    {
		return productVersion;
    }

    /**
     * Returns license version.
     */
    public String getLicenseVersion()
    {
		return "1.0";
    }

    /**
     * Returns product code.
     */
    public String getProductCode()
    {
		return productCode;
    }

    /**
     * Returns Revision.
     */
    public String getRevision()
    {
		return revision;
    }

    /**
     * Returns customer ID.
     */
    public String getCustomerID()
    {
		return customerID;
    }

    /**
     * Returns key.
     */
    public String getKey()
    {
		return key;
    }


    public String toString()
    {
        return getLicense()+" : "+getKey();
    }

}
