/*
 * Entry for a pre-known device, holding an address and a label. Both are null until set. The bean
 * reader builds these from "preknown" elements.
 */
package com.soltaren.impronto.simulator.vstack;

import java.io.Serializable;

public class VStackPreKnown implements Serializable {
   private String bluetoothAddress;
   private String label;
   
   public void setBluetoothAddress(String bluetoothAddress) {
      this.bluetoothAddress = bluetoothAddress;
   }
   public String getBluetoothAddress() {
      return this.bluetoothAddress;
   }
   public void setLabel(String label) {
      this.label = label;
   }
   public String getLabel() {
      return this.label;
   }
}
