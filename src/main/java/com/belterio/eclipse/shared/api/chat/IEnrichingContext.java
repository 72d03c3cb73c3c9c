/*
 * Common type for context snapshots, each reporting its own enriching context kind.
 */
package com.belterio.eclipse.shared.api.chat;

public interface IEnrichingContext {
  EnrichingContextType getContextType();
}
