package javax.bluetooth;

public class DeviceClass implements java.io.Serializable
{

    private int serviceClasses;
    private int majorDeviceClass;
    private int minorDeviceClass;

    /**
     * Creates a <code>DeviceClass</code> from a device record, splitting it into
     * its service, major and minor device classes.
     * @param intValue value of the device class
     * @exception IllegalArgumentException is thrown if the device class is invalid
     */
    public DeviceClass(int intValue) {
		// Only the low 24 bits may be set; 0x1000000 is rejected.
		if((intValue & (~0xffffff)) != 0){
			throw new IllegalArgumentException("invalid device record");
		}
		// The parts keep their bit positions rather than being shifted down, and bits 0-1 and
		// 14-15 are dropped. For 0x5A020C: service 0x5A0000, major 0x200, minor 0x0C.
		serviceClasses = intValue & 0xFF2000;
		majorDeviceClass = intValue & 0x1F00;
		minorDeviceClass = intValue & 0xFC;
	}

    /**
     * Return the service class from the Record.
     */
    public int getServiceClasses(){
    	return serviceClasses;
	}

    /**
     * Return the major device class from the Record.
     */
    public int getMajorDeviceClass(){
		return majorDeviceClass;
	}

    /**
     * Return the minor device class from the Record.
     */
    public int getMinorDeviceClass(){
		return minorDeviceClass;
	}


    /**
     * Return the DeviceClass as a String
     */
    public String toString(){
		StringBuffer sb = new StringBuffer();

		sb.append("[MinorDeviceClass=0x");
		sb.append(Integer.toHexString(getMinorDeviceClass()));
		sb.append(",MajorDeviceClass=0x");
		sb.append(Integer.toHexString(getMajorDeviceClass()));
		sb.append(",ServiceClass=0x");
		sb.append(Integer.toHexString(getServiceClasses()));
		sb.append("]");

		return sb.toString();
	}
}
