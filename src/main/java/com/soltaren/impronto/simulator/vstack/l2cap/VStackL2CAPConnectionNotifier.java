/*
 * Simulated L2CAP server endpoint. A remote peer's requestConnect negotiates a request, queues it
 * and blocks until a thread in stackAcceptAndOpen pops it, accepts it and wakes the requester,
 * which then gets back its local peer. Both sides share requestQ under this object's monitor and
 * hand off through wait/notifyAll. Closing wakes every waiter, frees the PSM in the manager's
 * allocated bit set and publishes a close event.
 */
package com.soltaren.impronto.simulator.vstack.l2cap;

import com.soltaren.impronto.discovery.LocalServiceRecord;
import com.soltaren.impronto.l2cap.ImprontoL2CAPConnection;
import com.soltaren.impronto.l2cap.ImprontoL2CAPConnectionNotifier;
import com.soltaren.impronto.simulator.event.l2cap.AcceptEvent;
import com.soltaren.impronto.simulator.event.l2cap.L2CAPEvent;
import com.soltaren.impronto.simulator.event.l2cap.NotifierCloseEvent;
import com.soltaren.impronto.simulator.vstack.LocalVStack;
import com.soltaren.util.Queue;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.BitSet;

public class VStackL2CAPConnectionNotifier
    extends ImprontoL2CAPConnectionNotifier
{
    int psm;
    /**
     * Pending L2CAPConnectionRequest objects: requestConnect pushes them and stackAcceptAndOpen
     * pops them, always while holding this object's monitor.
     */
    Queue requestQ;
    
    VStackL2CAPConnectionNotifier(final LocalServiceRecord serviceRecord,
        final int psm, final int receiveMTU, final int transmitMTU,
        final boolean master, final boolean encrypt, final boolean authenticate,
        final boolean authorise, final String name, final int mode)
        throws IOException
    {
        super(serviceRecord, master, receiveMTU, transmitMTU, mode);
        this.psm = psm;
        requestQ = new Queue();
        registerService(name, authorise, authenticate, encrypt);
    }

    public int getPSM()
    {
        return psm;
    }
    
    int getReceiveMTU()
    {
        return receiveMTU;
    }
    
    int getTransmitMTU()
    {
        return transmitMTU;
    }
    
    /**
     * Handles an incoming connect by negotiating MTUs, master role and security from this
     * notifier's settings, then blocks until the request is accepted or the notifier closes.
     */
    synchronized RemoteL2CAPConnectionPeer requestConnect(
        final RemoteL2CAPConnectionPeer peer) throws IOException
    {
        assertNotClosed();
        
        L2CAPConnectionRequest cr = new L2CAPConnectionRequest(peer);
        cr.negotiate(getReceiveMTU(), getTransmitMTU(), master, 
            authenticate, encrypt, mode);

        requestQ.push(cr);
        // Wakes an accepting thread blocked in stackAcceptAndOpen waiting for a non-empty queue.
        notifyAll();
        
        // wait until connection complete
        while(!isClosed() && ! cr.isAccepted())
        {
            try
            {
                wait();
            }
            catch(InterruptedException ex)
            {
                // Interruption is reported as InterruptedIOException so callers only have to
                // handle IOException.
                throw new InterruptedIOException();
            }
        }

        // Reached only when the notifier closed before acceptance; unaccepted connections on this
        // PSM are closed before the failure is reported.
        if(!cr.isAccepted())
        {
            VStackL2CAPConnectionManager.closeUnacceptedConnections(getPSM());
            throw new IOException("closed");
        }
        
        // returns local peer
        return cr.getLocalPeer();
    }
    
    protected synchronized ImprontoL2CAPConnection stackAcceptAndOpen()
        throws IOException
    {
        VStackL2CAPConnection conn = null;
        
        assertNotClosed();
        
        while(!isClosed() && requestQ.isEmpty())
        {
            try
            {
                wait();
            }
            catch(InterruptedException ex)
            {
                throw new InterruptedIOException();
            }
        }
        // A close that happens while waiting leaves the queue empty, so this check throws instead
        // of popping from an empty queue.
        assertNotClosed();
        
        L2CAPConnectionRequest cr =
            (L2CAPConnectionRequest)requestQ.pop();
        
        conn = cr.acceptAndOpen();
        conn.setNotifier(this);
        
        // Publishes the PSM and the negotiated MTUs of the accepted connection to the simulator's
        // event manager.
        notifyEvent(new AcceptEvent(
            new Object[]{new Integer(getPSM()),
                new Integer(conn.getReceiveMTU()), 
                new Integer(conn.getTransmitMTU())},
                getVO()));

        // Wakes the requester blocked in requestConnect so it sees cr.isAccepted() and returns.
        notifyAll();
        
        return conn;
    }
    
    /**
     * Wakes threads blocked in requestConnect and stackAcceptAndOpen so they re-check isClosed().
     */
    protected synchronized void stackClose() throws IOException
    {
        // make sure that all waiting threads wake up
        notifyAll();
        
        // free the PSM
        BitSet allocatedPSMs = VStackL2CAPConnectionManager.getAllocatedPSMs();
        // The bit set is shared through the manager, so it is locked while this PSM's bit is
        // cleared, which lets the number be allocated again.
        synchronized(allocatedPSMs)
        {
            allocatedPSMs.clear(getPSM());
        }
        
        notifyEvent(new NotifierCloseEvent(
            new Object[]{getVO().getListeningPSM()},
            getVO()));
    }
    
    private void assertNotClosed() throws IOException
    {
        if(isClosed())
        {
            throw new IOException("closed");
        }
    }
    
    /**
     * Builds a new snapshot on each call, in the listening state, from the local device's address
     * and friendly name.
     */
    public L2CAPConnectionVO getVO()
    {
        LocalVStack device = LocalVStack.getLocalVStack();
        
        return new L2CAPConnectionVO(device.getBluetoothAddress(), null,
            getPSM(), L2CAPConnectionVO.STATE_LISTENING, device.getFriendlyName(), device.getFriendlyName(),
            null, 0, 0, getReceiveMTU(), getTransmitMTU(), null);
    }
    
    static void notifyEvent(L2CAPEvent event)
    {
        LocalVStack.getEventManager().notify(event);
    }
}
