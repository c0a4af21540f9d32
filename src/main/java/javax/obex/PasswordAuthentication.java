package javax.obex;

/**
 * A user name and password returned by Authenticator.onAuthenticationChallenge.
 */
public class PasswordAuthentication {

    private byte[] userName;
    private byte[] password;

    /**
     * @param userName the user name, or <code>null</code>
     * @param password the password
     * @exception NullPointerException if <code>password</code> is <code>null</code>
     */
    public PasswordAuthentication(byte[] userName, byte[] password) {
        if (password == null) {
            throw new NullPointerException();
        }
        this.userName = userName;
        this.password = password;
    }

    /**
     * @return the user name, or <code>null</code> if none was given
     */
    public byte[] getUserName() {
        return userName;
    }

    /**
     * @return the password
     */
    public byte[] getPassword() {
        return password;
    }
}
