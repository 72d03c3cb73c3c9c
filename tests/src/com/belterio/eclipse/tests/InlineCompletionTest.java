/*
 * Drives inline completions end to end. Each test opens notes.txt in a workspace project and sends
 * key events to the editor's StyledText. It then waits on EditorSession's manager, and on the
 * engine's request log through Engine.request, which scans only lines after an index taken before
 * the action. The tests cover accepting a shown suggestion with the Tab-bound command, the reason
 * logged for each dismissal, shortening by matching typing, snoozing, and dropping stale answers.
 * They also check that closing the editor ends its controller. open sets the editor, widget and
 * document fields that the helpers share.
 */
package com.belterio.eclipse.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.belterio.eclipse.shared.api.binary.requests.Completion;
import com.belterio.eclipse.shared.api.binary.requests.autocomplete.ResultEntry;
import com.belterio.eclipse.shared.api.services.SnoozeService;
import com.belterio.eclipse.shared.chat.EditorSession;
import com.belterio.eclipse.shared.suggestion.CompletionController;
import com.belterio.eclipse.shared.suggestion.SuggestionEvents;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.AbstractDocument;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.keys.IBindingService;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.Test;

/** Inline completions in a real text editor, typed through its StyledText as a user types. */
public class InlineCompletionTest {
  /**
   * Command id of the accept action. The first test checks that it is bound to Tab, and accept
   * runs it through the handler service.
   */
  static final String ACCEPT = "com.belterio.eclipse.acceptCompletion";
  /**
   * Ends in a newline, and show types a further \r before its keys, so typed text sits alone on
   * the last line after an empty one. The Autocomplete check rebuilds this prefix with escaped
   * newlines.
   */
  static final String TEXT = "hello wonderful world\nprint(item)\n";

  ITextEditor editor;
  StyledText text;
  IDocument document;

  /** Opens notes.txt of a workspace project in the default text editor, holding TEXT, caret at the end. */
  void open() throws Exception {
    Engine.ready();
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("completions");
    // Project and file are created only when missing, so a later open reuses them.
    if (!project.exists()) project.create(null);
    project.open(null);
    IFile file = project.getFile("notes.txt");
    if (!file.exists()) file.create(new ByteArrayInputStream(new byte[0]), true, null);
    editor = (ITextEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
    // The editor's Control adapter is the StyledText that type sends key events to.
    text = (StyledText) editor.getAdapter(Control.class);
    document = EditorSession.getDocument(editor).get();
    // Resetting to TEXT discards whatever an earlier test left in the reused file.
    document.set(TEXT);
    text.setCaretOffset(document.getLength());
    // Dispatches events for 300 ms so the editor and its listeners settle before any typing.
    spin(300);
  }

  /** Key presses on the widget: each character goes through StyledText's own key handling. */
  void type(String keys) {
    for (char c : keys.toCharArray()) {
      Event e = new Event();
      e.character = c;
      e.keyCode = c;
      text.notifyListeners(SWT.KeyDown, e);
    }
  }

  /** Types the keys on a new line and waits until the suggestion's text is shown. */
  void show(String keys, String suggestion) {
    type("\r" + keys);
    // Waits for the controller's current completion text to equal the expected rest, not just for
    // a session to exist, so a partial or earlier suggestion does not pass.
    Engine.waitFor(() -> EditorSession.getInstance() != null
        && suggestion.equals(EditorSession.getInstance().getManager().getCompletion().text), 10);
  }

  /**
   * Unlike Engine.waitFor, this runs for a fixed time with no condition. Tests use it where
   * listeners need time to react, or where nothing may happen.
   */
  static void spin(int millis) {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      // Display.getCurrent is non-null only on the UI thread, which these tests run on.
      if (!Display.getCurrent().readAndDispatch()) {
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }

  static void accept() throws Exception {
    // executeCommand throws NotEnabledException when the command is disabled, which the first test
    // expects once nothing is shown.
    PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(ACCEPT, null);
  }

  static String lastLine(IDocument document) {
    // split drops trailing empty strings, so a document ending in a newline gives its last
    // non-empty line.
    String[] lines = document.get().split("\n");
    return lines[lines.length - 1];
  }

  @Test
  public void aTypedWordPrefixShowsTheRestAndTheTabCommandInsertsIt() throws Exception {
    open();
    // Looks for a binding of the accept command whose key sequence formats as Tab.
    assertTrue(Arrays.stream(PlatformUI.getWorkbench().getService(IBindingService.class).getBindings())
        .anyMatch(b -> b.getParameterizedCommand() != null && ACCEPT.equals(b.getParameterizedCommand().getId())
            && "Tab".equals(b.getTriggerSequence().format())));
    // Log index taken before typing, so later lookups skip requests from open and from earlier
    // tests.
    int from = Engine.requests().size();

    show("a won", "derful");
    // The Autocomplete request carries all text before the caret as JSON with escaped newlines:
    // TEXT, then the typed empty line, then "a won".
    assertTrue(Engine.request("Autocomplete", from, 10).contains("\"before\": \"" + TEXT.replace("\n", "\\n") + "\\na won\""));
    // 6 is the length of "derful", the part shown after "won".
    assertTrue(Engine.request("SuggestionShown", from, 10).contains("\"length\": 6"));

    accept();
    assertEquals("a wonderful", lastLine(document));
    // Accepting leaves the caret after the inserted text at the document end and ends the session.
    assertEquals(document.getLength(), text.getCaretOffset());
    assertNull(EditorSession.getInstance());
    // The SetState sent on acceptance names the file's language and an insertion of one line.
    String selection = Engine.request("SetState", from, 10);
    assertTrue(selection.contains("\"language\": \"txt\"") && selection.contains("\"num_of_lines\": 1"), selection);
    // The line around the caret: "a won" before it, nothing after it.
    assertTrue(selection.contains("\"line_prefix_length\": 5,") && selection.contains("\"line_suffix_length\": 0,"), selection);
    // With the session ended the command is no longer enabled, so running it must throw.
    try {
      accept();
      fail("enabled with nothing shown");
    } catch (NotEnabledException e) {
      // disabled, so Tab is left to the editor
    }
  }

  @Test
  public void eachDismissalReportsItsReason() throws Exception {
    open();
    // Each case pairs the reason the engine should log with the action that dismisses a shown
    // "derful": a non-matching key, backspace, moving the caret to the start, and Escape.
    List<Object[]> cases = List.of(
        new Object[] {"UserNotTypedAsSuggested", (Runnable) () -> type("x")},
        new Object[] {"TextDeletion", (Runnable) () -> type("\b")},
        new Object[] {"CaretMoved", (Runnable) () -> text.setCaretOffset(0)},
        new Object[] {"ManualCancel", (Runnable) () -> type("\u001b")});
    for (Object[] c : cases) {
      // Text and caret are reset per case so every show starts from the same document.
      document.set(TEXT);
      text.setCaretOffset(document.getLength());
      show("won", "derful");
      // Taken after show, so the lookup finds the drop that this case's action causes.
      int from = Engine.requests().size();
      ((Runnable) c[1]).run();
      String dropped = Engine.request("SuggestionDropped", from, 10);
      assertTrue(dropped.contains("\"reason\": \"" + c[0] + "\""), c[0] + ": " + dropped);
    }
  }

  @Test
  public void matchingTypingShortensAndAnAutoClosedPairJoinsTheOldSuffix() throws Exception {
    open();
    show("won", "derful");
    int from = Engine.requests().size();
    // "d" matches the suggestion's first character, so the suggestion should shrink to "erful" in
    // place with no drop event.
    type("d");
    spin(500);
    assertEquals("erful", EditorSession.getInstance().getManager().getCompletion().text);
    // The manager's offset follows the caret as matching characters are typed.
    assertEquals(text.getCaretOffset(), EditorSession.getInstance().getManager().getOffset());
    assertTrue(Engine.requests().subList(from, Engine.requests().size()).stream().noneMatch(l -> l.startsWith("SuggestionDropped")));

    // An editor that closes "(" itself inserts "()" and puts the caret between them.
    show("print", "(item)");
    int caret = text.getCaretOffset();
    // Inserting "()" into the document and placing the caret between the brackets imitates an
    // auto-closing editor without key events.
    document.replace(caret, 0, "()");
    text.setCaretOffset(caret + 1);
    spin(300);
    // The ")" already after the caret joins the suggestion's own ")", leaving "item)", so
    // accepting yields print(item) with a single closing bracket.
    assertEquals("item)", EditorSession.getInstance().getManager().getCompletion().text);
    accept();
    assertEquals("print(item)", lastLine(document));

    // An old prefix holding "(" is plain text, not a pattern.
    Completion completion = new Completion();
    completion.oldPrefix = "print(";
    completion.response = new ResultEntry();
    completion.response.new_prefix = "print(item)";
    from = Engine.requests().size();
    // net_length 5 is "print(item)", 11 characters, minus the old prefix "print(", 6 characters.
    SuggestionEvents.sendSelectionEvent(document, document.getLength(), completion, new Path("/completions/notes.txt"));
    assertTrue(Engine.request("SetState", from, 10).contains("\"net_length\": 5,"));
  }

  @Test
  public void snoozedTypingAsksNothingAndAStaleResponseIsDropped() throws Exception {
    open();
    int from = Engine.requests().size();
    // Snoozing logs an Event naming the active file's extension. After that, typing must open no
    // session.
    SnoozeService.getInstance().toggleSnooze();
    try {
      assertTrue(Engine.request("Event", from, 10).contains("\"extension\": \".txt\""));
      type("\rwon");
      spin(500);
      assertNull(EditorSession.getInstance());
    } finally {
      // Unsnoozes even on failure so later tests do not start snoozed.
      SnoozeService.getInstance().toggleSnooze();
    }
    // After unsnoozing, "d" makes the line "wond". The first Autocomplete after the index must be
    // this one, proving nothing was requested while snoozed.
    type("d");
    String asked = Engine.request("Autocomplete", from, 10);
    assertTrue(asked.contains("\\nwond\""), "the first request is the one typed after the snooze: " + asked);

    // The document changes while the request is out: its answer is not shown.
    from = Engine.requests().size();
    type("\rwon");
    // Editing while the request for "won" is out makes its answer stale. The test waits for that
    // request, then spins a second and expects no session and no SuggestionShown.
    document.replace(0, 0, "x");
    Engine.request("Autocomplete", from, 10);
    spin(1000);
    assertNull(EditorSession.getInstance());
    assertTrue(Engine.requests().subList(from, Engine.requests().size()).stream().noneMatch(l -> l.startsWith("SuggestionShown")));

    // A file without an extension, and one outside the workspace, give the snooze event no extension.
    IWorkbenchPage page = editor.getSite().getPage();
    IFile plain = ResourcesPlugin.getWorkspace().getRoot().getProject("completions").getFile("NOTES");
    if (!plain.exists()) plain.create(new ByteArrayInputStream(new byte[0]), true, null);
    java.nio.file.Path outside = Files.writeString(Files.createTempFile("outside", ".txt"), "text");
    // Two editors: a workspace file named NOTES with no extension, and a temp file opened through
    // the local file store outside the workspace.
    for (Callable<IEditorPart> opening : List.<Callable<IEditorPart>>of(() -> IDE.openEditor(page, plain, "org.eclipse.ui.DefaultTextEditor"),
        () -> IDE.openEditorOnFileStore(page, EFS.getLocalFileSystem().getStore(outside.toUri())))) {
      IEditorPart other = opening.call();
      from = Engine.requests().size();
      // Toggling twice sends the snooze Event for the now active editor and leaves snooze off.
      SnoozeService.getInstance().toggleSnooze();
      SnoozeService.getInstance().toggleSnooze();
      assertTrue(Engine.request("Event", from, 10).contains("\"extension\": \"\""), other.getTitle());
      page.closeEditor(other, false);
    }
  }

  @Test
  public void closingTheEditorEndsItsControllerAndItsThreads() throws Exception {
    open();
    show("won", "derful");
    // Reads the document's listener list by reflection to find this editor's CompletionController,
    // then its private executor to watch its threads.
    Method listeners = AbstractDocument.class.getDeclaredMethod("getDocumentListeners");
    listeners.setAccessible(true);
    Object controller = ((List<?>) listeners.invoke(document)).stream().filter(CompletionController.class::isInstance).findFirst().get();
    Field executor = CompletionController.class.getDeclaredField("executor");
    executor.setAccessible(true);
    ExecutorService threads = (ExecutorService) executor.get(controller);

    // Escape dismisses the shown suggestion before the editor closes.
    type("\u001b");
    editor.getSite().getPage().closeEditor(editor, false);
    // Closing must terminate the controller's executor and remove the controller from the
    // document's listeners.
    Engine.waitFor(threads::isTerminated, 10);
    assertFalse(((List<?>) listeners.invoke(document)).contains(controller));
  }
}
