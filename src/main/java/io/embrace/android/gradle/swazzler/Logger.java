package io.embrace.android.gradle.swazzler;

import org.gradle.api.logging.Logging;

/**
 * Writes through Gradle's logging, under the name of the class that owns the logger.
 */
public final class Logger {

  private final org.gradle.api.logging.Logger logger;

  private Logger(Class<?> owner) {
    this.logger = Logging.getLogger(owner);
  }

  public static Logger newLogger(Class<?> owner) {
    return new Logger(owner);
  }

  public void debug(String message) {
    logger.debug(message);
  }

  public void info(String message) {
    logger.info(message);
  }

  public void warn(String message) {
    logger.warn(message);
  }

  public void error(String message, Throwable throwable) {
    logger.error(message, throwable);
  }
}
