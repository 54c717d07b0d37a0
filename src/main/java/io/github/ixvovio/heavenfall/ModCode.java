/*
 * Computes a SHA-256 fingerprint of a built mod folder. digest first requires exefs/code.bin, then
 * walk and walkOne gather one text line per file ("file path size sha") or per link ("link path
 * target"). The lines are sorted and then hashed, so the order in which folders list their
 * children does not change the result. Under romfs only the packs subfolder is described.
 */
package io.github.ixvovio.heavenfall;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The digest of the mod's content: every file and link of the tree, except the rest of
 * {@code romfs/} outside {@code romfs/packs/}, and except {@code mod_settings_rows.json}.
 */
public final class ModCode {

    static final String ROWS_FILE = "mod_settings_rows.json";

    private ModCode() {}

    /**
     * The SHA-256 over the sorted lines that describe the tree, or null when the folder holds no
     * {@code exefs/code.bin}.
     */
    public static String digest(File root) throws IOException {
        // A null path, a non-folder or a folder without exefs/code.bin gives null rather than an
        // exception, and ModBuilder treats that null as output that differs.
        if (root == null || !root.isDirectory() || !new File(root, "exefs/code.bin").isFile()) {
            return null;
        }
        List<String> entries = new ArrayList<>();
        walk(root, "", entries);
        Collections.sort(entries);
        MessageDigest digest = sha();
        for (String entry : entries) {
            // Each line is hashed with a trailing newline, so the boundary between two adjacent
            // entries stays part of the digest.
            digest.update((entry + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return hex(digest.digest());
    }

    /** {@link #digest}, with null for a tree that could not be read. */
    public static String digestOrNull(File root) {
        try {
            return digest(root);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static void walk(File dir, String prefix, List<String> into) throws IOException {
        File[] children = dir.listFiles();
        // A folder that cannot be listed fails the whole digest instead of silently dropping its
        // part of the tree.
        if (children == null) {
            throw new IOException("cannot list " + dir);
        }
        for (File child : children) {
            String path = prefix + child.getName();
            String key = path.toLowerCase(Locale.ROOT);
            // Only the top-level rows file is skipped, because at deeper levels key carries a
            // prefix such as "exefs/".
            if (key.equals(ROWS_FILE)) {
                continue;
            }
            // Everything counts except romfs, where only romfs/packs does.
            boolean enter = !(key.equals("romfs") || key.startsWith("romfs/"))
                    || key.equals("romfs/packs") || key.startsWith("romfs/packs/");

            if (Files.isSymbolicLink(child.toPath())) {
                // A symbolic link named romfs is still recorded as a link, even though a real
                // romfs folder adds no line of its own.
                if (enter || key.equals("romfs")) {
                    into.add("link " + path + " " + Files.readSymbolicLink(child.toPath()));
                }
            } else if (child.isDirectory()) {
                // For a real romfs folder, only its children named packs, in any case, are walked,
                // so romfs's other entries are never listed or read.
                if (key.equals("romfs")) {
                    File[] stores = child.listFiles((dir2, name) -> name.toLowerCase(Locale.ROOT).equals("packs"));
                    if (stores != null) {
                        for (File store : stores) {
                            walkOne(store, path + "/" + store.getName(), into);
                        }
                    }
                } else if (enter) {
                    walk(child, path + "/", into);
                }
            } else if (enter) {
                into.add("file " + path + " " + child.length() + " " + fileSha(child));
            }
        }
    }

    /** One entry and, for a folder, everything under it. */
    private static void walkOne(File entry, String path, List<String> into) throws IOException {
        if (Files.isSymbolicLink(entry.toPath())) {
            into.add("link " + path + " " + Files.readSymbolicLink(entry.toPath()));
        } else if (entry.isDirectory()) {
            walk(entry, path + "/", into);
        } else {
            into.add("file " + path + " " + entry.length() + " " + fileSha(entry));
        }
    }

    private static String fileSha(File file) throws IOException {
        return InstalledStore.sha256(file);
    }

    private static MessageDigest sha() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xFF turns the signed byte into 0..255, so a byte of -1 prints as ff instead of
            // a sign-extended value.
            out.append(String.format("%02x", b & 0xFF));
        }
        return out.toString();
    }
}
