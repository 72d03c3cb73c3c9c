/*
 * Holds a file URI, a language and JSON metadata. The metadata-only constructor leaves fileUri and
 * language null.
 */
package com.belterio.eclipse.shared.api.chat;

import com.google.gson.JsonObject;

public class BasicContext {
   private String fileUri = null;
   private String language = null;
   private JsonObject metadata = null;

   public BasicContext(String fileUri, String language, JsonObject metadata) {
      this.fileUri = fileUri;
      this.language = language;
      this.metadata = metadata;
   }
     public BasicContext(JsonObject metadata) {
        this.metadata = metadata;
     }
}
