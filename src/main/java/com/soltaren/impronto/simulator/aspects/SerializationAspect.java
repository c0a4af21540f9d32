/*
 * Keeps one shared instance in a public field, returned by aspectOf; hasAspect reports whether
 * that field is still non-null.
 */
package com.soltaren.impronto.simulator.aspects;

public class SerializationAspect
{
   public static SerializationAspect instance = new SerializationAspect();
   
   public SerializationAspect() {}
   
   public static SerializationAspect aspectOf()
   {
      return instance;
   }
   
   public static boolean hasAspect()
   {
      return instance != null;
   }
}
