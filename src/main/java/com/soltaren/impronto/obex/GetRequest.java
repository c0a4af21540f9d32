/*
 * Serves one OBEX GET on the server side. dispatch starts the application's onGet through an
 * OperationDispatcher, wrapped in a GetCommand, and meanwhile trades packets with the client. The
 * send header set sh is the lock both sides share: the loop waits on it, sends its contents in a
 * Continue response and reads the next client packet. The loop ends once the command is complete
 * and sh is empty, and then the dispatcher's final code is sent. An Abort is answered with Success
 * and any packet other than a GET with BadRequest.
 */
package com.soltaren.impronto.obex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.obex.Operation;
import javax.obex.ServerRequestHandler;

final class GetRequest
extends Request
{
	GetRequest(RequestHeaderSet headers, boolean finalBit)
	{
		super(headers);
		this.finalBit = finalBit;
	}

	/**
	 * The finally block marks the command complete and wakes waiters on the lock even when onGet
	 * throws, so the wait in dispatch cannot hang on a failed handler.
	 */
	class GetCommand
	implements Command
	{
		GetCommand(Operation operation, Object lock)
		{
			this.operation = operation;
			this.lock = lock;
		}

		public int execute(ServerRequestHandler handler)
		{
			int code;
			try {
				code = handler.onGet(operation);
			} finally {
				synchronized(lock) {
					complete = true;
					lock.notifyAll();
				}
			}
			return code;
		}

		boolean isComplete()
		{
			return complete;
		}

		private Operation operation;
		private Object lock;
		/**
		 * Written and read only while holding the lock (sh in dispatch), which makes the change
		 * visible across threads.
		 */
		private boolean complete = false;
	}

	void dispatch(ServerRequestHandler handler, OBEXConnectionState state)
	throws IOException
	{
		ServerOperation op = new ServerOperation(state.getAuthenticator());
		OperationDispatcher dispatcher = new OperationDispatcher();
		InputStream input = state.getInputStream();
		OutputStream output = state.getOutputStream();

		FragmentWriter writer = new FragmentWriter(state.getPeerMRU(), output);
		ImprontoHeaderSet rh = headers;
		ImprontoHeaderSet sh = op.getHeadersToSend();
		GetCommand command = new GetCommand(op, sh);
		dispatcher.start(command, handler);
		try {
			while (true) {
				op.setRequestHeaders(rh);
				synchronized(sh) {
					// Before the client sets the final bit, Continue is sent at once so the client
					// can keep sending request packets; after that the server waits for headers or
					// for onGet to finish.
					if (finalBit) {
						while (!command.isComplete() && sh.isEmpty()) {
							try {
								sh.wait();
							} catch (InterruptedException ex) {
								ex.printStackTrace();
							}
						}
					}
					if (command.isComplete() && sh.isEmpty()) break;
					respond(Response.Continue, writer, handler, sh);
					sh.notifyAll();
				}
				Packet packet = Packet.readFrom(input);
				int code = packet.getCode();
				if (code == OBEX.Abort) {
					// the client aborted the operation; acknowledge with OK
					op.setRequestHeaders(
						new RequestHeaderSet(packet.getBytes())
						);
					synchronized(sh) {
						respond(Response.Success, writer, handler, sh);
					}
					return;
				} else {
					Request request = Request.process(packet);
					if (!(request instanceof GetRequest)) {
						synchronized(sh) {
							respond(Response.BadRequest, writer, handler, sh);
						}
						return;
					}
					rh = request.headers;
					// Taken from each new packet, so the wait rule above follows the client's
					// latest GET packet.
					finalBit = ((GetRequest)request).finalBit;
				}
			}
			int code;
			try {
				code = Response.validate(dispatcher.waitFor());
			} catch (InterruptedException ex) {
				code = Response.InternalServerError;
			}
			respond(code, writer, handler, sh);
		} finally {
			// Runs on every exit, including abort, bad request and I/O failure.
			op.close();
		}
	}

	private boolean finalBit;
}
