/*
 * Keeps one shared instance, returned by aspectOf; hasAspect reports whether that public field is
 * non-null.
 */
package com.soltaren.impronto.simulator.aspects;

public class RemoteExceptionAspect
{
   public static RemoteExceptionAspect instance = new RemoteExceptionAspect();
   
   public static RemoteExceptionAspect aspectOf()
   {
      return instance;
   }
   
   public static boolean hasAspect()
   {
      return instance != null;
   }
}
