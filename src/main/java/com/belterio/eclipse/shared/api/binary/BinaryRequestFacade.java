package com.belterio.eclipse.shared.api.binary;

import com.belterio.eclipse.shared.api.binary.fetch.BinaryVersionFetcher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The one way the plug-in talks to the binary. Requests from many threads are sent one at a time,
 * and a failed request gives null instead of an exception.
 */
public class BinaryRequestFacade {
    static Logger logger = LogManager.getLogger(BinaryRequestFacade.class);

    private final BinaryProcessRequester requester;

    public BinaryRequestFacade() {
        this(new BinaryProcessRequesterImpl(new BinaryProcessGatewayProvider(), new BinaryRun(new BinaryVersionFetcher())));
    }

    public BinaryRequestFacade(BinaryProcessRequester requester) {
        this.requester = requester;
    }

    public <R> R executeRequest(BinaryRequest<R> request) {
        try {
            // One line out and one line back must stay paired, so the requester serves one
            // request at a time.
            synchronized (requester) {
                return requester.request(request);
            }
        } catch (Exception e) {
            logger.warn(String.format("Binary request %s failed", request.getClass().getSimpleName()), e);
            return null;
        }
    }
}
