package com.oracle.truffle.tools.agentscript.impl;

import com.oracle.truffle.api.exception.AbstractTruffleException;

/** A mistake in the use of the instrument, reported to the script or the program as an error. */
final class InsightException extends AbstractTruffleException {
    private static final long serialVersionUID = 1L;

    InsightException(String message) {
        // As a Truffle exception it reaches the script or the embedder as a PolyglotException
        // carrying this message.
        super(message);
    }
}
