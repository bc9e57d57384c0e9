package com.allalix.moves.api;

import b.a.a.q;
import b.a.a.r;

/**
 * Request interceptor that adds AcceptEncoding header for gzip compression
 */
class AcceptEncodingInterceptor implements r {

  final MovesApiProvider factory;

  AcceptEncodingInterceptor(MovesApiProvider factory) {
    this.factory = factory;
  }

  @Override
  public void a(q request, b.a.a.m.e context) {
    // Adds gzip only when the check on this header fails, so it is not set twice.
    if (!request.a("Accept-Encoding")) {
      request.a("Accept-Encoding", "gzip");
    }
  }
}
