package com.soltaren.impronto.obex;

final class GetRequestProcessor
extends RequestProcessor
{
	GetRequestProcessor()
	{
		super(OBEX.Get);
	}

	boolean recognises(int op)
	{
		// GET opcode, with or without the final bit
		return (op & ~OBEX.Final) == OBEX.Get;
	}

	/**
	 * last becomes the request's final bit, which decides whether dispatch waits.
	 */
	Request createRequest(byte[] buf, boolean last)
	{
		return new GetRequest(new RequestHeaderSet(buf), last);
	}
}
