package com.soltaren.impronto.obex;

import javax.obex.ServerRequestHandler;

/**
 * Runs one Command against the application's request handler on its own thread, so the protocol
 * thread can wait for the response code.
 */
class OperationDispatcher extends Thread {
    // Methods
    public void start(Command command, ServerRequestHandler handler)  {
        this.handler = handler;
        this.command = command;
        this.start();
    }

    public void run() {
        synchronized (this) {
            // Setting started under the monitor lets waitFor wait until this thread is running. A
            // join made before the thread starts would return at once, with no code set.
            started = true;
            notifyAll();
        }

        code = command.execute(handler);
    }

    public synchronized int waitFor() throws InterruptedException {

        while (!started)
            try {
                wait();
            } catch (InterruptedException ex) {}
        
        // After join returns, the command has finished and code holds its result.
        join();
        return code;
    }

    // Members
    private boolean started = false;
    private ServerRequestHandler handler;
    private Command command;
    private int code;
}
