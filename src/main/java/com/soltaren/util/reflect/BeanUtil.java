package com.soltaren.util.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility functions for getting and setting bean properties.
 */
public class BeanUtil {

    /**
     * Capitalise the first letter of a string.
     * @return The capitalised string.
     */
    public static String capitalise(String property) {
        // Throws StringIndexOutOfBoundsException on an empty string. "port" gives "Port".
        Character ch = new Character(Character.toUpperCase(property.charAt(0)));
        return new String(ch.toString() + property.substring(1));
    }

    /**
     * Get the method for a specified name in a specified class.
     * @return The Method object corresponding to the method name or null if there is no such method in the class.
     */
    public static Method getMethodForName(Class clazz, String name) {
        // Searches public methods, inherited ones included. With overloads of one name, the first
        // in getMethods order is returned, and that order is not specified.
        Method methods[] = clazz.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name)) {
                return methods[i];
            }
        }
        return null;
    }

    /**
     * Get the method for a given name and arguments in a specified class.
     * @return The Method object corresponding to the method or null if there is no such method in the class.
     */
    public static Method getMethodForName(Class clazz, String name, Class parameters[]) {
        Method methods[] = clazz.getMethods();
        search: for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (m.getName().equals(name)) {
                Class p[] = m.getParameterTypes();
                if (p.length == parameters.length) {
                    for (int j = 0; j < p.length; j++) {
                        // Types match by class name, so int and Integer differ, while same-named
                        // classes from different loaders match.
                        if (!p[j].getName().equals(parameters[j].getName())) {
                            continue search;
                        }
                    }
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Get the "set" method for a specified property in a specified class.
     * @return The Method object corresponding to the method name or null if there is no such method in the class.
     */
    public static Method getSetMethodForName (Class clazz, String property) {
        return getMethodForName(clazz,"set" + capitalise(property));
    }

    /**
     * Get the "set" method for a specified property in a specified class name.
     * @return The Method object corresponding to the method name or null if there is no such method in the class.
     */
    public static Method getSetMethodForName (String clazz, String property) throws ClassNotFoundException {
        return getSetMethodForName(Class.forName(clazz),property);
    }

    /**
     * Get the "get" method for a specified property in a specified class.
     * @return The Method object corresponding to the method name or null if there is no such method in the class.
     */
    public static Method getGetMethodForName (Class clazz, String property) {
        return getMethodForName(clazz,"get" + capitalise(property));
    }

    /**
     * Get the "get" method for a specified property in a specified class name.
     * @return The Method object corresponding to the method name or null if there is no such method in the class.
     */
    public static Method getGetMethodForName (String clazz, String property) throws ClassNotFoundException {
        return getGetMethodForName(Class.forName(clazz),property);
    }

    /**
     * Get the class corresponding to a specified property in a specified class.
     * @return The Class object corresponding to the property name in the class.
     */
    public static Class getClassForProperty (Class clazz, String property)
        throws NoSuchFieldException {
        // Looks only at fields declared by this class, of any access. Inherited fields are not
        // found.
        return clazz.getDeclaredField(property).getType();
    }

    /**
     * Get the class corresponding to a specified property in a specified class, search superclasses also.
     * @return The Class object corresponding to the property name in the class.
     */
    public static Class getClassForPropertyRecursively (Class clazz, String property)
        throws NoSuchFieldException {
        Field f = null;
        Class c = clazz;
        // Walks up the superclasses until the chain ends. The first declaring class wins, so a
        // subclass field hides a superclass field of the same name.
        while (c != null) {
            f = null;
            try {
                f = c.getDeclaredField(property);
                return f.getType();
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        // Thrown without a message when no class in the chain declares the field.
        throw new NoSuchFieldException();
    }

    /**
     * Get a list of all the property names in a specified class that appear to be bean properties.
     * @return The List of bean properties (Strings).
     */
    public static List getPropertyNames (Class clazz) {
        List properties = new ArrayList();
        Field fields[] = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i].getName();
            // A field counts only if public set and get methods exist for its capitalised name,
            // and those methods may be inherited. A boolean "is" getter does not count.
            if ((getSetMethodForName(clazz,field) != null) 
                && (getGetMethodForName(clazz,field) != null)) {
                properties.add(field);
            }
        }
        return properties;
    }       

    /**
     * Get a list of all the property names in a specified class, and all its superclasses, that appear to be bean properties.
     * @return The List of bean properties (Strings).
     */
    public static List getAllPropertyNames (Class clazz) {
        List properties = new ArrayList();
        // Subclass names come first. A name declared in more than one class of the chain appears
        // once per class.
        while (clazz != null) {
            properties.addAll(getPropertyNames(clazz));
            clazz = clazz.getSuperclass();
        }
        return properties;
    }

    /**
     * Get a list of all the property names in a specified class that appear to be readable bean properties.
     * @return The List of bean properties (Strings).
     */
    public static List getReadablePropertyNames (Class clazz) {
        List properties = new ArrayList();
        Field fields[] = clazz.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i].getName();
            if (getGetMethodForName(clazz,field) != null) {
                properties.add(field);
            }
        }
        return properties;
    }       

    /**
     * Get a list of all the property names in a specified class, and all its superclasses, that appear to be readable bean properties.
     * @return The List of bean properties (Strings).
     */
    public static List getAllReadablePropertyNames (Class clazz) {
        List properties = new ArrayList();
        while (clazz != null) {
            properties.addAll(getReadablePropertyNames(clazz));
            clazz = clazz.getSuperclass();
        }
        return properties;
    }

    /**
     * Invoke the set method for a property in an object with a specified argument object.
     */
    public static void invokeSetMethodByName (Object object, String property, Object param) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // A missing setter leaves method null, so invoke throws NullPointerException.
        Method method = getSetMethodForName(object.getClass(),property);
        Object params[] = {param};
        method.invoke(object, params);
    }

    /**
     * Convert a string to a method's first argument, using the required type's static valueOf(String) method.
     */
    public static Object convertFromString (Class required, String actual) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // String targets are passed through unchanged. Any other type needs a public static
        // valueOf(String), looked up on the wrapper class for a primitive type, e.g.
        // Integer.valueOf("42") yields 42. Class names are compared, not
        // Class objects.
        if (!String.class.getName().equals(required.getName())) {
            Method method = getMethodForName(wrapperFor(required),"valueOf",new Class[]{String.class});
            Object params[] = {actual};
            // The target is null because valueOf is static.
            return method.invoke(null, params);
        } else {
            return actual;
        }
    }

    /**
     * Returns the wrapper class of a primitive type, such as Integer for int; any other class is
     * returned as it is.
     */
    public static Class wrapperFor(Class c) {
        if (c == Boolean.TYPE) return Boolean.class;
        if (c == Character.TYPE) return Character.class;
        if (c == Byte.TYPE) return Byte.class;
        if (c == Short.TYPE) return Short.class;
        if (c == Integer.TYPE) return Integer.class;
        if (c == Long.TYPE) return Long.class;
        if (c == Float.TYPE) return Float.class;
        if (c == Double.TYPE) return Double.class;
        return c;
    }

    /**
     * Invoke the set method for a property in an object with a string argument converted to the setter's parameter type.
     */
    public static void invokeSetMethodByName (Object object, String property, String param) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Method method = getSetMethodForName(object.getClass(),property);
        // Only the setter's first parameter type drives the conversion.
        Object params[] = {convertFromString(method.getParameterTypes()[0],param)};
        method.invoke(object, params);
    }

    /**
     * Invoke the get method for a property in an object.
     */
    public static Object invokeGetMethodByName (Object object, String property) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Method method = getGetMethodForName(object.getClass(),property);
        Object params[] = {};
        return method.invoke(object, params);
    }

}
