package io.github.ixvovio.heavenfall;

import java.io.File;
import java.io.IOException;

/** A resume record kept for an install the user finishes by hand, in its own file beside resume.json. */
public final class ByHandInstall {

    public static final String FILE = "install_by_hand.json";

    private ByHandInstall() {
    }

    public static File file(JobPaths.Places places) {
        // getAbsoluteFile keeps the parent non-null when the resume file is a bare name.
        return new File(places.resumeFile.getAbsoluteFile().getParentFile(), FILE);
    }

    public static void remember(JobPaths.Places places, Resume resume) throws IOException {
        Records.write(file(places), resume.toJson());
    }

    public static Resume read(JobPaths.Places places) {
        return Resume.tryParse(Records.read(file(places)));
    }

    /** Whether there is a record, the file exists, and the record's target is newer than the installed version. */
    public static boolean pending(JobPaths.Places places, File mine, String installed) {
        Resume resume = read(places);
        // mine must be an existing regular file.
        return resume != null && mine != null && mine.isFile()
                && Version.newer(resume.appTarget, installed) == 1;
    }

    /** Copies the record into the resume file when one is pending. True when it did. */
    public static boolean prepare(JobPaths.Places places, File mine, String installed) throws IOException {
        if (!pending(places, mine, installed)) return false;
        // The record is read again and copied unchanged.
        Records.write(places.resumeFile, read(places).toJson());
        return true;
    }

    /** The user finished the install; the record goes. */
    public static void forget(JobPaths.Places places) {
        Records.delete(file(places));
    }
}
