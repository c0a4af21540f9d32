package javax.obex;

/**
 * Supplies the application's side of OBEX authentication.
 */
public interface Authenticator {

    /**
     * Called when the peer sends an authentication challenge.
     *
     * @param description the realm the peer sent
     * @param isUserIdRequired <code>true</code> if a user name must be returned
     * @param isFullAccess <code>true</code> if full access is asked for, <code>false</code> for
     *        read only
     * @return the user name and password, or <code>null</code> to leave the challenge unanswered
     */
    public PasswordAuthentication onAuthenticationChallenge(String description,
            boolean isUserIdRequired, boolean isFullAccess);

    /**
     * Called when the peer answers a challenge, to look up the password of a user.
     *
     * @param userName the user name the peer sent
     * @return the password of that user, or <code>null</code> if the user is not known
     */
    public byte[] onAuthenticationResponse(byte[] userName);
}
