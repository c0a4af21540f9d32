/*
 * Represents a Bluetooth device class as two indexes: one into a table of major classes, and one
 * into the minor table that belongs to that major. It converts between numeric codes, display
 * labels and a "major,minor" text form. Every minor lookup reads the current major's table, so the
 * major must be resolved before the minor. Any code or label that is not found maps to index 0
 * instead of failing.
 */
package com.soltaren.impronto.simulator;

import com.soltaren.impronto.util.BluetoothConstants;
import com.soltaren.util.ui.Editable;

public class DeviceClassBean implements Editable, BluetoothConstants
{
   private int majorIndex;
   /**
    * Only meaningful together with majorIndex, since it indexes the arrays stored at
    * minorNames[majorIndex] and minorValues[majorIndex].
    */
   private int minorIndex;
   
   private static String [] majorNames = { "Miscellaneous", "Computer", "Phone", "LAN Access Point", "Audio/Video", "Peripheral", "Imaging", "Unclassified" };
   /**
    * Parallel to majorNames: the label and the code at the same index describe the same major
    * class.
    */
   private static int [] majorValues   = { 0, 256, 512, 768, 1024, 1280, 1536, 7936 };
   
   // indices into majorNames / majorValues
   private static final int MISCELLANEOUS = 0;
   private static final int COMPUTER      = 1;
   private static final int PHONE         = 2;
   private static final int NETWORK       = 3;
   private static final int AUDIO_VIDEO   = 4;
   private static final int PERIPHERAL    = 5;
   private static final int IMAGING       = 6;
   private static final int UNCLASSIFIED  = 7;
   
   /**
    * Each element is a String[] of minor labels for the major at that index, and must be cast back
    * when read.
    */
   private static Object [] minorNames;
   /**
    * Each element is an int[] parallel to the label array at the same index in minorNames, so both
    * must keep the same length and order.
    */
   private static Object [] minorValues;
   
   static
   {
      minorNames = new Object[majorNames.length];
      minorNames[MISCELLANEOUS] = new String[] { "No minor device" };
      minorNames[COMPUTER]      = new String[] { "Unclassified", "Workstation", "Server", "Laptop", "Handheld", "Palm", "Wearable" };
      minorNames[PHONE]         = new String[] { "Unclassified", "Cellular", "Cordless", "Smart Phone", "Modem", "Common ISDN Access", "SIM Card Reader" };
      minorNames[NETWORK]       = new String[] { "Fully available", "1-17%", "17-33%", "33-50%", "50-67%", "67-83%", "83-99%", "No service" };
      minorNames[AUDIO_VIDEO]   = new String[] { "Unclassified", "Headset", "Handsfree", "Headset handsfree", "Microphone", "Loudspeaker", "Headphones", "Portable Audio", "Car Audio", "Set-top Box", "Hi-Fi", "VCR", "Video Camera", "Camcorder", "Video Monitor", "Video Display Loudspeaker", "Video Conferencing", "Gaming Toy" };
      minorNames[PERIPHERAL]    = new String[] { "Unclassified", "Keyboard", "Pointing device", "Keyboard-pointer Combo", "Joystick", "Gamepad", "Remote Control", "Sensing" };
      minorNames[IMAGING]       = new String[] { "Display", "Camera", "Scanner", "Printer" };
      minorNames[UNCLASSIFIED]  = new String[] { "No minor device" };
      
      minorValues = new Object[majorValues.length];
      minorValues[MISCELLANEOUS] = new int[] { 0 };
      minorValues[COMPUTER]      = new int[] { 0, 4, 8, 12, 16, 20, 24 };
      minorValues[PHONE]         = new int[] { 0, 4, 8, 12, 16, 20, 24 };
      minorValues[NETWORK]       = new int[] { 0, 32, 64, 96, 128, 160, 192, 224 };
      minorValues[AUDIO_VIDEO]   = new int[] { 0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 60, 64, 72 };
      // These codes are not ascending, but lookups use exact matches, so position only decides
      // which label pairs with which code.
      minorValues[PERIPHERAL]    = new int[] { 0, 64, 128, 192, 4, 8, 12, 16 };
      minorValues[IMAGING]       = new int[] { 0x10, 0x20, 0x40, 0x80 };
      minorValues[UNCLASSIFIED]  = new int[] { 0 };
   }
   
   public DeviceClassBean() {}
   
   public DeviceClassBean(int major, int minor)
   {
      // The major is resolved first because findMinorIndex searches the current major's table. For
      // example, (512, 12) finds Phone at index 2, then 12 at index 3 of its codes, which gives
      // "Phone,Smart Phone".
      majorIndex = findMajorIndex(major);
      minorIndex = findMinorIndex(minor);
   }
   
   public DeviceClassBean(String deviceClass)
   {
      // Expects the toString form and needs a comma: the text before the first comma is the major
      // label and the text after it is the minor label.
      int comma = deviceClass.indexOf(",");
      majorIndex = findMajorIndex(deviceClass.substring(0, comma));
      minorIndex = findMinorIndex(deviceClass.substring(comma+1));
   }
   
   public static DeviceClassBean valueOf(String deviceClass)
   {
      return new DeviceClassBean(deviceClass);
   }
   
   public String toString()
   {
      String [] minorLabels = (String[]) minorNames[majorIndex]; 
      return majorNames[majorIndex] + "," + minorLabels[minorIndex];
   }
   
   public void setMajor(String major)
   {
      // minorIndex is kept when it fits the new major's minor table and otherwise falls back to 0,
      // so set the minor after the major.
      majorIndex = findMajorIndex(major);
      // For example, Audio/Video with minor index 10 (Hi-Fi) switched to Imaging, whose table has
      // four entries, resets the minor to index 0, which is Display.
      if ( minorIndex >= ((String[]) minorNames[majorIndex]).length ) minorIndex = 0;
   }
   
   public String getMajor()
   {
      return majorNames[majorIndex];
   }
   
   public int getMajorAsInt()
   {
      return majorValues[majorIndex];
   }
   
   public void setMinor(String minor)
   {
      minorIndex = findMinorIndex(minor); 
   }
   
   public String getMinor()
   {
      String[] minorLabels = (String[]) minorNames[majorIndex];
      return minorLabels[minorIndex];
   }
   
   public int getMinorAsInt()
   {
      int [] minorIds = (int[]) minorValues[majorIndex]; 
      return minorIds[minorIndex];
   }
   
   /**
    * An unknown code, such as 1, returns 0, which is the Miscellaneous entry.
    */
   public static int findMajorIndex(int major)
   {
      for ( int i = 0; i < majorValues.length; ++i )
      {
         if ( major == majorValues[i] ) return i;
      }
      
      return 0;
   }
   
   private static int findMajorIndex(String major)
   {
      for ( int i = 0; i < majorNames.length; ++i )
      {
         if ( major.equals(majorNames[i]) ) return i;
      }
      
      return 0;
   }
   
   private int findMinorIndex(int minor)
   {
      int [] minorIds = (int[]) minorValues[majorIndex];
      
      for ( int i = 0; i < minorIds.length; ++i )
      {
         if ( minor == minorIds[i] ) return i;
      }
      
      return 0;
   }
   
   private int findMinorIndex(String minor)
   {
      String [] minorLabels = (String[]) minorNames[majorIndex];
      
      for ( int i = 0; i < minorLabels.length; ++i )
      {
         if ( minor.equals(minorLabels[i]) ) return i;
      }
      
      return 0;
   }
   
   public static String[] getMajorNames()
   {
      return majorNames;
   }

   /**
    * An unknown major label resolves to index 0, so the Miscellaneous minor labels are returned.
    */
   public static String[] getMinorNames(String major)
   {
      return (String[]) minorNames[findMajorIndex(major)];
   }
}
