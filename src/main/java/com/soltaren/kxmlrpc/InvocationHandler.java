package com.soltaren.kxmlrpc;

import java.util.Vector;

/**
 *  Handlers are associated with an object that can be called.  When an
 *  <CODE>RpcServer</CODE> receives a request for the target, it invokes
 *  the <CODE>handleInvocation</CODE> method, and packages the result in a
 *  response to the call.
 */

public interface InvocationHandler {
    /**
     *  Executes the target with the given method name and arguments.
     *
     *  @param method  method name to execute
     *  @param args  parameters to the target
     *  @return the result of the call.
     */
    public XmlRpcResponse handleInvocation(String method, Vector args)
        throws Throwable;
}
