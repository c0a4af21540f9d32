/*
 * Creates client connections and server notifiers, and keeps process-wide static lists of the open
 * ones. The instance methods check the URL parameters before handing off to the subclass's stack
 * factories. createRFCommConnectionNotifier builds an SPP service record for each notifier.
 * updateRecord checks a changed record against its notifier's channel before storing it. shutdown
 * closes every tracked connection and notifier and empties both lists.
 */
package com.soltaren.impronto.rfcomm;

import com.soltaren.impronto.ImprontoLocalDevice;
import com.soltaren.impronto.discovery.DescriptorLayer;
import com.soltaren.impronto.discovery.DescriptorList;
import com.soltaren.impronto.discovery.DescriptorStack;
import com.soltaren.impronto.discovery.ImprontoServiceRecord;
import com.soltaren.impronto.discovery.LocalServiceRecord;
import com.soltaren.impronto.discovery.ServiceDatabase;
import com.soltaren.impronto.util.BluetoothConstants;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.DataElement;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.ServiceRegistrationException;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public abstract class RFCommConnectionManager implements BluetoothConstants {

    /**
     * Valid server channels must be between MIN_SERVER_CHANNEL and MAX_SERVER_CHANNEL
     * inclusive.
     */
    public static final int MIN_SERVER_CHANNEL = 1;
    /**
     * For example, channels 1 and 30 are accepted, while 0 and 31 are rejected by isValidChannel.
     */
    public static final int MAX_SERVER_CHANNEL = 30;

    private static Vector notifiers = new Vector ();
    public static Vector getOpenNotifiers () { return notifiers; }

    public static void addNotifier
        (ImprontoRFCommConnectionNotifier notifier) {
            if (notifier == null)
                throw new NullPointerException ();
            // Vector's own methods are synchronized, so adding needs no extra lock.
            notifiers.addElement(notifier);
    }

    public static void removeNotifier
        (ImprontoRFCommConnectionNotifier notifier) {
            if (notifier == null)
                throw new NullPointerException ();
            synchronized (notifiers) {
                // removeElement returns false when the notifier is absent, and that case becomes
                // an exception. Only the first occurrence is removed.
                if (!notifiers.removeElement (notifier))
                    throw new IllegalArgumentException ("notifier wasn't in open notifier list");
            }
    }

    private static Vector connections = new Vector ();
    public static Vector getOpenConnections () { return connections; }

    public static void addConnection
        (ImprontoRFCommConnection connection) {
            if (connection == null)
                throw new NullPointerException ();
            connections.addElement(connection);
    }

    public static void removeConnection
        (ImprontoRFCommConnection connection)  {
            if (connection == null)
                throw new NullPointerException ();
            // notifyClosed calls this when a connection is released. A connection that was never
            // added makes it throw.
            if (!connections.removeElement (connection))
                throw new IllegalArgumentException
                    ("connection wasn't in open connection list");
    }

    /*
     * Client connection URL function.
     */
    public StreamConnection createRFCommConnection (String addr,
            int channel, boolean authenticate, boolean encrypt, boolean
            master, int mode, boolean timeouts) throws IOException {

        // Encryption is only allowed together with authentication.
        if (encrypt && !authenticate)
            throw new BluetoothConnectionException
                (6,
                 "cannot encrypt without authentication");

        if (!isValidChannel (channel))  {
            throw new IllegalArgumentException ("invalid server channel");
        }

        // Refuse a second outgoing connection to the same device and channel.
        synchronized (connections) {
            for (Enumeration e = connections.elements(); e.hasMoreElements(); ) {
                ImprontoRFCommConnection conn =
                    (ImprontoRFCommConnection) e.nextElement();
                // Only open connections count. An IOException while reading the remote address
                // skips that connection. For a clash, the channel must match, the address string
                // must match exactly, and this side must have started the connection, so an
                // incoming connection on channel 5 doesn't block an outgoing one to channel 5.
                if (!conn.isClosed ()) {
                    boolean fail = false;
                    try {
                        fail = (conn.getChannel () == channel &&
                                conn.getRemoteDevice ().getBluetoothAddress ()
                                .equals (addr) && conn.wasInitiator ());
                    } catch (IOException ex) {
                        continue;
                    }
                    if (fail)
                        throw new BluetoothConnectionException
                            (3,
                             "already have connection on channel " + channel);
                }
            }
        }

        // Checks pass, so creation is left to the subclass's stack.
        return stackCreateRFCommConnection
            (addr, master, channel, authenticate, encrypt, mode, timeouts);
    }

    protected abstract ImprontoRFCommConnection
        stackCreateRFCommConnection (String addr,
                boolean master, int channel, boolean authenticate,
                boolean encrypt, int mode, boolean timeouts) throws IOException;

    public static boolean isValidChannel (int channel) {
	return (channel >= MIN_SERVER_CHANNEL
		&& channel <= MAX_SERVER_CHANNEL);
    }

    /*
     * Server connection URL functions.
     */

    public StreamConnectionNotifier createRFCommConnectionNotifier (
            UUID uuid, String name, boolean authenticate, boolean encrypt,
            boolean authorize, boolean master, int mode, boolean timeouts)
            throws IOException {

        ImprontoRFCommConnectionNotifier notifier = null;
        ImprontoLocalDevice device = ImprontoLocalDevice.getImprontoLocalDevice ();
        ServiceDatabase database = device.getServiceDatabase ();
        // The record is created first so the stack can receive it. If creation fails with any
        // IOException or RuntimeException, the record is removed again so none is left behind.
        LocalServiceRecord record =
            database.createRecord (ImprontoServiceRecord.SERVER_PROTOCOL_SPP);

        try {
            notifier = stackCreateRFCommConnectionNotifier
                 (authenticate, encrypt, authorize, master, record, name, mode, timeouts);
        } catch (IOException ex) {
            database.removeRecord (record);
            throw ex;
        } catch (RuntimeException ex) {
            database.removeRecord (record);
            throw ex;
        }
	
	// The caller's UUID comes first, followed by the serial port UUID.
	record.setServiceClassIDList (new UUID [] {
		uuid, SERIAL_PORT_UUID
		});
	

        // The descriptor list is built from the notifier's channel, so the stack has to assign
        // that channel during creation. updateRecord later checks records against the same
        // channel.
        record.setProtocolDescriptorList (notifier.getDescriptorStack().toDataElement());

        // Surrounding whitespace is trimmed from the name, and a null name leaves the record
        // without one.
        if (name != null)
            record.setServiceName (name.trim ());
        return notifier;
    }

    protected abstract ImprontoRFCommConnectionNotifier
        stackCreateRFCommConnectionNotifier
        (boolean authenticate, boolean encrypt, boolean authorize, 
         boolean master, LocalServiceRecord sRecord, String name, 
         int mode, boolean timeouts) throws IOException;

    public ServiceRecord getRecord (ImprontoRFCommConnectionNotifier notifier) {
        // A closed notifier gives up its record, so asking for it is refused.
        if (notifier.isClosed ()) {
            throw new IllegalArgumentException ();
        }
        return notifier.getServiceRecord ();
    }

    public ImprontoRFCommConnectionNotifier getNotifier (ImprontoServiceRecord record) {
        synchronized (notifiers) {
            for (Enumeration e = notifiers.elements (); e.hasMoreElements (); ) {
                ImprontoRFCommConnectionNotifier notifier =
                    (ImprontoRFCommConnectionNotifier) e.nextElement ();
                // The lookup matches by object identity, not equals, so only the exact record
                // object handed out for a notifier finds it.
                if (notifier.getServiceRecord () == record)
                    return notifier;
            }
        }
        return null;
    }

    public void updateRecord (LocalServiceRecord record)
        throws ServiceRegistrationException {
            ImprontoRFCommConnectionNotifier notifier = null;
            if (record == null) {
                throw new NullPointerException ();
            }
            // Only a record owned by a registered notifier can be updated.
            notifier = getNotifier (record);
            if (notifier == null) {
                throw new IllegalArgumentException ("service record not in service database");
            }

            // Any RuntimeException thrown here, including the one raised for a null list, reaches
            // the caller with the "malformed" message.
            try {
                // Validate SRVC_CLASS_ID_LIST
                if (record.getServiceClassIDList () == null) {
                    throw new IllegalArgumentException ("ServiceClassIDList attribute is mandatory");
                }
            } catch (RuntimeException ex) {
                ex.printStackTrace();
                throw new IllegalArgumentException ("ServiceClassIDList is malformed");
            }

            // Validate PROTOCOL_DESCR_LIST
            DataElement de = null;
            de = record.getProtocolDescriptorList ();
            if (de == null) {
                throw new IllegalArgumentException ("ProtocolDescriptorList is mandatory");
            }
            
            DescriptorList list = DescriptorList.parseDescriptorList (de);

            if (list == null)
                throw new IllegalArgumentException ("ProtocolDescriptorList is malformed");

            // Every stack must start with an L2CAP layer with no parameters, followed by an RFCOMM
            // layer with exactly one parameter of data type 8 equal to the notifier's channel. For
            // example, [L2CAP(), RFCOMM(5)] passes for channel 5 and fails for channel 6. Layers
            // after the second are not checked.
            for (Enumeration stacks = list.getStacks (); stacks.hasMoreElements (); ) {
                DescriptorStack stack = (DescriptorStack) stacks.nextElement ();
                DescriptorLayer layer = (DescriptorLayer) stack.elementAt (0);
                if (!layer.uuid.equals (L2CAP_UUID)) {
                    throw new IllegalArgumentException ("ProtocolDescriptorList is missing L2CAP protocol descriptor");
                } else if (layer.params.length != 0) {
                    throw new IllegalArgumentException ("L2CAP protocol descriptor is malformed");
                } else if (stack.size () < 2) {
                    throw new IllegalArgumentException ("ProtocolDescriptorList is missing RFCOMM protocol descriptor");
                }
                layer = (DescriptorLayer) stack.elementAt (1);
                if (!layer.uuid.equals (RFCOMM_UUID)) {
                    throw new IllegalArgumentException ("ProtocolDescriptorList is missing RFCOMM protocol descriptor");
                } else if (layer.params.length != 1 ||
                        layer.params [0] == null ||
                        layer.params [0].getDataType () != 8) {
                    throw new IllegalArgumentException ("RFCOMM protocol descriptor is malformed");
                } else if (layer.params [0].getLong () != notifier.getChannel ()) {
                    throw new IllegalArgumentException ("RFCOMM protocol descriptor has incorrect channel");
                }
            }

            //no other protocol validation required

            synchronized (notifiers) {
                // Under the notifiers lock, this checks again that the notifier is still open and
                // that its first acceptAndOpen has already published the record.
                if (notifier.isClosed () || !notifier.isAdvertised ()) {
                    throw new IllegalArgumentException ("service record not in service database");
                }

                // All checks have passed, so the record is written to the local device's service
                // database.
                ImprontoLocalDevice.getImprontoLocalDevice ().getServiceDatabase().updateRecord (record);

            }
    }

    protected RFCommConnectionManager () {
    }

    /**
     * Each connection has its input stream, then its output stream, then itself closed, and errors
     * are ignored. Closing calls removeConnection on the same thread, and since the lock is
     * reentrant that can't deadlock. The list is emptied at the end in case any entry wasn't
     * removed.
     */
    public void shutdown () {
        // Close all open connections and notifiers
        synchronized (getOpenConnections ())  {
            // closing removes the element from the vector, so walk a copy
            for (Enumeration e = ((Vector) getOpenConnections ().clone ()).elements ();
                    e.hasMoreElements ();)  {

                ImprontoRFCommConnection conn =
                    (ImprontoRFCommConnection) e.nextElement ();
                try {
                    conn.closeInputStream ();
                    conn.closeOutputStream ();
                    conn.close ();
                } catch (Exception ex) {
                    // Don't report on errors while shutting down
                }
            }
            getOpenConnections ().removeAllElements ();
        }

        synchronized (getOpenNotifiers ()) {
            // closing removes the element from the vector, so walk a copy
            for (Enumeration e = ((Vector) getOpenNotifiers ().clone ()).elements ();
                    e.hasMoreElements ();)  {
                // Each entry is closed through the Connection interface, and the list is emptied
                // at the end in the same way.
                try {
                    ((Connection) e.nextElement ()).close ();
                } catch (IOException ex) {
                    // Don't report on errors while shutting down
                }
            }
            getOpenNotifiers ().removeAllElements ();
        }
    }
}
