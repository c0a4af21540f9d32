/*
 * Holds the top-level shell commands that BtShell calls by reflection: public method names are
 * command names, <name>_help methods return usage text, and set_/show_ methods serve "set" and
 * "show". Device commands get the local device through getLBD and either print to System.out or
 * return a string for the shell to print. The listener of the last started inquiry is kept in a
 * static field, because the shell creates a new Command for every call, so a later "can" can
 * cancel that inquiry. The name and rmi setters only record their values as system properties.
 */
package com.soltaren.impronto.tools.btshell;

import com.soltaren.impronto.ImprontoLocalDevice;
import com.soltaren.impronto.discovery.ImprontoDiscoveryAgent;
import com.soltaren.util.VMLauncher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;

/**
 * Top-level shell commands.
 */
public class Command {

	/**
	 * Static because each command runs on a new instance; it is set only after an inquiry starts
	 * successfully.
	 */
	private static LoggingDiscoveryListener listener;

	ImprontoLocalDevice getLBD() throws BluetoothStateException {
		return ImprontoLocalDevice.getImprontoLocalDevice(true);
	}

	// ======================
	// Miscellaneous commands
	// ======================

	public String quit_help() {
		return "usage: quit";
	}

	public void quit() {
		System.exit(1);
	}

	public String exit_help() {
		return "usage: exit";
	}

	public void exit() {
		System.exit(1);
	}

	public void about() {
		// Writes to System.out directly and returns nothing, so the shell adds no output of its
		// own.
		System.out.println("Bluetooth Shell version " + BtShell.VERSION);
		System.out.println("Copyright (C) 2001 Example Vendor Co.");
	}

	public void version() {
		System.out.println(BtShell.VERSION);
	}

	public String bang_help() {
		return
		"bang\n" +
		"\truns an external command";
	}

	public void bang(String[] args) throws IOException {
		Runtime runtime = Runtime.getRuntime();
		// args is the token list after "!", used as the program and its arguments.
		Process process = runtime.exec(args);
		VMLauncher.drain(process.getErrorStream());
		BufferedReader reader =
			new BufferedReader(new InputStreamReader(process.getInputStream()));
		int ch;

		try {
			// Copies the child's output one char at a time, flushing each so it appears as it is
			// produced.
			while ((ch = reader.read()) > 0) {
				System.out.print((char) ch);
				System.out.flush();
			}
		} finally {
			reader.close();
			// Closes the child's stdin once its output has ended.
			process.getOutputStream().close();
		}
		try {
			process.waitFor();
		} catch (InterruptedException ex) {
			// Restores the interrupt flag instead of dropping it.
			Thread.currentThread().interrupt();
		}
	}

	public String set_rmi_help() {
		return "usage: set rmi <host> <port> <name>";
	}

	/**
	 * All parameters are Strings so BtShell's all-String attempt matches even though the port is
	 * numeric.
	 */
	public String set_rmi(String host, String port, String name) {
		System.setProperty("impronto.discovery.rmi.registry.host", host);
		System.setProperty("impronto.discovery.rmi.registry.port", port);
		System.setProperty("impronto.discovery.rmi.name", name);

		return "ok";
	}

	// ==================
	// Local Bluetooth Device
	// ==================

	public String set_name_help() {
		return "usage: set name {friendly-name}";
	}

	public String set_name(String name) {
		System.setProperty("impronto.localdevice.friendlyname", name);
		return "ok";
	}

	public void info() throws BluetoothStateException {
		ImprontoLocalDevice device = getLBD();

		System.out.println("device:");
		System.out.println("\taddress: " + device.getBluetoothAddress());
		System.out.println("\tname: " + device.getFriendlyName());
		try {
			// If the device class can't be read and throws IllegalArgumentException, both class
			// lines report unavailable.
			DeviceClass dc = device.getDeviceClass();
			System.out.println("\tservice class: " + dc.getServiceClasses());
			System.out.println(
				"\tdevice class: " + dc.getMajorDeviceClass() + "." + dc.getMinorDeviceClass());
		} catch (IllegalArgumentException ex) {
			System.out.println("\tservice class: unavailable");
			System.out.println("\tdevice class: unavailable");			
		}

		System.out.println();
		System.out.println("status:");
			
		// Any access code other than LIAC or GIAC is printed in hex.
		switch (device.getDiscoverable()) {
			case DiscoveryAgent.LIAC:
				System.out.println("\tdiscoverable: limited");
				break;
			case DiscoveryAgent.GIAC:
				System.out.println("\tdiscoverable: general");
				break;
			default:
				System.out.println("\tdiscoverable: 0x" + Integer.toHexString(device.getDiscoverable()));
				break;
		}

		String[] properties =
			{
				"bluetooth.api.version",
				"bluetooth.master.switch",
				"bluetooth.sd.attr.retrievable.max",
				"bluetooth.sd.trans.max",
				"bluetooth.connected.devices.max",
				"bluetooth.l2cap.receiveMTU.max",
				"bluetooth.connected.inquiry.scan",
				"bluetooth.connected.page.scan",
				"bluetooth.connected.inquiry",
				"bluetooth.connected.page" };

		System.out.println("\nproperties:");
		for (int i = 0; i < properties.length; i++)
			System.out.println("\t"+properties[i]+": "+LocalDevice.getProperty(properties[i]));
	}

	// ========================
	// Discovery device / stop
	// ========================

	public String disc_help() {
		return
		"usage: disc [{general|limited|<custom>} {length}]\n" +
		"defaults: general, 10";
	}

	public String disc() throws BluetoothStateException {
			// "disc" with no arguments behaves as "disc general".
			return disc("general");
	}

	public String disc(String smode) throws BluetoothStateException {
		ImprontoDiscoveryAgent agent = getLBD().getDiscoveryAgent();

		LoggingDiscoveryListener lstr =
			new LoggingDiscoveryListener(System.out);
		
		int mode;
		if (smode.equals("general"))
			mode = DiscoveryAgent.GIAC;
		else if (smode.equals("limited"))
			mode = DiscoveryAgent.LIAC;
		else {
			try {
				// Other modes are hex: "disc 10" gives 0x10 = 16; text that is not hex returns the
				// usage text.
				mode = Integer.parseInt(smode, 16);
			} catch (NumberFormatException ex) {
				return disc_help();
			}
		}

		// Results are reported through the listener, which is given System.out; null is returned
		// so the shell prints nothing more.
		if (!agent.startInquiry(mode, lstr))
			return "failed to start inquiry";

		listener = lstr;

		return null;
	}

	public String can_help() {
		return "usage: can - cancels an outstanding discovery";
	}

	public String can() throws BluetoothStateException {
		return cancel_discovery();
	}

	/**
	 * Package-private, so getMethods doesn't see it and the shell can't call it by name; it is
	 * reached through "can".
	 */
	String cancel_discovery() throws BluetoothStateException {
		if (getLBD().getDiscoveryAgent().cancelInquiry(listener))
			return "ok";
		return "cancel discovery failed";
	}

	// =====================
	// Local device settings
	// =====================

	public String set_discoverable_help() {
		return "usage: set discoverable [off|general|limited|<custom>]";
	}

	public String set_discoverable(String smode)
		throws BluetoothStateException {
		int mode;
		// Parses modes as disc does, with "off" added for not discoverable.
		if (smode.equals("off"))
			mode = DiscoveryAgent.NOT_DISCOVERABLE;
		else if (smode.equals("general"))
			mode = DiscoveryAgent.GIAC;
		else if (smode.equals("limited"))
			mode = DiscoveryAgent.LIAC;
		else {
			try {
				mode = Integer.parseInt(smode, 16);
			} catch (NumberFormatException ex) {
				return set_discoverable_help();
			}
		}
		return getLBD().setDiscoverable(mode) ? "ok" : "failed";
	}	
	
	// ================
	// Device lookups
	// ================

	public String retrieve_help() {
		return "retrieve [preknown|cached]";
	}
	
	public String retrieve(String which) throws BluetoothStateException {
		StringBuffer sb = new StringBuffer();
		RemoteDevice []devices = null;
		
		// "retrieve" with no argument has no matching method, so the shell shows retrieve_help.
		if (which.equals("preknown"))
			devices = getLBD().getDiscoveryAgent().retrieveDevices(DiscoveryAgent.PREKNOWN);
		else if (which.equals("cached"))
			devices = getLBD().getDiscoveryAgent().retrieveDevices(DiscoveryAgent.CACHED);
		else {
			return retrieve_help();
		}
		
		if (devices == null)
			return "no devices found";

		for (int i = 0; i < devices.length; i++) {
			String name;

			try {
				// Passing false uses the cached name instead of asking the remote device; an
				// IOException puts a placeholder in place of the name.
				name = devices[i].getFriendlyName(false);
			} catch (IOException ex) {
				name = "IOException";
			}
			sb.append(
				devices[i].getBluetoothAddress() + "[" + name + "]");
			sb.append('\n');
		}

		return sb.toString();
	}
	
}
