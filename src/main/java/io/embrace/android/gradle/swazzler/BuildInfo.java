package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.BaseVariant;

import java.util.UUID;

import org.apache.commons.lang3.Validate;

/**
 * Identifies one build of one variant. The build id is new for every instance, so every build
 * gets its own, and the upload tasks and the injected resources carry the same one.
 */
public final class BuildInfo {

  private final BaseVariant variant;
  private final String buildId = UUID.randomUUID().toString().replace("-", "").toUpperCase();

  public BuildInfo(BaseVariant variant) {
    Validate.notNull(variant, "Variant is null.");
    this.variant = variant;
  }

  public BaseVariant getVariant() {
    return variant;
  }

  public String getBuildId() {
    return buildId;
  }

  @Override
  public String toString() {
    return String.format("{variant=%s, build-id=%s}", variant.getName(), buildId);
  }
}
