package com.soltaren.impronto.obex;

import java.io.IOException;

/**
 * Client side of a PUT exchange. The I/O thread holds the header-set monitor and wakes whenever
 * headers are queued or the operation ends or closes. Each wake sends one PUT packet and reads one
 * reply. The packet sent once nothing remains and the operation has ended gets the Final bit, and
 * its reply ends the loop.
 */
final class ClientPutOperation extends ClientOperation {
    ClientPutOperation(ImprontoOBEXConnection connection, OBEXConnectionState state,
            ImprontoHeaderSet headers) throws IOException {
        super(connection, state, headers);
        start();
    }

    public int getResponseCode() throws IOException {
        // Marking the operation ended lets the I/O thread send the final packet once the queue is
        // empty.
        ended = true;
        // With no open body stream, just wait for the thread. Otherwise closing the stream flushes
        // the body, queues END_OF_BODY and joins the thread.
        if(bodyOutput == null || bodyOutput.isClosed()) {
            waitComplete();
        } else
            bodyOutput.close();
        return super.getResponseCode();
    }
    
    public boolean isEnded() {
        return ended || bodyOutput != null && bodyOutput.isClosed();
    }

    private boolean ended = false;

    public void run() {
        try {
            synchronized(headersToSend) {
                int code = OBEX.Put;
                for(;;) {
                    // Sleeps only while the operation is still open and unfinished with nothing
                    // queued. wait releases the monitor so writers can add headers.
                    while(!isClosed() && !isEnded() &&
                            headersToSend.isEmpty())
                        try {
                            headersToSend.wait();
                        } catch(InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    if(aborted) {
                        code = OBEX.Abort;
                        headersToSend.clear();
                    } else if((isClosed() || isEnded()) &&
                            headersToSend.isEmpty())
                        code |= OBEX.Final;
                    writer.write(code, headersToSend);
                    Packet p = Packet.readFrom(input);
                    setResponseHeaders(new ResponseHeaderSet(p));
                    headersToSend.notifyAll();
                    // The loop ends after the reply to the final packet has been stored.
                    if((code & OBEX.Final) != 0)
                        break;
                }
            }
        } catch(IOException ex) {
            ex.printStackTrace();
            // The catch runs after the monitor has been released. Closing from this thread does
            // not self-join because waitComplete skips the current thread.
            headersToSend.clear();
            try {
                close();
            } catch(IOException ex2) {}
        }
    }
}
