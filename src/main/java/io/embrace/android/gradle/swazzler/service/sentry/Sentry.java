/*
 * Wraps one Sentry client. Each event is built with a level, a message and a release taken from
 * the plugin version in the manifest, and every tag in the listener's shared map is added to it.
 * sendException adds the exception itself; sendEvent adds the given app id, variant and version.
 */
package io.embrace.android.gradle.swazzler.service.sentry;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.plugin.SwazzlerProjectEvaluationListener;
import io.sentry.SentryClient;
import io.sentry.SentryClientFactory;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.interfaces.ExceptionInterface;

/**
 * Reports to Sentry through its client, which takes its DSN from its own settings (SENTRY_DSN, or
 * -Dsentry.dsn=...) and sends nothing without one. Events carry the tags that
 * SwazzlerProjectEvaluationListener.setAppSentryTags set last.
 */
public final class Sentry {

  public static final String TAG_API_TOKEN = "api_token";
  public static final String TAG_APP_ID = "app_id";
  public static final String TAG_VARIANT = "variant";

  private final Context context;
  private final SentryClient client;

  private Sentry(Context context) {
    this.context = context;
    // Each instance builds its own client from Sentry's own settings.
    this.client = SentryClientFactory.sentryClient();
  }

  public static Sentry newInstance(Context context) {
    return new Sentry(context);
  }

  public void sendException(Exception exception) {
    // The message is the exception's own and may be null; the exception is attached so the event
    // carries its stack trace.
    client.sendEvent(newEvent(Event.Level.ERROR, exception.getMessage())
        .withSentryInterface(new ExceptionInterface(exception)));
  }

  public void sendEvent(Event.Level level, String message, String appId, String version,
      String variantName) {
    // These tags are added after the shared ones from newEvent; withRelease here replaces the
    // manifest version that newEvent set.
    client.sendEvent(newEvent(level, message)
        .withTag(TAG_APP_ID, appId)
        .withTag(TAG_VARIANT, variantName)
        .withRelease(version));
  }

  private EventBuilder newEvent(Event.Level level, String message) {
    EventBuilder event = new EventBuilder().withLevel(level).withMessage(message)
        .withRelease(context.getSwazzleManifest().getVersion());
    // Copies each shared tag as it is now; once setAppSentryTags has run, the API token is among
    // them.
    SwazzlerProjectEvaluationListener.getAppSentryTags().forEach(event::withTag);
    return event;
  }
}
