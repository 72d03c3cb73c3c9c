/*
 * Eclipse command handler that commits the current editor session's pending completion, and
 * reports itself enabled only while an EditorSession instance exists.
 */
package com.belterio.eclipse.shared.api.handlers;

import com.belterio.eclipse.shared.chat.EditorSession;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

public class AcceptCompletionHandler extends AbstractHandler {
  @Override
  public Object execute(ExecutionEvent event) {
    EditorSession.getInstance().commit();
    return null;
  }

  @Override
  public boolean isEnabled() {
    if (EditorSession.getInstance() != null) return true;
    return false;
  }
}
