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
            opCode |= 0x80;
            headersToSend.notifyAll();
        }
        return super.openInputStream();
    }
    
    public int getResponseCode() throws IOException {
        bodyInput.close();
        ended = true;
        waitComplete();
        return super.getResponseCode();
    }
    
    protected boolean isEnded() {
        return ended;
    }

    private boolean ended = false;
    private int opCode = 3;

    public void run() {
        Packet p;
        try {
            do {
                synchronized(headersToSend) {
                    if(aborted)
                        opCode = 255;
                    if(bodyOutput != null && !bodyOutput.isClosed())
                        try {
                            headersToSend.notifyAll();
                            headersToSend.wait();
                        } catch(InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    writer.write(opCode, headersToSend);   
                    p = Packet.readFrom(input);
                    setResponseHeaders(new ResponseHeaderSet(p));
                    headersToSend.notifyAll();
                }
            } while(p.getCode() == 144);
        } catch(IOException ex) {
            ex.printStackTrace();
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
