/*
 * Issues and checks a one-time token, kept in a file in the app folder, that gates automatic play.
 * issue writes the token and its issue time. consume deletes the file and accepts only a matching
 * token at most one minute old.
 */
package io.github.ixvovio.heavenfall;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

public final class AutoPlay {
    public static final String TOKEN_FILE = "auto_play_token.txt";
    public static final long MAX_AGE_MS = 60_000;

    private static final SecureRandom RANDOM = new SecureRandom();

    private AutoPlay() {}

    public static boolean start(boolean given, HomeModel.Output model) {
        return given && model != null && model.canPlay;
    }

    public static String issue(File app, long now) throws IOException {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        // The 16 random bytes become 32 lowercase hex characters.
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes.length; i++)
            hex.append(String.format("%02x", bytes[i] & 0xff));
        String token = hex.toString();
        Records.write(new File(app, TOKEN_FILE), token + "\n" + now + "\n");
        return token;
    }

    public static boolean consume(File app, String token, long now) {
        File file = new File(app, TOKEN_FILE);
        String stored = Records.read(file);
        // The file is deleted before any check, so each stored token can be consumed at most once,
        // even when the check fails.
        if (stored != null || file.exists()) Records.delete(file);
        if (token == null || token.isEmpty() || stored == null) return false;
        String[] lines = stored.split("\n");
        if (lines.length < 2 || !lines[0].trim().equals(token)) return false;
        try {
            long issued = Long.parseLong(lines[1].trim());
            // Example: a token issued at 1000 passes at now 61000, but fails at 61001 or at any
            // time before 1000.
            return issued <= now && now - issued <= MAX_AGE_MS;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean addsToken(boolean required) {
        return !required;
    }
}
