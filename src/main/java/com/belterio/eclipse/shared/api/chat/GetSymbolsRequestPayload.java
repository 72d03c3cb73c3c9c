/*
 * Symbol search request that carries the query text and a cap on how many results to return.
 */
package com.belterio.eclipse.shared.api.chat;

public class GetSymbolsRequestPayload {
  private String query;
  private int maxNumOfResults;

  public GetSymbolsRequestPayload(String query, int maxNumOfResults) {
    this.query = query;
    this.maxNumOfResults = maxNumOfResults;
  }

  public String getQuery() {
    return query;
  }

  public int getMaxNumOfResults() {
    return maxNumOfResults;
  }
}
