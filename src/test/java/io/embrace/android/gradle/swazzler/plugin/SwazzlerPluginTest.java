package io.embrace.android.gradle.swazzler.plugin;

import static io.embrace.android.gradle.swazzler.TestProjects.android;
import static io.embrace.android.gradle.swazzler.TestProjects.evaluate;
import static io.embrace.android.gradle.swazzler.TestProjects.newAppProject;
import static io.embrace.android.gradle.swazzler.TestProjects.pointSentryAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.plugin.task.TaskException;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.gradle.api.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwazzlerPluginTest {

  @TempDir
  File projectDir;

  private static boolean dependsOn(Project project, String task, String dependency) {
    return project.getTasks().getByName(task).getTaskDependencies().getDependencies(null)
        .contains(project.getTasks().getByName(dependency));
  }

  @Test
  void registersAndWiresTasksForEachVariant() {
    Project project = newAppProject(projectDir, "free");
    android(project).getExternalNativeBuild().getCmake().path("CMakeLists.txt");
    evaluate(project);

    assertTrue(dependsOn(project, "generateFreeReleaseBuildConfig", "buildSwazzlerConfigurationForFreeRelease"));
    assertTrue(dependsOn(project, "mergeFreeReleaseResources", "injectEmbraceResourcesFreeRelease"));
    assertTrue(dependsOn(project, "mergeFreeReleaseResources", "ndkUploadTaskFreeRelease"));
    assertTrue(dependsOn(project, "deobfuscationArtifactUploadTaskFreeRelease", "minifyFreeReleaseWithR8"));
    assertTrue(project.getTasks().getByName("minifyFreeReleaseWithR8").getFinalizedBy().getDependencies(null)
        .contains(project.getTasks().getByName("deobfuscationArtifactUploadTaskFreeRelease")));
    assertTrue(dependsOn(project, "cleanEmbraceProjectForFreeDebug", "clean"));
    assertTrue(project.getTasks().getByName("cleanEmbraceProjectForFreeDebug").getFinalizedBy().getDependencies(null)
        .contains(project.getTasks().getByName("cleanEmbraceSwazzlingRulesForFreeDebug")));
    // A debug build has no minify task: its upload task exists but nothing runs it.
    assertTrue(project.getTasks().getByName("deobfuscationArtifactUploadTaskFreeDebug").getTaskDependencies()
        .getDependencies(null).isEmpty());

    // React Native's copy task appears later; the source map task follows it.
    assertNull(project.getTasks().findByName("embraceRNSourcemapGeneratorForFreeRelease"));
    project.getTasks().create("copyFreeReleaseBundledJs");
    assertTrue(dependsOn(project, "packageFreeRelease", "embraceRNSourcemapGeneratorForFreeRelease"));
    // Upload tasks read the configuration that the configuration task stores.
    assertTrue(dependsOn(project, "embraceRNSourcemapGeneratorForFreeRelease", "buildSwazzlerConfigurationForFreeRelease"));
    assertTrue(dependsOn(project, "ndkUploadTaskFreeRelease", "buildSwazzlerConfigurationForFreeRelease"));
  }

  @Test
  void withoutNativeBuildNoNdkUploadTask() {
    Project project = newAppProject(projectDir);
    evaluate(project);

    assertNotNull(project.getTasks().findByName("buildSwazzlerConfigurationForRelease"));
    assertNull(project.getTasks().findByName("ndkUploadTaskRelease"));
  }

  @Test
  void failedRegistrationIsSentToSentryAndFailsTheBuild() throws Exception {
    try (MockWebServer sentry = new MockWebServer()) {
      sentry.enqueue(new MockResponse().setBody("{}"));
      pointSentryAt(sentry);
      try {
        Project project = newAppProject(projectDir);
        evaluate(project);
        // A variant whose Android tasks, such as generateStagingBuildConfig, do not exist.
        ApplicationVariant staging = (ApplicationVariant) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {ApplicationVariant.class},
            (proxy, method, args) -> {
              switch (method.getName()) {
                case "getName": return "staging";
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                default: return null;
              }
            });

        Exception failure = assertThrows(Exception.class, () -> android(project).getApplicationVariants().add(staging));

        Throwable cause = failure;
        while (!(cause instanceof TaskException)) {
          cause = cause.getCause();
        }
        assertEquals("Missing dependent Gradle task(s). Failed registering Gradle task: "
            + "{name=buildSwazzlerConfigurationFor, variant=staging}.", cause.getMessage());
        RecordedRequest event = sentry.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/1/store/", event.getPath());
      } finally {
        System.clearProperty("sentry.dsn");
      }
    }
  }
}
