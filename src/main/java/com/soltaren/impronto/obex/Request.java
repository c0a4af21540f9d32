/*
 * Base for server-side requests. process asks each registered processor in order and returns the
 * first request created. The last processor accepts every opcode, so any code other than
 * InvalidResponse yields a request. Subclasses implement dispatch. respond adds the handler's
 * connection ID, when one is set, before writing the reply.
 */
package com.soltaren.impronto.obex;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.obex.ServerRequestHandler;

abstract class Request {

    public static Request process(Packet packet) {
        
        int code = packet.getCode();

    	if (code != Response.InvalidResponse) {
	        // The final bit is passed on to processors as the last-packet flag.
	        boolean finalbit = ((code & OBEX.Final) != 0);
	        byte[] bytes = packet.getBytes();
	        Request request;
	        
	        for (Enumeration e = processors.elements(); e.hasMoreElements(); ) {
	            RequestProcessor processor = (RequestProcessor)e.nextElement();
	            request = processor.create(code, bytes, finalbit);
	            if (request != null)
	                return request;
	        }
    	}
        
        return null;
    }

    abstract void dispatch(ServerRequestHandler handler, OBEXConnectionState state)
        throws IOException;
    
    void respond(int opCode, FragmentWriter writer,	ServerRequestHandler handler, ImprontoHeaderSet headers)
    	throws IOException {    		                     
    	
        long connectionID = handler.getConnectionID();

        if (connectionID != OBEX.InvalidConnectionID)
            headers.setHeader(ImprontoHeaderSet.CONNECTION_ID, new Long(connectionID));

        writer.write(opCode, headers);
    }
    
    Request(RequestHeaderSet headers) {
        this.headers = headers;
    }

    /**
     * Order matters: UnknownRequestProcessor recognises every opcode, so anything added after it
     * is never consulted.
     */
    static Vector processors = new Vector();
    static {
        processors.addElement(new PutRequestProcessor());
        processors.addElement(new GetRequestProcessor());
        processors.addElement(new ConnectRequestProcessor());
        processors.addElement(new DisconnectRequestProcessor());
        processors.addElement(new SetPathRequestProcessor());
        processors.addElement(new UnknownRequestProcessor());
    }

    RequestHeaderSet headers;
}
