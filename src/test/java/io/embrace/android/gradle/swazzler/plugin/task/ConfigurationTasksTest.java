package io.embrace.android.gradle.swazzler.plugin.task;

import static io.embrace.android.gradle.swazzler.TestProjects.evaluate;
import static io.embrace.android.gradle.swazzler.TestProjects.newAppProject;
import static io.embrace.android.gradle.swazzler.TestProjects.pointSentryAt;
import static io.embrace.android.gradle.swazzler.TestProjects.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.embrace.android.gradle.swazzler.config.ConfigEmbraceSwazzler;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.gradle.api.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTasksTest {

  @TempDir
  File projectDir;

  private void writeConfig(String folder, String json) throws IOException {
    File configFile = new File(projectDir, "src/" + folder + "/embrace-config.json");
    Files.createDirectories(configFile.getParentFile().toPath());
    Files.write(configFile.toPath(), json.getBytes(StandardCharsets.UTF_8));
  }

  private static ConfigEmbraceSwazzler.VariantConfiguration configure(Project project, String variant) {
    run(project, "buildSwazzlerConfigurationFor" + variant);
    GradleTask<?, ?> task = (GradleTask<?, ?>) project.getTasks().getByName("buildSwazzlerConfigurationFor" + variant);
    return task.context.getConfigEmbraceSwazzler().getConfigurationByVariant(task.variant);
  }

  @Test
  void configFileIsLookedUpByVariantThenFlavorThenBuildTypeThenMain() throws IOException {
    writeConfig("freeDebug", "{\"app_id\": \"vrint\", \"api_token\": \"t\"}");
    writeConfig("free", "{\"app_id\": \"flvor\", \"api_token\": \"t\"}");
    writeConfig("release", "{\"app_id\": \"abcde\", \"api_token\": \"t1\", \"ndk_enabled\": true, \"sdk_config\": {\"a\": 1}}");
    writeConfig("main", "{\"app_id\": \"mainn\", \"api_token\": \"t\"}");
    Project project = newAppProject(projectDir, "free", "paid");
    evaluate(project);

    assertEquals("vrint", configure(project, "FreeDebug").getAppId());
    assertEquals("flvor", configure(project, "FreeRelease").getAppId());
    assertEquals("mainn", configure(project, "PaidDebug").getAppId());
    ConfigEmbraceSwazzler.VariantConfiguration paidRelease = configure(project, "PaidRelease");
    assertEquals("abcde", paidRelease.getAppId());
    assertEquals("t1", paidRelease.getApiToken());
    assertTrue(paidRelease.isNdkEnabled());
    assertEquals("{\"a\":1}", paidRelease.getSdkConfig());
  }

  @Test
  void withoutConfigFileTheExtensionIsUsedWithPerVariantAppIds() {
    Project project = newAppProject(projectDir);
    SwazzlerExtension extension = project.getExtensions().getByType(SwazzlerExtension.class);
    extension.getAppId().set("extid");
    extension.getApiToken().set("token");
    extension.getVariantAppIds().put("debug", "dbgid");
    evaluate(project);

    assertEquals("extid", configure(project, "Release").getAppId());
    assertEquals("token", configure(project, "Release").getApiToken());
    assertEquals("dbgid", configure(project, "Debug").getAppId());
  }

  @Test
  void deprecatedExtensionSettingsAreReportedToSentry() throws Exception {
    try (MockWebServer sentry = new MockWebServer()) {
      sentry.enqueue(new MockResponse());
      pointSentryAt(sentry);
      try {
        Project project = newAppProject(projectDir);
        SwazzlerExtension extension = project.getExtensions().getByType(SwazzlerExtension.class);
        extension.getAppId().set("extid");
        extension.getApiToken().set("token");
        extension.getNetwork().setDefaultCaptureLimit(10);
        evaluate(project);

        assertEquals("extid", configure(project, "Release").getAppId());

        RecordedRequest event = sentry.takeRequest(10, TimeUnit.SECONDS);
        String json = new Buffer().readFrom(new GZIPInputStream(event.getBody().inputStream())).readUtf8();
        assertTrue(json.contains("Deprecated config detected. Using Networking configuration"), json);
        assertTrue(json.contains("\"release\":\"" + new ConfigStore().get("embrace", "version") + "\""), json);
      } finally {
        System.clearProperty("sentry.dsn");
      }
    }
  }

  @Test
  void missingTokenFailsTheTask() throws IOException {
    writeConfig("main", "{\"app_id\": \"mainn\"}");
    Project project = newAppProject(projectDir);
    evaluate(project);

    TaskException failure = assertThrows(TaskException.class, () -> run(project, "buildSwazzlerConfigurationForRelease"));
    assertTrue(failure.getMessage().contains("api_token cannot be null or omitted."), failure.getMessage());

    project.getProjectDir().toPath().resolve("src/main/embrace-config.json").toFile().delete();
    project.getExtensions().getByType(SwazzlerExtension.class).getAppId().set("extid");
    failure = assertThrows(TaskException.class, () -> run(project, "buildSwazzlerConfigurationForRelease"));
    assertTrue(failure.getMessage().contains("apiToken cannot be null or omitted."), failure.getMessage());
  }

  @Test
  void resourcesHoldTheConfigurationAndBuildIdButNotTheToken() throws IOException {
    writeConfig("main", "{\"app_id\": \"abcde\", \"api_token\": \"secret\", \"ndk_enabled\": true, \"sdk_config\": {\"a\": \"x'y\"}}");
    Project project = newAppProject(projectDir);
    evaluate(project);
    configure(project, "Release");
    GradleTask<?, ?> task = (GradleTask<?, ?>) project.getTasks().getByName("injectEmbraceResourcesRelease");

    run(project, "injectEmbraceResourcesRelease");

    String xml = new String(Files.readAllBytes(new File(project.getBuildDir(),
        "embrace/release/" + ResourceInjectionTask.RESOURCE_FILE_PATH).toPath()), StandardCharsets.UTF_8);
    assertTrue(xml.contains("<string name=\"emb_app_id\">abcde</string>"), xml);
    assertTrue(xml.contains("<string name=\"emb_build_id\">" + task.context.getBuildInfo(task.variant).getBuildId() + "</string>"), xml);
    assertTrue(xml.contains("<bool name=\"emb_ndk_enabled\">true</bool>"), xml);
    assertTrue(xml.contains("<string name=\"emb_sdk_config\">{\\\"a\\\":\\\"x\\'y\\\"}</string>"), xml);
    assertFalse(xml.contains("secret"), xml);
  }
}
