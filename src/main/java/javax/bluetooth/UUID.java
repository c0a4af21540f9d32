package javax.bluetooth;

import java.io.Serializable;

/**
 * Defines universally unique identifiers (UUIDs).  UUIDs are 16 byte (128 bit) identifiers that are used within the Bluetooth API to identify attributes of classes and services.
 *
 */
public class UUID implements Serializable {

    /**
     * Four 32-bit words, most significant first; uuid[0] holds the first 8 hex digits of toString.
     */
    private int[] uuid;

    /**
     * The base UUID value, used to derive Bluetooth assigned UUIDs.
     *   0000000000001000800000805F9B34FB
     */
    private static UUID BASEVALUE_UUID = new UUID("0000000000001000800000805F9B34FB", false);

    /**
     * 
     * @param uuidValue a shortened form of the base UUID (32 bit UUID) (0x00000000 to 0xFFFFFFFF)
     */
    public UUID(long uuidValue)
    {
        // Allowed range is 0 to 0xFFFFFFFF. The cast keeps the low 32 bits, so 0xFFFFFFFF stores
        // -1, which equals UUID("FFFFFFFF", true).
        if (uuidValue < 0 || uuidValue > 0xFFFFFFFFL){
    		throw new IllegalArgumentException("invalid 16/32 bit UUID value");
    	}
        uuid = new int[] {(int)uuidValue,
             BASEVALUE_UUID.uuid[1],
             BASEVALUE_UUID.uuid[2],
             BASEVALUE_UUID.uuid[3]};
    }

    /**
     * Create a new UUID
     *
     * @param uuidValue The value of this UUID represented as a hexadecimal String
     * without dashes.
     * @param shortUUID
     * If <code>true</code> the UUID is a short UUID of at most 32 bits;
     * {@link #BASEVALUE_UUID} is used with the substition of the 1st 4
     * bytes.
     * IF <code>false</code> the UUID is a 128 bit
     * UUID.
     *
     */
    public UUID(String uuidValue, boolean shortUUID)
    {
        if (uuidValue == null){
            throw new NullPointerException();
        }

        if (uuidValue.length() == 0){
            throw new IllegalArgumentException("invalid UUID value");
        }

        if (shortUUID) {
           if (uuidValue.length() > 8)
               throw new IllegalArgumentException(
                   uuidValue + ": invalid short UUID value");
        }
        else if (uuidValue.length() > 32)
            throw new IllegalArgumentException(
                uuidValue + ": invalid long UUID value");

        // The long form must not read BASEVALUE_UUID. That field is built through this constructor
        // with shortUUID false during class initialisation, before it is assigned.
        StringBuffer buf = new StringBuffer(uuidValue);
        // For example, "1101" gets the last 24 digits of the base appended. Padding below then
        // makes it "00001101" followed by those digits.
        if (shortUUID)
            buf.append(BASEVALUE_UUID.toString().substring(8));
        // Left-padding keeps the value; the long form "ABC" becomes 29 zeros then "ABC".
        while (buf.length() < 32)
            buf.insert(0, '0');
        uuidValue = buf.toString();

        // Long.parseLong would accept a leading '-' inside a chunk, so dashes are rejected here.
        // Other non-hex characters fail in parseLong with NumberFormatException.
        if (uuidValue.indexOf('-') != -1)
            throw new NumberFormatException();

        // Each 8-digit chunk is parsed as a long and then cast, because values above 7FFFFFFF
        // overflow Integer.parseInt; "80000000" becomes -2147483648.
        uuid = new int[]{
            (int)Long.parseLong(uuidValue.substring(0, 8), 16),
            (int)Long.parseLong(uuidValue.substring(8, 16), 16),
            (int)Long.parseLong(uuidValue.substring(16, 24), 16),
            (int)Long.parseLong(uuidValue.substring(24, 32), 16)};
    }

    /** 
     * Compare this UUID to a user-supplied object.
     *
     * @param value Object to compare against this object.
     *
     * @return <code>true</code> if <code>value</code> is a UUID that represents
	 *     the same as this UUID; <code>false</code> otherwise
     */
    public boolean equals(Object value)
    {
        if ( this == value )
	    return true;
        if (!(value instanceof UUID))
	    return false;

        UUID that = (UUID)value;
        return that.uuid[0] == this.uuid[0]
            && that.uuid[1] == this.uuid[1]
            && that.uuid[2] == this.uuid[2]
            && that.uuid[3] == this.uuid[3];
    }

    /** 
     * Generate a hash code for this UUID. 
     * @return the four 32 bit parts of the UUID XORed together
     */
    public int hashCode(){
		return uuid[0]^uuid[1]^uuid[2]^uuid[3];
	}
    
    /**
     * Converts the UUID to its 32-character upper case hexadecimal string form.
     *
     * @return Returns a string representation of the UUID in 32 character form
     */
    public String toString()
    {
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < 4; i++){
			final String hex = Integer.toHexString(uuid[i]);
			// toHexString drops leading zeros and gives at most 8 digits, so this pads each word
			// to exactly 8; 0x1101 gives "00001101".
			buf.append("00000000".substring(hex.length()));
			buf.append(hex);
		}
		return buf.toString().toUpperCase();
	}
}
