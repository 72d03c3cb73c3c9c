/*
 * Response wrapping the collected contexts of any IEnrichingContext kind, with no getter for them.
 */
package com.belterio.eclipse.shared.api.chat;

import java.util.List;

public class EnrichingContextResponsePayload {
  private List<IEnrichingContext> enrichingContextData;

  public EnrichingContextResponsePayload(List<IEnrichingContext> enrichingContextData) {
    this.enrichingContextData = enrichingContextData;
  }
}
