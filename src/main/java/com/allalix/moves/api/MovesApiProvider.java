/*
 * Builds the shared MovesApi client once per process until reset. The client is an Apache HTTP
 * client with pooled connections, 30-second timeouts, no automatic redirects and gzip
 * interceptors, wrapped in StandardMovesApi together with ProfileStore and the package info.
 * Access goes through getInstance or getApiInstance under a static lock. reset invalidates the
 * current API and clears the instance, so the next call builds a fresh one.
 */
package com.allalix.moves.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

import com.allalix.moves.AppFlags;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.log.LogHelper;

/**
 * Singleton holding the Moves API client.
 */
public class MovesApiProvider {

  private static final boolean DEBUG = AppFlags.debugMode;

  private static final String TAG = LogHelper.tagFor(MovesApiProvider.class);

  /**
   * Guarded by lock: it is null until the first getInstance call and again after reset.
   */
  private static MovesApiProvider instance;
  private static final Object lock = new Object();

  private final MovesApi api;

  private MovesApiProvider(Context context) {
    Context applicationContext = context.getApplicationContext();
    ProfileStore settings = ProfileStore.getInstance();
    HttpClient client = createHttpClient(applicationContext);

    PackageInfo packageInfo = null;
    try {
      // If the package lookup fails, packageInfo stays null and StandardMovesApi receives null.
      packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException ignored) {
    }

    api = new StandardMovesApi(client, settings, packageInfo);
  }

  /**
   * Formats the version code, version name, SDK level and OS release. For example, code 42, name
   * 1.2, SDK 19 and release 4.4 give MovesAndroid/42-1.2 (SDK 19-4.4); without package info, all
   * four fields are 0.
   */
  static String userAgent(PackageInfo packageInfo) {
    if (packageInfo != null) {
      return String.format("MovesAndroid/%1$s-%2$s (SDK %3$s-%4$s)",
          packageInfo.versionCode, packageInfo.versionName,
          Build.VERSION.SDK_INT, Build.VERSION.RELEASE);
    }
    // Default version used when the package info is unavailable
    return String.format("MovesAndroid/%1$s-%2$s (SDK %3$s-%4$s)",
        0, 0, 0, 0);
  }

  public final HttpClient createHttpClient(Context context) {
    org.apache.http.params.BasicHttpParams params = new org.apache.http.params.BasicHttpParams();
    // Stale checking tests pooled connections before reuse. Connect and read timeouts are both
    // 30000 ms, and redirects are not followed, so 3xx replies come back as they are.
    org.apache.http.params.HttpConnectionParams.setStaleCheckingEnabled(params, true);
    org.apache.http.params.HttpConnectionParams.setConnectionTimeout(params, 30000);
    org.apache.http.params.HttpConnectionParams.setSoTimeout(params, 30000);
    org.apache.http.params.HttpConnectionParams.setSocketBufferSize(params, 8192);
    org.apache.http.client.params.HttpClientParams.setRedirecting(params, false);

    // The pooling connection manager lets concurrent background tasks share this one client.
    DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager(), params);

    client.addRequestInterceptor(new AcceptEncodingInterceptor(this));
    client.addResponseInterceptor(new GzipResponseInterceptor(this));
    return client;
  }

  public static MovesApiProvider getInstance(Context context) {
    synchronized (lock) {
      if (instance == null) {
        // Only the first caller's context is used; contexts passed later are ignored until reset
        // clears the instance.
        instance = new MovesApiProvider(context);
      }
      return instance;
    }
  }

  public static void reset() {
    synchronized (lock) {
      // The old API is invalidated before the reference is cleared, so a cached copy cannot go on
      // silently using the discarded client.
      if (instance != null && instance.api != null) {
        instance.api.invalidate();
      }
      instance = null;
    }
  }

  public MovesApi getApi() {
    return api;
  }

  public static MovesApi getApiInstance(Context context) {
    return getInstance(context).getApi();
  }
}
