/*
 * Passes the standard calls through to the wrapped connection, and can also bridge it to a single
 * local TCP client. getDataChannelPort binds the port lazily and starts an accept thread. Once a
 * client connects, ReadThread turns length-prefixed frames from the socket into send calls, and
 * WriteThread frames each received packet back to the socket. close shuts the target, the
 * listener, the socket and both threads.
 */
package com.soltaren.impronto.simulator.j2me.skel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.bluetooth.L2CAPConnection;

/**
 * Wraps an L2CAP connection and offers an additional TCP/IP data channel
 * that forwards packets to and from the target connection.
 */
public class L2CAPConnection_Skel implements L2CAPConnection,Runnable {
	L2CAPConnection target;
	ServerSocket server;
	Socket socket;
	Thread readThread;
	Thread writeThread;
	
	public L2CAPConnection_Skel(L2CAPConnection con){
		target=con;
	}
	
	public L2CAPConnection getTarget(){
		return target;
	}
	
	public synchronized int getDataChannelPort() throws IOException{
		if(server==null){
			// Port 0 lets the system choose a free port. Because server is then set, later calls
			// return the same port without starting another accept thread.
			server=new ServerSocket(0);
			new Thread(this).start();
		}
		
		return server.getLocalPort();
	}
	
	public boolean ready() throws IOException {
		return target.ready();
	}
	
	public int getReceiveMTU() throws IOException{
		return target.getReceiveMTU();
	}

	public int getTransmitMTU() throws IOException{
		return target.getTransmitMTU();
	}
	
	public void close() throws IOException{
		target.close();
		// These fields are read under the same lock that run holds while setting them.
		synchronized(this){
			if(server!=null) server.close();
			if(socket!=null) socket.close();
			if(readThread!=null) readThread.interrupt();
			if(writeThread!=null) writeThread.interrupt();
		}
	}
	
	public void send(byte[] data) throws IOException{
		target.send(data);
	}
	
	public int receive(byte[] data) throws IOException{
		return target.receive(data);
	}


	public void run() {
		try {
			// Only one client is accepted; the listener is not asked to accept again.
			Socket s=server.accept();
			synchronized(this){
				socket=s;
				readThread=new ReadThread(this,socket.getInputStream());
				readThread.start();
				writeThread=new WriteThread(this,socket.getOutputStream());
				writeThread.start();
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	static class ReadThread extends Thread{
		private final L2CAPConnection_Skel owner;
		DataInputStream is;
		
		public ReadThread(L2CAPConnection_Skel owner,InputStream is){
			this.owner=owner;
			this.is=new DataInputStream(is);
		}
		
		public void run() {
			try{
				while(true){
					// Each frame is a 4-byte big-endian length followed by that many bytes. For
					// example, length 3 followed by three bytes becomes one send of a 3-byte
					// packet.
					int size=is.readInt();
					// A size outside 0..65535 ends the loop through the catch, which closes the
					// input stream.
					if(size<0||size>65535){
						throw new IOException("invalid packet size: "+size);
					}
					byte[] buf=new byte[size];
					is.readFully(buf);
					owner.target.send(buf);
				}
			}
			catch(IOException ex){
				ex.printStackTrace();
			}
			
			try{
				is.close();
			}
			catch(IOException ex){
			}
		}
	}
	
	static class WriteThread extends Thread{
		private final L2CAPConnection_Skel owner;
		DataOutputStream os;
		
		public WriteThread(L2CAPConnection_Skel owner,OutputStream os){
			this.owner=owner;
			this.os=new DataOutputStream(os);
		}
		
		public void run() {
			try{
				// receive fills at most these 65535 bytes per packet, which is also the largest
				// frame size ReadThread accepts.
				byte[] buf=new byte[65535];
				while(true){
					// Writes each received packet with the same framing ReadThread expects: its
					// length, then its bytes. Any IOException from receive or from the socket ends
					// the loop.
					int size=owner.target.receive(buf);
					os.writeInt(size);
					os.write(buf,0,size);
					os.flush();
				}
			}
			catch(IOException ex){
				ex.printStackTrace();
			}
			
			try{
				os.close();
			}
			catch(IOException ex){
			}
		}
	}
}
