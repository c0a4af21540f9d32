package javax.bluetooth;

import java.io.IOException;

/**
 * A service record could not be added to, changed in or removed from the local service
 * discovery database.
 */
public class ServiceRegistrationException extends IOException
{
    /**
     * Creates a <code>ServiceRegistrationException</code> with the given detail message.
     *
     * @param msg the reason for the exception
     */
    public ServiceRegistrationException(String msg) {
        super(msg);
    }
}
