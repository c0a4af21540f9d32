package com.soltaren.impronto.obex;

import java.io.IOException;
import java.io.OutputStream;

final class BodyOutputStream extends OutputStream {
    BodyOutputStream(ImprontoOperation operation) {
        this.operation = operation;
        headers = operation.getHeadersToSend();
        // An empty BODY header is installed at once, so the packet writer treats this operation as
        // carrying a body from the start.
        headers.setHeader(ImprontoHeaderSet.BODY, new byte[0]);
    }
    
    public void write(int b) throws IOException {
        // The one-byte scratch array is reused so that writing a single byte does not allocate.
        single[0] = (byte)(b & 0xff);
        write(single);
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        OBEX.raiseIOExceptionIf(closed, "closed");
        headers.appendToBody(b, off, len);
    }

    boolean isClosed() {
        return closed;
    }
    
    public void flush() throws IOException {
        // Loops until the I/O thread has consumed every queued body byte. Each pass wakes that
        // thread and then waits for it to report progress. An interrupt is only printed, and the
        // loop checks the body again.
        synchronized(headers) {
            for(;;) {
                headers.notifyAll();
                // A missing BODY header or an empty body both mean nothing is left to send.
                if(headers.getHeader(ImprontoHeaderSet.BODY) == null ||
                        headers.getBodyLength() == 0)
                    break;
                try {
                    headers.wait();
                } catch(InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public synchronized void close() throws IOException {
        // The closing flag makes a repeated close skip the flush and END_OF_BODY steps. It still
        // waits for a client operation to finish.
        if(!closing)
            synchronized(headers) {
                closing = true;
                flush();
                // END_OF_BODY is queued only after the flush, so it follows every body byte
                // already written.
                headers.setHeader(ImprontoHeaderSet.END_OF_BODY, new byte[0]);
                closed = true;
                headers.notifyAll();
            }
        // For client operations, close blocks until the I/O thread exits, which means the final
        // response has been read or the exchange has failed.
        if(operation instanceof ClientOperation) {
            ClientOperation cop = (ClientOperation)operation;
            cop.waitComplete();
        }
    }

    private boolean closed = false;
    private boolean closing = false;
    private ImprontoOperation operation;
    private ImprontoHeaderSet headers;
    private byte[] single = new byte[1];
}
