/*
 * Client side of a GET exchange. The constructor starts the I/O thread, which sends the queued
 * headers and reads one response per round until the peer stops answering Continue. Opening the
 * input stream turns the request into a final GET, and getResponseCode ends the exchange and joins
 * the thread before reading the code. All hand-offs go through the headersToSend monitor.
 */
package com.soltaren.impronto.obex;

import java.io.IOException;
import java.io.InputStream;

final class ClientGetOperation extends ClientOperation {
    ClientGetOperation(ImprontoOBEXConnection connection, OBEXConnectionState state,
            ImprontoHeaderSet headers) throws IOException {
        super(connection, state, headers);
        start();
    }

    public InputStream openInputStream() throws IOException {
        synchronized(headersToSend) {
            // Adding the Final bit makes every later request packet a final GET. The notify wakes
            // an I/O thread that may be waiting on queued headers.
            opCode |= OBEX.Final;
            headersToSend.notifyAll();
        }
        return super.openInputStream();
    }
    
    public int getResponseCode() throws IOException {
        // The body input is closed and the operation marked ended before joining the I/O thread.
        // Only after that does the response code reflect the last packet.
        bodyInput.close();
        ended = true;
        waitComplete();
        return super.getResponseCode();
    }
    
    protected boolean isEnded() {
        return ended;
    }

    private boolean ended = false;
    private int opCode = OBEX.Get;

    public void run() {
        Packet p;
        try {
            do {
                synchronized(headersToSend) {
                    // After abort, the next packet uses the Abort opcode instead of GET.
                    if(aborted)
                        opCode = OBEX.Abort;
                    // While a body output stream is still open, wait for the writer to queue more
                    // data before sending the next request.
                    if(bodyOutput != null && !bodyOutput.isClosed())
                        try {
                            headersToSend.notifyAll();
                            headersToSend.wait();
                        } catch(InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    // Each round sends whatever headers are queued, reads exactly one reply
                    // packet, and stores its headers, all under the same lock.
                    writer.write(opCode, headersToSend);   
                    p = Packet.readFrom(input);
                    setResponseHeaders(new ResponseHeaderSet(p));
                    headersToSend.notifyAll();
                }
            } while(p.getCode() == Response.Continue);
        } catch(IOException ex) {
            ex.printStackTrace();
            // On a transport error the queued headers are discarded, the operation is closed, and
            // any thread blocked on the header set is woken.
            synchronized(headersToSend) {
                headersToSend.clear();
                try {
                    super.close();
                } catch(IOException ex2) {}
                headersToSend.notifyAll();
            }
        }
    }
}
