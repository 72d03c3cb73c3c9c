/*
 * Sets up the embedded chat once at plugin start and hands its browser settings to callers that
 * may ask before setup ends. initialize unpacks the chat web app into a chat folder under the
 * binary base directory, unless a development server URL is set in the environment. It then picks
 * the page URL and completes the shared settings future. The settings carry a factory that, for
 * each browser it is given, builds a Gson, chat state and settings stores, a command-to-handler
 * map and a router, and registers a BrowserBridge under the given function name. getSettings
 * blocks until initialize has run.
 */
package com.belterio.eclipse.shared.chat;

import com.google.gson.Gson;
import com.belterio.eclipse.shared.actions.BrowseFileHandler;
import com.belterio.eclipse.shared.actions.GetSymbolsHandler;
import com.belterio.eclipse.shared.actions.GetUserHandler;
import com.belterio.eclipse.shared.actions.InsertCodeHandler;
import com.belterio.eclipse.shared.actions.WorkspaceFoldersHandler;
import com.belterio.eclipse.shared.api.DependencyContainer;
import com.belterio.eclipse.shared.api.binary.fetch.BinaryFetchUtils;
import com.belterio.eclipse.shared.api.chat.ChatView.ChatBrowserSettings;
import com.belterio.eclipse.shared.api.chat.ChatView.MessageHandlerFunctionInitialization;
import com.belterio.eclipse.shared.editor.handlers.BrowseFolderHandler;
import com.belterio.eclipse.shared.editor.handlers.ChatCapabilitiesHandler;
import com.belterio.eclipse.shared.editor.handlers.CreateFileHandler;
import com.belterio.eclipse.shared.editor.handlers.GetFileContentHandler;
import com.belterio.eclipse.shared.editor.handlers.GetSymbolsTextHandler;
import com.belterio.eclipse.shared.editor.handlers.InitHandler;
import com.belterio.eclipse.shared.editor.handlers.InsertCodeAtLineHandler;
import com.belterio.eclipse.shared.editor.handlers.NavigateToLocationHandler;
import com.belterio.eclipse.shared.editor.handlers.SendEventHandler;
import com.belterio.eclipse.shared.editor.handlers.ServerUrlHandler;
import com.belterio.eclipse.shared.handlers.chatstate.ChatConversationSaveHandler;
import com.belterio.eclipse.shared.handlers.chatstate.ChatStateClearHandler;
import com.belterio.eclipse.shared.handlers.chatstate.ChatStateGetHandler;
import com.belterio.eclipse.shared.handlers.chatstate.ChatStateStore;
import com.belterio.eclipse.shared.chat.context.ActiveEditorContextProvider;
import com.belterio.eclipse.shared.chat.context.EnrichingContextHandler;
import com.belterio.eclipse.shared.chat.context.SelectedCodeProvider;
import com.belterio.eclipse.shared.handlers.settings.ChatSettingsGetHandler;
import com.belterio.eclipse.shared.handlers.settings.ChatSettingsSetHandler;
import com.belterio.eclipse.shared.handlers.settings.RawChatSettingsStore;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.framework.Bundle;

public final class ChatBootstrap {

  private static Logger logger = LogManager.getLogger(BundleExtractor.class);

  /**
   * Read once when the class loads; when set, it replaces the local file URL and the archive is
   * not unpacked.
   */
  private static String devServerUrl = System.getenv("BELTERIO_CHAT_DEV_SERVER_URL");

  /**
   * Completed at most once, by initialize, with the settings or with its failure; getSettings waits
   * on it.
   */
  private static CompletableFuture<ChatBrowserSettings> settingsFuture = new CompletableFuture<>();

  public static void initialize(final Bundle bundle, final boolean isSelfHosted,
      final Optional<String> serverUrl) {
    // Any failure is logged and completes the settings future with it, so plugin startup continues
    // and getSettings throws instead of waiting for good.
    try {

      // Made absolute so the file URL built from it names a full path.
      final Path targetDir = BinaryFetchUtils.getBaseDirectory().resolve("chat").toAbsolutePath();

      if (!hasDevServerUrl()) {
        BundleExtractor.extract(bundle, targetDir);
      }

      final String chatUrl = buildChatUrl(targetDir);

      // isSelfHosted is only stored here; CapabilitiesManager.subscribe reads it back through
      // getSettings.
      settingsFuture.complete(new ChatBrowserSettings(isSelfHosted, chatUrl, createMessageHandler(serverUrl)));

    }
    catch (Throwable t) {
      logger.error("Failed to initialize Belterio Chat.", t);
      settingsFuture.completeExceptionally(t);
    }
  }

  /**
   * Waits with no time limit, so a call made before initialize blocks until initialize runs.
   * Interruption or a failed initialize is rethrown unchecked, with the original as cause.
   */
  public static ChatBrowserSettings getSettings() {
    try {
      return settingsFuture.get();
    }
    catch (InterruptedException | ExecutionException e) {
      throw new RuntimeException("Failed to get chat browser settings", e);
    }
  }

  /**
   * Each call of the returned function builds new store, handler and router objects for that
   * browser, while the server URL is captured once, when initialize runs.
   */
  private static MessageHandlerFunctionInitialization createMessageHandler(final Optional<String> serverUrl) {
    return (browser, functionName) -> {
      final Gson gson = new Gson();
      final ChatStateStore chatStateStore = new ChatStateStore(gson);
      final RawChatSettingsStore settingsStore = new RawChatSettingsStore(gson);

      // Keys are the command strings the page sends; ChatRouter looks handlers up by exact match,
      // and get_symbols is the one command BrowserBridge sends to a background job.
      final Map<String, PayloadHandler<?, ?>> handlers = new HashMap<>();
      // Passes null to InitHandler when there is no server URL.
      handlers.put("init", new InitHandler(serverUrl.orElse(null)));
      handlers.put("get_user", new GetUserHandler());
      handlers.put("get_chat_state", new ChatStateGetHandler(chatStateStore));
      handlers.put("update_chat_conversation", new ChatConversationSaveHandler(gson, chatStateStore));
      handlers.put("get_settings", new ChatSettingsGetHandler(settingsStore));
      handlers.put("update_settings", new ChatSettingsSetHandler(gson, settingsStore));
      handlers.put("send_event", new SendEventHandler(gson, DependencyContainer.instanceOfBinaryRequestFacade()));
      handlers.put("get_basic_context", new ActiveEditorContextProvider(DependencyContainer.instanceOfBinaryRequestFacade()));
      handlers.put("get_enriching_context", new EnrichingContextHandler(gson));
      handlers.put("insert_at_cursor", new InsertCodeHandler(gson));
      handlers.put("clear_all_chat_conversations", new ChatStateClearHandler(chatStateStore));
      handlers.put("get_selected_code", new SelectedCodeProvider());
      handlers.put("get_server_url", new ServerUrlHandler(DependencyContainer.instanceOfBinaryRequestFacade(), gson));
      handlers.put("workspace_folders", new WorkspaceFoldersHandler());
      handlers.put("get_capabilities", new ChatCapabilitiesHandler());
      handlers.put("navigate_to_location", new NavigateToLocationHandler(gson));
      handlers.put("get_symbols", new GetSymbolsHandler(gson));
      handlers.put("get_symbols_text", new GetSymbolsTextHandler(gson));
      handlers.put("browse_file", new BrowseFileHandler());
      handlers.put("browse_folder", new BrowseFolderHandler());
      handlers.put("insert_at_line", new InsertCodeAtLineHandler(gson));
      handlers.put("get_file_content", new GetFileContentHandler(gson));
      handlers.put("create_new_file", new CreateFileHandler(gson));
      final ChatRouter router = new ChatRouter(handlers);

      // Constructing the bridge registers the function with the browser, so the result needs no
      // variable.
      new BrowserBridge(browser, functionName, router, gson);
    };
  }

  private static String buildChatUrl(final Path targetDir) {

    final String fallbackChatUrl = "file://" + targetDir.resolve("index.html").toString();
    return Optional.ofNullable(devServerUrl).orElse(fallbackChatUrl);

  }

  private static boolean hasDevServerUrl() {
    return devServerUrl != null;
  }

}
