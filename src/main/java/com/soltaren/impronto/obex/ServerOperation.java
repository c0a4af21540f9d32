/*
 * Server-side operation in which getResponseCode and abort both throw an IOException.
 * setRequestHeaders answers any challenge in the incoming headers. It fails with an authorization
 * error when Digest.processPeerResponse returns non-null, and only then stores the headers and
 * body.
 */
package com.soltaren.impronto.obex;

import java.io.IOException;

import javax.obex.Authenticator;

class ServerOperation extends ImprontoOperation {

    public int getResponseCode() throws IOException {
        throw new IOException();
    }

    public void abort() throws IOException {
        throw new IOException();
    }

    protected void setRequestHeaders(ImprontoHeaderSet headers) throws IOException {
        processChallengeHeaders(headers);
        OBEX.raiseIOExceptionIf(Digest.processPeerResponse(authenticator, headers) != null,
                                "authorization failure");
        setReceivedHeaders(headers);
    }

    ServerOperation(Authenticator authenticator) {
        super(authenticator);
    }
}
