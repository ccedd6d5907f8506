/*
 * Checks that the upload tasks post build outputs to a local MockWebServer that plays the symbol
 * store. Before each test the store is started and its URL put in a system property, and an app
 * project is made with a CMake path, an app id and a token. The project is then evaluated and its
 * release configuration task is run. Each test writes files where the task reads them, runs the
 * task through upload(), and checks the request path and body. After each test the property is
 * cleared and the server is stopped.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import static io.embrace.android.gradle.swazzler.TestProjects.android;
import static io.embrace.android.gradle.swazzler.TestProjects.evaluate;
import static io.embrace.android.gradle.swazzler.TestProjects.newAppProject;
import static io.embrace.android.gradle.swazzler.TestProjects.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.gradle.api.Project;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UploadTasksTest {

  @TempDir
  File projectDir;

  /**
   * JUnit makes a new test instance for each test method, so every test gets its own server, port
   * and request count.
   */
  private final MockWebServer store = new MockWebServer();
  private Project project;

  @BeforeEach
  void startStore() throws IOException {
    store.start();
    // Set before the project is made and evaluated, so the upload tasks post to this server's
    // random port.
    System.setProperty("embrace.store.baseUrl", "http://localhost:" + store.getPort());
    project = newAppProject(projectDir);
    // With a CMake path set before evaluation, the stub AppPlugin adds an externalNativeBuild task
    // to each variant's chain.
    android(project).getExternalNativeBuild().getCmake().path("CMakeLists.txt");
    SwazzlerExtension extension = project.getExtensions().getByType(SwazzlerExtension.class);
    // The app id and token set here are what upload() expects to find in every request body.
    extension.getAppId().set("abcde");
    extension.getApiToken().set("token");
    evaluate(project);
    run(project, "buildSwazzlerConfigurationForRelease");
  }

  @AfterEach
  void stopStore() throws IOException {
    // Cleared so that the URL of a stopped server does not carry over to later tests in the same
    // JVM.
    System.clearProperty("embrace.store.baseUrl");
    store.shutdown();
  }

  private void writeBuildFile(String path, String content) throws IOException {
    File file = new File(project.getBuildDir(), path);
    Files.createDirectories(file.getParentFile().toPath());
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }

  /** Runs the task and returns the one request that the store received. */
  private String upload(String taskName, String expectedPath) throws InterruptedException {
    // One default response, a 200 with an empty body, is queued for the single request each upload
    // makes.
    store.enqueue(new MockResponse());
    run(project, taskName);
    // With a timeout, takeRequest returns null when nothing arrives within 10 seconds, and then
    // getPath throws, which fails the test.
    RecordedRequest request = store.takeRequest(10, TimeUnit.SECONDS);
    assertEquals(expectedPath, request.getPath());
    String body = request.getBody().readUtf8();
    // The body is passed as the message, so a failed check prints what was actually sent.
    assertTrue(body.contains("abcde") && body.contains("token"), body);
    return body;
  }

  @Test
  void mappingFileIsUploaded() throws Exception {
    writeBuildFile("outputs/mapping/release/mapping.txt", "com.example.A -> a:");

    String body = upload("deobfuscationArtifactUploadTaskRelease", "/v2/store/proguard");

    assertTrue(body.contains("com.example.A -> a:"), body);
    // The test reads the task's context and variant fields directly, since it sits in the same
    // package, to get the build id the body must carry.
    GradleUploadTask<?, ?> task = (GradleUploadTask<?, ?>) project.getTasks().getByName("deobfuscationArtifactUploadTaskRelease");
    assertTrue(body.contains(task.context.getBuildInfo(task.variant).getBuildId()), body);
  }

  @Test
  void missingMappingFileSkipsAndAFailedUploadFailsTheTask() throws IOException {
    // With no mapping file written yet, the task sends no request at all.
    run(project, "deobfuscationArtifactUploadTaskRelease");
    assertEquals(0, store.getRequestCount());

    writeBuildFile("outputs/mapping/release/mapping.txt", "com.example.A -> a:");
    // A 500 from the store is expected to come back out of run as the task's TaskException, with
    // the message checked below.
    store.enqueue(new MockResponse().setResponseCode(500));
    TaskException failure = assertThrows(TaskException.class, () -> run(project, "deobfuscationArtifactUploadTaskRelease"));
    assertEquals("Failed uploading mapping artifact.", failure.getMessage());
  }

  @Test
  void nativeLibrariesAreUploaded() throws Exception {
    // An ABI folder under the CMake obj output; the body must name both the ABI and the library
    // file.
    writeBuildFile("intermediates/cmake/release/obj/arm64-v8a/libnative.so", "ELF");

    String body = upload("ndkUploadTaskRelease", "/v2/store/ndk");

    assertTrue(body.contains("arm64-v8a") && body.contains("libnative.so"), body);
  }

  @Test
  void reactNativeBundleAndSourceMapAreUploaded() throws Exception {
    // The task is created with no actions, so only its name counts here.
    project.getTasks().create("copyReleaseBundledJs");
    writeBuildFile("generated/assets/react/release/index.android.bundle", "var app;");
    writeBuildFile("generated/sourcemaps/react/release/index.android.bundle.map", "{\"version\":3}");

    String body = upload("embraceRNSourcemapGeneratorForRelease", "/v2/store/sourcemap");

    assertTrue(body.contains("var app;") && body.contains("{\"version\":3}"), body);
  }
}
