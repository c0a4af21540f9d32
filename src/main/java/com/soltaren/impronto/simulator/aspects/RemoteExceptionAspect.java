package com.soltaren.impronto.simulator.aspects;

public class RemoteExceptionAspect
{
   /**
    * Single shared instance returned by aspectOf. The field is public and can be reassigned.
    */
   public static RemoteExceptionAspect aspect$ = new RemoteExceptionAspect();
   
   public static RemoteExceptionAspect aspectOf()
   {
      return aspect$;
   }
   
   public static boolean hasAspect()
   {
      return aspect$ != null;
   }
}
