/*
 * Runs an RFCOMM echo benchmark as two shell commands. echo_server starts a thread that registers
 * a serial-port service under the shared class UUID and tags its record with its own service ID.
 * It then hands each accepted connection to a thread that reads an iteration count and a block
 * size and echoes that many blocks back. echo_client runs an inquiry and searches every found
 * device for the class UUID, keeping the record whose SERVICE_ID matches. It then connects, sends
 * the blocks in lockstep with their echoes and reports throughput. The client's run blocks on the
 * listener's own monitor until a busy counter, shared with the discovery callbacks, drops to zero.
 */
package com.soltaren.impronto.tools.btshell.rfcomm;

import com.soltaren.impronto.util.BluetoothConstants;
import com.soltaren.impronto.util.UUIDUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class Command {
	
    /**
     * Class UUID shared by both sides: the server registers under it and the client searches for
     * it, so the per-server SERVICE_ID attribute is what tells several echo servers apart.
     */
    static UUID ECHO_SERVER_SERVICE_CLASS_ID = new UUID(0x7C3434CCL);
	
	String getServerString(UUID serviceClassID) {
		return "btspp://localhost:"+serviceClassID;
	}
	
	public String echo_server_help() {
		return "usage: echo-server [service-id]";
	}

	public String echo_server() {
		// Uses whatever UUIDUtil.generateUUID returns as the service ID; a client needs the ID
		// from the returned message to find this server.
		return echo_server(UUIDUtil.generateUUID());
	}
	
	public String echo_server(UUID uuid) {
		// The server thread is started and the message is returned at once, so it is printed even
		// if registration later fails; such failures appear only as stack traces on stderr.
		RFCOMMEchoServer server = new RFCOMMEchoServer(this, uuid);
		server.start();
		return "started spp echo server [service-id="+uuid.toString()+"]";
	}

	public String echo_client_help() {
		return "usage: echo-client <service-id> <iterations> <size>";
	}
	
	public void echo_client(UUID uuid, int iter, int buf) throws IOException {
		// Runs on the caller's thread, so the command blocks through discovery and the whole
		// transfer; the constructor rejects a null ID or negative counts before anything starts.
		RFCOMMEchoClient client = new RFCOMMEchoClient(uuid, iter, buf);
		client.run();
	}

	static class RFCOMMEchoServer extends Thread {
		final private Command command;
		UUID serviceID;
		
		static class RFCOMMEchoServerConnection extends Thread {
			final private RFCOMMEchoServer server;
			StreamConnection conn;
			
			public RFCOMMEchoServerConnection(RFCOMMEchoServer server, StreamConnection conn) {
				this.server = server;
				this.conn = conn;
			}
			
			/**
			 * The wire format is two big-endian ints (iterations, then block size) followed by
			 * that many blocks, each echoed in full; e.g. 10 and 1000 means ten 1000-byte reads,
			 * each written straight back.
			 */
			public void run() {
				try {
					status("new connection");
					DataInputStream input = conn.openDataInputStream();
					DataOutputStream output = conn.openDataOutputStream();
					int iter = input.readInt();
					int bufsize = input.readInt();
					if( iter < 0 || bufsize < 0 ) {
						throw new IOException("invalid echo parameters [iterations="+iter+",size="+bufsize+"]");
					}
					// The buffer is capped at 8192 bytes up front, so a huge declared size costs
					// nothing until data arrives; readBlock grows it on demand.
					byte[] buf = new byte[Math.min(bufsize, 8192)];
					long start = System.currentTimeMillis();
					for( int i = 0; i < iter; i++ ) {
						// Reassigned because readBlock may return a larger array; keeping it
						// across iterations means growth happens only during the first block.
						buf = readBlock(input, buf, bufsize);
						// readBlock always returns an array of at least bufsize bytes, so writing
						// bufsize bytes from offset 0 stays in bounds; a size of 0 writes nothing.
						output.write(buf, 0, bufsize);
					}
					long end = System.currentTimeMillis();
					// The cast to long comes before the multiply so that, e.g., 100000 iterations
					// of 65536 bytes times 2 does not overflow int; the factor 2 counts both
					// directions.
					long total = (long)iter*bufsize*2;
					// Bytes per second divided by 1024*1024; if the run takes under a millisecond
					// the divisor is 0.0 and the double result prints as Infinity, or NaN when
					// nothing was sent.
					double bw = total / ((end - start)/1000.0)/1024.0/1024.0;
					status("done: transferred "+total+" byte(s) ("+bw+" MB/s)");
				} catch(IOException ex) {
					// Invalid parameters and an early EOFException from readBlock also end up
					// here; the finally block closes the connection in every case.
					ex.printStackTrace(System.err);
				} finally {
					try {
						conn.close();
					} catch(IOException ex) {
						ex.printStackTrace(System.err);
					}
				}
			}
			
			public void status(String msg) {
				System.err.println("echo server ["+server.getServiceID()+"]: "+msg);
			}
			
			/**
			 * Fills buf with exactly size bytes, doubling the array when full but never beyond
			 * size, and returns the possibly new array; e.g. 8192 bytes with size 20000 grows to
			 * 16384, then to min(20000, 32768) = 20000.
			 */
			private static byte[] readBlock(DataInputStream input, byte[] buf, int size) throws IOException {
				int off = 0;
				while( off < size ) {
					if( off == buf.length ) {
						// buf.length*2L is computed in long so doubling a large array cannot
						// overflow before min caps it at size.
						byte[] grown = new byte[(int)Math.min((long)size, buf.length*2L)];
						System.arraycopy(buf, 0, grown, 0, off);
						buf = grown;
					}
					// A single read may return fewer bytes than asked, so the loop continues; the
					// limit min(length, size) - off never lets data from the next block into this
					// one.
					int n = input.read(buf, off, Math.min(buf.length, size) - off);
					// A negative count means the stream ended mid-block, which is reported instead
					// of echoing a short block.
					if( n < 0 ) throw new EOFException();
					off += n;
				}
				return buf;
			}
		}
		
		public RFCOMMEchoServer(Command command, UUID serviceID) {
			this.command = command;
			this.serviceID = serviceID;
		}
		
		public UUID getServiceID() {
			return serviceID;
		}
		
		public void run() {
			String url = command.getServerString(ECHO_SERVER_SERVICE_CLASS_ID);
			StreamConnectionNotifier notifier = null;
			try {
				LocalDevice.getLocalDevice(); // starts the device, and with it the Bluetooth URLs
				// The record is modified before the first acceptAndOpen, which is when JSR-82
				// publishes it to the service database, so clients see SERVICE_ID without a
				// separate update call.
				notifier = (StreamConnectionNotifier) Connector.open(url);
				ServiceRecord record = LocalDevice.getLocalDevice().getRecord(notifier);
				record.setAttributeValue(
					BluetoothConstants.SERVICE_ID,
					new DataElement(DataElement.UUID, getServiceID())
				);
				// Accepts until an IOException ends the loop; the finally block then closes the
				// notifier, while connection threads already started keep running.
				while(true) {
					StreamConnection conn = notifier.acceptAndOpen();
					RFCOMMEchoServerConnection esconn
						= new RFCOMMEchoServerConnection(this, conn);
					esconn.start();
				}
			} catch(IOException ex) {
				ex.printStackTrace(System.err);
			} finally {
				if( notifier != null ) {
					try {
						notifier.close();
					} catch(IOException ex) {
						ex.printStackTrace(System.err);
					}
				}
			}
		}
	}

	/**
	 * Serves as its own DiscoveryListener: run and all four callbacks synchronize on this object,
	 * so callbacks wait while run is outside wait().
	 */
	class RFCOMMEchoClient implements DiscoveryListener {
		UUID serviceID;
		int iter;
		int bufsize;
		/**
		 * Set by servicesDiscovered on the first matching record; still null after the wait means
		 * no server with this service ID answered.
		 */
		ServiceRecord record;

		RFCOMMEchoClient(UUID serviceID, int iter, int bufsize) {
			if( serviceID == null ) throw new NullPointerException();
			if( iter < 0 || bufsize < 0 ) throw new IllegalArgumentException();
			this.serviceID = serviceID;
			this.iter = iter;
			this.bufsize = bufsize;
		}
		
		synchronized int incBusy() {
			// busy counts outstanding operations, one for the inquiry and one per service search;
			// the completion callbacks decrement it and wake run at zero.
			return ++busy;
		}
		
		synchronized int decBusy() {
			return --busy;
		}
		
		/**
		 * Holds the monitor while starting the inquiry and releases it only inside wait(), so no
		 * callback can reach zero and notify before run is waiting.
		 */
		synchronized void run() throws IOException {
			System.err.println("searching for echo server service [service-id="+getServiceID()+",access code=GIAC,timeout=30s]");
			agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			// Counted before startInquiry so the count cannot reach zero while searches are still
			// being launched; e.g. an inquiry plus two searches goes 1, 2, 3, then back down to 0.
			incBusy();
			agent.startInquiry(DiscoveryAgent.GIAC, this);
			try {
				wait();
			} catch(InterruptedException ex) {
				// Interruption is reported as an InterruptedIOException to fit the method's
				// IOException signature.
				throw new InterruptedIOException();
			}
			if( record == null ) {
				System.err.println("service not found");
				return;
			}
			String connectionURL = record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			StreamConnection conn = (StreamConnection) Connector.open(connectionURL);
			try {
				byte[] buf = new byte[bufsize];
				DataInputStream input = conn.openDataInputStream();
				DataOutputStream output = conn.openDataOutputStream();
				// Fills a repeating 0..255 pattern; the echo is read back into the same array and
				// not compared.
				for( int i = 0; i < buf.length; i++ ) {
					buf[i] = (byte)i;
				}
				// The order must match the server's two readInt calls; a negative value would
				// never get here because the constructor rejects it.
				output.writeInt(iter);
				output.writeInt(bufsize);
				long start = System.currentTimeMillis();
				// Lockstep: each block's echo is fully read before the next is sent, so at most
				// one block is in flight and the timing includes every round trip.
				for( int i = 0; i < iter; i++ ) {
					output.write(buf);
					input.readFully(buf);
				}
				long end = System.currentTimeMillis();
				long total = (long)iter*bufsize*2;
				double bw = total / ((end - start)/1000.0)/1024.0/1024.0;
				System.err.println("done: transferred "+total+" byte(s) ("+bw+" MB/s)");
			} finally {
				conn.close();
			}
		}

		public synchronized void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
			// Counted before the search starts so a quick serviceSearchCompleted cannot take busy
			// to zero too early; the catch below undoes it if the search never starts.
			incBusy();
			try {
				// A null attribute set asks JSR-82 for only its default attributes, which include
				// SERVICE_ID (0x0003), the one servicesDiscovered checks.
				int id = agent.searchServices(
					null,
					new UUID[]{ECHO_SERVER_SERVICE_CLASS_ID},
					device,
					this
				);
				System.err.println("device discovered [addr="+device.getBluetoothAddress()+"], starting service search [id="+id+"]");
				// Kept so a match can cancel every other search; IDs are never removed, so
				// finished searches are cancelled too.
				searches.add(new Integer(id));
			} catch(BluetoothStateException ex) {
				System.err.println("failed to start service search: "+ex.getMessage());
				decBusy();
			}
		}
		
		/**
		 * Records without a UUID-typed SERVICE_ID are skipped; the first match is stored and the
		 * inquiry and all searches are cancelled, and their completion callbacks then take busy
		 * down to zero.
		 */
		public synchronized void servicesDiscovered(int id, ServiceRecord[] records) {
			System.err.println("services discovered [id="+id+"]");
			for( int i = 0; i < records.length; i++ ) {
				DataElement de = records[i].getAttributeValue(BluetoothConstants.SERVICE_ID);
				if( de == null || de.getDataType() != DataElement.UUID ) {
					System.err.println("unknown SERVICE_ID!");
				}
				else if( de.getValue().equals(getServiceID()) ) {
					System.err.println("found record with matching ServiceID");
					record = records[i];
					agent.cancelInquiry(this);
					Iterator it = searches.iterator();
					while( it.hasNext() ) {
						agent.cancelServiceSearch(((Integer)it.next()).intValue());
					}
					return;
				}
				else {
					System.err.println("found echo server: service ID doesn't match: "+getServiceID()+" != "+de.getValue());
				}
			}
			System.err.println("no records with matching ServiceID found");
		}
		
		public synchronized void serviceSearchCompleted(int id, int why) {
			// Builds a log line from the reason code; an unknown code leaves the label empty, and
			// either way the search no longer counts as busy.
			StringBuffer sb = new StringBuffer();
			sb.append("service search complete [id=");
			sb.append(id);
			sb.append(",");
			switch(why) {
			case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
				sb.append("complete");
				break;
			case DiscoveryListener.SERVICE_SEARCH_TERMINATED:
				sb.append("cancelled");
				break;
			case DiscoveryListener.SERVICE_SEARCH_ERROR:
				sb.append("error");
				break;
			case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
				sb.append("no records");
				break;
			}
			sb.append("]");
			System.err.println(sb.toString());
			if( decBusy() == 0 ) {
				notify();
			}
		}
		
		public synchronized void inquiryCompleted(int why) {
			// Removes the inquiry's count taken in run; searches still running keep busy above
			// zero, so run keeps waiting for them.
			if( decBusy() == 0 ) {
				notify();
			}
			System.err.println("inquiry complete ["+(why==DiscoveryListener.INQUIRY_COMPLETED ? "complete" : "cancelled")+"]");
		}
		
		private UUID getServiceID() {
			return serviceID;
		}
		
		/**
		 * Raw list of Integer search IDs; agent is set by run before the inquiry starts, so
		 * callbacks can use it.
		 */
		ArrayList searches = new ArrayList();
		DiscoveryAgent agent;
		int busy;
	}
}
