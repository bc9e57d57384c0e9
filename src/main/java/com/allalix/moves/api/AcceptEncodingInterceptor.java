/*
 * Asks for gzip-compressed responses on requests sent by the HTTP client that MovesApiProvider
 * builds.
 */
package com.allalix.moves.api;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;

/**
 * Request interceptor that adds AcceptEncoding header for gzip compression
 */
class AcceptEncodingInterceptor implements HttpRequestInterceptor {

  final MovesApiProvider factory;

  AcceptEncodingInterceptor(MovesApiProvider factory) {
    this.factory = factory;
  }

  @Override
  public void process(HttpRequest request, org.apache.http.protocol.HttpContext context) {
    // A header the caller already set is kept, so gzip is only a default and is never added twice.
    if (!request.containsHeader("Accept-Encoding")) {
      request.addHeader("Accept-Encoding", "gzip");
    }
  }
}
