/*
 * Tests the link to the engine process against the running update server. Each test first calls
 * Engine.ready, which starts the server once and waits for the engine's first State request in its
 * log. The tests cover three things. An unusable active version makes fetchBinary fall back to the
 * served 1.0.0 download. A killed engine process is started again by the requester. The facade
 * handles a response that fails validation.
 */
package com.belterio.eclipse.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belterio.eclipse.shared.api.binary.BinaryProcessGatewayProvider;
import com.belterio.eclipse.shared.api.binary.BinaryProcessRequesterImpl;
import com.belterio.eclipse.shared.api.binary.BinaryRequestFacade;
import com.belterio.eclipse.shared.api.binary.BinaryRun;
import com.belterio.eclipse.shared.api.binary.exceptions.BelteRioDeadException;
import com.belterio.eclipse.shared.api.binary.exceptions.BelteRioInvalidResponseException;
import com.belterio.eclipse.shared.api.binary.fetch.BinaryFetchUtils;
import com.belterio.eclipse.shared.api.binary.fetch.BinaryVersionFetcher;
import com.belterio.eclipse.shared.api.binary.requests.config.StateRequest;
import com.belterio.eclipse.shared.api.binary.requests.config.StateResponse;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class EngineLinkTest {

  /**
   * A State request whose validate rejects every response, so each reply ends as an
   * invalid-response exception. The test flips allowed to choose what shouldBeAllowed answers for
   * that exception.
   */
  static class RejectedState extends StateRequest {
    boolean allowed;

    @Override
    public boolean validate(StateResponse response) {
      return false;
    }

    @Override
    public boolean shouldBeAllowed(BelteRioInvalidResponseException e) {
      return allowed;
    }
  }

  @Test
  public void anInvalidActiveVersionFallsBackToTheDownload() throws Exception {
    Engine.ready();
    // With BAD_VERSION in the active-version file, fetchBinary must use the served 1.0.0 instead
    // and write that back as the active version, which the next assertion reads.
    Files.writeString(BinaryFetchUtils.getActiveVersionPath(), BinaryFetchUtils.BAD_VERSION);
    assertEquals(BinaryFetchUtils.versionFullPath("1.0.0"), new BinaryVersionFetcher().fetchBinary());
    assertEquals("1.0.0", Files.readString(BinaryFetchUtils.getActiveVersionPath()).trim());

    // A version the server never offered also resolves to the downloaded 1.0.0 path.
    Files.writeString(BinaryFetchUtils.getActiveVersionPath(), "9.9.9");
    assertEquals(BinaryFetchUtils.versionFullPath("1.0.0"), new BinaryVersionFetcher().fetchBinary());
  }

  @Test
  public void aDeadProcessIsStartedAgain() throws Exception {
    Engine.ready();
    // The requester is built by hand so this test owns the process it starts, and the finally
    // block destroys it.
    var requester = new BinaryProcessRequesterImpl(new BinaryProcessGatewayProvider(), new BinaryRun(new BinaryVersionFetcher()));
    try {
      assertNotNull(requester.request(new StateRequest()));
      long first = requester.pid();
      // Kills the engine process behind the requester by its pid, as a crash would.
      ProcessHandle.of(first).get().destroy();
      // The request that meets the dead process fails; one after it starts the process again.
      Engine.waitFor(() -> {
        try {
          return requester.request(new StateRequest()) != null;
        } catch (BelteRioDeadException e) {
          return false;
        }
      }, 10);
      // A started-again engine is a new process, so its pid must differ from the killed one.
      assertNotEquals(first, requester.pid());
    } finally {
      requester.destroy();
    }
  }

  @Test
  public void aFailedRequestGivesNullUnlessItsInvalidResponseIsAllowed() throws Exception {
    Engine.ready();
    var facade = new BinaryRequestFacade();
    RejectedState request = new RejectedState();
    // validate returns false and allowed is still false, so executeRequest yields null instead of
    // the response.
    assertNull(facade.executeRequest(request));
    request.allowed = true;
    // With allowed set, the invalid-response exception is accepted and a response is returned.
    assertNotNull(facade.executeRequest(request));
  }
}
