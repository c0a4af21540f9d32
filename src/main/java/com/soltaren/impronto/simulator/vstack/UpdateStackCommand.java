/*
 * Collects property changes as name–value pairs and later applies them to a local stack through
 * its setters. addUpdate turns device class, service class, discovery mode and security mode beans
 * into Integers, so only plain serializable values are stored. execute then walks the map and
 * calls the matching setter for each known key.
 */
package com.soltaren.impronto.simulator.vstack;

import com.soltaren.impronto.simulator.DeviceClassBean;
import com.soltaren.impronto.simulator.DiscoveryModeBean;
import com.soltaren.impronto.simulator.SecurityModeBean;
import com.soltaren.impronto.simulator.ServiceClassBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UpdateStackCommand implements StackCommand {
   /**
    * Keyed by property name, so a second update to the same property replaces the first.
    */
   private Map changes = new HashMap();

   public void addUpdate(String property, Object changeValue) {
      // One device class bean becomes two keys. For example, major 2 and minor 3 are stored as
      // majorDeviceClass=2 and minorDeviceClass=3.
      if (property.equals("deviceClass")) {
         DeviceClassBean dc = (DeviceClassBean)changeValue;
         changes.put("majorDeviceClass", new Integer(dc.getMajorAsInt()));
         changes.put("minorDeviceClass", new Integer(dc.getMinorAsInt()));
      }
      else if (property.equals("serviceClasses")) {
         ServiceClassBean sc = (ServiceClassBean)changeValue;
         changes.put(property, new Integer(sc.toInt()));  
      }
      else if (property.equals("discoveryMode")) {
         DiscoveryModeBean dm = (DiscoveryModeBean)changeValue;
         changes.put(property, new Integer(dm.toInt()));  
      }
      else if (property.equals("securityMode")) {
         SecurityModeBean sm = (SecurityModeBean)changeValue;
         changes.put(property, new Integer(sm.toInt()));  
      }
      else {
         // Other values are stored unchanged. Of these, only isConnectable has a branch in
         // execute, so a key such as friendlyName is kept but never applied.
         changes.put(property, changeValue);
      }
   }

   /* (non-Javadoc)
    * @see com.soltaren.impronto.simulator.vstack.StackCommand#execute(com.soltaren.impronto.simulator.vstack.LocalVStack)
    */
   public void execute(LocalVStack vstack) throws Exception {
      // HashMap iteration order is not defined, so the setters may run in any order. Code must not
      // depend on, say, the major device class being set before the minor one.
      Iterator i = changes.entrySet().iterator();
      while (i.hasNext()) {
         Map.Entry entry = (Map.Entry)i.next();
         String changedProperty = (String)entry.getKey();
         Object newValue = entry.getValue();
         
         if (changedProperty.equals("isConnectable")) {
            // The cast needs the value stored under isConnectable to be a Boolean, or it throws
            // ClassCastException here.
            vstack.setConnectable((Boolean)newValue);   
         }
         else if (changedProperty.equals("majorDeviceClass")) {
        	 vstack.setMajorDeviceClass((Integer)newValue);   
         }
         else if (changedProperty.equals("minorDeviceClass")) {
            vstack.setMinorDeviceClass((Integer)newValue);
         }
         else if (changedProperty.equals("serviceClasses")) {
            vstack.setDeviceServiceClasses((Integer)newValue);   
         }
         else if (changedProperty.equals("discoveryMode")) {
            vstack.setDiscoverable((Integer) newValue);  
         }
         else if (changedProperty.equals("securityMode")) {
            vstack.setSecurityMode((Integer) newValue);  
         }
      }
   }

}
