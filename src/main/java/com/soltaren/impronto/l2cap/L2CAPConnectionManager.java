/*
 * Tracks every open L2CAP notifier and connection in two static Vectors that all instances share,
 * and builds new ones. Notifiers join the list through
 * ImprontoL2CAPConnectionNotifier.registerService and leave it in their close; connections leave
 * theirs in ImprontoL2CAPConnection.close. The instance methods check PSM and MTU arguments, then
 * pass creation to abstract stack methods that subclasses implement. updateRecord checks a changed
 * service record against its notifier's PSM before writing it to the local service database, and
 * shutdown closes everything tracked and empties both lists.
 */
package com.soltaren.impronto.l2cap;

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

import javax.bluetooth.DataElement;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.ServiceRegistrationException;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;

/**
 * Keeps track of open L2CAP connections and notifiers and creates them.
 * @iasMember
 */

public abstract class L2CAPConnectionManager implements BluetoothConstants
{

    /**
     * The dynamic PSM range, both ends inclusive, as isPSMInDynamicPSMRange checks it.
     */
    public static final int
        DYNAMIC_PSM_RANGE_START = 0x1001,
        DYNAMIC_PSM_RANGE_END = 65535;
    /**
     * Open notifier list.
     * @iasMember
     */
    private static Vector notifiers = new Vector();

    /**
     * Returns the table of notifiers.
     * @iasMember
     */
    public static Vector getOpenNotifiers()
    {
        // Returns the shared Vector itself, so callers see later additions and removals; shutdown
        // and getNotifier lock this same object.
        return notifiers;
    }

    /**
     * Adds an ImprontoL2CAPConnectionNotifier to the open table.
     * @iasMember
     */
    public static void addNotifier(ImprontoL2CAPConnectionNotifier notifier)
    {
        if (notifier == null)
        {
            throw new NullPointerException();
        }
        // A notifier added twice appears twice, and removeNotifier takes out only the first
        // occurrence.
        notifiers.addElement(notifier);
    }

    /**
     * Returns the ImprontoL2CAPConnectionNotifier associated with
     * the service record passed.
     * @iasMember
     */
    public static ImprontoL2CAPConnectionNotifier getNotifier(
        ImprontoServiceRecord record)
    {
        // Locks the Vector so that removeNotifier and shutdown, which take the same lock, cannot
        // change it while the enumeration walks it.
        synchronized (notifiers)
        {
            for (Enumeration e = notifiers.elements(); e.hasMoreElements(); )
            {
                ImprontoL2CAPConnectionNotifier notifier =
                    (ImprontoL2CAPConnectionNotifier)e.nextElement();
                // Matches by identity, not equals, so only the exact record object the notifier
                // was built with finds it; an equal copy returns null.
                if (notifier.getServiceRecord() == record)
                {
                    return notifier;
                }
            }
        }
        return null;
    }

    /**
     * Removes a ImprontoL2CAPConnectionNotifier from the open
     * notifier list.
     * @iasMember
     */
    public static void removeNotifier(ImprontoL2CAPConnectionNotifier notifier)
    {
        if (notifier == null)
        {
            throw new NullPointerException();
        }
        synchronized (notifiers)
        {
            // removeElement returns false when the notifier is absent, for example one whose
            // registerService was never called, and that becomes an exception.
            if (!notifiers.removeElement(notifier))
            {
                throw new IllegalArgumentException(
                    "notifier wasn't in open notifier list");
            }
        }
    }

    /**
     * Connection table.
     * @iasMember
     */
    private static Vector connections = new Vector();
    /**
     * Returns the table of open connections.
     * @iasMember
     */
    public static Vector getOpenConnections()
    {
        return connections;
    }
    /**
     * Adds a connection to the open connection table.
     * @iasMember
     */
    public static void addConnection(ImprontoL2CAPConnection connection)
    {
        if (connection == null)
        {
            throw new NullPointerException();
        }
        connections.addElement(connection);
    }
    /**
     * Removes a connection from the open connection table.
     * @iasMember
     */
    public static void removeConnection(ImprontoL2CAPConnection connection)
    {
        if (connection == null)
        {
            throw new NullPointerException();
        }
        // ImprontoL2CAPConnection.close sets its closed flag before calling this, so a connection
        // is removed at most once through that path.
        if (!connections.removeElement(connection))
        {
            throw new IllegalArgumentException(
                "connection wasn't in open connection list");
        }
    }
    /**
     * Creates a connection.
     * @iasMember
     */
    public L2CAPConnection createL2CAPConnection(
        String address,
        int psm,
        int receiveMTU,
        int transmitMTU,
        boolean authentication, boolean encryption,
        boolean master,
        int mode, boolean timeouts)
        throws IOException
    {

        // The range check runs first, and it keeps psm at or below 0xFFFF, so the ISO3309 check
        // below cannot throw its own out-of-range exception here.
        if (!isPSMInDynamicPSMRange(psm))
        {
            throw new IllegalArgumentException("PSM not in dynamic PSM range");
        }
        if (!isPSMCompatibleWithISO3309(psm))
        {
            throw new IllegalArgumentException("PSM incompatible with ISO3309 extension format");
        }
        if (!isValidReceiveMTU(receiveMTU))
        {
            throw new IllegalArgumentException("invalid receive MTU");
        }
        if (!isValidTransmitMTU(transmitMTU))
        {
            throw new IllegalArgumentException("invalid transmit MTU");
        }
        // The argument order changes here: master moves ahead of psm in the stack call.
        return stackCreateL2CAPConnection(address, master, psm,
            receiveMTU, transmitMTU, authentication, encryption, mode,
            timeouts);
    }

    public static boolean isPSMInDynamicPSMRange(int psm)
    {
        // Both ends are accepted: 0x1001 (4097) and 65535 pass, while 0x1000 fails.
        return psm >= DYNAMIC_PSM_RANGE_START && psm <= DYNAMIC_PSM_RANGE_END;
    }
    public static boolean isValidReceiveMTU(int receiveMTU)
    {
        // 48 is the smallest receive MTU accepted, so 47 fails and 48 through 65535 pass.
        return receiveMTU >= 48 && receiveMTU <= ImprontoL2CAPConnection.MAXIMUM_MTU;
    }
    public static boolean isValidTransmitMTU(int transmitMTU)
    {
        // -1 is allowed and matches the "no limits are known" value that getTransmitMTU documents;
        // 0 passes, and -2 or 65536 fail.
        return transmitMTU == -1 || (transmitMTU >= 0 && transmitMTU <= ImprontoL2CAPConnection.MAXIMUM_MTU);
    }
    /**
     * Determine if the psm matches the format for an ISO3309 compatible
     * device.
     * @iasMember
     */
    public static boolean isPSMCompatibleWithISO3309(int psm)
    {
        // Values outside 16 bits throw instead of returning false.
        if (psm < 0 || psm > 0xFFFF)
        {
            throw new IllegalArgumentException("PSM out of range");
        }
        // The low bit of the low octet must be 1 and the low bit of the high octet must be 0.
        // 0x1001 passes, 0x1101 fails because bit 8 is set, and 0x1002 fails because it is even.
        return (psm & 0x01) == 1 && (psm & 0x0100) == 0;
    }
    /**
     * @iasMember
     */
    public L2CAPConnectionNotifier createL2CAPConnectionNotifier(UUID uuid,
        int receiveMTU, int transmitMTU,
        String name,
        boolean authentication, boolean encryption,
        boolean authorize,
        boolean master,
        int mode, boolean timeouts)
        throws IOException
    {
        ImprontoL2CAPConnectionNotifier notifier = null;
        // Checks the MTUs before any record exists, so an invalid value leaves the service
        // database untouched; no PSM is checked because the stack chooses it.
        if (!isValidReceiveMTU(receiveMTU))
        {
            throw new IllegalArgumentException("invalid receive MTU");
        }
        if (!isValidTransmitMTU(transmitMTU))
        {
            throw new IllegalArgumentException("invalid transmit MTU");
        }
        ImprontoLocalDevice local = ImprontoLocalDevice.getImprontoLocalDevice();
        ServiceDatabase sdb = local.getServiceDatabase();
        // The record is made before the notifier because the stack constructor needs it, so every
        // failure after this point has to remove it again.
        LocalServiceRecord rec = sdb.createRecord(ImprontoServiceRecord.SERVER_PROTOCOL_L2CAP);
        try
        {
            notifier = stackCreateL2CAPConnectionNotifier(receiveMTU, transmitMTU,
                authentication, encryption, authorize,
                master, rec, name, mode, timeouts);
        }
        catch (IOException e)
        {
            // Catching both IOException and RuntimeException means neither kind of stack failure
            // leaves an orphan record in the database.
            sdb.removeRecord(rec);
            throw e;
        }
        catch (RuntimeException e)
        {
            sdb.removeRecord(rec);
            throw e;
        }
        // These attributes are filled only once the notifier exists, because the protocol
        // descriptor list comes from the notifier's PSM through getDescriptorStack. The record is
        // first published when acceptAndOpen calls registerServiceRecord.
        rec.setServiceClassIDList(new UUID[]{uuid});
        rec.setProtocolDescriptorList(notifier.getDescriptorStack().toDataElement());
        // A null name leaves the service name unset; otherwise surrounding whitespace is trimmed
        // first.
        if (name != null)
        {
            rec.setServiceName(name.trim());
        }
        return notifier;
    }
    /**
     * @iasMember
     */
    public ServiceRecord getRecord(ImprontoL2CAPConnectionNotifier notifier)
    {
        if (notifier == null)
        {
            throw new NullPointerException();
        }
        // A closed notifier has already deregistered and dropped its advertised record, so its
        // record is refused here.
        if (notifier.isClosed())
        {
            throw new IllegalArgumentException("notifier is closed");
        }
        return notifier.getServiceRecord();
    }
    /**
     * @iasMember
     */
    public void updateRecord(LocalServiceRecord record) throws
        ServiceRegistrationException
    {
        ImprontoL2CAPConnectionNotifier notifier = null;
        if (record == null)
        {
            throw new NullPointerException();
        }

        // Finds the notifier only if it is still in the open list, which means registerService ran
        // and close has not.
        notifier = getNotifier(record);

        if (notifier == null)
        {
            throw new IllegalArgumentException(
                "service record not in service database");
        }
        // Any RuntimeException in this block is reported as "ServiceClassIDList is malformed".
        // That includes the IllegalArgumentException thrown for a null list.
        try
        {
            if (record.getServiceClassIDList() == null)
            {
                throw new IllegalArgumentException("ServiceClassIDList attribute is mandatory");
            }
        }
        catch (RuntimeException ex)
        {
            throw new IllegalArgumentException("ServiceClassIDList is malformed");
        }
        DataElement de;
        if ((de = record.getProtocolDescriptorList()) == null)
        {
            throw new IllegalArgumentException("ProtocolDescriptorList is mandatory");
        }
        DescriptorList list;
        if (
            (list = DescriptorList.parseDescriptorList(de)) == null)
        {
            throw new IllegalArgumentException("ProtocolDescriptorList is malformed");
        }
        // Each protocol stack must start with an L2CAP layer that has exactly one U_INT_2
        // parameter equal to the notifier's PSM. For a notifier on 0x1001, params[0].getLong()
        // must be 4097.
        for (Enumeration e = list.getStacks(); e.hasMoreElements(); )
        {
            DescriptorStack stack = (DescriptorStack)e.nextElement();
            DescriptorLayer layer = (DescriptorLayer)stack.elementAt(0);
            if (!layer.uuid.equals(L2CAP_UUID))
            {
                throw new IllegalArgumentException("ProtocolDescriptorList is missing L2CAP protocol descriptor");
            }
            if (layer.params.length != 1 ||
                layer.params[0] == null ||
                layer.params[0].getDataType() != DataElement.U_INT_2)
            {
                throw new IllegalArgumentException("L2CAP protocol descriptor is malformed");
            }
            if (layer.params[0].getLong() != notifier.getPSM())
            {
                throw new IllegalArgumentException("L2CAP protocol descriptor has incorrect PSM");
            }
        }
        // Holding the notifiers lock keeps this check and the database write together with respect
        // to removeNotifier, which takes the same lock.
        synchronized ( notifiers )
        {
            // Until acceptAndOpen first publishes the record, advertised is false, so an update
            // before that fails just as an unknown record does.
            if (notifier.isClosed() ||
                !notifier.isAdvertised())
            {
                throw new IllegalArgumentException(
                    "service record not in service database");
            }
            ImprontoLocalDevice.getImprontoLocalDevice().getServiceDatabase().updateRecord(record);
        }
    }
    /**
     * Creates a L2CAPnotifier.
     * @iasMember
     */
    public abstract ImprontoL2CAPConnectionNotifier stackCreateL2CAPConnectionNotifier
                                                               (int receiveMTU,
                                                                int transmitMTU,
                                                                boolean authentication,
                                                                boolean encryption,
                                                                boolean authorize,
                                                                boolean master,
                                                                LocalServiceRecord record,
                                                                String name,
                                                                int mode,
                                                                boolean timeouts)
                                                                throws IOException;
    /**
     * Creates a L2CAP connection.
     * @iasMember
     */
    public abstract ImprontoL2CAPConnection stackCreateL2CAPConnection(final String address,
                                                                       boolean master,
                                                                       int psm,
                                                                       int receiveMTU,
                                                                       int transmitMTU,
                                                                       boolean authentication,
                                                                       boolean encryption,
                                                                       int mode, boolean timeouts)
                                                                       throws IOException;

    /**
     * Protected, so only subclasses that supply the stack methods can create a manager.
     */
    protected L2CAPConnectionManager()
    {}

    public void shutdown()
    {
        Vector v = getOpenConnections();
        // The lock is held across every close; each close calls removeConnection on this same
        // Vector, which Java's reentrant monitor allows on the same thread.
        synchronized (v)
        {
            // closing removes the element from the vector, so work on a copy
            Object[] open = new Object[v.size()];
            v.copyInto(open);
            // Exceptions from each close are ignored, so one failing connection does not stop the
            // rest from closing.
            for (int i = 0; i < open.length; i++)
            {
                try
                {
                    ((Connection)open[i]).close();
                }
                catch (Exception ex)
                {}
            }
            // Clears any entry a close left behind, so the list is empty afterwards.
            v.removeAllElements();
        }
        v = getOpenNotifiers();
        synchronized (v)
        {
            Object[] open = new Object[v.size()];
            v.copyInto(open);
            // Each notifier close removes it from this list, deregisters it from the security
            // manager and withdraws its advertised record. The cast to Connection holds because
            // L2CAPConnectionNotifier extends it.
            for (int i = 0; i < open.length; i++)
            {
                try
                {
                    ((Connection)open[i]).close();
                }
                catch (Exception ex)
                {}
            }
            v.removeAllElements();
        }
    }
}
