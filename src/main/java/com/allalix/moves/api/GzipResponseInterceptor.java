package com.allalix.moves.api;

import b.a.a.e_2;
import b.a.a.f_2;
import b.a.a.k_2;
import b.a.a.s;
import b.a.a.u;

/**
 * Response interceptor that wraps the response entity if the response is gzip encoded
 */
class GzipResponseInterceptor implements u {

  final MovesApiProvider factory;

  GzipResponseInterceptor(MovesApiProvider factory) {
    this.factory = factory;
  }

  @Override
  public void a(s response, b.a.a.m.e context) {
    final k_2 entity = response.b();
    final e_2 ceheader = (entity != null) ? entity.e() : null;
    // Responses without an entity, or without this header, pass through unchanged.
    if (ceheader != null) {
      final f_2[] codecs = ceheader.e();
      for (final f_2 codec : codecs) {
        // Codec names compare case-insensitively; the first gzip match wraps the entity once and
        // stops the loop.
        if (codec.a().equalsIgnoreCase("gzip")) {
          response.a(new b.a.a.c.a.b_2(response.b()));
          return;
        }
      }
    }
  }
}
