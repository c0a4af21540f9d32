/*
 * Server-side notifier whose subclass supplies the channel, the blocking accept and the stack
 * close. The subclass calls registerService to register the service with the shared security
 * manager and to add the notifier to RFCommConnectionManager's list. acceptAndOpen publishes the
 * service record on its first call, then waits for incoming connections, attaching this notifier
 * to each one and checking access. close undoes the manager entry, the security registration, the
 * published record and the stack, in that order.
 */
package com.soltaren.impronto.rfcomm;

import com.soltaren.impronto.ImprontoLocalDevice;
import com.soltaren.impronto.bcc.BTSecurityManager;
import com.soltaren.impronto.bcc.Service;
import com.soltaren.impronto.discovery.DescriptorStack;
import com.soltaren.impronto.discovery.LocalServiceRecord;

import java.io.IOException;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.ServiceRegistrationException;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public abstract class ImprontoRFCommConnectionNotifier
    implements StreamConnectionNotifier {

    /* Whether the notifier has been closed. */
    private boolean closed = false;

    public boolean isClosed () { return closed; }

    protected boolean master;
    protected boolean authenticate;
    protected boolean encrypt;
    protected int mode;

    /* Local service record */

    public LocalServiceRecord getServiceRecord () { return serviceRecord; }

    private LocalServiceRecord serviceRecord = null;


    protected ImprontoRFCommConnectionNotifier (LocalServiceRecord serviceRecord,
            boolean master, int mode) {
        // A null record is rejected before any field is set.
        if (serviceRecord == null) {
            throw new NullPointerException ();
        }
        this.serviceRecord = serviceRecord;
        this.master = master;
        this.mode = mode;
        
        // The security manager is static: it is fetched by the first notifier constructed and then
        // shared by all of them.
        if (security == null) {
            security = ImprontoLocalDevice.getImprontoLocalDevice ().getBTSecurityManager ();
        }
    }

    private static BTSecurityManager security = null;

    protected void registerService (String name, boolean authorise,
            boolean authenticate, boolean encrypt) throws IOException {
        this.authenticate = authenticate;
        this.encrypt = encrypt;
        // The Service uses getChannel(), so the subclass must have its channel before calling
        // this.
        service = new Service(name, 3, getChannel(),
                authorise, authenticate, encrypt);
        security.registerService(service, this);
        // Register with RFCommConnectionManager:
        RFCommConnectionManager.addNotifier(this);
    }
    
    protected abstract ImprontoRFCommConnection stackAcceptAndOpen()
            throws IOException;
    
    private Service service;

    public final StreamConnection acceptAndOpen () throws IOException {
        // The checks run under the lock, but the blocking accept below runs outside it, so a
        // waiting accept doesn't hold up the synchronized close().
        synchronized (this) {
            if (isClosed ())
                throw new IOException ("closed");
            ImprontoLocalDevice.checkIsConnectable ();
            registerServiceRecord ();
        }

        while (true) {
            ImprontoRFCommConnection conn;
            try {
                // A BluetoothConnectionException from the stack only restarts the wait, while any
                // other IOException goes to the caller.
                conn = stackAcceptAndOpen ();
            } catch (BluetoothConnectionException e) {
                continue;
            }

            try {
                conn.setNotifier(this);
                // Access is checked per connection only in security mode 0x02. A refusal shows up
                // as an IOException, which closes that connection and goes back to waiting.
                if (security.getSecurityMode() == 0x02) {
                    security.access(conn, service);
                }
                return conn;
            } catch (IOException e) {
                conn.close ();
            }
        }
    }
    
    /**
     * Registers a service record for the notifier - checks that it hasn't
     * already been advertised.
     */
    private void registerServiceRecord () throws IOException {
        // The flag makes the record be pushed to the device only on the first accept. An
        // IllegalArgumentException is rethrown as a ServiceRegistrationException, so callers see
        // an IOException.
        if (!advertised) {
            advertised = true;
            ImprontoLocalDevice device = ImprontoLocalDevice.getImprontoLocalDevice ();
            try {
                device.updateRecord (getServiceRecord ());
            } catch (IllegalArgumentException ex) {
                throw new ServiceRegistrationException (ex.getMessage ());
            }
        }
    }
    
    public DescriptorStack getDescriptorStack() {
        return DescriptorStack.createRFCOMMDescriptorStack(getChannel());
    }
    
    private boolean advertised = false;
    
    public boolean isAdvertised () { return advertised; }

    public abstract int getChannel ();
    
    public final synchronized void close () throws IOException {
        if (!closed) {
            closed = true;
            // removeNotifier throws IllegalArgumentException for a notifier it doesn't hold, so
            // registerService must have run before close.
            RFCommConnectionManager.removeNotifier (this);
            security.deregisterService(this);
            if (advertised) {
                advertised = false;
                ImprontoLocalDevice.getImprontoLocalDevice ().removeRecord (getServiceRecord ());
            }

            stackClose ();
        }
    }

    protected abstract void stackClose () throws IOException;
}
