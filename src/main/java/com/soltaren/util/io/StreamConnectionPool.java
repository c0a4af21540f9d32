/*
 * Keeps a bounded set of open stream connections tied to URLs for reuse. take hands out an idle
 * entry for the same URL or opens a new one; put returns a busy entry to the idle list with a
 * fresh expiry; close shuts a busy entry and frees its slot. All three hold the pool's monitor,
 * and put and close each notify one take that is blocked on a full pool.
 */
package com.soltaren.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class StreamConnectionPool {

	private boolean debug = false;

	public StreamConnectionPool(int maxAge, int maxPoolSize) {
		this.maxAge = maxAge;
		this.maxPoolSize = maxPoolSize;
	}

    public int getMaxAge() {
        return maxAge;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public class PoolEntry {
		public StreamConnection conn;
		public InputStream is;
		public OutputStream os;
		public String url;
		private long expiry;

		PoolEntry(StreamConnection conn, String url) throws IOException {
			this.conn = conn;
			try {
				is = conn.openInputStream();
				os = conn.openOutputStream();
			} catch (IOException e) {
				// A failure while opening the output stream closes the already opened input stream
				// and the connection before the exception is rethrown.
				if (is != null) try { is.close(); } catch (IOException e2) {}
				try { conn.close(); } catch (IOException e2) {}
				throw e;
			}
			this.url = url;

		}
	}

	public synchronized PoolEntry take(String url) throws IOException {
		PoolEntry pe = null;

		while (true) {
		    long now = System.currentTimeMillis();
		    int i = 0;
		    // Removal leaves i unchanged, so the element that shifts into slot i is checked next.
		    // Only the first URL match is claimed, even if it has expired, and other expired idle
		    // entries are closed on the same pass.
		    while (i < free.size()) {
				PoolEntry p = (PoolEntry)free.elementAt(i);
				if (pe == null && p.url.equals(url)) {
				    free.removeElementAt(i);
				    busy.addElement(p);
				    pe = p;
		        } else if (now>p.expiry) {
					expire(p);
					free.removeElementAt(i);
				}
		        else i++;
		    }

		    if (pe!=null) return pe;
		    if (free.size() + busy.size() == getMaxPoolSize()) {
		    	while(free.size()==0 && busy.size()==getMaxPoolSize()){
					try {
						wait();
					} catch (InterruptedException e) {}
		        }
                // An expiry of 0 makes the next scan close this entry and free a slot, unless it
                // matches the URL and is reused instead.
                if (free.size() > 0) ((PoolEntry)free.elementAt(0)).expiry = 0; // expire oldest
				continue;
		    }
		    try {
				pe = new PoolEntry((StreamConnection)Connector.open(url), url);
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
			busy.addElement(pe);
			return pe;
		}
	}

	private void expire(PoolEntry p) {
		try {
			p.os.close();
	    } catch(IOException e) {
		}
		try {
			p.is.close();
    	} catch(IOException e) {
        }
		try {
    		p.conn.close();
	    } catch(IOException e) {
		}
    }

	public synchronized void close(PoolEntry p) {
	    if (!busy.removeElement(p)) throw new IllegalArgumentException("not from pool");
	    expire(p);
	    notify();
	}

	public synchronized void put(PoolEntry p) {
	    if (!busy.removeElement(p)) throw new IllegalArgumentException("not from pool");
	        // maxAge is in milliseconds.
	        p.expiry=System.currentTimeMillis()+getMaxAge();
	        free.addElement(p);
	        notify();
	}

	Vector free = new Vector();
	Vector busy = new Vector();
        int maxAge;
        int maxPoolSize;
}
