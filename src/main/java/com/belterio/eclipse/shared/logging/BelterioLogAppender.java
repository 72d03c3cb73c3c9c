/*
 * Forwards each Log4j event to an HTTP log receiver as a JSON POST. append builds the request on
 * the logging thread through buildPost, which adds per-event fields to the metadata from
 * buildMetadata. It then hands only the network send to a shared pool of ten threads. A request
 * that fails to build is dropped before sending, and send failures are caught inside the pool
 * task, so the caller neither waits on the network nor sees its errors.
 */
package com.belterio.eclipse.shared.logging;

import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.eclipse.core.runtime.Platform;

/**
 * A Log4j plugin that sends logs to the backend.
 */
@Plugin(name = "BelterioAppender", elementType = "appender", category = "Core")
public final class BelterioLogAppender extends AbstractAppender {
    /**
     * Shared by every appender instance. At most ten posts are in flight at once, and further
     * submissions wait in the pool's queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(10);
    /**
     * Read once from the belterio.logReceiverUrl system property when the class loads, so setting
     * the property later does not change where requests go.
     */
    private static String baseUrl = System.getProperty("belterio.logReceiverUrl", "https://logs.example");

    private BelterioLogAppender(final String name, final Filter filter, final Layout<? extends Serializable> layout,
                               final boolean ignoreExceptions, final Property[] properties) {
        super(name, filter, layout, true, properties);
    }

    /**
     * Log4j calls this factory for a configured "BelterioAppender" element. Only name and filter
     * come from the configuration, and layout and properties are always null.
     */
    @PluginFactory
    private static BelterioLogAppender createAppender(@PluginAttribute("name") final String name, @PluginElement("Filter") final Filter filter) {

        return new BelterioLogAppender(name, filter, null, true, null);
    }

    private static JsonObject buildMetadata() {
        JsonObject metadata = new JsonObject();

        metadata.addProperty("appName", "acme-plugin-Eclipse");
        metadata.addProperty("category", "extensions");
        // Looked up again on every event. An exception here, such as from a missing platform
        // bundle, makes buildPost drop the event.
        metadata.addProperty("ideVersion", Platform.getBundle("org.eclipse.platform").getVersion().toString());
        metadata.addProperty("os", System.getProperty("os.name"));

        return metadata;
    }

    @Override
    public final void append(LogEvent logEvent) {
        // Only the send runs on the pool; the request itself is built on the caller's thread.
        HttpPost post = buildPost(logEvent);
        executor.submit(() -> {
            // A null post means buildPost failed, so nothing is sent for this event.
            if (post == null) {
                return;
            }

            // Closing the client after each post releases its connection.
            try (CloseableHttpClient client = HttpClients.createDefault()) {
                client.execute(post);
            } catch (Exception e) {

            }
        });
    }

    private HttpPost buildPost(LogEvent logEvent) {
        HttpPost post = null;
        try {
            // The level becomes part of the path, so an ERROR event posts to <baseUrl>/logs/ERROR.
            post = new HttpPost(String.format("%s/logs/%s", baseUrl, logEvent.getLevel()));
            JsonObject metadata = buildMetadata();

            // getFormat returns the message's format string, so for a parameterized message the
            // pattern with its {} placeholders is sent, not the arguments.
            metadata.addProperty("message", logEvent.getMessage().getFormat());
            if (logEvent.getThrown() != null) {
                metadata.addProperty("error_message", logEvent.getThrown().getMessage());
                // Class.toString adds a prefix, so an IOException is sent as "class
                // java.io.IOException".
                metadata.addProperty("error_type", logEvent.getThrown().getClass().toString());
            }
            post.setEntity(new StringEntity(metadata.toString()));
            post.setHeader("Content-Type", "application/json");
        } catch (Exception e) {
            return null;
        }

        return post;
    }
}
