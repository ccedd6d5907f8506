package io.embrace.android.gradle.swazzler.util;

import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

public final class VariantUtils {

  private VariantUtils() {
  }

  /**
   * The app id set for the variant's name in the extension's variantAppIds, else the extension's
   * appId. Null when neither is set.
   */
  public static String getAppIdForVariant(SwazzlerExtension extension, ApplicationVariant variant) {
    String variantAppId = extension.getVariantAppIds().get(variant.getName());
    return variantAppId != null ? variantAppId : extension.getAppId().getOrNull();
  }
}
