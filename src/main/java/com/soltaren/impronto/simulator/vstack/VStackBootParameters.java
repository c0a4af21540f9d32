package com.soltaren.impronto.simulator.vstack;

import java.io.Serializable;
import java.util.List;

/**
 * Bean for marshalling parameters needed to initialise the VStack
 * to boot correctly.
 */
public class VStackBootParameters implements Serializable {
  private String friendlyName;
  private String bluetoothAddress;
  private String configDir;
  /**
   * Classes and modes are plain int codes here, not the bean types VStackBean uses.
   */
  private int majorServiceClass;
  private int majorDeviceClass;
  private int minorDeviceClass;
  private boolean isConnectable;
  private int discoveryMode;
  private int securityMode;
  /**
   * Kept as passed, not copied; serializing these parameters needs every element to be
   * Serializable as well.
   */
  private List preKnown;
  
  /**
   * Create a new instance initialised to the specified values.
   * @param friendlyName
   * @param bluetoothAddress
   * @param configDir
   * @param majorServiceClass
   * @param majorDeviceClass
   * @param minorDeviceClass
   * @param isConnectable
   * @param discoveryMode
   * @param securityMode
   * @param preKnown
   */
  public VStackBootParameters(String friendlyName, String bluetoothAddress, String configDir, int majorServiceClass, int majorDeviceClass, int minorDeviceClass, boolean isConnectable, int discoveryMode, int securityMode, List preKnown) {
     // No checks are made: nulls and any int values are stored as given.
     this.friendlyName = friendlyName;
     this.bluetoothAddress = bluetoothAddress;
     this.configDir = configDir;
     this.majorServiceClass = majorServiceClass;
     this.majorDeviceClass = majorDeviceClass;
     this.minorDeviceClass = minorDeviceClass;
     this.isConnectable = isConnectable;
     this.discoveryMode = discoveryMode;
     this.securityMode = securityMode;
     this.preKnown = preKnown;
  }
  
  public String getFriendlyName() {
	 return friendlyName;
  }
  
  public String getBluetoothAddress() {
	  return bluetoothAddress;
  }
  
  public String getConfigDir() {
	  return configDir;
  }
  
  public int getMajorServiceClass() {
	  return majorServiceClass;
  }
  
  public int getMajorDeviceClass() {
	  return majorDeviceClass;
  }
  
  public int getMinorDeviceClass() {
	 return minorDeviceClass;
  }
  
  public boolean getIsConnectable() {
	 return isConnectable;
  }
  
  public int getDiscoveryMode() {
	  return discoveryMode;
  }
  
  public int getSecurityMode() {
	 return securityMode;
  }
  
  /**
   * Returns the same list that was passed in, so changes through it alter these parameters.
   */
  public List getPreKnown() {
	  return preKnown;
  }
}
