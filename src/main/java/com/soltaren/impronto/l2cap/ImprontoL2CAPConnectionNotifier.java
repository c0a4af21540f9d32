package com.soltaren.impronto.l2cap;

import com.soltaren.impronto.ImprontoLocalDevice;
import com.soltaren.impronto.bcc.BTSecurityManager;
import com.soltaren.impronto.bcc.Service;
import com.soltaren.impronto.discovery.DescriptorStack;
import com.soltaren.impronto.discovery.LocalServiceRecord;

import java.io.IOException;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.ServiceRegistrationException;

/**
 * Listens for incoming L2CAP connection requests and returns
 * an active connection when a remote device issues a connection
 * request on the <code>ImprontoL2CAPConnection</code> associated
 * with this <code>ImprontoL2CAPConnectionNotifier</code>.
 * @iasMember
 */
public abstract class ImprontoL2CAPConnectionNotifier implements L2CAPConnectionNotifier
{

    /**
     * The service record associated with this connection.
     * @iasMember
     */
    private LocalServiceRecord serviceRecord = null;

    /**
     * Indicates if the L2CAPConnectionNotifier is registered
     * in the SDDB.
     * @iasMember
     */
    private boolean advertised = false;

    /**
    * Instantiates a notifier. To be called by sub-classes in order to
    * set the notifier's associated info.
    * @iasMember
    */
    protected ImprontoL2CAPConnectionNotifier(
       LocalServiceRecord serviceRecord,
       boolean master,
       int receiveMTU,
       int transmitMTU,
       int mode)
    {
       // A null record is rejected before any field is assigned.
       if (serviceRecord == null)
       {
          throw new NullPointerException();
       }
       this.serviceRecord = serviceRecord;
       this.master = master;
       this.receiveMTU = receiveMTU;
       this.transmitMTU = transmitMTU;
       this.mode = mode;
       // The security manager is static. The first notifier constructed fetches it from the local
       // device, and every later notifier reuses it.
       if (security == null)
       {
          security = ImprontoLocalDevice.getImprontoLocalDevice().getBTSecurityManager();
       }
    }

    /**
     * @iasMember
     */
    private static BTSecurityManager security = null;
    /**
     * @iasMember
     */
    private Service service;
    /**
    * Registers this notifier's service with the security manager
    * and adds the notifier to the open notifier list.
    * @iasMember
    */
   protected void registerService(
      String serviceName,
      boolean serverRequired,
      boolean authenticationRequired,
      boolean encryptionRequired) throws IOException
   {
       // This must run before acceptAndOpen. acceptAndOpen passes the Service built here to
       // security.access, and close expects the notifier to be in the manager's list that this
       // adds it to.
       this.authenticate = authenticationRequired;
       this.encrypt = encryptionRequired;
       
       /* Create a non-OBEX Service object for use by BCC. */
       service = 
           new Service
           (
               serviceName,
               256,
               getPSM(),
               serverRequired,
               authenticationRequired,
               encryptionRequired
           );
       
       security.registerService(service, this);
       L2CAPConnectionManager.addNotifier(this);
   }

   /**
    * @iasMember
    */
   protected abstract ImprontoL2CAPConnection stackAcceptAndOpen()
      throws IOException;

   /*!
        @callgraph
   */
   final public L2CAPConnection acceptAndOpen() throws IOException
   {
       
       // The closed check, the connectable check and record advertising hold the notifier lock,
       // which close also takes. The blocking accept below runs outside it, so close can proceed
       // while a caller waits.
       synchronized(this)
       {
          if (isClosed())
          {
              throw new IOException("closed");
          }
          ImprontoLocalDevice.checkIsConnectable();
          registerServiceRecord();
       }

       // The loop runs until a connection gets through. A BluetoothConnectionException retries.
       // Any other IOException from stackAcceptAndOpen goes to the caller.
       for (;;)
       {
          ImprontoL2CAPConnection c;
          try
          {
              c = stackAcceptAndOpen();
          }
          catch (BluetoothConnectionException ex)
          {
              /* Rejected connection: forget it and return to listening. */
              continue;
          }
          // If attaching the notifier or the security check fails, the connection is closed and
          // listening resumes. The caller never sees that connection.
          try
          {
              c.setNotifier(this);
              // An access check against the registered service happens only in security mode 2.
              if (security.getSecurityMode() == 2)
              {
                  security.access(c, service);
              }
              return c;
          }
          catch (IOException ioe)
          {
              ioe.printStackTrace();
              c.close();
          }
       }
   }

   private void registerServiceRecord() throws IOException
   {
       // The record is pushed to the local device only on the first acceptAndOpen. advertised is
       // set before the update, so close will try to remove the record even if this update threw.
       if (!advertised)
       {
           advertised = true;
           ImprontoLocalDevice local =
               ImprontoLocalDevice.getImprontoLocalDevice();
           try
           {
               local.updateRecord(getServiceRecord());       
           }
           catch (IllegalArgumentException e)
           {
               // This converts to an IOException subtype, so acceptAndOpen callers see a single
               // checked exception type.
               throw new ServiceRegistrationException(e.getMessage());
           }
       }
   }
   
   public DescriptorStack getDescriptorStack()
   {
       // This is built from the PSM. The manager writes it into the record's
       // ProtocolDescriptorList, and updateRecord later checks the PSM against it.
       return DescriptorStack.createL2CAPDescriptorStack(getPSM());
   }

   /*!
        @callgraph
   */
   public boolean isAdvertised()
   {
      return advertised;
   }
   /**
   * Return the PSM of the <code>ImprontoL2CAPConnectionNotifier</code>.
   * @return the PSM.
   * @iasMember
   */
   public abstract int getPSM();

   /**
   * The servicerecord associated with the notifier.
   * @iasMember
   */
   public LocalServiceRecord getServiceRecord()
   {
      return this.serviceRecord;
   }

   /*!
        @callgraph
   */
   public boolean isClosed()
   {
      return closed;
   }

   /*!
        @callgraph
   */
   final synchronized public void close() throws IOException
   {
       // Teardown order: leave the manager's list, deregister from security, withdraw the
       // advertised record, then close the stack side. removeNotifier throws if registerService
       // never ran.
       if (!closed)
       {
           closed = true;
           L2CAPConnectionManager.removeNotifier(this);
           security.deregisterService(this);
           if (advertised)
           {
               advertised = false;
               ImprontoLocalDevice.getImprontoLocalDevice().removeRecord(
                   getServiceRecord());
           }
           stackClose();
       }
   }

   /**
   * @iasMember
   */
   protected abstract void stackClose() throws IOException;

   private boolean closed = false;
   /**
    * Whether or not connections will be master initiated.
    * @iasMember
    */
   protected boolean master;
   /**
    * Whether or not authentication will occur on inbound connections.
    * @iasMember
    */
   protected boolean authenticate;
   /**
    * Whether or not encryption will occur on inbound connections.
    * @iasMember
    */
   protected boolean encrypt;
   /**
    * Receive MTU of connections created by this notifier.
    * @iasMember
    */
   protected int receiveMTU;
   /**
    * Transmit MTU of connections created by this notifier.
    * @iasMember
    */
   protected int transmitMTU;
   /**
    * Receive/transmit mode of connections created by this notifier.
    * @iasMember
    */
   protected int mode;

}
