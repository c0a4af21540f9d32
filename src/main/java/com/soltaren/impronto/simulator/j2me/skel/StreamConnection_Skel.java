/*
 * Passes the open and close calls through to the wrapped stream connection, and can also bridge it
 * to a local TCP port. getDataChannelPort binds the port once and starts the accept thread. run
 * takes one client and starts two CopyThreads: one copies socket input into the target's output,
 * and the other copies the target's input into the socket's output. Whichever copy finishes first
 * closes the socket and the target streams.
 */
package com.soltaren.impronto.simulator.j2me.skel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.io.StreamConnection;

public class StreamConnection_Skel implements StreamConnection,Runnable {
	StreamConnection target;
	ServerSocket server;
	
	Socket socket;
	InputStream socketIS;
	OutputStream socketOS;
	
	InputStream targetIS;
	OutputStream targetOS;
	
	Thread readThread;
	Thread writeThread;
	
	public StreamConnection_Skel(StreamConnection con){
		target=con;
	}
	
	public StreamConnection getTarget(){
		return target;
	}

	public synchronized int getDataChannelPort() throws IOException{
		if(server==null){
			// Port 0 lets the system choose a free port; the accept thread starts only on the
			// first call.
			server=new ServerSocket(0);
			new Thread(this).start();
		}
		
		return server.getLocalPort();
	}
	
	public void run() {
		try {
			socket=server.accept();
			// The listener is closed right after the first accept, so the port serves exactly one
			// client.
			server.close();
			socketIS=socket.getInputStream();
			socketOS=socket.getOutputStream();
			// The copy threads use their own streams opened from the target, separate from any
			// streams that callers obtain through the open methods.
			targetIS=target.openInputStream();
			targetOS=target.openOutputStream();
			readThread=new CopyThread(this,socketIS,targetOS);
			readThread.start();
			writeThread=new CopyThread(this,targetIS,socketOS);
			writeThread.start();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public OutputStream openOutputStream() throws IOException {
		return target.openOutputStream();
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return target.openDataOutputStream();
	}

	public InputStream openInputStream() throws IOException {
		return target.openInputStream();
	}

	public DataInputStream openDataInputStream() throws IOException {
		return target.openDataInputStream();
	}

	/**
	 * Closes only the listener and the target; the socket and the copy threads are left to the
	 * cleanup in CopyThread.
	 */
	public void close() throws IOException {
		if(server!=null){
			server.close();
		}
		target.close();
	}
	
	static class CopyThread extends Thread{
		private final StreamConnection_Skel owner;
		InputStream is;
		OutputStream os;
		
		public CopyThread(StreamConnection_Skel owner,InputStream is,OutputStream os){
			this.owner=owner;
			this.is=is;
			this.os=os;
		}
		
		public void run() {
			byte[] buf=new byte[8192];
			
			try {
				int len;
				// Copies until this side reaches end of stream or fails; either way, control falls
				// through to the shared cleanup.
				while((len=is.read(buf))!=-1){
					os.write(buf,0,len);
				}
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
			
			// Both threads can reach this cleanup, so each one closes every shared stream. The
			// second thread may find streams already closed, and any IOException is printed and
			// then skipped.
			try {
				owner.socketIS.close();
				owner.socketOS.close();
				owner.socket.close();
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
			
			try {
				owner.targetIS.close();
				owner.targetOS.close();
				owner.target.close();
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
}
