package io.embrace.android.gradle.swazzler.plugin.task;

import static io.embrace.android.gradle.swazzler.TestProjects.evaluate;
import static io.embrace.android.gradle.swazzler.TestProjects.newAppProject;
import static io.embrace.android.gradle.swazzler.TestProjects.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.gradle.api.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwazzlingRulesTasksTest {

  @TempDir
  File projectDir;

  /** Class file contents as far as the rules read them: the type names in the constant pool. */
  private static void writeClass(Project project, String name, String referencedType) throws IOException {
    File classFile = new File(project.getBuildDir(), "intermediates/javac/release/classes/" + name + ".class");
    Files.createDirectories(classFile.getParentFile().toPath());
    Files.write(classFile.toPath(), ("\u00ca\u00fe\u00ba\u00be" + name + "\u0001" + referencedType).getBytes(StandardCharsets.ISO_8859_1));
  }

  @Test
  void rulesNameTheClassesThatCallNetworkLibrariesAndTheCleanersRemoveThem() throws IOException {
    Project project = newAppProject(projectDir);
    evaluate(project);
    writeClass(project, "com/example/Volley", "com/android/volley/RequestQueue");
    writeClass(project, "com/example/Api", "Lokhttp3/OkHttpClient;");
    writeClass(project, "com/example/Plain", "java/lang/Object");
    File embraceDir = new File(project.getBuildDir(), "embrace/release");
    File rulesFile = new File(embraceDir, SwazzlingRulesGeneratorTask.RULES_FILE_NAME);

    run(project, "generateEmbraceSwazzlingRulesForRelease");

    assertEquals("[\"com.example.Api\",\"com.example.Volley\"]",
        new String(Files.readAllBytes(rulesFile.toPath()), StandardCharsets.UTF_8));

    run(project, "cleanEmbraceSwazzlingRulesForRelease");
    assertFalse(rulesFile.exists());
    run(project, "cleanEmbraceSwazzlingRulesForRelease");

    assertTrue(new File(embraceDir, "res").mkdirs());
    run(project, "cleanEmbraceProjectForRelease");
    assertFalse(embraceDir.exists());
  }
}
