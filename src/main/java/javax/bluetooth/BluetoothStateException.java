package javax.bluetooth;

import java.io.IOException;

/**
 * The Bluetooth device could not handle a request in its current state, for example a second
 * inquiry while one is running, or a call made before the local device is available.
 */
public class BluetoothStateException extends IOException
{
    /**
     * Creates a <code>BluetoothStateException</code> with the given detail message.
     *
     * @param msg the reason for the exception
     */
    public BluetoothStateException(String msg) {
        super(msg);
    }
}
