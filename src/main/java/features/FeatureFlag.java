/*
 * A named WebView support-library feature. entries lists every name that the app asks about; a
 * flag is enabled when the installed WebView reports its name, and forced when it reports the
 * name's development form, name + ":dev".
 */
package features;

import java.util.Collections;
import java.util.Set;

public final class FeatureFlag implements FeatureEntry {
    public static final Set<FeatureEntry> entries =
        Collections.singleton(new FeatureFlag("DOCUMENT_START_SCRIPT"));

    public final String name;

    public FeatureFlag(String name) {
        this.name = name;
    }

    @Override
    public boolean isEnabled() {
        return FeatureTable.featureSet.contains(name);
    }

    @Override
    public boolean isForced() {
        return FeatureTable.featureSet.contains(name + ":dev");
    }
}
