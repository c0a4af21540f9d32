/*
 * Serves a PUT exchange that may span several packets. Each packet's headers are fed to a
 * ServerOperation. The application's onPut starts on an OperationDispatcher thread once body data
 * first appears, while this thread keeps replying Continue and reading the next packet. On the
 * final packet, the response code comes from onPut. If no body was ever sent, onDelete supplies it
 * instead. An Abort packet is answered with Success, and a packet that yields no headers ends the
 * exchange with BadRequest. The operation is closed on every exit.
 */
package com.soltaren.impronto.obex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.obex.Operation;
import javax.obex.ServerRequestHandler;

final class PutRequest extends Request {

    // Methods
    void dispatch(ServerRequestHandler handler, OBEXConnectionState state) throws IOException {

    	ServerOperation op = new ServerOperation(state.getAuthenticator());
    	
        OperationDispatcher dispatcher = null;
        InputStream input = state.getInputStream();
        OutputStream output = state.getOutputStream();
        FragmentWriter writer = new FragmentWriter(state.getPeerMRU(), output);
        int responseCode;

        ImprontoHeaderSet rh;

        ImprontoHeaderSet sh = op.getHeadersToSend();
        
        rh = headers;
        
        try {
        	while (true) {
        	    
        		// Does this packet carry body data?
        		boolean body = (rh.getHeader(ImprontoHeaderSet.BODY) != null) || 
        					  (rh.getHeader(ImprontoHeaderSet.END_OF_BODY) != null);

        		// Update the operation's buffered request headers, including extracting body data
        		op.setRequestHeaders(rh);
        		
        		// If we have not yet started the application handler, do so now
        		if ((dispatcher == null) && (body)) {
        		    // The handler thread is started once only, on the first packet carrying body
        		    // data.
        		    dispatcher = new OperationDispatcher();
        		    dispatcher.start(new PutCommand(op), handler);
        		}
        		
        		// If we are done, then complete the exchange
        		if (complete) {
        			// A PUT that finishes without any body is handled as a delete, answered
        			// directly through onDelete.
        			if (dispatcher == null) {
        				RequestHeaderSet reply = new RequestHeaderSet();
        				responseCode = handler.onDelete(op.getReceivedHeaders(), reply);
        				op.sendHeaders(reply);
        			}
        			else {
        				try {
        					// validate replaces any code outside the known list with
        					// InternalServerError. An interrupted wait gives the same code.
        					responseCode = Response.validate(dispatcher.waitFor());
        				} catch (InterruptedException ex) {
        					responseCode = Response.InternalServerError;
        				}
        			}
        			
        			respond(responseCode, writer, handler, sh);
        			return;
        		}

        		// Request more data from client
        		synchronized (sh) {
        			respond(Response.Continue,	writer,	handler, sh);
        		}

        		// Read the client's next packet
        		Packet packet = Packet.readFrom(input);
        		// The abort packet's headers still reach the operation before the Success reply is
        		// sent and the exchange ends.
        		if (packet.getCode() == OBEX.Abort) {
        			op.setReceivedHeaders(new RequestHeaderSet(packet.getBytes()));
        			synchronized (sh) {
        				respond(Response.Success, writer, handler, sh);
        			}

        			complete = true;
        			return;
        		}

        		// Parse the next request packet
        		Request req = Request.process(packet);
        		// A null headers field comes from UnknownRequest, which is built for any opcode no
        		// other processor recognised.
        		if (req == null || req.headers == null) {
        			synchronized (sh) {
        				respond(Response.BadRequest, writer, handler, sh);
        			}
        			return;
        		}
        		rh = req.headers;
        		// A packet that parses as another request type mid-exchange is merged as a
        		// continuation, with complete set to false.
        		complete = (req instanceof PutRequest ?
        					((PutRequest)req).complete :
        						false);
        	}
        } finally {
        	op.close();
        }
    }

    // Constructors
    PutRequest(RequestHeaderSet headers, boolean last) {
        super(headers);
        // last is the final bit of the packet's opcode.
        complete = last;
    }

    // Members
    private boolean complete;

    // Inner Classes
    class PutCommand implements Command {

        // Methods
        public int execute(ServerRequestHandler handler) {
            return handler.onPut(operation);
        }

        // Constructors
        PutCommand(Operation operation) {
            this.operation = operation;
        }

        // Members
        private Operation operation;
    }
}
