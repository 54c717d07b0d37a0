/*
 * Resolves a requested name to an existing .apk file directly inside the given folder, and returns
 * null for any refused name, failed lookup or error.
 */
package io.github.ixvovio.heavenfall;

import java.io.File;
import java.io.IOException;

public final class ApkProviderRules {
    private ApkProviderRules() {}

    public static File resolve(File dir, String file) {
        if (dir == null || file == null || file.isEmpty() || !file.endsWith(".apk")
            || file.indexOf('/') >= 0 || file.indexOf('\\') >= 0
            || file.equals(".") || file.equals("..")) return null;
        try {
            File root = dir.getCanonicalFile();
            File out = new File(root, file).getCanonicalFile();
            // Canonical forms expose links, so the result must be a regular file whose parent is
            // exactly the folder itself.
            if (!out.isFile() || !root.equals(out.getParentFile())) return null;
            return out;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
