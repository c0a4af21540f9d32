/*
 * Keeps a set of service class flags as one OR-ed int and maps each flag to a display name through
 * a static name-to-constant map. The text form is a comma-joined list of names, parsed back by
 * substring matching, and isSet and set read or change single flags by name.
 */
package com.soltaren.impronto.simulator;

import com.soltaren.impronto.util.BluetoothConstants;
import com.soltaren.util.ui.OrSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServiceClassBean extends OrSet implements BluetoothConstants
{
   public ServiceClassBean()
   {
      // The static names array is already initialised here, because static initialisation finishes
      // before any constructor runs.
      super(names);
   }
   
   private int service = 0;
   
   static final int POSITIONING    = 0;
   static final int NETWORKING     = 1;
   static final int RENDERING      = 2;
   static final int CAPTURING      = 3;
   static final int OBJECT_TRANSFER = 4;
   static final int AUDIO          = 5;
   static final int TELEPHONY      = 6;
   static final int INFORMATION    = 7;
   
   static String[] names = { "Positioning", "Networking", "Rendering", "Capturing",
                              "Object Transfer", "Audio", "Telephony", "Information" };

   static Map classes = new HashMap();
   
   static
   {
      classes.put(names[POSITIONING], new Integer(SERVICE_POSITIONING));
      classes.put(names[NETWORKING] , new Integer(SERVICE_NETWORKING));
      classes.put(names[RENDERING]  , new Integer(SERVICE_RENDERING));
      classes.put(names[CAPTURING]  , new Integer(SERVICE_CAPTURING));
      classes.put(names[OBJECT_TRANSFER], new Integer(SERVICE_OBJECT_TRANSFER));
      classes.put(names[AUDIO]      , new Integer(SERVICE_AUDIO));
      classes.put(names[TELEPHONY]  , new Integer(SERVICE_TELEPHONY));
      classes.put(names[INFORMATION], new Integer(SERVICE_INFORMATION));
   }
   
   public ServiceClassBean (String serviceClass)
   {
      this();
      
      Iterator iter = classes.entrySet().iterator();
      while ( iter.hasNext())
      {
         Map.Entry e = (Map.Entry) iter.next();
         String name = (String)e.getKey();
         // Matching is by substring, so separators and order do not matter: "Audio,Telephony" sets
         // both the SERVICE_AUDIO and SERVICE_TELEPHONY bits.
         if ( serviceClass.indexOf(name) != -1 )
         {
            service |= ((Integer)e.getValue()).intValue();
         }
      }
   }
   
   public ServiceClassBean (int serviceClass)
   {
      this();
      
      // Stores the bits unchanged, so bits with no name are kept in toInt but do not appear in
      // toString.
      service = serviceClass; 
   }
   
   public static ServiceClassBean valueOf (String serviceClass)
   {
      return new ServiceClassBean(serviceClass);
   }
   
   public String toString()
   {
      String value = "";
      // HashMap iteration order is unspecified, so names may appear in a different order than the
      // names array, which still parses back the same way.
      Iterator iter = classes.entrySet().iterator();
      while ( iter.hasNext() )
      {
         Map.Entry e = (Map.Entry) iter.next();
         int value2 = ((Integer)e.getValue()).intValue();
         if ( (service & value2) != 0 ) 
         {
            if ( value.length() > 0 ) value += ",";
            value += (String)e.getKey();
         }
      }
      return value;
   }
   
   public int toInt()
   {
      return service;
   }
   
   public boolean isSet(String flag)
   {
      // The flag must be one of the names, since an unknown name gets null from the map and
      // intValue then throws NullPointerException.
      int value = ((Integer)classes.get(flag)).intValue();
      return (service & value) != 0;
   }
   
   public void set(String flag, boolean value)
   {
      if ( value )
      {
         service |=((Integer)classes.get(flag)).intValue(); 
      }
      else
      {
         // Clears only this flag's bits and leaves the other flags unchanged.
         service &= ~((Integer)classes.get(flag)).intValue();
      }
   }
}
