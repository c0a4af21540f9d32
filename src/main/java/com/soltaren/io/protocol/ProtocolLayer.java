package com.soltaren.io.protocol;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * The interface of a protocol layer.
 * <p/>
 * This interface allows for stackable protocols: a layer gives access to the
 * connection of the protocol layer below it.
 * <p/>
 *
 */
public interface ProtocolLayer {

    /**
     * The lower level connection access method for the generated protocol layer.
     *
     * @return	The Connection object to the protocol one below this.
     * @throws	IOException	if an I/O error occurs.
     */
    public abstract Connection getLowerLayer() throws IOException;
}
