/*
 * After this plugin's own project has been evaluated, attaches a task-registration action to every
 * application variant of the Android extension, including variants added later. It also holds
 * static tags that Sentry copies onto every event it builds.
 */
package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.gradle.api.Project;
import org.gradle.api.ProjectEvaluationListener;
import org.gradle.api.ProjectState;

/**
 * Registers the plugin's tasks for every application variant once the project has been evaluated.
 */
public class SwazzlerProjectEvaluationListener implements ProjectEvaluationListener {

  /**
   * Static, so one map is shared by every listener instance and every project in the JVM; being
   * concurrent, puts and reads from separate threads do not conflict.
   */
  private static final Map<String, String> appSentryTags = new ConcurrentHashMap<>();

  private final Context context;

  public SwazzlerProjectEvaluationListener(Context context) {
    this.context = context;
  }

  /**
   * Later Sentry events carry these values.
   */
  public static void setAppSentryTags(String apiToken, String appId, String variantName) {
    // Each call replaces the previous values, so the variant set last wins for all three tags.
    appSentryTags.put(Sentry.TAG_API_TOKEN, apiToken);
    appSentryTags.put(Sentry.TAG_APP_ID, appId);
    appSentryTags.put(Sentry.TAG_VARIANT, variantName);
  }

  public static Map<String, String> getAppSentryTags() {
    // Returns the live map rather than a copy, so callers see later updates.
    return appSentryTags;
  }

  @Override
  public void beforeEvaluate(Project project) {
    // NO-OP.
  }

  @Override
  public void afterEvaluate(Project project, ProjectState state) {
    // Other projects' evaluations are ignored; the check compares object identity.
    if (project != context.getProject()) {
      return;
    }
    // getByType throws if the project has no Android application extension.
    AppExtension android = project.getExtensions().getByType(AppExtension.class);
    // all() runs the action for each variant that already exists and for any added afterwards.
    android.getApplicationVariants().all(new TaskRegistrationAction<ApplicationVariant, AppExtension>(context, android));
  }
}
