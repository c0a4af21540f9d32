package com.soltaren.util.license;

/**
 * Base class of the licence formats that LicenseFactory registers by type.
 */
public abstract class LicenseFormat implements Format
{
    private String type;

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }
}
