/*
 * Checks the whole start after Engine.ready. The active version file names 1.0.0 and its binary is
 * executable. The engine has received Features and Notifications requests, and the chat view opens
 * in the active page.
 */
package com.belterio.eclipse.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belterio.eclipse.shared.api.binary.fetch.BinaryFetchUtils;
import com.belterio.eclipse.shared.api.chat.ChatView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

public class StartTest {

  @Test
  public void startFetchesAndRunsTheEngineAndTheChatViewOpens() throws Exception {
    Engine.ready();
    assertEquals("1.0.0", Files.readString(BinaryFetchUtils.getActiveVersionPath()).trim());
    assertTrue(Files.isExecutable(Paths.get(BinaryFetchUtils.versionFullPath("1.0.0"))));
    // Index 0 searches the whole log, so requests sent before this test still count. The lines are
    // unused, since request fails the test on timeout.
    Engine.request("Features", 0, 30);
    Engine.request("Notifications", 0, 30);

    var view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(ChatView.ID);
    assertInstanceOf(ChatView.class, view);
  }
}
