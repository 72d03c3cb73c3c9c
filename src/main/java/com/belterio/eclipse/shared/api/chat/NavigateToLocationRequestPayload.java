/*
 * Request to open the file at path and go to a range inside it; both fields are package-visible
 * and final.
 */
package com.belterio.eclipse.shared.api.chat;

public class NavigateToLocationRequestPayload {
  final String path;
  final LocationRange range;

  public NavigateToLocationRequestPayload(String path, LocationRange range) {
    this.path = path;
    this.range = range;
  }

  public String getPath() {
    return this.path;
  }

  public LocationRange getRange() {
    return this.range;
  }
}
