package io.embrace.android.gradle.swazzler.util;

import java.io.File;

public final class FileUtils {

  private FileUtils() {
  }

  /**
   * Returns the file at the path, or null when there is no file there.
   */
  public static File getFileAtPath(String path) {
    File file = new File(path);
    return file.isFile() ? file : null;
  }
}
