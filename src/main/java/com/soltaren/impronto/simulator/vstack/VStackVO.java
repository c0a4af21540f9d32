/*
 * Immutable snapshot of a stack's state that can be passed by serialization. VStackBean reads it
 * when it is built from a remote stack. Values are set only through the constructor and there are
 * no setters.
 */
package com.soltaren.impronto.simulator.vstack;

import java.io.Serializable;

public class VStackVO implements Serializable {
   private String friendlyName;
   private String bluetoothAddress;
   private boolean isConnectable;
   /**
    * Integer code that VStackBean wraps in a DiscoveryModeBean. The service class and security
    * mode codes are wrapped in the same way.
    */
   private int discoverable;
   private int majorDeviceClass;
   private int minorDeviceClass;
   private int serviceClasses;
   private int securityMode;
   
   /**
    * The arguments are positional, and five of them are adjacent ints, so passing them in the
    * wrong order compiles but silently swaps values, for example the major and minor device
    * classes.
    */
   public VStackVO(String friendlyName, String bluetoothAddress, boolean isConnectable, int discoverable, int majorDeviceClass, int minorDeviceClass, int serviceClasses, int securityMode) {
      this.friendlyName = friendlyName;
      this.bluetoothAddress = bluetoothAddress;
      this.isConnectable = isConnectable;
      this.discoverable = discoverable;
      this.majorDeviceClass = majorDeviceClass;
      this.minorDeviceClass = minorDeviceClass;
      this.serviceClasses = serviceClasses;
      this.securityMode = securityMode;
   }
   
   public String getFriendlyName() {
      return friendlyName;
   }
   public String getBluetoothAddress() {
      return bluetoothAddress;
   }
   public boolean getIsConnectable() {
      return isConnectable;
   }
   public int getDiscoverable() {
      return discoverable;
   }
   public int getMajorDeviceClass() {
      return majorDeviceClass;
   }
   public int getMinorDeviceClass() {
      return minorDeviceClass;
   }
   public int getServiceClasses() {
      return serviceClasses;
   }
   public int getSecurityMode() {
      return securityMode;
   }
}
