package com.soltaren.kxmlrpc;

/**
 * Tag bytes of the binary wire format. Each value is one of these bytes followed by its payload.
 * START/END pairs bracket arrays, structs, calls, responses and faults. BinarySerializer and
 * BinaryParser share these numbers, so changing one breaks peers that still use the old numbering.
 */
public interface BinaryConstants {

  public final static int TYPE_NULL           = 0;
  public final static int TYPE_INTEGER        = 1;
  public final static int TYPE_LONG           = 2;
  public final static int TYPE_BOOLEAN        = 3;
  public final static int TYPE_STRING         = 4;
  public final static int TYPE_DOUBLE         = 5;
  public final static int TYPE_DATE           = 6;
  public final static int TYPE_BLOB           = 7;
  public final static int TYPE_ARRAY_START    = 8;
  public final static int TYPE_ARRAY_END      = 9;
  public final static int TYPE_STRUCT_START   = 10;
  public final static int TYPE_STRUCT_END     = 11;
  public final static int TYPE_CALL_START     = 12;
  public final static int TYPE_CALL_END       = 13;
  public final static int TYPE_RESPONSE_START = 14;
  public final static int TYPE_RESPONSE_END   = 15;
  public final static int TYPE_FAULT_START    = 16;
  public final static int TYPE_FAULT_END      = 17;

  /*---------------------------------------------------------------------
    NIL = 00
    INT = 01 ... 32-bit signed integer, network byte-order
    LONG = 02 ... 64-bit signed long, network byte-order
    BOOLEAN = 03 ... 8-bit boolean follows
    STRING = 04 ... modified UTF-8 string follows
    DOUBLE = 05 <modified-utf> ... stringified double follows
    DATE = 06 ... 2-complement ms-since-1970 64-bit long follows
    BLOB = 07 <int> <data>
    ARRAY-START = 08
    ARRAY-END = 09
    STRUCT-START = 0A
    STRUCT-END = 0B
    CALL-START = 0C ... <modified-utf> ..
    CALL-END = 0D
    RESPONSE-START = 0E
    RESPONSE-END = 0F
    FAULT-START = 10
    FAULT-END = 11
  ---------------------------------------------------------------------*/

}
