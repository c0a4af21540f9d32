/*
 * Base for connections that ride on an ACL baseband link. createLink finds or creates the link to
 * an address through the local device's LinkManager and registers the connection on it, optionally
 * followed by authentication and encryption through the security manager. A notifier reference
 * marks a connection accepted by a server, and the closed flag gates remote-device lookups.
 */
package com.soltaren.impronto;

import com.soltaren.impronto.baseband.AclLink;
import com.soltaren.impronto.baseband.LinkManager;
import com.soltaren.impronto.bcc.BTSecurityManager;

import java.io.IOException;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connection;

public class ImprontoConnection {

	private AclLink aclLink;

	protected void createLink(String addr, boolean forceMaster)
			throws IOException {

		LinkManager lm = ImprontoLocalDevice.getImprontoLocalDevice()
				.getLinkManager();

		// An existing link to the address is reused, and a new one is created only when none
		// exists.
		aclLink = lm.getAclLink(addr);
		if (aclLink == null) {
			aclLink = lm.createAclLink(addr, forceMaster);
		}
		// A reused link may already be a slave, so the master requirement is checked after reuse
		// too, before the connection is added.
		if (forceMaster && !aclLink.isMaster())
			throw new BluetoothConnectionException(6);
		aclLink.addConnection(this);
	}

	protected void createLink(String addr, boolean forceMaster, boolean authenticate, boolean encrypt)
			throws IOException {
				// The security steps run on the link just made. Authentication precedes
				// encryption, and either failing throws IOException.
				createLink(addr, forceMaster);

				BTSecurityManager bsm = ImprontoLocalDevice.getImprontoLocalDevice()
				.getBTSecurityManager();

				if(authenticate){
					if(!bsm.authenticate(addr)){
						throw new IOException("authentication failure");
					}
				}

				if(encrypt){
					if(!bsm.encrypt(this, true)){
						throw new IOException("encryption failure");
					}
				}
	}

	public Connection getNotifier() {
		return notifier;
	}

	public void setNotifier(Connection not) {
		notifier = not;
	}

	public RemoteDevice getRemoteDevice() throws IOException {
		assertNotClosed();
		return aclLink.getRemoteDevice();
	}

	protected void assertNotClosed() throws IOException {
		if (isClosed())
			throw new IOException("closed");
	}

	/**
	 * True when no notifier was set, meaning the connection was opened locally rather than
	 * accepted.
	 */
	public boolean wasInitiator() {
		return (notifier == null);
	}

	public boolean isClosed() {
		return closed;
	}

	public void setIsClosed() {
		closed = true;
	}

	/**
	 * This only detaches from the ACL link, which goes once its last connection is closed. The
	 * closed flag is set solely by setIsClosed.
	 */
	public void close() throws IOException {
		aclLink.removeConnection(this);
	}

	public AclLink getAclLink() {
		return aclLink;
	}

	private boolean closed = false;
	private Connection notifier = null;

}
