/*
 * Wraps a discovery access mode and maps it to and from one of three display names, using a static
 * name-to-constant map. Values without a name are written and read back as hexadecimal text, so
 * toString output always parses again through valueOf.
 */
package com.soltaren.impronto.simulator;

import com.soltaren.util.ui.Editable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.bluetooth.DiscoveryAgent;

public class DiscoveryModeBean implements Editable
{
   private int discoveryMode;
   
   private static Map modes = new HashMap();
   private static String [] names = { "Not discoverable", "General discoverable", "Limited discoverable" };
   
   static
   {
      modes.put(names[0], new Integer(DiscoveryAgent.NOT_DISCOVERABLE));
      modes.put(names[1], new Integer(DiscoveryAgent.GIAC));
      modes.put(names[2], new Integer(DiscoveryAgent.LIAC));
   }
   
   public DiscoveryModeBean() {}
   
   public DiscoveryModeBean(int discoveryMode)
   {
      this.discoveryMode = discoveryMode;
   }
   
   public DiscoveryModeBean(String mode)
   {
      Integer intValue = (Integer) modes.get(mode);
      // A string that is neither a known name nor valid hexadecimal makes Integer.parseInt throw
      // NumberFormatException.
      discoveryMode = intValue == null ? Integer.parseInt(mode,16) : intValue.intValue();
   }
   
   public static DiscoveryModeBean valueOf(String mode)
   {
      return new DiscoveryModeBean(mode);
   }
   
   public String toString()
   {
      Iterator iter = modes.entrySet().iterator();
      while ( iter.hasNext() )
      {
         Map.Entry e = (Map.Entry) iter.next();
         int value = ((Integer)e.getValue()).intValue();
         if ( value == discoveryMode ) 
         {
            return (String)e.getKey();
         }
      }
      
      // Reached only when no named mode matches, which mirrors the hexadecimal fallback in the
      // String constructor.
      return Integer.toHexString(discoveryMode);
   }
   
   public int toInt()
   {
      return discoveryMode;
   }
   
   public static String [] getModeNames()
   {
      return names;
   }
}
