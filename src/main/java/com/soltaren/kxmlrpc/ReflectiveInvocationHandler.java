package com.soltaren.kxmlrpc;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  This handler simply invokes a callee with the parameters at hand.
 */
public class ReflectiveInvocationHandler implements InvocationHandler {

    Object target;
    Class  targetClass;

    /* 
     *  If we're listing RPC methods, what should the API prefix be?
     *  For XML-RPC it should reflect some namespace organization
     *  (virtual providers, or alternatively, packages used to
     *  organize other classes)
     */
    String targetName = null;

    /**
     *  Construct an invocation handler for calling static methods.
     */
    public ReflectiveInvocationHandler(Class clazz)
    {
        if (clazz == null)
            throw new NullPointerException();

        target = null;
        targetClass = clazz;
    }


    /**
     *  Constructs an invocation handler for calling instance methods,
     *  or the constructor.
     */
    public ReflectiveInvocationHandler(Object supplied)
    {
        if (supplied == null)
            throw new NullPointerException();

        target = supplied;
        targetClass = supplied.getClass();
    }


    /**
     * Specifies the name to use when reporting on the "API"
     * supported using this handler.
     */
    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }


    /*
     *  Returns target ... or null if this was constructed
     *  as a "static" version.
     */
    public Object getTarget()
    {
        return target;
    }


    /**
     *  Returns the class representing the target.
     */
    public Class getTargetClass()
    {
        return targetClass;
    }

    /**
     *  Implements <CODE>handleInvocation()</CODE> method of the
     *  <CODE>InvocationHandler</CODE> interface.
     *
     *  @param method  method name to execute
     *  @param args parameters to the target
     *
     *  @return the result of the call.
     */
    public XmlRpcResponse handleInvocation(String method, Vector args)
    throws Throwable
    {
        try {
                return invokeDirect(method, args);
        } catch (NoSuchMethodException ex) {
            return invokeUnmarshall(method, args);
        }
    }

    /**
     * Finds and executes the method specified, with the specified parameters.  
     *
     * @param methodName method name to execute
     * @param args parameters to execute with
     * @return result of the call to the method with the specified name and args
     */    
    XmlRpcResponse invokeDirect(String methodName, Vector args)
        throws Throwable
    {
        Method method = null;
        Constructor ctor = null;


        try {
            // find the method
            int sz = args.size();
            Class[] types = new Class[sz];
            for (int i = 0; i < sz; i++) {
                Object param = args.elementAt(i);
                if(param instanceof Integer) {
                    types[i] = Integer.TYPE;
                } else if(param instanceof Boolean) {
                    types[i] = Boolean.TYPE;
                } else if(param == null) {
                    types[i] = null;
                } else {
                    types[i] = param.getClass();
                }
            }

            Object ret;

            try {

                // NOTE, we are not handling converting the method
                // argument types from Java primitive types to Java Object
                // types.Thus if the argument to an RPC function is a
                // boolean and no boolean parameter method exists, but a
                // Boolean parameter type method does exist, we will not
                // match the two.  However we are not that smart....
                if (getTarget() == null) {
                    method = getTargetClass().getMethod(methodName, types);
                } else {
                    method = getTarget().getClass().getMethod(methodName, types);
                }
                if (!Modifier.isStatic(method.getModifiers())
                    && getTarget() == null)
                    throw new NoSuchMethodException(methodName);

                // invoke it...
                ret = method.invoke(target, args.toArray());
                if (method.getReturnType().equals(Void.TYPE))
                    ret = new Boolean(true);

            } catch (NoSuchMethodException ex) {
                // "method" must be the class name...

                if (!methodName.equals(
                        stripPackage(getTargetClass().getName()))) {

                    // ... with a matching constructor
                    throw new NoSuchMethodException(methodName);
                }

                // invoke it
                ctor = getTargetClass().getConstructor(types);
                ret = ctor.newInstance(args.toArray());
            }

            return new XmlRpcResponse(ret);
        } catch (InvocationTargetException ex) {
            // Unwrap the exception wrapper
            throw ex.getTargetException();
        }
    }

    /**
     *  Invokes the specified RPC call on this object.
     *  @param rpcMethodName name of the RPC method
     *  @param rpcArgs parameters to the RPC method
     *  @return the result of the method invocation
     *  @exception XmlRpcException if the RPC method invocation fails
     */
    public XmlRpcResponse invokeUnmarshall(
        String rpcMethodName, Vector rpcArgs)
        throws Throwable 
    {
        Method method = null;
        Constructor ctor = null;
        Class[] rpcArgTypes = new Class[rpcArgs.size()];

        for(int i = 0; i < rpcArgTypes.length; i++) {
            Object arg = rpcArgs.elementAt(i);
            if(arg == null) {
                rpcArgTypes[i] = null;
            } else {
                rpcArgTypes[i] = rpcArgs.elementAt(i).getClass();
            }
        }

        Method[] methods = getTargetClass().getMethods();
        Constructor[] ctors = getTargetClass().getConstructors();

        // Find a method that's compatible with the arguments we have
        // NOTE: Might need to do something a little stronger in the
        // way we match a method.  This could involve encoding the RPC
        // arguments is an XML-RPC and then looking for a method that
        // can be decoded from that XML-RPC
        for (int i = 0; i < methods.length; i++) {
            if (!Modifier.isStatic(methods[i].getModifiers())
                    && getTarget() == null) {
                continue;
            }
            if (isCompatibleMethod(
                    methods[i].getName(), methods[i].getParameterTypes(),
                    rpcMethodName, rpcArgTypes)) {
                if (method != null)
                    throw new XmlRpcException(
                        "multiple methods match parameters");
                method = methods[i];
            }
        }
                    
        // try them too
        for (int i = 0; method == null && i < ctors.length; i++) {
            String name = stripPackage(ctors[i].getName());
            if (isCompatibleMethod(
                    name, ctors[i].getParameterTypes(),
                    rpcMethodName, rpcArgTypes)) {
                if (ctor != null)
                    throw new XmlRpcException(
                        "multiple constructors match parameters");
                ctor = ctors[i];
            }
        }

        if (method == null && ctor == null)
            throw new NoSuchMethodException(rpcMethodName);

        Class[] paramTypes;

        if (method != null)
            paramTypes = method.getParameterTypes();
        else
            paramTypes = ctor.getParameterTypes();

        for (int i = 0; i < paramTypes.length; i++) {
            if (!isCompatibleArgument(paramTypes[i], rpcArgTypes[i])) {
                Object arg = rpcArgs.elementAt(i);
                if (arg != null) {
                    arg = XmlRpc.findMarshaller(paramTypes[i]).unmarshall(arg);
                }
                rpcArgs.setElementAt(arg, i);
            }
        }
        
        // now invoke it ...
        try {
            Object ret;

            if (method != null) {
                ret = method.invoke(getTarget(), rpcArgs.toArray());
                if (method.getReturnType().equals(Void.TYPE))
                    ret = new Boolean(true);
            } else {
                ret = ctor.newInstance(rpcArgs.toArray());
            }
            return new XmlRpcResponse(ret);
        } catch (InvocationTargetException ex) {
            // "ex" was a wrapper...
            throw ex.getTargetException();
        }
    }

    /**
     *  Checks whether an input parameter of the given "parameterType" is
     *  compatible with an argument of the given "argType".
     *  @param parameterType the declared parameter type
     *  @param argType the type of the argument, or null for a null argument
     *  @return true if the the parameter can be handled by the argument
     */
    boolean isCompatibleArgument(
            Class parameterType, Class argType)
    {
        if(argType == null)
            return true;
        if(parameterType.isAssignableFrom(argType))
            return true;
        // only Boolean and Integer arguments match their primitive types
        if(parameterType.equals(Boolean.TYPE) &&
           argType.equals(Boolean.class))
            return true;
        if(parameterType.equals(Integer.TYPE) &&
           argType.equals(Integer.class))
            return true;
        return false;
    }

    /**
     *  Checks whether the named method with the given parameter types can
     *  be invoked with the given RPC method name and argument types.
     *
     *  @param methodName the name of the method
     *  @param parameterTypes the parameter types of the method
     *  @param rpcMethodName the name of the RPC method
     *  @param rpcArgTypes the types of the RPC arguments
     *  @return <CODE>true</CODE> if method can be executed, otherwise false
     */
    boolean isCompatibleMethod(
        String methodName, Class[] parameterTypes,
        String rpcMethodName, Class[] rpcArgTypes)
    {

        if (!methodName.equals(rpcMethodName))
            return false;
        if (parameterTypes.length != rpcArgTypes.length)
            return false;
        for (int i = 0; i < parameterTypes.length; i++) {

            Class ptype = parameterTypes[i];
            Class atype = rpcArgTypes[i];
        
            if(isCompatibleArgument(ptype, atype))
                continue;
            // if there's a marshaller for the parameter type
            // assume it'll eat whatever was passed.

            if (XmlRpc.findMarshaller(ptype) != null)
                continue;
            return false;
        }
        return true;
    }

    private String stripPackage(String clazzName) {
        if (clazzName.indexOf('.') == -1)
            return clazzName;
        return clazzName.substring(clazzName.lastIndexOf('.') + 1);
    }


    /** 
     *  Used for "list methods" RPC request -- returns a list
     *  of methods that can be called on this handler.
     */
    public Vector listMethods() {
        Vector v = new Vector();
        Class clazz = getTargetClass();
        Method methods [] = clazz.getDeclaredMethods();


        // XML-RPC names include slashes (providers map to namespaces)
        String prefix = targetName;
        if(prefix == null)
            prefix= clazz.getName().replace('.', '/');

        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            String name = prefix + "." + m.getName();
            int mods = m.getModifiers();

            // Ignore non-public methods.
            // also ignore non-"static" methods when no target name is set

            if (!Modifier.isPublic(mods))
                continue;
            if (targetName == null && !Modifier.isStatic(mods))
                continue;

            // ... overloaded names are uniqued.
            boolean seen = false;
            Enumeration e = v.elements();
            while (e.hasMoreElements()) {
                if (name.equals(e.nextElement())) {
                    seen = true;
                    break;
                }
            }

            // ... report the (uniqued) name.
            if (!seen)
                v.addElement(name);
        }
        return v;
    }


    /**
     *  Helper for <CODE>system.methodSignature</CODE> -- returns vector of
     *  method signature(s) for the named method.  These are vectors with 
     *  return type followed by zero or more argument types, using the string 
     *  types specified by the XML-RPC specification http://www.xmlrpc.com/spec.
     */
    public Vector methodSignature(String method)
    {
        Vector sigs = new Vector();
        Class clazz = getTargetClass();
        Method methods[] = clazz.getDeclaredMethods();

    // XML-RPC names include slashes (providers map to namespaces)
        String prefix = targetName;
        if(prefix == null)
            prefix= clazz.getName().replace('.', '/');
        
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            String name = prefix + "." + m.getName();

            // ignore methods that aren't externally usable
            if (!Modifier.isPublic(m.getModifiers()))
                continue;

            // ... is this the named one?
            if (!name.equals(method))
                continue;

            Vector mv = new Vector();

        // ... report return type/args
            mv.add(mapType(m.getReturnType()));

        Class params[] = m.getParameterTypes();
            for (int p = 0; p < params.length; p++)
                mv.add(mapType(params[p]));
        sigs.add(mv);
        }

        return sigs;
    }


    /**
     *  Helper for <CODE>system.methodHelp</CODE> -- returns a description
     *  of the specified method; always empty here.
     */
    public String methodHelp(String method)
    {
        return "";
    }

    // maps from Java class names to XML-RPC type names
    private String mapType(Class clazz)
    {
        if (clazz.equals(String.class))
            return "string";

        if (XmlRpc.findMarshaller(clazz) != null)
            return "struct";

        if (clazz.isArray())
            return "array";

        if (clazz.isPrimitive())
            return clazz.getName();
                                                                                            
        // can't handle
        return "struct";
    }
}
