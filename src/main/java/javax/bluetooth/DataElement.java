package javax.bluetooth;

import java.util.Enumeration;
import java.util.Vector;

/**
 * type holds one of the constants below. value holds a Long for the integer types up to INT_8, a
 * Boolean for BOOL, and a byte[] for U_INT_8, U_INT_16 and INT_16. It holds a UUID for UUID, a
 * String for STRING and URL, a Vector of DataElements for DATSEQ and DATALT, and the element
 * itself for NULL. The getters cast value, so a getter that does not match the type fails with
 * ClassCastException.
 */
public class DataElement implements java.io.Serializable
{

    /**
     * Null value
     */
    public static final int NULL      = 0x00;
    /**
     * 1 byte unsigned integer
     */
    public static final int U_INT_1   = 0x08;
    /**
     * 2 byte unsigned integer
     */
    public static final int U_INT_2   = 0x09;
    /**
     * 4 byte unsigned integer
     */
    public static final int U_INT_4   = 0x0A;
    /**
     * 8 byte unsigned integer
     */
    public static final int U_INT_8   = 0x0B;
    /**
     * 16 byte unsigned integer
     */
    public static final int U_INT_16  = 0x0C;
    /**
     * 1 byte signed integer
     */
    public static final int INT_1     = 0x10;
    /**
     * 2 byte signed integer
     */
    public static final int INT_2     = 0x11;
    /**
     * 4 byte signed integer
     */
    public static final int INT_4     = 0x12;
    /**
     * 8 byte signed integer
     */
    public static final int INT_8     = 0x13;
    /**
     * 16 byte signed integer
     */
    public static final int INT_16    = 0x14;
    /**
     * URL string
     */
    public static final int URL       = 0x40;
    /**
     * UUID
     */
    public static final int UUID      = 0x18;
    /**
     * boolean
     */
    public static final int BOOL      = 0x28;
    /**
     * String
     */
    public static final int STRING    = 0x20;
    /**
     * Element sequence, Vector
     */
    public static final int DATSEQ    = 0x30;
    /**
     * Element alternative, Vector
     */
    public static final int DATALT    = 0x38;

    private int type;
    private Object value;

    /**
     * Creates a DataElement.<br><br>Creates an instance of a <code>DataElement</code>. It is only
     * possible to create a new <code>DataElement</code> instance of type NULL,
     * DATALT and DATSEQ. These <code>DataElement</code> types may be used to form
     * more complex structures using the remaining <code>DataElement</code>
     * types.
     *
     * @param valueType <code>DataElement</code> type. Possible values are:<BR>NULL, DATALT and DATSEQ
     * @exception IllegalArgumentException if valueType is not one of valid values.
     */
    public DataElement(int valueType) {
        this.type = valueType;
        switch (type) {
        case NULL:
            // NULL stores the element itself so value is never null. getValue still throws
            // ClassCastException for NULL because NULL is not in its list.
            value = this;
            break;
        case DATSEQ:
        case DATALT:
            // Starts empty; children are added with addElement or insertElementAt.
            value = new Vector();
            break;
        default:
            throw new IllegalArgumentException("must be NULL, DATALT or DATSEQ");
        }
    }

    /**
     * Creates a <code>DataElement</code> of BOOL type.<br><br>Set the value to represent True or False according to the flag.
     *
     * @param flag boolean indicating True or False
     * @see #getBoolean
     */
    public DataElement(boolean flag) {
        this.type = BOOL;
        this.value = new Boolean(flag);
    }

    /**
     * Creates a <code>DataElement</code> with an integer value.<br><br>Possible valueType values are:<BR>
     * U_INT_1, U_INT_2, U_INT_4, INT_1, INT_2, INT_4 and INT_8
     *
     * @param valueType DataElement type contained in this object.
     * @param value     value of the DataElement

     * @exception IllegalArgumentException if valueType is not in the range listed above, or the value is out of range for that valueType
     */
    public DataElement(int valueType, long value) {
        long min, max;
        this.type = valueType;
        // Each case leaves the labelled block with min and max set. The default throws, so both
        // are definitely assigned at the range check.
        checkrange:
        {
            switch(type) {
            case U_INT_1:
                min = 0x00L; max = 0xFFL; break checkrange;
            case U_INT_2:
                min = 0x00L; max = 0xFFFFL; break checkrange;
            case U_INT_4:
                // 0xFFFFFFFF fits in a long, so U_INT_4 covers the full unsigned 32-bit range;
                // 4294967295 is accepted.
                min = 0x00L; max = 0xFFFFFFFFL; break checkrange;
            case INT_1:
                min = Byte.MIN_VALUE; max = Byte.MAX_VALUE; break checkrange;
            case INT_2:
                min = Short.MIN_VALUE; max = Short.MAX_VALUE; break checkrange;
            case INT_4:
                min = Integer.MIN_VALUE; max = Integer.MAX_VALUE; break checkrange;
            // Every long is in range, so INT_8 only checks the type. U_INT_8 and the 16-byte types
            // go through the Object constructor as byte arrays.
            case INT_8:
                min = Long.MIN_VALUE; max = Long.MAX_VALUE; break checkrange;
            default:
                throw new IllegalArgumentException("illegal value type");
            }
        }
        if (value < min || value > max) {
            throw new IllegalArgumentException("value out of range");
        }
        this.value = new Long(value);
    }

    /**
     * Creates a <code>DataElement</code> with a UUID, String or byte[] (U_INT_8,
     * U_INT_16, INT_16) value.<br><br>valueType
     * is one of:<BR>
     * UUID, STRING, URL, U_INT_8, U_INT_16, INT_16.<br><br>The value is a UUID, a String (STRING, URL) or a byte[] respectively.<br>
     * If valueType is one of U_INT_8, U_INT_16 or INT_16, the underlying
     * byte array must be of lengths 8, 16 and 16 respectively.
     *
     * @param valueType DataElement type
     * @param value     object contained in this object
     * @exception IllegalArgumentException if valueType is not in the range listed above or if the value does not match the required valueType
     */
    public DataElement(int valueType, Object value) {
        int len = -1;
        this.type = valueType;
        if (value == null) {
            throw new IllegalArgumentException("null value");
        }
        // The casts only check the runtime class. A wrong class is rethrown as
        // IllegalArgumentException rather than ClassCastException.
        try {
            switch(type) {
            case U_INT_8:
                // The array is stored as passed, not copied, so later changes by the caller show
                // through this element.
                this.value = (byte[]) value;
                len = 8;
                break;
            case U_INT_16:
                this.value = (byte[]) value;
                len = 16;
                break;

            case INT_16:
                this.value = (byte[]) value;
                len = 16;
                break;
            case UUID:
                this.value = (javax.bluetooth.UUID) value;
                break;
            case STRING:
                this.value = (java.lang.String) value;
                break;
            case URL:
                this.value = (java.lang.String) value;
                break;
            default:
                throw new IllegalArgumentException("illegal value type");
            }
        } catch (ClassCastException x) {
            throw new IllegalArgumentException("bad value for specified value type");
        }
        // len stays -1 for UUID, STRING and URL, which skips this check. A 15-byte array given
        // with U_INT_16 is rejected.
        if (len > 0 && ((byte[]) value).length != len) {
            throw new IllegalArgumentException("bad byte array length");
        }
    }

    /**
     * If this object is a DATSEQ or DATALT type, then
     * add another DataElement to the Vector.<br><br>
     *
     * @param elem <code>DataElement</code> to add to the Vector
     * @exception NullPointerException if elem is null
     */
    public void addElement(DataElement elem) {
        // On a type other than DATSEQ or DATALT the cast below throws ClassCastException.
        if (elem == null) {
            throw new java.lang.NullPointerException();
        }
        ((Vector)value).addElement(elem);
    }

    /**
     * If this object is a type DATSEQ or DATALT, then insert a DataElement
     * into the Vector at a given index.<br><br>
     *
     * @param elem  <code>DataElement</code> to add to the Vector
     * @param index of the position in the Vector to insert the DataElemement
     * @exception NullPointerException if elem is null.
     * @exception IndexOutOfBoundsException if the index is out of range (index < 0 || index > getSize())
     */
    public void insertElementAt(DataElement elem, int index) {
        if (elem == null) {
            throw new java.lang.NullPointerException();
        }
        // Valid indices are 0 to getSize() inclusive. Vector's ArrayIndexOutOfBoundsException is
        // rethrown as the documented IndexOutOfBoundsException.
        try {
            ((Vector)value).insertElementAt(elem, index);
        } catch (ArrayIndexOutOfBoundsException x) {
            throw new java.lang.IndexOutOfBoundsException();
        }
    }

    /**
     * If this <code>DataElement</code> represents a Vector (DATSEQ or DATALT), returns
     * the size of the Vector.<br><br>
     *
     * @return the size of the Vector
     * @exception ClassCastException if the DataElement does not represent a Vector
     */
    public int getSize() {
        return ((Vector)value).size();
    }

    /**
     * If this object is a DATSEQ or DATALT, and contains elem then remove
     * the DataElement from the Vector.<br><br>
     * equality is tested using the equals() method.
     *
     * @param elem <code>DataElement</code> to remove from the Vector
     * @return true if the DataElement was removed from the Vector, otherwise false
     * @exception NullPointerException if elem is null
     */
    public boolean removeElement(DataElement elem) {
        if (elem == null) {
            throw new java.lang.NullPointerException();
        }
        // DataElement does not override equals, so only the same instance is removed. Returns
        // false if it is absent.
        return ((Vector)value).removeElement(elem);
    }

    /**
     * Returns the value type of the DataElement
     *
     * @return the value type of the data element
     */
    public int getDataType() {
        return type;
    }

    /**
     * A long type must be returned.
     *
     * @exception ClassCastException if the value type is not one of: U_INT_1, U_INT_2, U_INT_4, INT_1, INT_2, INT_4, INT_8
     * @return a long representation of this<code>DataElement</code>
     */
    public long getLong() {
        return ((Long)value).longValue();
    }

    /**
     * A boolean type must be returned.
     *
     * @exception ClassCastException if the value type is not BOOL
     * @return a boolean representation of this <code>DataElement</code>
     */
    public boolean getBoolean() {
        return ((Boolean)value).booleanValue();
    }

    /**
     * Return the value, depending on the <code>DataElement</code> type:<BR>
     * <TABLE border=1>
     * <TR><TH align="left">valueType</TH><TH align="left">Returns</TH></TR>
     * <TR><TD><code>DATALT</code> and <code>DATSEQ</code></TD><TD> Enumeration of the DataElements in the Vector</TD></TR>
     * <TR><TD><code>URL</code> and <code>STRING</code></TD><TD> String</TD></TR>
     * <TR><TD><code>U_INT_8 or U_INT_16 or INT_16</code></TD><TD> byte[] (a copy of the array)</TD></TR>
     * <TR><TD><code>UUID</code></TD><TD> UUID</TD></TR>
     * </TABLE>
     * (getLong() gets U_INT_1, U_INT_2, U_INT_4, INT_1,
     * INT_2, INT_4 and INT_8<br>
     * getBoolean() gets BOOL)<br>
     * <br>
     *
     * @exception ClassCastException if the value type is not one of those listed above
     * @return an object representation of this <code>DataElement</code>
     */
    public Object getValue() {
        switch(type) {
        case U_INT_8:
        case U_INT_16:
        case INT_16:
        case UUID:
        case STRING:
        case URL:
        case DATSEQ:
        case DATALT:
            // The runtime class of value picks the form returned. The switch has already excluded
            // NULL, BOOL and the Long-backed types.
            if (value instanceof Vector) {
                // The enumeration reads the live Vector, not a snapshot.
                return ((Vector)value).elements();
            }
            else if (value instanceof byte[]) {
                // A copy is returned so callers cannot change the stored bytes through it.
                byte[] thisBytes = (byte[])value;
                byte[] retBytes = new byte[thisBytes.length];
                System.arraycopy(thisBytes, 0, retBytes, 0, retBytes.length);
                return retBytes;
            }
            else {
                return(value);
            }
        }
        // Reached for NULL, BOOL and the Long-backed types.
        throw new ClassCastException();
    }

    /**
     * String representation of the <code>DataElement</code>.
     * @return <code>DataElement</code> in String format
     */
    public String toString() {
        // prefix stays null for NULL, DATSEQ and DATALT, which return below without using it.
        String prefix = null;

        switch (type) {
        case U_INT_1:
            prefix = "U_INT_1";
            break;

        case U_INT_2:
            prefix = "U_INT_2";
            break;

        case U_INT_4:
            prefix = "U_INT_4";
            break;

        case U_INT_8:
            prefix = "U_INT_8";
            break;

        case U_INT_16:
            prefix = "U_INT_16";
            break;

        case INT_1:
            prefix = "INT_1";
            break;

        case INT_2:
            prefix = "INT_2";
            break;

        case INT_4:
            prefix = "INT_4";
            break;

        case INT_8:
            prefix = "INT_8";
            break;

        case INT_16:
            prefix = "INT_16";
            break;

        case UUID:
            prefix = "UUID";
            break;

        case STRING:
            prefix = "STRING";
            break;

        case URL:
            prefix = "URL";
            break;

        case BOOL:
            prefix = "BOOL";
            break;
        }

        switch (type) {
        case DataElement.NULL:
            return("NULL");

        case DataElement.U_INT_8:
        case DataElement.U_INT_16:
        case DataElement.INT_16:
            byte[] vals = (byte[])value;
            StringBuffer tmpVal = new StringBuffer();
            for (int i = 0; i < vals.length; i++) {
                if (i > 0){
                    tmpVal.append(",");
                }
                // Bytes print as signed decimals, so an element holding 0x01 and 0xFF shows as
                // U_INT_8<1,-1,...>.
                tmpVal.append(vals[i]);
            }

            return (prefix + "<" + tmpVal.toString() + ">");

        case DataElement.DATSEQ:
        case DataElement.DATALT:
            StringBuffer sb = new StringBuffer();
            sb.append(type==DataElement.DATSEQ?"<DATSEQ> ":"<DATALT> ");
            Enumeration e = (Enumeration)getValue();
            while (e.hasMoreElements()) {
                // Children render through their own toString, so nesting prints recursively, e.g.
                // "<DATSEQ> INT_1<5> </DATSEQ> ".
                sb.append(e.nextElement().toString());
                sb.append(" ");
            }

            sb.append(type==DataElement.DATSEQ?"</DATSEQ> ":"</DATALT> ");
            return sb.toString();
      }
      // The remaining types print value directly: a Long as INT_2<5>, a Boolean as BOOL<true>, a
      // UUID through UUID.toString.
      return (prefix + "<" + value + ">");
    }

}
