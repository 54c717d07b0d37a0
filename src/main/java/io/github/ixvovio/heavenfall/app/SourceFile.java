package io.github.ixvovio.heavenfall.app;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import io.github.ixvovio.heavenfall.ModBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A source file for the mod builder: either a plain file or a content URI.
 */
public final class SourceFile implements ModBuilder.Input {

    /**
     * Either file is set, or resolver and uri are set; never both.
     */
    private final File file;
    private final ContentResolver resolver;
    private final Uri uri;

    private SourceFile(File file, ContentResolver resolver, Uri uri) {
        this.file = file;
        this.resolver = resolver;
        this.uri = uri;
    }

    /** A plain file. */
    public static SourceFile of(File file) {
        return new SourceFile(file, null, null);
    }

    /** A file read off a content URI. */
    public static SourceFile of(ContentResolver resolver, Uri uri) {
        return new SourceFile(null, resolver, uri);
    }

    /**
     * Opens the source read-only as a descriptor for the mod builder.
     *
     * @throws IOException when the file is missing, unreadable or not of a kind
     *     handed out as a descriptor
     */
    @Override
    public ModBuilder.Handle open() throws IOException {
        final ParcelFileDescriptor descriptor;
        if (file != null) {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } else {
            try {
                descriptor = resolver.openFileDescriptor(uri, "r");
            } catch (SecurityException | FileNotFoundException e) {
                throw new IOException("cannot open " + uri, e);
            }
            // A provider may answer with no descriptor at all.
            if (descriptor == null) throw new IOException("no file behind " + uri);
        }
        // The handle owns the descriptor. fd() is valid only until close().
        return new ModBuilder.Handle() {
            @Override public int fd() { return descriptor.getFd(); }
            @Override public void close() throws IOException { descriptor.close(); }
        };
    }

    @Override
    public String toString() {
        // For logs: the path, or the URI.
        return file != null ? file.getPath() : String.valueOf(uri);
    }
}
