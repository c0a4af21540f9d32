/*
 * Lists OBEX response codes and checks codes returned by application handlers. validate passes
 * through any code in the list and maps every other value to InternalServerError. Continue is not
 * in the list, so a handler result of 0x90 is replaced as well. Every code here has the 0x80 bit
 * set.
 */
package com.soltaren.impronto.obex;

final class Response {

    // Response codes
    private static boolean isValidCode(int c) {
        // Membership test over every listed response constant except Continue and InvalidResponse.
        return ((c == Success) || 
                (c == Created) ||
                (c == Accepted) ||
                (c == NonAuthoritativeInformation) ||
                (c == NoContent) ||
                (c == ResetContent) ||
                (c == PartialContent) ||
                (c == MultipleChoices) ||
                (c == MovedPermanently) ||
                (c == MovedTemporarily) ||
                (c == SeeOther) ||
                (c == NotModified) ||
                (c == UseProxy) ||
                (c == BadRequest) ||
                (c == Unauthorized) ||
                (c == PaymentRequired) ||
                (c == Forbidden) ||
                (c == NotFound) ||
                (c == MethodNotAllowed) ||
                (c == NotAcceptable) ||
                (c == ProxyAuthenticationRequired) ||
                (c == RequestTimeout) ||
                (c == Conflict) ||
                (c == Gone) ||
                (c == LengthRequired) ||
                (c == PreconditionFailed) ||
                (c == RequestedEntityTooLarge) ||
                (c == RequestURLTooLarge) ||
                (c == UnsupportedMediaType) ||
                (c == InternalServerError) ||
                (c == NotImplemented) ||
                (c == BadGateway) ||
                (c == ServiceUnavailable) ||
                (c == GatewayTimeout) ||
                (c == HTTPVersionNotSupported) ||
                (c == DatabaseFull) ||
                (c == DatabaseLocked));
    }

    static int validate(int c) {
        // Traced: validate(0xA0) returns 0xA0. validate(0x90) returns 0xD0. validate(0x42) returns
        // 0xD0.
        return (isValidCode(c) ? c : InternalServerError);
    }

    /**
     * Same value as OBEX.Continue. The server sends it between packets of a multi-packet request.
     */
    static final int Continue = 0x90;
    static final int Success = 0xA0;
    static final int Created = 0xA1;
    static final int Accepted = 0xA2;
    static final int NonAuthoritativeInformation = 0xA3;
    static final int NoContent = 0xA4;
    static final int ResetContent = 0xA5;
    static final int PartialContent = 0xA6;
    static final int MultipleChoices = 0xB0;
    static final int MovedPermanently = 0xB1;
    static final int MovedTemporarily = 0xB2;
    static final int SeeOther = 0xB3;
    static final int NotModified = 0xB4;
    static final int UseProxy = 0xB5;
    static final int BadRequest = 0xC0;
    static final int Unauthorized = 0xC1;
    static final int PaymentRequired = 0xC2;
    static final int Forbidden = 0xC3;
    static final int NotFound = 0xC4;
    static final int MethodNotAllowed = 0xC5;
    static final int NotAcceptable = 0xC6;
    static final int ProxyAuthenticationRequired = 0xC7;
    static final int RequestTimeout = 0xC8;
    static final int Conflict = 0xC9;
    static final int Gone = 0xCA;
    static final int LengthRequired = 0xCB;
    static final int PreconditionFailed = 0xCC;
    static final int RequestedEntityTooLarge = 0xCD;
    static final int RequestURLTooLarge = 0xCE;
    static final int UnsupportedMediaType = 0xCF;
    static final int InternalServerError = 0xD0;
    static final int NotImplemented = 0xD1;
    static final int BadGateway = 0xD2;
    static final int ServiceUnavailable = 0xD3;
    static final int GatewayTimeout = 0xD4;
    static final int HTTPVersionNotSupported = 0xD5;
    static final int DatabaseFull = 0xE0;
    static final int DatabaseLocked = 0xE1;

    /**
     * Not a valid opcode byte. When a packet carries this code, Request.process returns null
     * without asking any processor.
     */
    static final int InvalidResponse = -1;
}
