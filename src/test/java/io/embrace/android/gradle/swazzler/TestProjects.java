package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.AppExtension;

import java.io.File;

import okhttp3.mockwebserver.MockWebServer;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Projects that apply the Android stand-in and then the plugin, as an app's build.gradle does.
 */
public final class TestProjects {

  private TestProjects() {
  }

  public static Project newAppProject(File projectDir, String... flavors) {
    Project project = ProjectBuilder.builder().withProjectDir(projectDir).build();
    project.getPluginManager().apply("com.android.application");
    project.getPluginManager().apply("io.embrace.android.gradle.swazzler");
    for (String flavor : flavors) {
      android(project).getProductFlavors().create(flavor);
    }
    return project;
  }

  public static AppExtension android(Project project) {
    return project.getExtensions().getByType(AppExtension.class);
  }

  /** Runs the after-evaluation step, where the variants and the plugin's tasks are created. */
  public static void evaluate(Project project) {
    ProjectInternal internal = (ProjectInternal) project;
    internal.getProjectEvaluationBroadcaster().afterEvaluate(internal, internal.getState());
  }

  /** Points the Sentry client at the server, which then receives each event at once. */
  public static void pointSentryAt(MockWebServer server) {
    System.setProperty("sentry.dsn", String.format("http://public:secret@localhost:%d/1?async=false", server.getPort()));
  }

  public static void run(Project project, String taskName) {
    Task task = project.getTasks().getByName(taskName);
    task.getActions().forEach(action -> action.execute(task));
  }
}
