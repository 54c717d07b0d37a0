package com.fenterix.port;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Las herramientas de compilación que trae el APK (assets/builder/tools.zip: python/, zig/ y
 * scripts/), desempaquetadas en files/builder y preparadas de nuevo solo cuando cambian.
 */
final class BuilderTools {
    private static final String ASSET = "builder/tools.zip";
    /** The digest of the tools.zip the folders were unpacked from. */
    private static final String UNPACKED = "tools.id";
    private static final String[] TOOLS = {"python", "zig", "scripts"};

    /** A bundled tool and its version. */
    static final class Tool {
        final String name;
        final String version;

        Tool(String name, String version) {
            this.name = name;
            this.version = version;
        }
    }

    static final Tool PYTHON = new Tool("python", "3.11");
    static final Tool ZIG = new Tool("zig", "0.13.0");

    /** What ensure tells while it works, and asks. */
    interface Progress {
        void step(String detail, long done, long total);

        boolean cancelled();

        void log(String line);
    }

    /** The player cancelled while the tools were being made ready. */
    static final class Cancelled extends IOException {
        Cancelled() {
            super("cancelled");
        }
    }

    private BuilderTools() {
    }

    static File root(Context context) {
        return new File(context.getFilesDir(), "builder");
    }

    static File scripts(Context context) {
        return new File(root(context), "scripts");
    }

    static File python(Context context) {
        return new File(root(context), "python");
    }

    static File zig(Context context) {
        return new File(new File(root(context), "zig"), "zig");
    }

    static File zigLib(Context context) {
        return new File(new File(root(context), "zig"), "lib");
    }

    /** Unpacks the bundled tools, unless the ones in place came from the same tools.zip. */
    static void ensure(Context context, Progress progress) throws IOException {
        File root = root(context);
        long[] total = new long[1];
        String id = digest(context, total);
        File mark = new File(root, UNPACKED);
        if (id.equals(readText(mark)) && python(context).isDirectory() && scripts(context).isDirectory()) {
            progress.log("tools: in place (" + id.substring(0, 12) + ")");
            return;
        }
        progress.log("tools: unpacking " + ASSET);
        mark.delete();
        for (String tool : TOOLS) deleteTree(new File(root, tool));
        try (CountingInput counted = new CountingInput(context.getAssets().open(ASSET));
             ZipInputStream zip = new ZipInputStream(counted)) {
            byte[] buffer = new byte[64 * 1024];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (progress.cancelled()) throw new Cancelled();
                String name = entry.getName();
                File target = new File(root, name);
                if (name.contains("..") || !target.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                    throw new IOException("a bad name in the tools: " + name);
                }
                int slash = name.indexOf('/');
                progress.step("unpack:" + (slash > 0 ? name.substring(0, slash) : name), counted.read, total[0]);
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    for (int n; (n = zip.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
                // The runtimes' programs and libraries are run from here.
                target.setExecutable(true, true);
            }
        }
        writeText(mark, id);
    }

    /** The SHA-256 of the bundled tools.zip; its size goes into {@code size}. */
    private static String digest(Context context, long[] size) throws IOException {
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = new DigestInputStream(new BufferedInputStream(context.getAssets().open(ASSET)), sha)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) size[0] += n;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : sha.digest()) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /** Counts the bytes read, for the progress. */
    private static final class CountingInput extends java.io.FilterInputStream {
        long read;

        CountingInput(InputStream in) {
            super(new BufferedInputStream(in));
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) read += n;
            return n;
        }
    }

    /** The whole text of a file, /proc files included; "" when it can't be read. */
    static String readText(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    static void writeText(File file, String text) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The bytes a file or tree takes; links are not followed. */
    static long sizeOf(File file) {
        if (Files.isSymbolicLink(file.toPath())) return 0;
        File[] children = file.listFiles();
        if (children == null) return file.isFile() ? file.length() : 0;
        long total = 0;
        for (File child : children) total += sizeOf(child);
        return total;
    }

    /** Deletes a tree; a link is removed, never followed. */
    static void deleteTree(File file) {
        if (!Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) deleteTree(child);
        }
        file.delete();
    }
}
