/*
 * Collects Bluetooth numbers as interface constants: protocol and service class UUIDs, SDP
 * attribute IDs, service class bits and major and minor device class codes. Interface fields are
 * implicitly public, static and final, so the int fields with literal initializers are
 * compile-time constants copied into the code that uses them. The UUID fields and
 * DEFAULT_ATTRIBUTES are built once, when the interface is first initialized. Other code reads
 * them by qualified name, as the RFCOMM echo command does with SERVICE_ID.
 */
package com.soltaren.impronto.util;

import javax.bluetooth.UUID;

/**
 * This interface defines constants from the spec: <i>Bluetooth Assigned Numbers</i>.
 */
public interface BluetoothConstants {
	/**
	 * Plain int forms of the same 16-bit values as RFCOMM_UUID (0x0003) and L2CAP_UUID (0x0100),
	 * for places that take a number rather than a UUID.
	 */
	static int RFCOMM = 0x0003;
	static int L2CAP = 0x0100;
	
	/**
	 * UUID(long) makes short UUIDs; comparing one against a long UUID built from the Bluetooth
	 * base is handled by the UUID class, not here.
	 */
	static UUID SDP_UUID           = new UUID(0x0001L);
	static UUID UDP_UUID           = new UUID(0x0002L);
	static UUID RFCOMM_UUID        = new UUID(0x0003L);
	static UUID TCP_UUID           = new UUID(0x0004L);
	static UUID TCSBIN_UUID        = new UUID(0x0005L);
	static UUID TCSAT_UUID         = new UUID(0x0006L);
	static UUID OBEX_UUID          = new UUID(0x0008L);
	static UUID IP_UUID            = new UUID(0x0009L);
	static UUID FTP_UUID           = new UUID(0x000AL);
	static UUID HTTP_UUID          = new UUID(0x000CL);
	static UUID WSP_UUID           = new UUID(0x000EL);
	static UUID L2CAP_UUID         = new UUID(0x0100L);
	static UUID STRL2CAP_UUID      = new UUID(0x8000L);
	
	static UUID PUBLIC_BROWSE_GROUP    = new UUID(0x1002L);
	static UUID SERIAL_PORT_UUID       = new UUID(0x1101L);
	static UUID OBEX_OBJECT_PUSH       = new UUID(0x1105L);
	static UUID OBEX_FILE_TRANSFER     = new UUID(0x1106L);
	/**
	 * Built from 32 hex digits with shortUUID false, so this is a full 128-bit UUID rather than a
	 * 16- or 32-bit one.
	 */
	static UUID BASEVALUE_UUID         = new UUID("0000000000001000800000805F9B34FB", false);
	
	/**
	 * SDP attribute IDs in no numeric order; SERVICE_ID is the attribute the echo server sets and
	 * the echo client matches.
	 */
	static int SERVICE_ID                    = 0x0003;
	static int BROWSE_GROUP_LIST             = 0x0005;
	static int SERVICE_CLASS_ID_LIST         = 0x0001;
	static int PROTOCOL_DESCRIPTOR_LIST      = 0x0004;
	static int LANGUAGE_BASED_ATTRIBUTE_ID_LIST = 0x0006;
	static int SERVICE_AVAILABILITY          = 0x0008;
	static int SERVICE_INFO_TIME_TO_LIVE     = 0x0007;
	static int PROFILE_DESCRIPTOR_LIST       = 0x0009;
	static int DOCUMENTATION_URL             = 0x000A;
	static int CLIENT_EXECUTABLE_URL         = 0x000B;
	static int ICON_URL                      = 0x000C;
	static int SERVICE_RECORD_HANDLE         = 0x0000;
	static int SERVICE_RECORD_STATE          = 0x0002;
	
	/**
	 * Attribute IDs are 16-bit, so the valid range is 0 to 65535.
	 */
	static int MIN_ATTRIBUTE_ID              = 0x0000;
	static int MAX_ATTRIBUTE_ID              = 0xFFFF;
	
	static int VERSION_NUMBER_LIST           = 0x0200;
	static int SERVICE_DATABASE_STATE        = 0x0201;
	
	static int SERVICE_VERSION               = 0x0300;
	/**
	 * These share the numbers 0x0000 to 0x0002 with SERVICE_RECORD_HANDLE, SERVICE_CLASS_ID_LIST
	 * and SERVICE_RECORD_STATE, so an ID alone cannot tell them apart; adding
	 * PRIMARY_LANGUAGE_BASE gives 0x0100 to 0x0102.
	 */
	static int SERVICE_NAME                  = 0x0000;
	static int SERVICE_DESCRIPTION           = 0x0001;
	static int PROVIDER_NAME                 = 0x0002;
	static int PRIMARY_LANGUAGE_BASE         = 0x0100;
	
	/**
	 * Filled by initDefaultAttributes during interface initialization; because the attribute IDs
	 * it reads are compile-time constants, their values are already set whatever their order of
	 * declaration.
	 */
	static int[] DEFAULT_ATTRIBUTES = initDefaultAttributes();
	static int[] initDefaultAttributes() {
		int[] attributes = new int[5];
		attributes[0] = SERVICE_ID;
		attributes[1] = SERVICE_CLASS_ID_LIST;
		attributes[2] = SERVICE_RECORD_STATE;
		attributes[3] = PROTOCOL_DESCRIPTOR_LIST;
		return attributes;
	};
	/**
	 * Each service class value is a single bit from 0x2000 (bit 13) up to 0x800000 (bit 23), so
	 * several can be OR-ed into one mask; NO_SERVICE_CLASS sets none.
	 */
	static int SERVICE_LIMITED_DISCOVERABLE  = 0x00002000;
	static int SERVICE_POSITIONING           = 0x00010000;
	static int SERVICE_NETWORKING            = 0x00020000;
	static int SERVICE_RENDERING             = 0x00040000;
	static int SERVICE_CAPTURING             = 0x00080000;
	static int SERVICE_OBJECT_TRANSFER       = 0x00100000;
	static int SERVICE_AUDIO                 = 0x00200000;
	static int SERVICE_TELEPHONY             = 0x00400000;
	static int SERVICE_INFORMATION           = 0x00800000;
	static int NO_SERVICE_CLASS              = 0x00000000;
	
	/**
	 * Major classes step by 0x0100 within bits 8 to 12; UNCLASSIFIED sets all five of those bits
	 * (0x1F00).
	 */
	static int MAJOR_DEVICE_MISCELLANEOUS         = 0x0000;
	static int MAJOR_DEVICE_COMPUTER              = 0x0100;
	static int MAJOR_DEVICE_PHONE                 = 0x0200;
	static int MAJOR_DEVICE_LAN_ACCESS_POINT      = 0x0300;
	static int MAJOR_DEVICE_AUDIO_VIDEO           = 0x0400;
	static int MAJOR_DEVICE_PERIPHERAL            = 0x0500;
	static int MAJOR_DEVICE_IMAGING               = 0x0600;
	static int MAJOR_DEVICE_UNCLASSIFIED          = 0x1F00;
	
	/**
	 * Minor codes are multiples of 4, leaving the low two bits clear, and are read only together
	 * with their major class, so equal numbers under different majors are distinct.
	 */
	static int COMPUTER_MINOR_DEVICE_UNCLASSIFIED    = 0x0000;
	static int COMPUTER_MINOR_DEVICE_WORKSTATION     = 0x0004;
	static int COMPUTER_MINOR_DEVICE_SERVER          = 0x0008;
	static int COMPUTER_MINOR_DEVICE_LAPTOP          = 0x000C;
	static int COMPUTER_MINOR_DEVICE_HANDHELD        = 0x0010;
	static int COMPUTER_MINOR_DEVICE_PALM            = 0x0014;
	static int COMPUTER_MINOR_DEVICE_WEARABLE        = 0x0018;
	
	static int PHONE_MINOR_DEVICE_UNCLASSIFIED = 0x0000;
	static int PHONE_MINOR_DEVICE_CELLULAR     = 0x0004;
	static int PHONE_MINOR_DEVICE_CORDLESS     = 0x0008;
	static int PHONE_MINOR_DEVICE_SMART_PHONE  = 0x000C;
	static int PHONE_MINOR_DEVICE_MODEM        = 0x0010;
	static int PHONE_MINOR_DEVICE_ISDN_ACCESS  = 0x0014;
	static int PHONE_MINOR_DEVICE_SIM_CARD_READER = 0x0018;
	
	/**
	 * LAN access point codes step by 0x20, using only bits 5 to 7; the name gives each step's
	 * range, from FULLY_AVAILABLE (0x00) to NO_SERVICE (0xE0).
	 */
	static int LAN_MINOR_DEVICE_FULLY_AVAILABLE = 0x0000;
	static int LAN_MINOR_DEVICE_1TO17           = 0x0020;
	static int LAN_MINOR_DEVICE_17TO33          = 0x0040;
	static int LAN_MINOR_DEVICE_33TO50          = 0x0060;
	static int LAN_MINOR_DEVICE_50TO67          = 0x0080;
	static int LAN_MINOR_DEVICE_67TO83          = 0x00A0;
	static int LAN_MINOR_DEVICE_83TO99          = 0x00C0;
	static int LAN_MINOR_DEVICE_NO_SERVICE      = 0x00E0;
	
	static int AUDIO_VIDEO_MINOR_DEVICE_UNCLASSIFIED              = 0x0000;
	static int AUDIO_VIDEO_MINOR_DEVICE_HEADSET                   = 0x0004;
	static int AUDIO_VIDEO_MINOR_DEVICE_HANDSFREE                 = 0x0008;
	static int AUDIO_VIDEO_MINOR_DEVICE_HEADSET_HANDSFREE         = 0x000C;
	static int AUDIO_VIDEO_MINOR_DEVICE_MICROPHONE                = 0x0010;
	static int AUDIO_VIDEO_MINOR_DEVICE_LOUDSPEAKER               = 0x0014; //loudspeaker
	static int AUDIO_VIDEO_MINOR_DEVICE_HEADPHONES                = 0x0018; //headphones
	static int AUDIO_VIDEO_MINOR_DEVICE_PORTABLE_AUDIO            = 0x001C;
	static int AUDIO_VIDEO_MINOR_DEVICE_CAR_AUDIO                 = 0x0020;
	static int AUDIO_VIDEO_MINOR_DEVICE_SETTOP_BOX                = 0x0024;
	static int AUDIO_VIDEO_MINOR_DEVICE_HIFI_AUDIO                = 0x0028; //hi-fi audio
	static int AUDIO_VIDEO_MINOR_DEVICE_VCR                       = 0x002C; //vcr
	static int AUDIO_VIDEO_MINOR_DEVICE_VIDEO_CAMERA              = 0x0030;
	static int AUDIO_VIDEO_MINOR_DEVICE_CAMCORDER                 = 0x0034;
	static int AUDIO_VIDEO_MINOR_DEVICE_VIDEO_MONITOR             = 0x0038;
	static int AUDIO_VIDEO_MINOR_DEVICE_VIDEO_DISPLAY_LOUDSPEAKER = 0x003C;
	static int AUDIO_VIDEO_MINOR_DEVICE_VIDEO_CONFERENCING        = 0x0040;
	static int AUDIO_VIDEO_MINOR_DEVICE_GAMING_TOY                = 0x0048;
	
	/**
	 * These occupy bits 6 and 7 and combine by OR: KEYBOARD | POINTING = 0x40 | 0x80 = 0xC0, the
	 * KEYBOARD_POINTING value.
	 */
	static int PERIPHERAL_MINOR_DEVICE_KEYBOARD          = 0x0040;
	static int PERIPHERAL_MINOR_DEVICE_POINTING          = 0x0080;
	static int PERIPHERAL_MINOR_DEVICE_KEYBOARD_POINTING = 0x00C0;
	
	/**
	 * These use bits 2 to 5 and can be OR-ed with the bits above, e.g. KEYBOARD | JOYSTICK = 0x44.
	 */
	static int PERIPHERAL_MINOR_DEVICE_UNCLASSIFIED    = 0x0000;
	static int PERIPHERAL_MINOR_DEVICE_JOYSTICK        = 0x0004; //joystick
	static int PERIPHERAL_MINOR_DEVICE_GAMEPAD         = 0x0008; //gamepad
	static int PERIPHERAL_MINOR_DEVICE_REMOTE_CONTROL  = 0x000C;
	static int PERIPHERAL_MINOR_DEVICE_SENSING         = 0x0010;
	
	/**
	 * Each imaging code is one bit from 0x10 to 0x80, so one device can carry several, e.g. CAMERA
	 * | PRINTER = 0xA0.
	 */
	static int IMAGING_MINOR_DEVICE_DISPLAY   = 0x0010;
	static int IMAGING_MINOR_DEVICE_CAMERA    = 0x0020;
	static int IMAGING_MINOR_DEVICE_SCANNER   = 0x0040;
	static int IMAGING_MINOR_DEVICE_PRINTER   = 0x0080;
	
	/**
	 * Zero sets no minor bits, with the same value as the UNCLASSIFIED minor codes above.
	 */
	static int NO_MINOR_DEVICE_CLASS = 0x0000;
	
}
