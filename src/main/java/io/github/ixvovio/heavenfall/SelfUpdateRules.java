/*
 * Decides whether a downloaded archive may replace the installed app, and turns numeric installer
 * status codes into UpdateFailure values. check compares package, version code and signer set in a
 * fixed order and returns the first failure, or null when all pass. forStatus maps a finished
 * install's status, message and cancel flag to a failure. installsByHand matches a device's
 * manufacturer or brand against a lower-case list.
 */
package io.github.ixvovio.heavenfall;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class SelfUpdateRules {
    /**
     * Matched anywhere in the lower-cased install message, so "User Rejected" counts as well as
     * "user rejected".
     */
    private static final String DECLINED_TEXT = "user rejected";

    /**
     * forStatus has cases for the codes 2 to 8; -1, 0 and 1 have none and map to SELF_FAILED.
     */
    public static final int STATUS_PENDING_USER_ACTION = -1;
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = 1;
    public static final int STATUS_FAILURE_BLOCKED = 2;
    public static final int STATUS_FAILURE_ABORTED = 3;
    public static final int STATUS_FAILURE_INVALID = 4;
    public static final int STATUS_FAILURE_CONFLICT = 5;
    public static final int STATUS_FAILURE_STORAGE = 6;
    public static final int STATUS_FAILURE_INCOMPATIBLE = 7;
    public static final int STATUS_FAILURE_TIMEOUT = 8;

    private SelfUpdateRules() {
    }

    /**
     * Order matters: a null archive package returns SELF_UNREADABLE before any other field is
     * read, and a different package wins over any version or signer problem.
     */
    public static UpdateFailure check(
        String installedPackage,
        long installedVersion,
        Set<String> installedSigners,
        String archivePackage,
        long archiveVersion,
        Set<String> archiveSigners
    ) {
        if (archivePackage == null) {
            return UpdateFailure.SELF_UNREADABLE;
        }
        if (!archivePackage.equals(installedPackage)) {
            return UpdateFailure.SELF_OTHER_APP;
        }
        // An equal version code counts as not newer: installed 42 and archive 42 give
        // SELF_NOT_NEWER.
        if (archiveVersion <= installedVersion) {
            return UpdateFailure.SELF_NOT_NEWER;
        }
        // Signer sets compare by content, ignoring order; a null or empty archive set fails even
        // when the installed set is also empty.
        if (archiveSigners == null || archiveSigners.isEmpty()
            || installedSigners == null || !archiveSigners.equals(installedSigners)) {
            return UpdateFailure.SELF_OTHER_SIGNER;
        }
        return null;
    }

    public static String certificateSha256(byte[] certificate) {
        try {
            // Every Java platform must provide SHA-256, so the catch turns a case that is not
            // expected into an unchecked exception.
            return Downloader.hex(MessageDigest.getInstance("SHA-256").digest(certificate));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * @param canceledByUser       true when the user canceled the install prompt;
     *                             an aborted install then counts as aborted, not refused
     */
    public static UpdateFailure forStatus(int status, String message, boolean canceledByUser) {
        switch (status) {
            case STATUS_FAILURE_BLOCKED:
                return UpdateFailure.SELF_REFUSED;
            case STATUS_FAILURE_ABORTED:
                // Status 3 with the message "Failed" and no cancel gives SELF_REFUSED; with the
                // cancel flag set, it gives SELF_ABORTED.
                return canceledByUser || declined(message)
                    ? UpdateFailure.SELF_ABORTED
                    : UpdateFailure.SELF_REFUSED;
            case STATUS_FAILURE_INVALID:
                return UpdateFailure.SELF_INVALID;
            case STATUS_FAILURE_CONFLICT:
                return UpdateFailure.SELF_CONFLICT;
            case STATUS_FAILURE_STORAGE:
                return UpdateFailure.SELF_STORAGE;
            case STATUS_FAILURE_INCOMPATIBLE:
                return UpdateFailure.SELF_INCOMPATIBLE;
            case STATUS_FAILURE_TIMEOUT:
                return UpdateFailure.SELF_NO_ANSWER;
            default:
                return UpdateFailure.SELF_FAILED;
        }
    }

    public static UpdateFailure forStatus(int status, String message) {
        return forStatus(status, message, false);
    }

    private static boolean declined(String message) {
        return message != null && message.toLowerCase(Locale.ROOT).contains(DECLINED_TEXT);
    }

    public static boolean installsByHand(List<String> handBrands, String manufacturer, String brand) {
        if (handBrands == null) {
            return false;
        }
        String[] candidates = {manufacturer, brand};
        for (String candidate : candidates) {
            // Each candidate is trimmed and lower-cased with the root locale before lookup, so "
            // Foo " matches a list entry "foo" but never "Foo".
            if (candidate != null && handBrands.contains(candidate.trim().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
