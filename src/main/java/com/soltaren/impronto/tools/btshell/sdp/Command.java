/*
 * Implements the shell "search" command, which starts an SDP service search on one remote device
 * named by address. A RemoteDeviceFinder runs an inquiry and blocks until that address is seen or
 * the inquiry ends. search then asks for the given UUID and optional attribute IDs and returns at
 * once, while LoggingDiscoveryListener prints results to standard output as they arrive. The
 * constructor fetches one discovery agent, which both the finder and search use.
 */
package com.soltaren.impronto.tools.btshell.sdp;

import com.soltaren.impronto.ImprontoLocalDevice;
import com.soltaren.impronto.discovery.ImprontoDiscoveryAgent;
import com.soltaren.impronto.tools.btshell.LoggingDiscoveryListener;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public class Command {
	
	ImprontoDiscoveryAgent agent;
	
	public Command() throws BluetoothStateException {
		agent = getLBD().getDiscoveryAgent();
	}
	
	ImprontoLocalDevice getLBD() throws BluetoothStateException {
	    return ImprontoLocalDevice.getImprontoLocalDevice(true);
	}

	class RemoteDeviceFinder implements DiscoveryListener {
		String addr;
		RemoteDevice device;
		
		public RemoteDeviceFinder(String addr) {
			this.addr = addr;
			this.device = null;
		}
		
		/**
		 * Blocks until deviceDiscovered finds the address or inquiryCompleted reports the end, and
		 * returns null if nothing matched; a finder that already holds a device returns it without
		 * a new inquiry.
		 */
		public synchronized RemoteDevice find()
			throws InterruptedException, BluetoothStateException
		{
			if( device == null ) {
				agent.startInquiry(DiscoveryAgent.GIAC, this);
				wait();
			}
			return device;
		}
		
		public void servicesDiscovered(int id, ServiceRecord[] recs) {}
		public void serviceSearchCompleted(int id, int reason) {}
		public synchronized void deviceDiscovered(RemoteDevice rdev, DeviceClass dc)
		{
			// Exact string equality, so the address argument must be in the same form
			// getBluetoothAddress returns.
			if( rdev.getBluetoothAddress().equals(addr) ) {
				this.device = rdev;
				// Cancelling leads to an inquiryCompleted callback, whose extra notify is harmless
				// because find already has its device.
				agent.cancelInquiry(this);
				notify();
			}
		}
		
		public synchronized void inquiryCompleted(int reason) {
			notify();
		}
	}
	
	/**
	 * Arguments are an address, a UUID in hex and any number of decimal attribute IDs, e.g. four
	 * arguments give two attribute IDs; fewer than two arguments return the usage text, and
	 * success returns null once the search is merely started.
	 */
	public String search(String[] args)
		throws InterruptedException, BluetoothStateException
	{
		if( args.length >= 2 ) {
			String addr = args[0];
			// The false flag makes this a long UUID from the hex string.
			UUID uuid = new UUID(args[1], false);
			int[] attrs = new int[args.length-2];
			for( int i = 0; i < attrs.length; i++ ) {
				// Non-numeric IDs throw NumberFormatException before any inquiry starts.
				attrs[i] = Integer.parseInt(args[2+i]);
			}
			RemoteDeviceFinder finder = new RemoteDeviceFinder(addr);
			RemoteDevice device = finder.find();
			if( device != null ) {
				if( attrs.length == 0 ) {
					// No attribute IDs means null, so only the default attributes are requested.
					agent.searchServices(
						null,
						new UUID[]{uuid},
						device,
						new LoggingDiscoveryListener(System.out)
					);
				}
				else {
					agent.searchServices(
						attrs,
						new UUID[]{uuid},
						device,
						new LoggingDiscoveryListener(System.out)
					);
				}
			}
			else {
				throw new RuntimeException("cannot find device "+addr);
			}
		}
		else {
			return search_help();
		}
		return null;
	}
	
	public String search_help() {
		return "usage: search <address> <uuid> [<attr-id>...]";
	}
}
