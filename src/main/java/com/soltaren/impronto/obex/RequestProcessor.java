package com.soltaren.impronto.obex;

/**
 * Factory base for requests. create returns the subclass's request when recognises accepts the
 * opcode, and null otherwise, so Request.process moves on to the next processor. By default, only
 * the exact opcode given to the constructor matches.
 */
abstract class RequestProcessor {

    // Methods
    Request create(int op, byte[] buf, boolean last) {
        if (recognises(op))
            return createRequest(buf, last);
        else
            return null;
    }
    
    abstract Request createRequest(byte[] buf, boolean last);

    boolean recognises(int op) {
        return (op == this.op);
    }

    // Constructors
    RequestProcessor(int op) {
        this.op = op;
    }

    // Members
    private int op;
}
