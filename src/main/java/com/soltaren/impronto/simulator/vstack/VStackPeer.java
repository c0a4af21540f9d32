/*
 * Serializable record of a peer device holding its address, name and trust flag. The defaults are
 * not trusted and empty strings, so the getters return null only if null is set explicitly.
 */
package com.soltaren.impronto.simulator.vstack;

import java.io.Serializable;

public class VStackPeer implements Serializable {
   private Boolean isTrusted = Boolean.FALSE;
   private String bluetoothAddress = "";
   private String friendlyName = "";
   
   public void setBluetoothAddress(String bluetoothAddress) {
      this.bluetoothAddress = bluetoothAddress;
   }
   public String getBluetoothAddress() {
      return bluetoothAddress;
   }
   public void setIsTrusted(Boolean isTrusted) {
      this.isTrusted = isTrusted;
   }
   public Boolean getIsTrusted() {
      return isTrusted;
   }
   public void setFriendlyName(String friendlyName) {
      this.friendlyName = friendlyName;
   }
   public String getFriendlyName() {
      return friendlyName;
   }
}
