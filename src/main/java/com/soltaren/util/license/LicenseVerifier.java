package com.soltaren.util.license;

/**
 * Interface for all license-key verifiers.
 */
public interface LicenseVerifier
{
    /**
     * Returns the 'Key' associated with the verifier, under which it is
     * stored so that multiple verifiers can be cached.
     */
    public String  getVerifierKey();

    /**
	 * check the license attibutes to ensure they are valid with respect to
	 * the the license Key attribute
	 */
    public int verify(License license) throws LicenseException;


    /**
 	 * Generate the license Key attribute given the license info
	 * (not including the existing Key attribute!)
 	 */
    public String generateKey(String license);
}
