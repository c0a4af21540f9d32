/*
 * Static helpers over the local virtual stack for the device class, remote names, authorization
 * and trust checks, the security mode, the preknown devices and a delayed shutdown. Integer
 * protocol codes from callers are translated by mapProtocol before any service lookup.
 */
package com.soltaren.impronto.simulator.vstack.aplix;

import com.soltaren.impronto.bcc.Service;
import com.soltaren.impronto.bcc.ServiceManager;
import com.soltaren.impronto.impl.DeviceFactory;
import com.soltaren.impronto.simulator.vstack.LocalVStack;
import com.soltaren.impronto.simulator.vstack.bcc.VStackDeviceManager;
import com.soltaren.impronto.simulator.vstack.bcc.VStackSecurityManager;
import com.soltaren.impronto.simulator.vstack.discovery.VStackRemoteDevice;

import java.io.IOException;

import javax.bluetooth.RemoteDevice;

public class DeviceManager {

  /**
   * Splits deviceClass with three masks, and bits outside all of them are dropped. Example:
   * 0x5a020c gives 0x5a0000 to both service-class setters, 0x0200 to the major setter and 0x0c to
   * the minor setter. The method always returns 0.
   */
  public static int setDeviceClass(int deviceClass) {
    LocalVStack s = getStack();
    s.setDeviceServiceClasses(deviceClass & 0xff2000);
    s.setDefaultServiceClasses(deviceClass & 0xff2000);
    s.setMajorDeviceClass(deviceClass & 0x1f00);
    s.setMinorDeviceClass(deviceClass & 0xfc);
    return 0;
  }

  /**
   * Returns null when the factory has no device for addr; force is passed through to the device's
   * name lookup.
   */
  public static String getRemoteFriendlyName(String addr, boolean force) throws IOException {
    VStackRemoteDevice device = (VStackRemoteDevice)DeviceFactory.getRemoteDevice(addr);
    if (device == null) {
      return null;
    }
    return device.getFriendlyName(force);
  }

  /**
   * A proto other than 0 or 1 throws IllegalArgumentException from mapProtocol before any service
   * lookup.
   */
  public static boolean authorize(String addr, int proto, int channel) throws IOException {
    LocalVStack stack = getStack();
    ServiceManager service = stack.getServiceManager();
    Service s = service.find(mapProtocol(proto), channel);
    VStackSecurityManager security = stack.getVStackSecurityManager();
    return security.checkAuthorisation(addr, s);
  }

  public static boolean isAuthorized(String addr, int proto, int channel) throws IOException {
    LocalVStack stack = getStack();
    ServiceManager service = stack.getServiceManager();
    Service s = service.find(mapProtocol(proto), channel);
    return s.authorised(addr);
  }

  public static boolean isTrusted(String addr) {
    LocalVStack stack = getStack();
    VStackSecurityManager security = stack.getVStackSecurityManager();
    return security.isTrustedDevice(addr);
  }

  public static int getSecurityMode() {
    LocalVStack stack = getStack();
    VStackSecurityManager security = stack.getVStackSecurityManager();
    return security.getSecurityMode();
  }

  public static int getPreknownDeviceCount() {
    LocalVStack stack = getStack();
    VStackDeviceManager m = stack.getVStackDeviceManager();
    RemoteDevice devices[] = m.getPreknownDevices();
    return devices == null ? 0 : devices.length;
  }

  /**
   * A null device list from the stack becomes an empty array, matching the 0 from
   * getPreknownDeviceCount.
   */
  public static String[] getPreknownDevices() {
    LocalVStack stack = getStack();
    VStackDeviceManager m = stack.getVStackDeviceManager();
    RemoteDevice devices[] = m.getPreknownDevices();
    int len = devices == null ? 0 : devices.length;
    String addrs[] = new String[len];
    for (int i = 0; i < addrs.length; ++i) {
      addrs[i] = devices[i].getBluetoothAddress();
    }
    return addrs;
  }

  /**
   * Returns at once. A new thread sleeps 500 ms and then shuts the stack down, and an interrupt
   * only shortens the wait.
   */
  public static void shutdown() {
    new Thread(new Runnable() {
      public void run() {
        // shut the stack down after a short delay
        try {
          Thread.sleep(500);
        } catch (InterruptedException ignored) {
        }
        getStack().shutdown();
      }
    }).start();
  }

  private static LocalVStack getStack() {
    if (stack == null) {
      stack = LocalVStack.getLocalVStack();
    }
    return stack;
  }

  /**
   * Accepts only the codes 0 and 1; any other code is rejected.
   */
  private static int mapProtocol(int proto) {
    if (proto == 0) {
      return 256;
    } else if (proto == 1) {
      return 3;
    } else {
      throw new IllegalArgumentException("unknown protocol " + proto);
    }
  }

  private static LocalVStack stack = null;

}
