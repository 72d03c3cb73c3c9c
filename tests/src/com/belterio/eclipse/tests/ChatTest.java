/*
 * Drives the chat features end to end in a running workbench. A Java project named chat, built
 * once and then shared by every test, supplies files and symbols; chatPage opens the chat view and
 * finds its browser, and send fills the page's form, clicks Send and waits for the reply carrying
 * the same id. Other tests call the handlers directly with JSON built by Gson, check documents,
 * files on disk or the saved preference file, or push capabilities through CapabilitiesService.
 * Shared state a test swaps out, such as ChatBootstrap's settings future, is put back in a finally
 * block.
 */
package com.belterio.eclipse.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.belterio.eclipse.shared.actions.InsertCodeHandler;
import com.belterio.eclipse.shared.api.BelterioPlugin;
import com.belterio.eclipse.shared.api.binary.requests.CapabilitiesResponse;
import com.belterio.eclipse.shared.api.chat.ChatView.ChatBrowserSettings;
import com.belterio.eclipse.shared.api.services.CapabilitiesService;
import com.belterio.eclipse.shared.chat.AuthStatus;
import com.belterio.eclipse.shared.chat.CapabilitiesManager;
import com.belterio.eclipse.shared.chat.ChatBootstrap;
import com.belterio.eclipse.shared.chat.ChatState;
import com.belterio.eclipse.shared.editor.handlers.CreateFileHandler;
import com.belterio.eclipse.shared.editor.handlers.GetFileContentHandler;
import com.belterio.eclipse.shared.editor.handlers.InsertCodeAtLineHandler;
import com.belterio.eclipse.shared.handlers.chatstate.ChatConversationSaveHandler;
import com.belterio.eclipse.shared.handlers.chatstate.ChatStateClearHandler;
import com.belterio.eclipse.shared.handlers.chatstate.ChatStateGetHandler;
import com.belterio.eclipse.shared.handlers.chatstate.ChatStateStore;
import com.belterio.eclipse.shared.handlers.settings.ChatSettingsGetHandler;
import com.belterio.eclipse.shared.handlers.settings.ChatSettingsSetHandler;
import com.belterio.eclipse.shared.handlers.settings.RawChatSettingsStore;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.Test;

public class ChatTest {
  private final Gson gson = new Gson();

  /** A Java project with three classes, and a .class file outside its output folder. */
  static IProject project() throws Exception {
    IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("chat");
    // Later calls return the existing project as earlier tests left it, so changes such as the
    // edits to Counter.java or the new Created.java carry over.
    if (p.exists()) return p;
    var description = ResourcesPlugin.getWorkspace().newProjectDescription("chat");
    // The Java nature lets JavaCore.create treat the project as a Java project whose classpath is
    // set below.
    description.setNatureIds(new String[] {JavaCore.NATURE_ID});
    p.create(description, null);
    p.open(null);
    p.getFolder("src").create(true, true, null);
    p.getFolder("lib").create(true, true, null);
    // Only src is a source folder and bin the output folder, so lib/Greeting.class lies outside
    // both.
    JavaCore.create(p).setRawClasspath(new IClasspathEntry[] {JavaCore.newSourceEntry(p.getFullPath().append("src"))},
        p.getFullPath().append("bin"), null);
    write(p.getFile("src/Greeter.java"), "public class Greeter {\n  String greeting;\n\n  String greet(String name) {\n    return greeting + name;\n  }\n}\n");
    write(p.getFile("src/Greetable.java"), "public interface Greetable {\n  String greet(String name);\n}\n");
    write(p.getFile("src/Counter.java"), "public class Counter {\n  int count;\n}\n");
    // An empty file whose name matches the query gree; the workspace symbols expected later do not
    // include it.
    write(p.getFile("lib/Greeting.class"), "");
    return p;
  }

  static void write(IFile file, String text) throws Exception {
    file.create(new ByteArrayInputStream(text.getBytes()), true, null);
  }

  static ITextEditor open(IFile file) throws Exception {
    // Opens the plain text editor by its id, whatever editor the file type would get by default.
    return (ITextEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file,
        "org.eclipse.ui.DefaultTextEditor");
  }

  /**
   * Depth-first, parent before children: returns the first control the predicate accepts, or null;
   * a control that is not a Composite has no children to visit.
   */
  static Control find(Control control, Predicate<Control> wanted) {
    if (wanted.test(control)) return control;
    for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
      Control found = find(child, wanted);
      if (found != null) return found;
    }
    return null;
  }

  /** Opens the chat as the menu does and waits until the stand-in page has loaded in its browser. */
  static Browser chatPage() throws Exception {
    Engine.ready();
    BelterioPlugin.getInstance().openChat();
    Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    Browser[] browser = new Browser[1];
    // Each poll searches the window again and stores the last hit; it passes once a browser on
    // chat/index.html has finished loading and its page has a replies element.
    Engine.waitFor(() -> (browser[0] = (Browser) find(shell, c -> c instanceof Browser && ((Browser) c).getUrl().endsWith("chat/index.html"))) != null
        && Boolean.TRUE.equals(browser[0].evaluate("return document.readyState == 'complete' && !!document.getElementById('replies');")), 60);
    return browser[0];
  }

  /** Sends a command with the page's Send button and returns the reply posted back to the page. */
  static JsonObject send(Browser browser, String command, String data) {
    // Gson's toJson turns the command and data into quoted, escaped JavaScript string literals, so
    // quotes or newlines in them cannot break the script.
    String status = (String) browser.evaluate("document.getElementById('command').value = " + new Gson().toJson(command)
        + "; document.getElementById('data').value = " + new Gson().toJson(data)
        + "; document.getElementById('send').click(); return document.getElementById('status').textContent;");
    // The greedy pattern strips everything through the last " as id ", e.g. a status ending in "as
    // id 7" leaves 7.
    String id = status.replaceAll(".* as id ", "");
    JsonObject[] reply = new JsonObject[1];
    Engine.waitFor(() -> {
      // The replies element holds one JSON reply per line; blank lines are skipped and a later
      // line with the same id overwrites an earlier one.
      for (String line : ((String) browser.evaluate("return document.getElementById('replies').textContent;")).split("\n")) {
        JsonObject json = line.isBlank() ? null : JsonParser.parseString(line).getAsJsonObject();
        if (json != null && json.get("id").getAsString().equals(id)) reply[0] = json;
      }
      return reply[0] != null;
    }, 30);
    return reply[0];
  }

  /** What the call throws (the fragment imports no org.junit.jupiter.api.function for assertThrows). */
  static Exception thrown(Callable<?> call) {
    try {
      call.call();
    } catch (Exception e) {
      return e;
    }
    // fail always throws; the return only gives the method its result type.
    return fail("nothing thrown");
  }

  @Test
  public void theChatPageGetsRepliesThroughTheBrowserFunction() throws Exception {
    IProject project = project();
    Browser browser = chatPage();

    JsonObject folders = send(browser, "workspace_folders", "").getAsJsonObject("payload");
    assertTrue(folders.get("rootPaths").toString().contains(project.getLocation().toString()));
    // An unknown command gets an error reply naming it instead of a payload.
    assertEquals("No handler for no_such_command", send(browser, "no_such_command", "").get("error").getAsString());
    // The default light theme writes black on white: not dark.
    assertFalse(send(browser, "init", "").getAsJsonObject("payload").get("isDarkTheme").getAsBoolean());

    // A window the page opens is shown in a shell of its own.
    browser.execute("window.open('about:blank')");
    Shell[] popup = new Shell[1];
    Engine.waitFor(() -> {
      // Found by its title among all shells of the browser's display.
      for (Shell shell : browser.getDisplay().getShells()) {
        if ("Belterio Chat".equals(shell.getText())) popup[0] = shell;
      }
      return popup[0] != null && popup[0].isVisible();
    }, 10);
    popup[0].close();
  }

  @Test
  public void contextOfAFileOutsideTheWorkspaceHasItsEditorAndNoDiagnostics() throws Exception {
    // A temp file outside any project, opened through its file store rather than as a workspace
    // resource.
    java.nio.file.Path outside = Files.writeString(Files.createTempFile("outside", ".txt"), "one\ntwo\n");
    IDE.openEditorOnFileStore(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
        EFS.getLocalFileSystem().getStore(outside.toUri()));
    JsonObject payload = send(chatPage(), "get_enriching_context", "{\"contextTypes\": [\"Editor\", \"Diagnostics\"]}").getAsJsonObject("payload");
    JsonElement context = payload.getAsJsonArray("enrichingContextData");
    // The Editor context carries the file's text exactly, and Diagnostics gives an empty list for
    // it.
    assertTrue(context.toString().contains("\"fileCode\":\"one\\ntwo\\n\"") && context.toString().contains("\"diagnostics\":[]"), context.toString());
  }

  @Test
  public void symbolsAreSplitBetweenTheCurrentFileAndTheOthersAndFilledUpWithFileNames() throws Exception {
    IProject project = project();
    // Makes Greeter.java the current file that documentSymbols is drawn from.
    open(project.getFile("src/Greeter.java"));
    // get_symbols runs as a background job, off the UI thread that knows the active editor.
    JsonObject symbols = send(chatPage(), "get_symbols", "{\"query\": \"gree\", \"maxNumOfResults\": 10}").getAsJsonObject("payload");
    // Greeter's own class, field and method, all matching gree, form the current file's list and
    // do not come back in the workspace list.
    assertEquals(Set.of("Greeter Class", "greeting Property", "greet Method"), names(symbols, "documentSymbols"));
    // From the other files Greetable and its greet method match, and matching file names fill the
    // rest: Greeter.java and Greetable.java, but not Greeting.class or Counter.java.
    assertEquals(Set.of("Greetable Interface", "greet Method", "Greetable.java File", "Greeter.java File"), names(symbols, "workspaceSymbols"));

    // A file entry sent back as it came gets the file's whole text.
    JsonObject file = null;
    for (JsonElement s : symbols.getAsJsonArray("workspaceSymbols")) {
      if (s.getAsJsonObject().get("name").getAsString().equals("Greeter.java")) file = s.getAsJsonObject();
    }
    file.addProperty("id", "f1");
    // The file entry goes back inside a symbols array, as get_symbols returned it plus the added
    // id.
    JsonObject text = send(chatPage(), "get_symbols_text", "{\"symbols\": [" + file + "]}").getAsJsonObject("payload");
    assertEquals(new String(project.getFile("src/Greeter.java").getContents().readAllBytes()),
        text.getAsJsonArray("symbols").get(0).getAsJsonObject().get("snippet").getAsString());

    // maxNumOfResults caps the total across files: as many symbols as that leave no room for file names.
    symbols = send(chatPage(), "get_symbols", "{\"query\": \"gree\", \"maxNumOfResults\": 5}").getAsJsonObject("payload");
    // With a cap of five, the three current-file symbols and the two from Greetable already make
    // five, so no file name fits.
    assertEquals(Set.of("Greeter Class", "greeting Property", "greet Method"), names(symbols, "documentSymbols"));
    assertEquals(Set.of("Greetable Interface", "greet Method"), names(symbols, "workspaceSymbols"));
  }

  static Set<String> names(JsonObject payload, String list) {
    Set<String> names = new HashSet<>();
    // assertTrue on add fails on a repeated name and kind pair, reporting the entry, so duplicates
    // cannot hide inside the set.
    payload.getAsJsonArray(list).forEach(s -> assertTrue(names.add(s.getAsJsonObject().get("name").getAsString() + " "
        + s.getAsJsonObject().get("kind").getAsString()), s.toString()));
    return names;
  }

  /** Capabilities as the engine's poll hands them to every subscriber. */
  void tell(String capabilities) {
    // Parses the JSON into a CapabilitiesResponse before notifying.
    CapabilitiesService.getInstance().notifyListeners(gson.fromJson(capabilities, CapabilitiesResponse.class));
  }

  @Test
  public void theChatStateFollowsCapabilitiesAndSelfHostedStaysDisabled() throws Exception {
    Engine.ready();
    List<ChatState> seen = new CopyOnWriteArrayList<>();
    CapabilitiesManager manager = new CapabilitiesManager();
    // Records a copy of each state as it was when notified.
    manager.addListener(state -> seen.add(ChatState.copyOf(state)));
    // The listener is called as soon as it is added, with an idle state, before any capabilities
    // arrive.
    assertTrue(seen.get(0).isIdle());
    try {
      manager.subscribe();
      tell("{\"enabled_features\": [\"other\"]}");
      // Capabilities without belterio.chat mean authentication is required.
      assertEquals(AuthStatus.AUTHENTICATION_REQUIRED, seen.get(seen.size() - 1).getAuthStatus());
      tell("{\"enabled_features\": [\"belterio.chat\"]}");
      assertTrue(seen.get(seen.size() - 1).isEnabled());
      // A response with no enabled_features at all is treated like one lacking belterio.chat.
      tell("{}");
      assertEquals(AuthStatus.AUTHENTICATION_REQUIRED, seen.get(seen.size() - 1).getAuthStatus());
    } finally {
      manager.unsubscribe();
    }

    // settingsFuture is a private static field, so it is read and replaced by reflection; started
    // keeps the real future for the finally block.
    Field settings = ChatBootstrap.class.getDeclaredField("settingsFuture");
    settings.setAccessible(true);
    Object started = settings.get(null);
    ChatBrowserSettings current = ChatBootstrap.getSettings();
    // Same chat URL and handler setup, with true as the first argument, the self-hosted case this
    // part checks.
    settings.set(null, CompletableFuture.completedFuture(new ChatBrowserSettings(true, current.chatAppUrl, current.messageHandlerInitializaiton)));
    try {
      CapabilitiesManager selfHosted = new CapabilitiesManager();
      seen.clear();
      selfHosted.addListener(state -> seen.add(ChatState.copyOf(state)));
      selfHosted.subscribe();
      tell("{\"enabled_features\": [\"belterio.chat\"]}");
      // Even with belterio.chat enabled, the self-hosted manager reports a disabled state.
      assertTrue(seen.get(seen.size() - 1).isDisabled());
    } finally {
      settings.set(null, started);
      // Resends the last real capabilities response so every listener is back on the actual state.
      CapabilitiesService.getInstance().getLastResponse().ifPresent(CapabilitiesService.getInstance()::notifyListeners);
    }
  }

  @Test
  public void conversationsAndSettingsAreSavedToDiskLoadedAndCleared() throws Exception {
    var store = new ChatStateStore(gson);
    new ChatConversationSaveHandler(gson, store).handle(JsonParser.parseString("{\"id\": \"c1\", \"messages\": [{\"text\": \"hi\"}]}"));
    new ChatConversationSaveHandler(gson, store).handle(JsonParser.parseString("{\"id\": \"c2\", \"messages\": []}"));
    // Saving c1 a second time replaces its messages; c2 stays, as conversations are keyed by id.
    new ChatConversationSaveHandler(gson, store).handle(JsonParser.parseString("{\"id\": \"c1\", \"messages\": [{\"text\": \"again\"}]}"));
    String state = gson.toJson(new ChatStateGetHandler(store).handle(null).get());
    assertEquals("{\"conversations\":{\"c1\":{\"id\":\"c1\",\"messages\":[{\"text\":\"again\"}]},\"c2\":{\"id\":\"c2\",\"messages\":[]}}}", state);
    var settings = new RawChatSettingsStore(gson);
    new ChatSettingsSetHandler(gson, settings).handle(JsonParser.parseString("{\"theme\": \"dark\", \"size\": 3}"));
    // The 3 comes back as 3.0, since Gson reads a number of unknown type as a double.
    assertEquals("{\"theme\":\"dark\",\"size\":3.0}", gson.toJson(new ChatSettingsGetHandler(settings).handle(null).get()));

    // What the next start reads: the preference file on disk.
    Properties saved = new Properties();
    // Instance-scope preferences of the node com.belterio.eclipse are kept in this file under the
    // workspace metadata.
    try (var in = new FileReader(Platform.getLocation().append(".metadata/.plugins/org.eclipse.core.runtime/.settings/com.belterio.eclipse.prefs").toFile())) {
      saved.load(in);
    }
    // The stored conversations equal exactly what ChatStateGetHandler returned.
    assertEquals(state, saved.getProperty("com.belterio.chat.conversations.v2"));
    assertEquals("{\"theme\":\"dark\",\"size\":3.0}", saved.getProperty("com.belterio.chat.settings"));

    new ChatStateClearHandler(store).handle(null);
    // Clearing leaves an empty conversations map, not a missing one.
    assertEquals("{\"conversations\":{}}", gson.toJson(new ChatStateGetHandler(store).handle(null).get()));
  }

  @Test
  public void codeIsInsertedAtTheCursorThroughTheCompareDialogAndAtLinesWithinTheDocument() throws Exception {
    IFile file = project().getFile("src/Counter.java");
    ITextEditor editor = open(file);
    IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
    // Selects int count; so the inserted code replaces the selection.
    editor.selectAndReveal(document.get().indexOf("int count;"), "int count;".length());
    new InsertCodeHandler(gson).handle(JsonParser.parseString("{\"code\": \"long count;\"}"));
    // Read from disk, so the insertion must also have saved the file.
    assertEquals("public class Counter {\n  long count;\n}\n", Files.readString(file.getLocation().toFile().toPath()));

    // With a diff the compare dialog opens; its OK puts the new code in place of the comparable code.
    Display display = Display.getCurrent();
    int[] tries = {0};
    Runnable[] pressOk = new Runnable[1];
    // Fires from the display's timer while handle below is still running, so the dialog is served
    // by this thread's event loop. It skips the editor's shell, finds an OK button by its OK_ID
    // data and the editable right pane showing long count = 1;, changes that pane to long count =
    // 2; and presses OK; with OK shown but no such pane it presses OK anyway after 50 tries, about
    // five seconds.
    pressOk[0] = () -> {
      for (Shell shell : display.getShells()) {
        Control ok = shell == editor.getSite().getShell() ? null : find(shell, c -> Integer.valueOf(IDialogConstants.OK_ID).equals(c.getData()));
        // The user edits the new code on the right before pressing OK.
        Control right = ok == null ? null : find(shell, c -> c instanceof StyledText && ((StyledText) c).getEditable() && ((StyledText) c).getText().equals("long count = 1;"));
        if (right != null || ok != null && ++tries[0] > 50) {
          if (right != null) ((StyledText) right).setText("long count = 2;");
          ok.notifyListeners(SWT.Selection, null);
          return;
        }
      }
      display.timerExec(100, pressOk[0]);
    };
    display.timerExec(100, pressOk[0]);
    // With a diff, code x is not used: the text the dialog accepts replaces comparableCode.
    new InsertCodeHandler(gson).handle(JsonParser.parseString("{\"code\": \"x\", \"diff\": {\"comparableCode\": \"long count;\", \"newCode\": \"long count = 1;\"}}"));
    assertEquals("public class Counter {\n  long count = 2;\n}\n", Files.readString(file.getLocation().toFile().toPath()));

    var atLine = new InsertCodeAtLineHandler(gson);
    atLine.handle(JsonParser.parseString("{\"code\": \"// top\", \"lineNumber\": 0}"));
    atLine.handle(JsonParser.parseString("{\"code\": \"// end\", \"lineNumber\": 4}"));
    assertEquals("// top\npublic class Counter {\n  long count = 2;\n}\n// end\n", document.get());
    // Not dirty, so the handler saved the editor's document.
    assertFalse(editor.isDirty());
    assertTrue(thrown(() -> atLine.handle(JsonParser.parseString("{\"code\": \"x\", \"lineNumber\": 7}"))) instanceof BadLocationException);
    // A negative number is refused with this message instead.
    assertEquals("Code and valid line number are required",
        thrown(() -> atLine.handle(JsonParser.parseString("{\"code\": \"x\", \"lineNumber\": -1}"))).getMessage());
  }

  private JsonElement path(String key, String path) {
    return gson.toJsonTree(Map.of(key, path));
  }

  @Test
  public void filesAreNotCreatedOverExistingOnesNorOutsideTheWorkspace() throws Exception {
    IProject project = project();
    var create = new CreateFileHandler(gson);
    String inside = project.getLocation().append("src/Created.java").toString();
    create.handle(path("path", inside));
    assertTrue(project.getFile("src/Created.java").exists());
    // A second create at the same path fails rather than overwriting.
    assertEquals("FILE_ALREADY_EXISTS", thrown(() -> create.handle(path("path", inside))).getMessage());

    String outside = Files.createTempDirectory("outside").resolve("Out.java").toString();
    assertEquals("Path must be inside the workspace", thrown(() -> create.handle(path("path", outside))).getMessage());
    assertFalse(new java.io.File(outside).exists());
    String missing = project.getLocation().append("src/Missing.java").toString();
    // GetFileContentHandler takes its path under filePath, not path.
    assertEquals("File not found", thrown(() -> new GetFileContentHandler(gson).handle(path("filePath", missing))).getMessage());
  }
}
