/*
 * Holds a serializable snapshot of one connection: byte counters, initiator, local and remote
 * names and addresses, and a link-state code worked out once from an AclLink at construction and
 * replaceable later through updateLinkState.
 */
package com.soltaren.impronto.simulator.vstack;

import com.soltaren.impronto.baseband.AclLink;

import java.io.Serializable;

public class ConnectionVO implements Serializable {
	Integer bytesSent;
	Integer bytesReceived;
	String initiator;
	String localName;
	String remoteName;
	String localAddress;
	String remoteAddress;
	Integer linkState;

	protected ConnectionVO (
		int bytesSent, 
		int bytesReceived,
		String initiator,
		String localName, 
		String remoteName, 
		String localAddress, 
		String remoteAddress, 
		AclLink link
		) {
		this.bytesSent = new Integer(bytesSent);
		this.bytesReceived = new Integer(bytesReceived);
		this.initiator = initiator;
		this.localName = localName;
		this.remoteName = remoteName;
		this.localAddress = localAddress;
		this.remoteAddress = remoteAddress;
		// 2 = encrypted, 1 = authenticated, 0 = neither or no link
		int state = 0;
		if (null != link) {
			// Encryption is tested before authentication, so a link that is both maps to 2; a null
			// link skips these tests and keeps state at 0.
			if (link.isEncrypted()) {
				state = 2;
			} else if (link.isAuthenticated()) {
				state = 1;
			} else {
				// link not encrypted or authenticated
				state = 0;
			}
		}
		this.linkState = new Integer(state);
	}

	public Integer getBytesSent() {
		return bytesSent;
	}

	public void updateBytesSent(int update) {
		// Adds the signed delta to the current count, so a negative update lowers it; the sum
		// wraps on int overflow.
		bytesSent = new Integer(bytesSent.intValue() + update);
	}

	public Integer getBytesReceived() {
		return bytesReceived;
	}

	public void updateBytesReceived(int update) {
		bytesReceived = new Integer(bytesReceived.intValue() + update);
	}

	public String getInitiator() {
		return initiator;
	}

	public String getLocalName() {
		return localName;
	}

	public String getRemoteName() {
		return remoteName;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public Integer getLinkState() {
		return linkState;
	}

	/**
	 * Updates the link state of this connection.
	 */
	public void updateLinkState(Integer link) {
		// Stores the given value as is, with no check that it is within the 0 to 2 range the
		// constructor produces; null is stored too.
		linkState =  link;
	}

}
