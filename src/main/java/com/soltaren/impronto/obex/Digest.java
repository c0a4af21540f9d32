/*
 * OBEX digest authentication. Challenge builds or parses a challenge with a nonce, options and
 * realm, and Response builds or parses an answer whose digest is MD5 over the nonce, a colon and
 * the password. The static helpers decide the outcome of an exchange. For processPeerResponse and
 * its wrappers, a null or false result means nothing was wrong and a Response object means
 * verification failed.
 */
package com.soltaren.impronto.obex;

import com.soltaren.impronto.util.TagValue;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import javax.obex.Authenticator;
import javax.obex.PasswordAuthentication;
import javax.obex.ServerRequestHandler;

import org.bouncycastle.crypto.digests.MD5Digest;

final class Digest {
    static boolean processChallenge(Authenticator authenticator, 
            ImprontoHeaderSet in, ImprontoHeaderSet out) {
        // Returns true only when a challenge was present and the authenticator supplied
        // credentials. The answer is then added to out.
        byte[] response = processChallenge(authenticator, in);
        if(response != null) {
            out.setHeader(ImprontoHeaderSet.AUTHENTICATE_RESPONSE, response);
            return true;
        }
        return false;
    }

    static byte[] processChallenge(Authenticator authenticator, ImprontoHeaderSet in) {
        if(authenticator == null)
            return null;
        byte[] header = (byte[])in.getHeader(ImprontoHeaderSet.AUTHENTICATE_CHALLENGE);
        if(header == null)
            return null;
        Challenge c = new Challenge(header);
        PasswordAuthentication p = c.dispatch(authenticator);
        // A null from the authenticator means the challenge is declined, and no response header is
        // produced.
        if(p == null)
            return null;
        Response r = new Response(c, p);
        return r.toByteArray();
    }
    
    static boolean processServerResponse(Authenticator authenticator,
            ImprontoHeaderSet in) {
        // True means a response header was present but could not be verified.
        return processPeerResponse(authenticator, in) != null;
    }
    
    static boolean processClientResponse(Authenticator authenticator,
            ImprontoHeaderSet in, ServerRequestHandler handler) {
        Response response = processPeerResponse(authenticator, in);
        // On a failed check the handler is told which user name was offered before the connect is
        // refused.
        if(response != null) {
            handler.onAuthenticationFailure(response.getUserName());
            return false;
        }
        return true;
    }
    
    static Response processPeerResponse(Authenticator authenticator,
            ImprontoHeaderSet in) {
        // Returns null when no response header exists. Otherwise the parsed response is returned
        // when there is no authenticator, no password for the user, or a digest mismatch, and null
        // when all 16 computed bytes match.
        byte[] header = (byte[])in.getHeader(
                ImprontoHeaderSet.AUTHENTICATE_RESPONSE);
        Response r;
        if(header == null)
            return null;
        r = new Response(header);
        if(authenticator == null || !r.dispatch(authenticator))
            return r;
        byte[] rd = r.getReceivedDigest();
        byte[] cd = r.computeDigest();
        for(int i = 0; i < cd.length; i++)
            if(rd[i] != cd[i])
                return r;
        return null;
    }

    static class Challenge {
        Challenge(byte[] header) {
            // The fixed offsets fit entries with a two-byte tag-and-length prefix. The nonce entry
            // takes 2 + 16 bytes, so options start at 18, and the options entry takes 3 bytes, so
            // the realm starts at 21.
            nonce = new TagValue(header, 0).getValue();
            byte options = new TagValue(header, 18).getValue()[0];
            // Bit 0x01 requests a user id and bit 0x02 requests full access.
            isUserIdRequired = (options & 0x01) != 0;
            isFullAccess = (options & 0x02) != 0;
            realm = "";
            // A header of exactly 21 bytes has no realm, and the realm stays empty.
            if(header.length > 21)
                realm = new String(new TagValue(header, 21).getValue());
        }
            
        Challenge(String realm, boolean isFullAccess, boolean isUserIdRequired) {
            this.realm = realm;
            this.isFullAccess = isFullAccess;
            this.isUserIdRequired = isUserIdRequired;
            nonce = new byte[16];
            // Outgoing challenges always carry a fresh 16-byte random nonce.
            nonceSource.nextBytes(nonce);
        }

        byte[] getNonce() {
            return nonce;
        }
        
        byte[] toByteArray() {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            byte[] bytes = new TagValue(0, nonce).toByteArray();
            s.write(bytes, 0, bytes.length);
                              
            // Both flags set gives options 0x03. Entries are written as tag 0 for the nonce, 1 for
            // the options and 2 for the realm.
            byte options = 0x00;
            if(isUserIdRequired)
                options |= 0x01;
            if(isFullAccess)
                options |= 0x02;
            bytes = new TagValue(1, new byte[] { options }).toByteArray();
            s.write(bytes, 0, bytes.length);
            
            if(realm != null)
                try {
                    bytes = new TagValue(
                        2, realm.getBytes("ISO8859_1")).toByteArray();
                    s.write(bytes, 0, bytes.length);
                } catch(UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
            return s.toByteArray();
        }
        
        PasswordAuthentication dispatch(Authenticator authenticator) {
            return authenticator.onAuthenticationChallenge(realm,
                    isUserIdRequired, isFullAccess);
        }
        
        private static final SecureRandom nonceSource = new SecureRandom();
        private byte[] nonce;
        private boolean isUserIdRequired;
        private boolean isFullAccess;
        private String realm;
    }
    
    static class Response {
        public Response(Challenge c, PasswordAuthentication p) {
            byte[] user = p.getUserName();
            // A missing user name is sent as an empty field.
            username = user == null ? new byte[0] : user;
            password = p.getPassword();
            nonce = c.getNonce();
        }
        
        public Response(byte[] header) {
            receivedDigest = new TagValue(header, 0).getValue();
            username = new TagValue(header, 18).getValue();
            // The nonce entry starts after the 18-byte digest entry, plus 2 prefix bytes and the
            // user name. A 4-byte name puts it at offset 24.
            nonce = new TagValue(header, 20 + username.length).getValue();
        }
        
        byte[] toByteArray() {
            // The digest is always recomputed from the nonce and password, not taken from a
            // received value.
            byte[] digest = computeDigest();
            byte[] rt, ut, nt;
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            rt = new TagValue(0, digest).toByteArray();
            s.write(rt, 0, rt.length);
            ut = new TagValue(1, username).toByteArray();
            s.write(ut, 0, ut.length);
            nt = new TagValue(2, nonce).toByteArray();
            s.write(nt, 0, nt.length);
            return s.toByteArray();
        }

        boolean dispatch(Authenticator authenticator) {
            // Looks up the password for the claimed user. The parsed-header constructor leaves
            // password unset, so this must succeed before computeDigest.
            password = authenticator.onAuthenticationResponse(username);
            return password != null;
        }

        private byte[] computeDigest() {
            // MD5 yields exactly 16 bytes over the nonce, a colon and the password.
            byte[] digest = new byte[16];
            MD5Digest d = new MD5Digest();
            d.update(nonce, 0, nonce.length);
            d.update((byte)':');
            d.update(password, 0, password.length);
            d.doFinal(digest, 0);
            return digest;
        }
        
        private byte[] getReceivedDigest() {
            return receivedDigest;
        }
        
        private byte[] getUserName() {
            return username;
        }
        
        private byte[] username, password;
        private byte[] nonce;
        private byte[] receivedDigest;
    }
}
