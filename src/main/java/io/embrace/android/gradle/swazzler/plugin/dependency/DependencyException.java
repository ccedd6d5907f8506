/*
 * Checked failure raised while setting up a dependency resolver; keeps the cause.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

public class DependencyException extends Exception {

  public DependencyException(String message, Throwable cause) {
    super(message, cause);
  }
}
