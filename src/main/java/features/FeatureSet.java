/*
 * The names of the support-library features that the installed WebView reports.
 */
package features;

import java.util.HashSet;

public final class FeatureSet extends HashSet<String> {
}
