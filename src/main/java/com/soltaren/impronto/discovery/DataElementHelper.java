/*
 * Converts javax.bluetooth DataElement trees to and from bytes and renders them as text. Each
 * encoded element starts with one descriptor byte holding the type constant, with size bits in the
 * low three bits for UUIDs, strings, URLs and sequences. An optional length and the payload
 * follow. marshall and unmarshall recurse into sequences and alternatives, so the same descriptor
 * and length choices must hold on both sides. The lookup table turns each four-bit nibble into an
 * uppercase hex digit, both for display and for rebuilding UUID strings.
 */
package com.soltaren.impronto.discovery;

import com.soltaren.impronto.util.BluetoothConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.bluetooth.DataElement;
import javax.bluetooth.UUID;

public final class DataElementHelper {
    private static final boolean DEBUG = true;
    /**
     * All members are static; nothing instantiates this class.
     */
    private DataElementHelper() {
    }
    /**
     * Integer types of up to eight bytes print as decimal. Values held as byte arrays print as
     * space-separated hex pairs. Sequences join each child's own DataElement.toString, not this
     * method, with single spaces.
     */
    public static String toString(DataElement element) {
        StringBuffer s;
        switch (element.getDataType()) {
            case DataElement.U_INT_1:
            case DataElement.U_INT_2:
            case DataElement.U_INT_4:
            case DataElement.INT_1:
            case DataElement.INT_2:
            case DataElement.INT_4:
            case DataElement.INT_8:
                return Long.toString(element.getLong());
            case DataElement.U_INT_8:
            case DataElement.U_INT_16:
            case DataElement.INT_16:
                s = new StringBuffer("");
                byte arr[] = (byte[])element.getValue();
                for (int i=0; i<arr.length; i++) {
                    if (i != 0) {
                        s.append(" ");
                    }
                    byte b = arr[i];
                    // The shift sign-extends negative bytes, and the mask keeps the index in
                    // 0..15: a byte of -1 gives 15, which prints 'F', for "FF".
                    s.append(lookup[(b >> 4) & 0x0f]);
                    s.append(lookup[b & 0x0f]);
                }
                return s.toString();
            
            case DataElement.BOOL:
                return new Boolean(element.getBoolean()).toString();
                
            case DataElement.DATSEQ:
            case DataElement.DATALT:
                s = new StringBuffer("");
                Enumeration e = (Enumeration)element.getValue();
                while (e.hasMoreElements()) {
                    DataElement elt = (DataElement)e.nextElement();
                    s.append(elt.toString());
                    if (e.hasMoreElements()) {
                        s.append(" ");
                    }
                }
                return s.toString();
            case DataElement.NULL:
                return "NULL";
            default:
                // UUID, STRING and URL values end up here and use their own toString.
                return element.getValue().toString();
        }
    }

    /**
     * Gives one byte below 255, two below 65535, otherwise four, all big-endian. For example, 300
     * gives {0x01, 0x2C}. These thresholds match the size bits 5, 6 and 7 that marshall picks, so
     * a reader knows how many length bytes follow.
     */
    protected static byte[] sizeToArray(int size) {
        byte buffer[] = null;
        if (size < 255) {
            buffer = new byte[1];
            buffer[0]= (byte)(size);
        } else if (size < 65535) {
            buffer = new byte[2];
            buffer[0]= (byte)((size >>> 8) & 0xFF);
            buffer[1]= (byte)(size & 0xFF);
        } else {
            buffer = new byte[4];
            buffer[0] = (byte) ((size >>>24) & 0xFF);
            buffer[1] = (byte) ((size >>>16) & 0xFF);
            buffer[2] = (byte) ((size >>>8) & 0xFF);
            buffer[3] = (byte) (size & 0xFF);
        }
        return buffer;
    }


    /**
     * Any exception prints a stack trace and returns null, discarding partly written output.
     */
    public static byte[] marshall(DataElement element) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            marshall(element, baos);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return baos.toByteArray();
    }

    public static void marshall(DataElement element, OutputStream os)
    throws java.io.IOException {
        StringBuffer sb = new StringBuffer("");

        int detd = element.getDataType();
        int size = 0;
        byte buffer[] = null;
        long val = 0L;
        switch (detd) {
            // *- nil
            case DataElement.NULL:
                // NULL writes a single zero byte and no payload.
                os.write(new byte[1]);
                break;


            /**********************************************************
             * 1, 2 and 4 byte integers, signed or unsigned, are written
             * as big-endian byte[1], byte[2] and byte[4].
             */
            case DataElement.U_INT_1:
            case DataElement.INT_1:   
                // write(int) sends only the low eight bits, so the descriptor here is the plain
                // type constant with no size bits.
                os.write(detd);
                val = element.getLong();
                buffer = new byte[1];
                // Only the low byte is kept. U_INT_1 200 becomes 0xC8, which unmarshall masks back
                // to 200.
                buffer[0] = (byte)val;
                os.write(buffer);
                break;

            case DataElement.U_INT_2:
            case DataElement.INT_2:
                os.write(detd);
                val = element.getLong();
                buffer = new byte[2];
                // Big-endian: 0x1234 is written as 0x12 then 0x34.
                buffer[0] = (byte)(0xFF & (val >> 8));
                buffer[1] = (byte)(0xFF & val);
                os.write(buffer);
                break;

            case DataElement.U_INT_4:
            case DataElement.INT_4:
                os.write(detd);
                val = element.getLong();
                buffer = new byte[4];
                buffer[0] = (byte)(0xFF & (val >> 24));
                buffer[1] = (byte)(0xFF & (val >> 16));
                buffer[2] = (byte)(0xFF & (val >> 8));
                buffer[3] = (byte)(0xFF & val);
                os.write(buffer);
                break;

            // *- values held as raw byte arrays
            case DataElement.U_INT_8:
            case DataElement.U_INT_16:
            case DataElement.INT_16:
                os.write(detd);
                // The stored array is copied as it is, with no length prefix. unmarshall reads
                // back exactly 8 bytes for U_INT_8 and 16 bytes for the two 16-byte types.
                os.write((byte[])element.getValue());
                break;

            // *- signed int 8 byte
            case DataElement.INT_8:
                os.write(detd);
                val = element.getLong();
                buffer = new byte[8];
                buffer[0] = (byte)(0xFF & (val >> 56));
                buffer[1] = (byte)(0xFF & (val >> 48));
                buffer[2] = (byte)(0xFF & (val >> 40));
                buffer[3] = (byte)(0xFF & (val >> 32));
                buffer[4] = (byte)(0xFF & (val >> 24));
                buffer[5] = (byte)(0xFF & (val >> 16));
                buffer[6] = (byte)(0xFF & (val >> 8));
                buffer[7] = (byte)(0xFF & val);
                os.write(buffer);
                break;

            case DataElement.UUID:
                UUID uuidVal = (UUID)element.getValue();
                String uuid = uuidVal.toString();

                // check the size first
                String base =
                    BluetoothConstants.BASEVALUE_UUID.toString();

                // A UUID whose string ends like the base value from its ninth character on is sent
                // short. If it also starts with the base's first four characters, only characters
                // 4 to 8 are kept, as two bytes under UUID|1. Otherwise characters 0 to 8 are kept
                // as four bytes under UUID|2. Any other UUID goes out whole as 16 bytes under
                // UUID|4.
                if (uuid.endsWith(base.substring(8, base.length()))) {
                    // some sort of recognize uuid
                    if (uuid.startsWith(
                        base.substring(0, 4))) {
                        detd = DataElement.UUID|1;
                        // Four hex characters always fit an int. For example, "1101" gives 0x1101,
                        // written as bytes 0x11 and 0x01.
                        val = Integer.parseInt(uuid.substring(4, 8), 16);
                        buffer = new byte[2];
                        buffer[0] = (byte)(0xFF & (val >> 8));
                        buffer[1] = (byte)(0xFF & val);
                    } else {
                        detd = DataElement.UUID|2;
                        long lval = Long.parseLong(uuid.substring(0, 8), 16);
                        buffer = new byte[4];
                        buffer[0] = (byte)(0xFF & (lval >> 24));
                        buffer[1] = (byte)(0xFF & (lval >> 16));
                        buffer[2] = (byte)(0xFF & (lval >> 8));
                        buffer[3] = (byte)(0xFF & (lval >> 0));
                    }
                } else {
                    // unrecognize uuid
                    detd = DataElement.UUID|4;
                    // Parsing as long and then casting keeps all 32 bits even when the first digit
                    // is 8 or above. "ffffffff" becomes -1 and is written as FF FF FF FF.
                    int i1 = (int)Long.parseLong(uuid.substring(0, 8), 16);
                    int i2 = (int)Long.parseLong(uuid.substring(8, 16), 16);
                    int i3 = (int)Long.parseLong(uuid.substring(16, 24), 16);
                    int i4 = (int)Long.parseLong(uuid.substring(24, 32), 16);
                    buffer = new byte[16];
                    buffer[0] = (byte)(0xFF & (i1 >> 24));
                    buffer[1] = (byte)(0xFF & (i1 >> 16));
                    buffer[2] = (byte)(0xFF & (i1 >> 8));
                    buffer[3] = (byte)(0xFF & (i1 >> 0));
                    buffer[4] = (byte)(0xFF & (i2 >> 24));
                    buffer[5] = (byte)(0xFF & (i2 >> 16));
                    buffer[6] = (byte)(0xFF & (i2 >> 8));
                    buffer[7] = (byte)(0xFF & (i2 >> 0));
                    buffer[8] = (byte)(0xFF & (i3 >> 24));
                    buffer[9] = (byte)(0xFF & (i3 >> 16));
                    buffer[10] = (byte)(0xFF & (i3 >> 8));
                    buffer[11] = (byte)(0xFF & (i3 >> 0));
                    buffer[12] = (byte)(0xFF & (i4 >> 24));
                    buffer[13] = (byte)(0xFF & (i4 >> 16));
                    buffer[14] = (byte)(0xFF & (i4 >> 8));
                    buffer[15] = (byte)(0xFF & (i4 >> 0));
                }
                // The descriptor goes out only after the branch above has set its size bits.
                os.write((byte)detd);
                os.write(buffer);
                break;


            case DataElement.BOOL:
                os.write(detd);
                // true is written as 1 and false as 0; unmarshall treats only 1 as true.
                byte b = element.getBoolean() ? (byte)1 : (byte)0;
                os.write(b);
                break;


            case DataElement.STRING:
            case DataElement.URL:
                String str = (String)element.getValue();
                // getBytes uses the platform default charset, so the length counts bytes, not
                // characters.
                buffer = str.getBytes();
                if (buffer.length < 255) {
                    // A 10-byte string gives descriptor STRING|5, then the length byte 10, then
                    // the 10 bytes.
                    detd = detd | 5;
                } else if (buffer.length < 65535) {
                    detd = detd | 6;
                } else  {
                    detd = detd | 7;
                }
                os.write((byte)(detd & 0xFF));
                os.write(sizeToArray(buffer.length));
                os.write(buffer);
                break;

            case DataElement.DATALT:
            case DataElement.DATSEQ:
                // Children are encoded into a scratch buffer first, so their total byte length is
                // known before the header and length are written.
                ByteArrayOutputStream tmp = new ByteArrayOutputStream();
                Enumeration e = (Enumeration)element.getValue();
                while (e.hasMoreElements()) {
                    DataElement elt = (DataElement)e.nextElement();
                    marshall(elt, tmp);
                }
                buffer = tmp.toByteArray();

                size = buffer.length;
                if (size < 255) {
                    detd = detd | 5;
                } else if (size < 65535) {
                    detd = detd | 6;
                } else  {
                    detd = detd | 7;
                }
                os.write((byte)(detd & 0xFF));
                os.write(sizeToArray(size));
                os.write(buffer);
            // The sequence case falls into default, which only breaks.
            default:
                break;

        }
    }

    /**
     * Returns null on any exception, including input that ends before an element is complete.
     */
    public static DataElement unmarshall(byte bytes[]) {
        try {
            return unmarshall(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static char[] lookup = {
        '0', '1', '2', '3', '4', '5', '6', '7', 
        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    // reads up to size bytes, growing the buffer only as data arrives
    private static byte[] readBytes(DataInputStream in, int size)
    throws IOException {
        // A negative declared length is rejected. Reading in chunks of at most 1024 bytes means a
        // large declared length allocates memory only as bytes actually arrive. End of stream
        // stops the loop early, and a shorter array is returned.
        if (size < 0) {
            throw new IOException("invalid length " + size);
        }
        byte chunk[] = new byte[Math.min(size, 1024)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = size;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n == -1) {
                break;
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    
    public static DataElement unmarshall(DataInput di, int size)
    throws IOException {
        // A null source or a size of zero or less gives null without reading anything.
        if (di == null || size <= 0) {
            return null;
        }
        DataInputAdapter limitedInput = new DataInputAdapter(di, size);
        return unmarshall(limitedInput);
    }

    // exposes a DataInput limited to size bytes as an InputStream
    static class DataInputAdapter extends java.io.InputStream {

        /**
         * Counts bytes handed out, so available() can report how much of size is left.
         */
        int pos;
        final int size;
        final DataInput di;

        /**
         * The sequence loop in unmarshall measures progress through this value.
         */
        public int available()  {
            return size - pos;
        }

        /**
         * Reads never stop at size and never return -1. When the underlying data runs out,
         * readUnsignedByte throws EOFException instead.
         */
        public int read() throws IOException {
            pos = pos + 1;
            return 0xFF & di.readUnsignedByte();
        }

        DataInputAdapter(DataInput di, int size) {
            this.di = di;
            this.size = size;
            pos = 0;
        }
    }

    public static DataElement unmarshall(InputStream is)
    throws IOException {
        // An existing DataInputStream is reused, so recursive calls share one stream position and
        // one available() count.
        DataInputStream dais = 
            (is instanceof DataInputStream) 
               ? (DataInputStream)is
               : new DataInputStream(is);
        DataElement elt = null;


        int size = 0;
        long v;
        byte buffer[];
        byte detd = dais.readByte();
        switch (detd) {
            // *- nil
            case DataElement.NULL:
                elt = new DataElement(DataElement.NULL);
                break; 
            // *- 1 byte unsigned int
            case DataElement.U_INT_1:
                // The mask keeps the value unsigned, from 0 to 255.
                v = (long)(0xFF & dais.readUnsignedByte());
                elt = new DataElement(detd, v);
                break;
            // *- 2 byte unsigned int
            case DataElement.U_INT_2:
                v = (long)(0xFFFF & dais.readUnsignedShort());
                elt  = new DataElement(detd,v);
                break;
            // *- 4 byte unsigned int
            case DataElement.U_INT_4:
                // The 32-bit mask undoes sign extension: bytes FF FF FF FF read as -1 become
                // 4294967295.
                v = 0xFFFFFFFFL & dais.readInt();
                elt = new DataElement(detd,v);
                break;
            // *- unsigned int 8 byte
            case DataElement.U_INT_8:
                buffer = new byte[8];
                v = (long)dais.read(buffer);
                elt = new DataElement(detd, buffer);
                break;
            // *- int 16 byte
            case DataElement.U_INT_16:
            case DataElement.INT_16:
                buffer = new byte[16];
                v = (long)dais.read(buffer);
                elt = new DataElement(detd, buffer);
                break;
            case DataElement.INT_1:
                // The signed readers sign-extend, so INT_1 byte 0xFF becomes -1.
                v = (long)(dais.readByte());
                elt = new DataElement(detd, v);
                break;
            case DataElement.INT_2:
                v = (long)(dais.readShort());
                elt = new DataElement(detd, v);
                break;
            case DataElement.INT_4:
                v = (long)(dais.readInt());
                elt = new DataElement(detd,v);
                break;
            case DataElement.INT_8:
                v = dais.readLong();
                elt = new DataElement(detd, v);
                break;
            // *- UUID Types ...
            case (DataElement.UUID|1): // 16 bit
            case (DataElement.UUID|2): // 32 bit
            case (DataElement.UUID|4): { // 128 bit
                // uuid's are not limited to a specific size
                // calculate it from the lower bits of detd.
                int len = 0;
                // The low three bits select the width: 1 means 2 bytes, 2 means 4 bytes and 4
                // means 16 bytes, matching what marshall writes.
                size = detd & 7;
                if (1 == size) {
                    buffer = new byte[2];
                } else if (2 == size) {
                    buffer = new byte[4];
                } else if (4 == size) {
                    buffer = new byte[16];
                } else {
                    throw new IOException("invalid UUID size "+size);
                }
                len = dais.read(buffer);
                StringBuffer sb = new StringBuffer();
                // read n bytes into n*2 characters
                for (int i=0; i<len; i++) {
                    int bval = (int)buffer[i];
                    char hi = lookup[(char)((bval>>4) & 0x0F)];
                    char lo = lookup[(char)(bval & 0x0F)];
                    sb.append(hi).append(lo);
                }
                // The second argument is true for the 2- and 4-byte forms and false for the full
                // 16-byte form.
                UUID uuid = new UUID(sb.toString(), (size < 4));
                elt = new DataElement(DataElement.UUID, uuid);
                break;
            }

            // *- Booleans
            case DataElement.BOOL:
                // Only a byte equal to 1 reads as true.
                boolean b = dais.readByte() == 1;
                elt = new DataElement(b);
                break;
            case (DataElement.STRING|5):
            case (DataElement.STRING|6):
            case (DataElement.STRING|7):
            case (DataElement.URL|5):
            case (DataElement.URL|6):
            case (DataElement.URL|7):
                int typeSize = detd & 7;

                size = 0;
                String val = null;
                if (typeSize == 5) {
                    // Size bits 5 mean a single unsigned length byte from 0 to 255, followed by
                    // that many bytes decoded with the default charset.
                    size = 0xFF & dais.readByte();
                    buffer = new byte[size];
                    dais.read(buffer);
                    val = new String(buffer);
                } else if (typeSize == 6) {
                    // Size bits 6 use readUTF, which takes a two-byte length and decodes modified
                    // UTF-8. The 5 and 7 forms decode with the default charset instead.
                    val = dais.readUTF();
                } else  if (typeSize == 7) {
                    // Size bits 7 mean a four-byte length. readBytes rejects a negative length and
                    // grows its buffer only with the bytes actually read.
                    size = dais.readInt();
                    buffer = readBytes(dais, size);
                    val = new String(buffer);
                } else {
                    throw new IOException("invalid size "+typeSize);
                }
                // Masking with 0xFF^7, which is 0xF8, clears the size bits and restores the plain
                // type, so STRING|5 becomes STRING.
                elt = new DataElement(detd&(0xFF^7), val);
                break;

            case (DataElement.DATSEQ|5):
            case (DataElement.DATSEQ|6):
            case (DataElement.DATSEQ|7):
            case (DataElement.DATALT|5):
            case (DataElement.DATALT|6):
            case (DataElement.DATALT|7):
                int a = 0;
                size = 0;
                typeSize = detd & 7;
                if (typeSize == 5) {
                    // This gives 0 to 255, or -1 at end of stream.
                    size = dais.read();
                } else if (typeSize== 6) {
                    size = dais.readUnsignedShort();
                } else if (typeSize == 7) {
                    size = dais.readInt();
                }
                elt = new DataElement(detd&(0xFF^7));
                // this is ugly, it can loop infinitely
                a = dais.available();
                // Progress is the drop in available() since just before the first child. A DATSEQ
                // of size 4 holding two U_INT_1 children, two bytes each, reaches read=2 and then
                // read=4, and stops.
                int read = 0;
                while (size > read) {
                    elt.addElement(unmarshall(dais));
                    read = a - dais.available();
                }
                break;


            default:
               // Only the descriptor byte is consumed, and the method returns null after writing a
               // message to standard error.
               System.err.println("ImprontoDataE1ement.unmarshall() :: unknown "+detd);
               elt = null;
               break;
        }
        return elt;
    }
}
