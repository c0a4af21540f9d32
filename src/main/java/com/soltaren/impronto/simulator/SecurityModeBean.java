/*
 * Holds a security mode as a zero-based index into three display names, while callers use the
 * numbers 1 to 3.
 */
package com.soltaren.impronto.simulator;

import com.soltaren.util.ui.Editable;

public class SecurityModeBean implements Editable
{
   private int securityMode;
   
   private static String [] modeNames = { "Never enforce security", "Services enforce security", "Always enforce security" };
   
   public SecurityModeBean()
   {
      securityMode = 0;
   }
   
   public SecurityModeBean(int mode)
   {
      // Converts the external value to an index, so new SecurityModeBean(2) prints "Services
      // enforce security".
      securityMode = mode - 1;
   }
   
   public SecurityModeBean(String modeName)
   {
      //set mode based on modeName
      for ( int i = 0; i < modeNames.length; ++i )
      {
         if ( modeName.equals(modeNames[i]) )
         {
            securityMode = i;
            // An unmatched name leaves the mode at 0, "Never enforce security".
            return;
         }
      }
   }
   
   public static SecurityModeBean valueOf(String modeName)
   {
      return new SecurityModeBean(modeName);
   }
   
   public String toString()
   {
      return modeNames[securityMode];
   }
   
   public int toInt()
   {
      return securityMode+1;
   }

   public static String [] getModeNames()
   {
      return modeNames;
   }
}
