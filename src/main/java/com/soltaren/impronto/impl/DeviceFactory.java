package com.soltaren.impronto.impl;

import com.soltaren.impronto.ImprontoLocalDevice;
import com.soltaren.impronto.discovery.ImprontoRemoteDevice;
import com.soltaren.impronto.simulator.vstack.LocalVStack;
import com.soltaren.impronto.simulator.vstack.discovery.VStackRemoteDevice;

import java.util.Hashtable;

import javax.bluetooth.BluetoothStateException;

/**
 * Used by RemoteDevice and LocalDevice to create
 * remote and local devices used in the system.
 * This class allows the implementation of certain
 * classes to be decoupled from certain interfaces.
 * This is done by a reverse reference to the implementation
 * type.
 *
 */
final public class DeviceFactory
{

	/**
	 * Gets the devices local implementation.
	 */
	static public ImprontoLocalDevice getLocalDevice() throws BluetoothStateException
	{
		ImprontoLocalDevice dev = LocalVStack.getLocalVStack();
		return dev;
	}

	/**
	 * Returns the remote device for the given address, creating
	 * and caching it on first use.
	 */
	synchronized static public ImprontoRemoteDevice getRemoteDevice(
		String addr)
	{
		// The lookup and the insert run under the class lock, so concurrent callers asking for one
		// address share a single instance. Hashtable rejects null keys, so a null address throws
		// NullPointerException.
		ImprontoRemoteDevice rdev =
			(ImprontoRemoteDevice) remotes.get(addr);
		if (rdev == null)
		{
			rdev = new VStackRemoteDevice(addr);
			remotes.put(addr, rdev);
		}
		return rdev;
	}

	synchronized static public void removeDevice(
		String addr)
	{
		// An unknown address is ignored. A later getRemoteDevice for a removed address builds a
		// fresh instance.
		remotes.remove(addr);
	}

	static private Hashtable remotes = new Hashtable();

}
