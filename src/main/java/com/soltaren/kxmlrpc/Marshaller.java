package com.soltaren.kxmlrpc;

public interface Marshaller {

    /**
     *  Returns the class supported by this marshaller.
     *
     *  @return the class that is supported by this marshaller
     */
    public Class getSupportedClass();

    /**
     *  Object to Vector, float, Hashtable, String, Date...
     *  being returned
     */
    public Object marshall(Object instance) throws XmlRpcException;


    /**
     *  Vector, float, Hashtable, String, Date
     *  to Object
     */
    public Object unmarshall(Object instance) throws XmlRpcException;
}
