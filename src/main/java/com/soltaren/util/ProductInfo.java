/*
 * Reports the product version as a fixed string constant.
 */
package com.soltaren.util;

public class ProductInfo {

    public static String getVersion() {
        return "1.0";
    }
}
