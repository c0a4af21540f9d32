package com.soltaren.impronto.obex;

final class GetRequestProcessor
extends RequestProcessor
{
	GetRequestProcessor()
	{
		super(0x03);
	}

	boolean recognises(int op)
	{
		// GET opcode, with or without the final bit (0x80)
		return (op & ~0x80) == 0x03;
	}

	/**
	 * last becomes the request's final bit, which decides whether dispatch waits.
	 */
	Request createRequest(byte[] buf, boolean last)
	{
		return new GetRequest(new RequestHeaderSet(buf), last);
	}
}
