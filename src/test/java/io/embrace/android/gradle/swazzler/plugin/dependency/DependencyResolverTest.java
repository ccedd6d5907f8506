package io.embrace.android.gradle.swazzler.plugin.dependency;

import static io.embrace.android.gradle.swazzler.TestProjects.newAppProject;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.stream.Collectors;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.Dependency;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DependencyResolverTest {

  private static final String OKHTTP3_WRAPPER = "io.embrace:embrace-android-okhttp3";
  private static final String VOLLEY_WRAPPER = "io.embrace:embrace-android-volley";

  @TempDir
  File projectDir;

  /** Resolves a configuration holding the given dependencies, and returns what it then declares. */
  private static Set<String> resolve(Project project, String... dependencies) {
    Configuration implementation = project.getConfigurations().create("implementation");
    for (String dependency : dependencies) {
      project.getDependencies().add("implementation", dependency);
    }
    implementation.getIncoming().getResolutionResult().getAllDependencies();
    return implementation.getDependencies().stream()
        .map(dependency -> dependency.getGroup() + ":" + dependency.getName())
        .collect(Collectors.toSet());
  }

  private void writeSwazzlerConfig(String json) throws IOException {
    File configFile = new File(projectDir, "src/main/embrace-swazzler-config.json");
    Files.createDirectories(configFile.getParentFile().toPath());
    Files.write(configFile.toPath(), json.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void importsWrappersForTheNetworkLibrariesThatTheAppUses() {
    Project project = newAppProject(projectDir);

    Set<String> dependencies = resolve(project, "com.squareup.okhttp3:okhttp:3.12.0", "com.android.volley:volley:1.1.1");

    assertTrue(dependencies.contains(OKHTTP3_WRAPPER));
    assertTrue(dependencies.contains(VOLLEY_WRAPPER));
  }

  @Test
  void importsNoWrapperForUnsupportedVersionsOrOtherLibraries() {
    Project project = newAppProject(projectDir);

    Set<String> dependencies = resolve(project, "com.squareup.okhttp3:okhttp:3.2.1", "com.google.code.gson:gson:2.10.1");

    assertFalse(dependencies.contains(OKHTTP3_WRAPPER));
    assertFalse(dependencies.contains(VOLLEY_WRAPPER));
  }

  @Test
  void okHttp3AndRetrofitVersionRules() {
    Project project = newAppProject(projectDir);
    java.util.function.Function<String, Dependency> dependency = project.getDependencies()::create;

    assertTrue(OkHttp3DependencyResolver.isSupportedOkHttp3Library(dependency.apply("com.squareup.okhttp3:okhttp:3.12.0")));
    assertTrue(OkHttp3DependencyResolver.isSupportedOkHttp3Library(dependency.apply("com.squareup.okhttp3:okhttp:4.9.0")));
    assertFalse(OkHttp3DependencyResolver.isSupportedOkHttp3Library(dependency.apply("com.squareup.okhttp3:okhttp:3.2.1")));
    assertFalse(OkHttp3DependencyResolver.isSupportedOkHttp3Library(dependency.apply("com.squareup.okhttp3:okhttp")));
    assertTrue(OkHttp3DependencyResolver.isSupportedRetrofitLibrary(dependency.apply("com.squareup.retrofit2:retrofit:2.1.0")));
    assertFalse(OkHttp3DependencyResolver.isSupportedRetrofitLibrary(dependency.apply("com.squareup.retrofit2:retrofit:2.0.2")));
  }

  @Test
  void swazzlerConfigFileForcesTheWrapper() throws IOException {
    writeSwazzlerConfig("{\"force_volley_wrapper_injection\": true}");
    Project project = newAppProject(projectDir);

    Set<String> dependencies = resolve(project);

    assertTrue(dependencies.contains(VOLLEY_WRAPPER));
    assertFalse(dependencies.contains(OKHTTP3_WRAPPER));
  }

  @Test
  void emptySwazzlerConfigFileFallsBackToTheDefaults() throws IOException {
    writeSwazzlerConfig("");
    Project project = newAppProject(projectDir);

    Set<String> dependencies = resolve(project, "com.android.volley:volley:1.1.1");

    assertTrue(dependencies.contains(VOLLEY_WRAPPER));
    assertFalse(dependencies.contains(OKHTTP3_WRAPPER));
  }

  @Test
  void swazzlerConfigFileWithAnInvalidFlagFailsTheApply() throws IOException {
    writeSwazzlerConfig("{\"force_okhttp_wrapper_injection\": {}}");

    Throwable failure = assertThrows(Exception.class, () -> newAppProject(projectDir));

    while (failure.getCause() != null && !failure.getMessage().startsWith("An error occurred")) {
      failure = failure.getCause();
    }
    assertEquals("An error occurred when tried to read swazzler configuration file.", failure.getMessage());
  }
}
