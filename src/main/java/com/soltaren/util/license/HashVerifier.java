/*
 * Checks licenses against a definition of comma-separated fields and computes keys with a keyed
 * rolling hash. The constructor splits the definition into hash key, product code, version and an
 * optional license version. verify compares a license's fields and its recomputed key against
 * them, and hashString yields one readable character per input character.
 */
package com.soltaren.util.license;

import java.util.Calendar;

public class HashVerifier
    implements LicenseVerifier
{
    protected String name;
    protected String hashKey;
    protected String productCode;
    protected String version;
    protected String licenseVersion;

    /**
     * Trace for "K,ABC,12,2.0": hashKey is "K", productCode is "ABC", version "12" becomes "1.2"
     * and licenseVersion is "2.0". With no third comma, the version is kept as written and
     * licenseVersion is "1.0".
     */
    HashVerifier(String name, String def)
        throws LicenseException
    {
        this.name = name;
        int kid = def.indexOf(',',0);
        if (kid==-1) throw new LicenseException("Error loading Key");
        hashKey=def.substring(0,kid);
        // Searching from kid finds that same comma, so pid++ lands just past it.
        int pid = def.indexOf(',',kid);
        if (pid==-1) throw new LicenseException("Error loading ProdID");
        pid++;
        productCode = def.substring(pid,def.indexOf(',',pid));
        int vid = def.indexOf(',',pid);
        if (vid==-1) throw new LicenseException("Error loading Version");
        vid++;
        int lid = def.indexOf(',',vid);
        if (lid==-1)
        {
        	version=def.substring(vid);
        	licenseVersion = "1.0";
        }
        else
        {
        	version=def.substring(vid,lid);
        	if(version.indexOf(".")== -1){
        		version=version.substring(0,1)+"."+version.substring(1);
			}
        	lid++;
        	licenseVersion = def.substring(lid);
        }
    }

    public String getVerifierKey()
    {
    	return productCode + version;
    }

    /**
     * Returns the code of the first failing check, and tests expiry only after the key matches;
     * any exception becomes a LicenseException.
     */
    public int verify(License license) throws LicenseException
    {
        try
        {
            if (!license.getLicenseVersion().equals(licenseVersion))
            	return License.INCORRECT_LICENSE_FORMAT_VERSION;
            if (!license.getProductCode().equals(productCode))
                return License.INCORRECT_PRODUCT;
			if (!license.getProductVersion().equals(version))
				return License.INCORRECT_PRODUCT_VERSION;
            if (!license.getKey().equals(hashString(license.getLicense(),hashKey)))
                return License.INVALID_LICENSE;
            Calendar now = Calendar.getInstance();
            if (now.after(license.getExpiryDate()))
            {
                return License.LICENSE_EXPIRED;
            }
        } catch(Exception e)
        {
            throw new LicenseException("Error "+e);
        }
        return License.LICENSE_OK;
    }

    public String generateKey(String license)
    {
        return hashString(license, hashKey);
    }

    /**
     * 0-25 map to 'A'-'Z', 26-51 to 'a'-'z' and 52-61 to '0'-'9'; for example, 30 becomes 101,
     * which is 'e'.
     */
    protected char toReadable(int c)
    {
        c=c%62;
        if (c<26)
            c+=65;
        else if (c<52)
            c+=71;
        else
            c-=4;
        return (char)c;
    }

    protected char hashChars(String rat, String key)
    {
        int hash = 0;
        for (int i=0; i<rat.length(); i++)
        {
            hash+=key.charAt(i%key.length())+rat.charAt(i)*i;
        }
        return toReadable(hash);
    }

    /**
     * Rotates one step: "abcd" becomes "dabc".
     */
    protected String shiftRight(String in)
    {
        int len=in.length()-1;
        return ""+in.charAt(len)+in.substring(0,len);
    }

    /**
     * The output length equals the input length. For "ab" with key "k": the rotated "ba" sums to
     * 107+0+107+97=311, and 311 mod 62 = 1 gives 'B'.
     */
    public String hashString(String hash, String key)
    {
        String out = new String();
        for (int i=0; i<hash.length(); i++)
            {
                hash=shiftRight(hash);
                out=out+hashChars(hash,key);
            }
        return out;
    }
}
