/*
 * A named WebView support-library feature. entries lists every name that the app asks about; a
 * flag is enabled when the installed WebView reports its WebView feature value, and forced when it
 * reports that value's development form, value + ":dev".
 */
package features;

import java.util.Collections;
import java.util.Set;

import org.chromium.support_lib_boundary.util.Features;

public final class FeatureFlag implements FeatureEntry {
    public static final Set<FeatureEntry> entries =
        Collections.singleton(new FeatureFlag("DOCUMENT_START_SCRIPT", Features.DOCUMENT_START_SCRIPT));

    public final String name;
    public final String webViewFeature;

    public FeatureFlag(String name, String webViewFeature) {
        this.name = name;
        this.webViewFeature = webViewFeature;
    }

    @Override
    public boolean isEnabled() {
        return FeatureTable.featureSet.contains(webViewFeature);
    }

    @Override
    public boolean isForced() {
        return FeatureTable.featureSet.contains(webViewFeature + ":dev");
    }
}
