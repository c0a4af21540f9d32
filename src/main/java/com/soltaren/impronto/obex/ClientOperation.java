/*
 * Shared base for client GET and PUT. The constructor takes the authenticator, streams and peer
 * MRU from the connection state and builds a FragmentWriter sized to that MRU. Each subclass runs
 * its request/response loop on a private thread started by start(). Callers use waitComplete,
 * close and getResponseCode to synchronise with that thread, and setResponseHeaders checks
 * authentication on every reply.
 */
package com.soltaren.impronto.obex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.obex.HeaderSet;

abstract class ClientOperation extends ImprontoOperation implements Runnable {
    ClientOperation(ImprontoOBEXConnection connection, OBEXConnectionState state,
            ImprontoHeaderSet headers) throws IOException {
        super(state.getAuthenticator());
        this.connection = connection;
        // The initial headers are queued before the streams and writer exist. This call goes
        // through the overridable sendHeaders, which checks isEnded first.
        sendHeaders(headers);
        this.input = state.getInputStream();
        this.output = state.getOutputStream();
        // Packets are limited by the peer's MRU, not the local one.
        this.writer = new FragmentWriter(state.getPeerMRU(), output);
    }
    
    public void sendHeaders(HeaderSet headers) throws IOException {
        OBEX.raiseIOExceptionIf(isEnded(), "operation ended");
        super.sendHeaders(headers);
    }

    protected abstract boolean isEnded();
    
    public int getResponseCode() throws IOException {
        OBEX.raiseIOExceptionIf(isClosed(), "operation closed");
        synchronized(headersToSend) {
            // Wakes an I/O thread waiting for headers so it can send and fetch the reply that
            // supplies the code.
            headersToSend.notifyAll();
        }
        return getHeadersReceived().getResponseCode();
    }
    
    public void abort() throws IOException {
        OBEX.raiseIOExceptionIf(isClosed(), "operation closed");
        OBEX.raiseIOExceptionIf(isEnded(), "operation ended");
        // Pending headers are dropped, so the Abort packet carries nothing queued for the aborted
        // request.
        headersToSend.clear();
        aborted = true;
        close();
    }
    
    public void close() throws IOException {
        super.close();
        waitComplete();
        connection.closeOperation();
    }

    void waitComplete() {
        // The thread reference is read under the lock, but the join happens outside it. Holding
        // the monitor while joining would block the synchronized start path for the whole wait.
        Thread t;
        synchronized(this) {
            t = iothread;
        }
        if(t != null) {
            // Joining from the I/O thread itself would wait forever, so that case skips the join.
            // This lets run() call close() on errors.
            if(t.isAlive() && t != Thread.currentThread())
                try {
                    t.join();
                } catch(InterruptedException ex) {
                    ex.printStackTrace();
                }
            synchronized(this) {
                // The field is cleared only if it still names the joined thread, so a thread
                // started meanwhile is kept.
                if(iothread == t)
                    iothread = null;
            }
        }
    }

    protected void start() {
        iothread = new Thread(this);
        iothread.start();
    }

    protected void setResponseHeaders(ImprontoHeaderSet headers) 
            throws IOException {
        // An Unauthorized reply must be answerable with the local credentials, or the operation
        // fails.
        int code = headers.getResponseCode();
        OBEX.raiseIOExceptionIf(code == Response.Unauthorized &&
                !processChallengeHeaders(headers), "authorization failure");
        // A non-null result means the peer included a digest response that could not be verified.
        OBEX.raiseIOExceptionIf(Digest.processPeerResponse(authenticator,
                headers) != null, "authorization failure");
        setReceivedHeaders(headers);
        ((ResponseHeaderSet)getHeadersReceived()).setResponseCode(code);
    }

    public abstract void run();

    protected FragmentWriter writer;
    protected boolean aborted = false;
    
    protected InputStream input;
    protected OutputStream output;

    private Thread iothread;
    private ImprontoOBEXConnection connection;
}
