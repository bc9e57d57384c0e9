/*
 * Replaces a gzip-encoded response body with a decompressing wrapper, pairing with
 * AcceptEncodingInterceptor on the client MovesApiProvider builds.
 */
package com.allalix.moves.api;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;

/**
 * Response interceptor that wraps the response entity if the response is gzip encoded
 */
class GzipResponseInterceptor implements HttpResponseInterceptor {

  final MovesApiProvider factory;

  GzipResponseInterceptor(MovesApiProvider factory) {
    this.factory = factory;
  }

  @Override
  public void process(HttpResponse response, org.apache.http.protocol.HttpContext context) {
    final HttpEntity entity = response.getEntity();
    // A response with no body, or a body without a Content-Encoding header, is left untouched.
    final Header ceheader = (entity != null) ? entity.getContentEncoding() : null;
    if (ceheader != null) {
      final HeaderElement[] codecs = ceheader.getElements();
      for (final HeaderElement codec : codecs) {
        // The name match ignores case, and the method returns after the first gzip element, so the
        // body is wrapped only once. For example, "identity, gzip" is wrapped on its second
        // element.
        if (codec.getName().equalsIgnoreCase("gzip")) {
          response.setEntity(new org.apache.http.client.entity.GzipDecompressingEntity(response.getEntity()));
          return;
        }
      }
    }
  }
}
