/*
 * Client-side model of one stack's settings, edited through bean setters that notify registered
 * PropertyChangeListeners. It is built either from a live remote stack, using a state snapshot and
 * a pre-known device list fetched over RMI, or with default values. getReader and getWriter map
 * the element names "device" and "preknown" to this class and to VStackPreKnown for BeanReader and
 * BeanWriter. addChild is how pre-known entries are attached to the bean.
 */
package com.soltaren.impronto.simulator.vstack;

import com.soltaren.impronto.simulator.DeviceClassBean;
import com.soltaren.impronto.simulator.DiscoveryModeBean;
import com.soltaren.impronto.simulator.SecurityModeBean;
import com.soltaren.impronto.simulator.ServiceClassBean;
import com.soltaren.util.reflect.BeanReader;
import com.soltaren.util.reflect.BeanWriter;
import com.soltaren.util.reflect.Container;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VStackBean implements Container {
   private String bluetoothAddress;
   private String friendlyName;
   private Boolean isConnectable;
   private DeviceClassBean deviceClass;
   private ServiceClassBean serviceClasses;
   private DiscoveryModeBean discoveryMode;
   private SecurityModeBean securityMode;
   private List preKnown;
   private PropertyChangeSupport propertyChangeSupport;

   /**
    * Makes two remote calls, first for the state and then for the pre-known list. A
    * RemoteException from either one escapes as an unchecked RuntimeRemoteException.
    */
   public VStackBean(RemoteVStack rvd) {
      VStackVO device = fetchStackState(rvd);
      this.propertyChangeSupport = new PropertyChangeSupport(this);
      this.bluetoothAddress = device.getBluetoothAddress();
      this.friendlyName = device.getFriendlyName();
      this.isConnectable = new Boolean(device.getIsConnectable());
      // The separate major and minor integers from the snapshot are combined into a single bean.
      this.deviceClass = new DeviceClassBean(device.getMajorDeviceClass(), device.getMinorDeviceClass());
      this.serviceClasses = new ServiceClassBean(device.getServiceClasses());
      this.discoveryMode = new DiscoveryModeBean(device.getDiscoverable());
      this.securityMode = new SecurityModeBean(device.getSecurityMode());
      // The list returned by the remote call is kept as it is, and addChild later adds to this
      // same list.
      this.preKnown = fetchPreKnownDevices(rvd);
   }

   public VStackBean() {
      this.propertyChangeSupport = new PropertyChangeSupport(this);
      this.isConnectable = Boolean.FALSE;
      this.deviceClass = new DeviceClassBean();
      this.serviceClasses = new ServiceClassBean();
      this.discoveryMode = new DiscoveryModeBean();
      this.securityMode = new SecurityModeBean();
      this.preKnown = new ArrayList();
      // A new stack starts with the name "Untitled", an empty address, not connectable, and no
      // pre-known devices.
      this.friendlyName = "Untitled";
      this.bluetoothAddress = "";
   }

   /**
    * Maps element names to classes. It must stay the inverse of the map in getWriter, or data that
    * is written cannot be read back.
    */
   public static BeanReader getReader() {
      Map beanClasses = new HashMap();
      beanClasses.put("device", VStackBean.class);
      beanClasses.put("preknown", VStackPreKnown.class);
      return new BeanReader(beanClasses);
   }

   public static BeanWriter getWriter() {
      Map beanClasses = new HashMap();
      beanClasses.put(VStackBean.class, "device");
      beanClasses.put(VStackPreKnown.class, "preknown");
      return new BeanWriter(beanClasses);
   }

   public void addPropertyChangeListener(PropertyChangeListener listener) {
      this.propertyChangeSupport.addPropertyChangeListener(listener);
   }

   /**
    * Only VStackPreKnown objects are accepted. Anything else is rejected and false is returned, so
    * the caller can tell the child was not taken.
    */
   public boolean addChild(Object child) {
      boolean reply = child instanceof VStackPreKnown;
      if (reply) {
         preKnown.add(child);
      }
      return reply;
   }

   /**
    * Returns the live list, the same one that getPreKnown returns, so changes to it affect the
    * bean directly.
    */
   public Collection getChildren() {
      return preKnown;
   }

   public List getPreKnown() {
      return preKnown;
   }

   public String getBluetoothAddress() {
      return this.bluetoothAddress;
   }

   public void setBluetoothAddress(String bluetoothAddress) {
      String old = this.bluetoothAddress;
      this.bluetoothAddress = bluetoothAddress;
      // The old value is passed in, so PropertyChangeSupport sends no event when the old and new
      // values are equal and non-null.
      propertyChangeSupport.firePropertyChange("bluetoothAddress", old, bluetoothAddress);
   }

   public String getFriendlyName() {
      return this.friendlyName;
   }

   public void setFriendlyName(String friendlyName) {
      String old = this.friendlyName;
      this.friendlyName = friendlyName;
      propertyChangeSupport.firePropertyChange("friendlyName", old, friendlyName);
   }

   public Boolean getIsConnectable() {
      return this.isConnectable;
   }

   public void setIsConnectable(Boolean isConnectable) {
      this.isConnectable = isConnectable;
      // Because the old value is given as null, an event is sent on every call, even when the
      // value has not changed. Listeners also cannot learn the previous value. The same holds for
      // the setters below.
      propertyChangeSupport.firePropertyChange("isConnectable", null, isConnectable);
   }

   public ServiceClassBean getServiceClasses() {
      return serviceClasses;
   }

   public void setServiceClasses(ServiceClassBean serviceClasses) {
      this.serviceClasses = serviceClasses;
      propertyChangeSupport.firePropertyChange("serviceClasses", null, serviceClasses);
   }

   public DeviceClassBean getDeviceClass() {
      return deviceClass;
   }

   public void setDeviceClass(DeviceClassBean deviceClass) {
      this.deviceClass = deviceClass;
      propertyChangeSupport.firePropertyChange("deviceClass", null, deviceClass);
   }

   public DiscoveryModeBean getDiscoveryMode() {
      return discoveryMode;
   }

   public void setDiscoveryMode(DiscoveryModeBean discoveryMode) {
      this.discoveryMode = discoveryMode;
      propertyChangeSupport.firePropertyChange("discoveryMode", null, discoveryMode);
   }

   public SecurityModeBean getSecurityMode() {
      return securityMode;
   }

   public void setSecurityMode(SecurityModeBean securityMode) {
      this.securityMode = securityMode;
      propertyChangeSupport.firePropertyChange("securityMode", null, securityMode);
   }

   private VStackVO requestStackState(RemoteVStack rvd) throws RemoteException {
      return rvd.getStackState();
   }

   private List requestPreKnownDevices(RemoteVStack rvd) throws RemoteException {
      return rvd.getPreKnownDevices();
   }

   /**
    * Turns the checked RemoteException into an unchecked one so that it can be thrown from the
    * constructor.
    */
   private VStackVO fetchStackState(RemoteVStack rvd) throws RuntimeRemoteException {
      try {
         return requestStackState(rvd);
      } catch (RemoteException ex) {
         throw new RuntimeRemoteException(ex);
      }
   }

   private List fetchPreKnownDevices(RemoteVStack rvd) throws RuntimeRemoteException {
      try {
         return requestPreKnownDevices(rvd);
      } catch (RemoteException ex) {
         throw new RuntimeRemoteException(ex);
      }
   }
}
