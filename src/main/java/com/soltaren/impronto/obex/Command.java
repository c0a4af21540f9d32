package com.soltaren.impronto.obex;

import javax.obex.ServerRequestHandler;

/**
 * A single-method action that runs against a server request handler and returns an int result.
 */
interface Command {
    int execute(ServerRequestHandler listener);
}
