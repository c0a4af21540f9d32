/*
 * Finds the peer device with a given Bluetooth address in the stack's peer list and sets its trust
 * flag. The address and the flag are fixed when the command is built, and execute applies them to
 * the stack it is given. An unknown address only causes a warning to be logged.
 */
package com.soltaren.impronto.simulator.vstack;

import com.soltaren.impronto.simulator.vstack.bcc.VStackDeviceManager;
import com.soltaren.impronto.simulator.vstack.discovery.VStackRemoteDevice;

import java.io.IOException;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class SetTrustedPeerCommand implements StackCommand {

   private static Logger log = Logger.getLogger(SetTrustedPeerCommand.class);
   
   private String bluetoothAddress;
   /**
    * Must be non-null when execute finds a match, because it is unboxed there.
    */
   private Boolean isTrusted;
   
   public SetTrustedPeerCommand(String bluetoothAddress, Boolean isTrusted) {
      this.bluetoothAddress = bluetoothAddress;
      this.isTrusted = isTrusted;
   }
   
   public void execute(LocalVStack vstack) throws IOException {
	   VStackDeviceManager proxy = vstack.getVStackDeviceManager();

	   // Search the peer list for the RemoteDevice instance
	   // representing this peer.
	   
	   boolean found = false;
	   Enumeration devices = proxy.getPeerDevices();
	   // The loop stops at the first match, so any later peer with the same address keeps its
	   // trust flag.
	   while ((devices.hasMoreElements()) && (!found)) {
		   VStackRemoteDevice peerDevice = (VStackRemoteDevice) devices.nextElement();
	       String peerBluetoothAddress = peerDevice.getBluetoothAddress();
		   // The match is an exact, case-sensitive string comparison, so "00:11" and "00:11 "
		   // count as different addresses.
		   if (peerBluetoothAddress.equals(this.bluetoothAddress)) {
			   found = true;
			   peerDevice.setTrusted(this.isTrusted.booleanValue());
			   log.debug("Set trust of " + this.bluetoothAddress + " to " + this.isTrusted.booleanValue());
		   }
	   }
	   
	   // A missing peer is not an error: no exception is thrown and the stack is left unchanged.
	   if (!found) {
		   log.warn("Cannot find device " + this.bluetoothAddress + " in list of peers!");
	   }
   }

}
