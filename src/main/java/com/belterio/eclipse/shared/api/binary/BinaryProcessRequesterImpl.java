/*
 * Turns a typed request into one JSON line written to the binary and one parsed reply. A request
 * first makes sure a live gateway exists, starting one if needed. It then writes the request,
 * reads a line, parses it with Gson into the request's response class, and runs validate,
 * shouldBeAllowed and onSuccess in that order. Any write or read failure, or end of stream,
 * destroys the gateway so the next request starts a fresh process. The gateway field is shared
 * mutable state with no locking here, so callers must send one request at a time, as
 * BinaryRequestFacade does by synchronizing on this requester.
 */
package com.belterio.eclipse.shared.api.binary;

import com.belterio.eclipse.shared.api.binary.exceptions.BelteRioDeadException;
import com.belterio.eclipse.shared.api.binary.exceptions.BelteRioInvalidResponseException;
import com.belterio.eclipse.shared.api.services.ConfigService;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends each request as one JSON line on the binary's stdin and reads one JSON line back. The
 * process is started on the first request, and again on the next request after it died.
 */
public class BinaryProcessRequesterImpl implements BinaryProcessRequester {
    static Logger logger = LogManager.getLogger(BinaryProcessRequesterImpl.class);

    private final Gson gson = new Gson();
    private final BinaryProcessGatewayProvider gatewayProvider;
    private final BinaryRun binaryRun;
    private BinaryProcessGateway gateway;

    public BinaryProcessRequesterImpl(BinaryProcessGatewayProvider gatewayProvider, BinaryRun binaryRun) {
        this.gatewayProvider = gatewayProvider;
        this.binaryRun = binaryRun;
    }

    @Override
    public <R> R request(BinaryRequest<R> request) {
        // Null covers both the first call and any call after destroy has cleared the gateway.
        if (gateway == null || gateway.isDead()) {
            start();
        }
        String rawResponse;
        try {
            // The trailing newline ends the request line, and the reply is expected as exactly one
            // line.
            gateway.writeRequest(gson.toJson(request.serialize()) + "\n");
            rawResponse = gateway.readRawResponse();
        } catch (Exception e) {
            // Clearing the gateway makes the next request start a new process instead of reusing a
            // broken one.
            destroy();
            throw new BelteRioDeadException(e, "Failed to talk to the binary");
        }
        // A null line means the binary closed its output, so this process is treated as dead.
        if (rawResponse == null) {
            destroy();
            throw new BelteRioDeadException("End of stream reached");
        }

        R response = gson.fromJson(rawResponse, request.response());
        // A reply that fails validate is still passed to onSuccess and returned when
        // shouldBeAllowed accepts the exception.
        if (!request.validate(response)) {
            BelteRioInvalidResponseException e = new BelteRioInvalidResponseException("Invalid response: " + rawResponse);
            if (!request.shouldBeAllowed(e)) {
                throw e;
            }
        }
        request.onSuccess(response);
        return response;
    }

    private void start() {
        // Any old gateway, such as a dead one, is destroyed before a replacement is made.
        destroy();
        if (!ConfigService.CONFIG.allowBinaryRun()) {
            throw new BelteRioDeadException("Running the binary is not allowed");
        }
        BinaryProcessGateway newGateway = gatewayProvider.generateBinaryProcessGateway();
        try {
            newGateway.init(binaryRun.generateRunCommand(Collections.emptyMap()));
        } catch (IOException e) {
            throw new BelteRioDeadException(e, "Failed to start the binary");
        }
        // The field is set only after init succeeds, so a failed start leaves it null and the next
        // request tries again.
        gateway = newGateway;
        logger.info(String.format("Binary started, pid %d", gateway.pid()));
    }

    @Override
    public Long pid() {
        // Null before the first start and after destroy.
        return gateway == null ? null : gateway.pid();
    }

    @Override
    public void destroy() {
        if (gateway != null) {
            gateway.destroy();
            gateway = null;
        }
    }
}
