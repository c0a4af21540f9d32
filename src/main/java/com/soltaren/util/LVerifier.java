package com.soltaren.util;

import com.soltaren.util.license.License;
import com.soltaren.util.license.LicenseException;
import com.soltaren.util.license.LicenseFactory;

/**
 * Checks the licence file named by the system property LICENSE_PATH.
 */
public class LVerifier {

    /**
     * @return true only when the licence file holds a licence that its verifier accepts
     */
    public static boolean verifyLicense() {
        try {
            String path = System.getProperty("LICENSE_PATH");
            if (path == null)
                return false;
            LicenseFactory.addFormat("simple", "com.soltaren.util.license.SimpleFormat");
            License license = LicenseFactory.getFormat("simple").read(path);
            return LicenseFactory.validate(license) == License.LICENSE_OK;
        } catch (LicenseException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
