package javax.bluetooth;

import java.io.IOException;

/**
 * an error occurred in the
 * Bluetooth stack on an attempt to connect to a remote device Service
 *
 */

public class BluetoothConnectionException extends IOException
{

    /**
     * The PSM is unknown.
     */
    static public final int UNKNOWN_PSM = 1;
    /**
     * The connection was blocked for security reasons.
     */
    static public final int SECURITY_BLOCK = 2;
    /**
     * Insufficient Resources to perform
     * connection.
     */
    static public final int NO_RESOURCES = 3;
    /**
     * The connection failed and no more
     * information is available.
     */
    static public final int FAILED_NOINFO = 4;
    /**
     * The connection timed out.
     */
    static public final int TIMEOUT = 5;
    /**
     * One or more of the connection
     * parameters were incorrect.
     */
    static public final int UNACCEPTABLE_PARAMS = 6;

    // The current exception reason
    private int error;
    /**
     * Constructs a BluetoothConnectionException with a standard error String
     * corresponding to the status specified by reason.
     * The following table shows the status:
     * Constants:
     * UNKNOWN_PSM
     * SECURITY_BLOCK
     * NO_RESOURCES
     * FAILED_NOINFO
     * TIMEOUT
     * UNACCEPTABLE_PARAMS
     * and corresponding error String
     * unknown PSM
     * security block
     * no resources
     * failed - no information available
     * timeout
     * unacceptable parameters
     *
     * @param reason reason code of type int
     * @exception IllegalArgumentException if reason is not one of the constants above
     */

    public BluetoothConnectionException(int reason) {
        // The message comes from a static helper because super must be the first statement. An
        // invalid reason gets "unknown" here, but init then throws, so no exception ever carries
        // that message.
        super(getDefaultMessage(reason));
        init(reason);
    }

    private static String getDefaultMessage(int reason) {
        switch(reason) {
        case UNKNOWN_PSM:
            return "unknown PSM";
        case SECURITY_BLOCK:
            return "security block";
        case NO_RESOURCES:
            return "no resources";
        case FAILED_NOINFO:
            return "failed - no information available";
        case TIMEOUT:
            return "timeout";
        case UNACCEPTABLE_PARAMS:
            return "unacceptable parameters";
        // Reached only for reasons that init rejects straight after.
        default:
            return "unknown";
        }
    }

    /**
     * Create a <code>BluetoothConnectionException</code> with a specified
     * reason code and error <code>msg</code>.
     *
     * @param reason reason code of type int
     * @param msg    Describes the exception.
     */


    public BluetoothConnectionException(int reason, String msg) {
        super(msg);
        init(reason);
    }

    /**
     * Both constructors share this check, so error always holds one of the six constants, 1 to 6,
     * whether or not a message was supplied.
     */
    private void init(int reason) {
        switch(reason) {
        case UNKNOWN_PSM:
        case SECURITY_BLOCK:
        case NO_RESOURCES:
        case FAILED_NOINFO:
        case TIMEOUT:
        case UNACCEPTABLE_PARAMS:
            this.error = reason;
            return;
        default:
            throw new IllegalArgumentException("invalid error code");
        }
    }

    /**
     * Get the status of the exception
     *
     * @return error status
     */

    public int getStatus() {
        return error;
    }
}
