package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds a variant's swazzling rules: the names of its compiled classes that call into the
 * network libraries whose wrappers the dependency resolvers import.
 */
public final class SmartSwazzlingRulesBuilder {

  /**
   * Internal names, as a class file's constant pool holds them for each type it refers to.
   */
  private static final String[] NETWORK_LIBRARY_PACKAGES = {"okhttp3/", "com/android/volley/"};
  private static final String CLASS_FILE_SUFFIX = ".class";

  private final Context context;

  /**
   * Called from the Context constructor: only keeps the context.
   */
  public SmartSwazzlingRulesBuilder(Context context) {
    this.context = context;
  }

  /**
   * Reads the variant's compiled classes, in Android's intermediates/javac/<variant>/classes, and
   * returns the matching class names, sorted. None when the folder is missing.
   */
  public List<String> buildRules(BaseVariant variant) throws IOException {
    Path classesDir = new File(context.getProject().getBuildDir(),
        String.format("intermediates/javac/%s/classes", variant.getName())).toPath();
    List<String> rules = new ArrayList<>();
    if (!Files.isDirectory(classesDir)) {
      return rules;
    }

    List<Path> classFiles;
    try (Stream<Path> files = Files.walk(classesDir)) {
      classFiles = files.filter(path -> path.toString().endsWith(CLASS_FILE_SUFFIX)).collect(Collectors.toList());
    }
    for (Path classFile : classFiles) {
      String content = new String(Files.readAllBytes(classFile), StandardCharsets.ISO_8859_1);
      for (String networkPackage : NETWORK_LIBRARY_PACKAGES) {
        if (content.contains(networkPackage)) {
          String relativePath = classesDir.relativize(classFile).toString();
          rules.add(relativePath.substring(0, relativePath.length() - CLASS_FILE_SUFFIX.length())
              .replace(File.separatorChar, '.'));
          break;
        }
      }
    }
    Collections.sort(rules);
    return rules;
  }
}
