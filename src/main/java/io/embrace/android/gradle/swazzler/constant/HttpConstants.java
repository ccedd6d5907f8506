/*
 * Shared okhttp media types for upload parts: plain text for React Native files, binary for native
 * libraries.
 */
package io.embrace.android.gradle.swazzler.constant;

import okhttp3.MediaType;

public final class HttpConstants {

  public static final MediaType MEDIA_TYPE_TEXT_PLAIN = MediaType.parse("text/plain");
  public static final MediaType MEDIA_TYPE_OCTET_STREAM = MediaType.parse("application/octet-stream");

  private HttpConstants() {
  }
}
