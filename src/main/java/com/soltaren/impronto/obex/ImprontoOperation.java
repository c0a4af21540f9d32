/*
 * Buffers headers and body data in both directions between the protocol thread and the
 * application. The protocol side passes each received packet's headers to setReceivedHeaders. That
 * method strips BODY and END_OF_BODY into the body input pipe and merges the remaining headers
 * into one received set. On the application side, getReceivedHeaders blocks until the first set
 * arrives. Headers given to sendHeaders, and digest responses from processChallengeHeaders, are
 * merged into headersToSend under that object's lock, which the request code holds while writing
 * replies. close closes both body streams and wakes any thread waiting on headersToSend.
 */
package com.soltaren.impronto.obex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.obex.Authenticator;
import javax.obex.HeaderSet;
import javax.obex.Operation;

/** Base class for OBEX operations. */
abstract class ImprontoOperation implements Operation {

    public abstract int getResponseCode() throws IOException;

    public String getEncoding() {
        return null;
    }

    public long getLength() {
        try {
            // Blocks until the first headers arrive. Returns -1 when LENGTH is absent, and also
            // when the operation is closed, because the IOException is caught.
            Long len = (Long)getReceivedHeaders().getHeader(ImprontoHeaderSet.LENGTH);
            if (len != null)
                return len.longValue();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return -1;
    }

    public String getType() {
        try {
            // Returns null when TYPE is absent or the operation is closed.
            return (String)getReceivedHeaders().getHeader(ImprontoHeaderSet.TYPE);
        } catch (IOException ex) {
            return null;
        }
    }

    HeaderSet getHeadersReceived() {
        synchronized (receiveLock) {
            // Loops until setReceivedHeaders stores the first header set. Interrupts are caught
            // and ignored, so interruption does not end the wait.
            while (receivedHeaders == null)
                try {
                    receiveLock.wait();
                } catch (InterruptedException ex) {}
        }

        return (HeaderSet)receivedHeaders;
    }
    
    public HeaderSet getReceivedHeaders() throws IOException {
        OBEX.raiseIOExceptionIf(isClosed(), "operation closed");
        return getHeadersReceived();
    }
    
    public void sendHeaders(HeaderSet headers) throws IOException {
        OBEX.raiseIOExceptionIf(isClosed(), "operation closed");
        OBEX.raiseNullPointerException(headers);
        // Only ImprontoHeaderSet instances are accepted, because append needs that type.
        OBEX.raiseIllegalArgumentExceptionIf(!(headers instanceof ImprontoHeaderSet));
        
        // Merging under the headersToSend lock keeps this from interleaving with a reply being
        // written from the same set.
        synchronized (headersToSend) {
            headersToSend.append((ImprontoHeaderSet)headers);
            headersToSend.notifyAll();
        }
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }
    
    public OutputStream openOutputStream() throws IOException {
        OBEX.raiseIOExceptionIf(isClosed(), "operation closed");
        // Created on the first call; later calls return the same stream.
        if (bodyOutput == null)
            bodyOutput = new BodyOutputStream(this);

        return bodyOutput;
    }
    
    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }
    
    public InputStream openInputStream() throws IOException {
        OBEX.raiseIOExceptionIf(isClosed(), "operation closed");
        // Returns the single pipe created with the operation, which setReceivedHeaders fills.
        return (InputStream)bodyInput;
    }
    
    public abstract void abort() throws IOException;
    
    public synchronized void close() throws IOException {
        if (bodyOutput != null && !bodyOutput.isClosed())
            bodyOutput.close();
        if (bodyInput != null && !bodyInput.isClosed())
            bodyInput.close();
        closed = true;
        // Notifies under the headersToSend lock, after closed is set, so a thread waiting on that
        // object wakes and sees the operation closed.
        synchronized (headersToSend) {
            headersToSend.notifyAll();
        }
    }
    
    boolean isClosed() {
        return closed;
    }

    protected void setReceivedHeaders(ImprontoHeaderSet headers) throws IOException {
        // Body headers are removed so the received header set holds only non-body headers, and the
        // body bytes go to the pipe instead.
        byte[] body = (byte[])headers.remove(ImprontoHeaderSet.BODY);
        byte[] endbody = (byte[])headers.remove(ImprontoHeaderSet.END_OF_BODY);
        boolean eob = endbody != null;

        synchronized (receiveLock) {
            // The first set becomes receivedHeaders and wakes getHeadersReceived. Later sets are
            // merged into it.
            if (receivedHeaders == null) {
                receivedHeaders = headers;
                receiveLock.notify();
            }
            else
                receivedHeaders.append(headers);
        }

        // BODY bytes are appended before END_OF_BODY bytes, and the pipe is closed only after the
        // end chunk, so readers get the data in packet order.
        bodyInput.append(body);

        if (eob) {
            bodyInput.append(endbody);
            bodyInput.closePipe();
        }
    }

    protected boolean processChallengeHeaders(ImprontoHeaderSet headers) throws IOException {
        // A non-null result means the headers held a challenge. The challenge is then removed from
        // the received headers, and the answer is queued in headersToSend to go out with the next
        // reply. Returns whether an answer was queued.
        byte[] challengeResponse = Digest.processChallenge(authenticator, headers);
        if (challengeResponse != null) {
            headers.remove(ImprontoHeaderSet.AUTHENTICATE_CHALLENGE);
            synchronized (headersToSend) {
                headersToSend.setHeader(ImprontoHeaderSet.AUTHENTICATE_RESPONSE,
                                        challengeResponse);
                headersToSend.notifyAll();
            }

            return true;
        }
        else
            return false;
    }

    ImprontoHeaderSet getHeadersToSend() {
        return headersToSend;
    }

    // Constructors

    ImprontoOperation(Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    // Members
    private boolean closed = false;
    private ImprontoHeaderSet receivedHeaders;
    private Object receiveLock = new Object();
    /**
     * Also serves as the lock and wait object for outgoing headers.
     */
    ImprontoHeaderSet headersToSend = new RequestHeaderSet();
    BodyInputStream bodyInput = new BodyInputStream();
    BodyOutputStream bodyOutput;
    Authenticator authenticator;
}
