/*
 * Downloads one release asset into a directory with resume, size and SHA-256 checks. download
 * first reuses a verified finished file or a full-size part file, checks free space, then calls
 * fetch, which streams into the part file while hashing and appends after an accepted range reply.
 * finish then renames the part to the final name. Progress goes to the Fraction, and the Control
 * is polled between chunks, so cancellation stops both hashing and downloading.
 */
package io.github.ixvovio.heavenfall;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Downloader {
  // Free space that must remain beyond the bytes still to be downloaded.
  static final long RESERVE_BYTES = 8L * 1024 * 1024;

  private static final int BUFFER = 64 * 1024;
  /**
   * Matches "bytes start-end/total"; e.g. with 1000 bytes held and a 5000-byte asset, "bytes
   * 1000-4999/5000" is accepted.
   */
  private static final Pattern CONTENT_RANGE =
      Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
  private static final Pattern FILE_NAME =
      Pattern.compile("[A-Za-z0-9_.-]{1,96}");

  /**
   * Free-space source; the one-argument constructor reads File.getUsableSpace.
   */
  public interface Space {
    long usable(File dir);
  }

  private final UrlMap map;
  private final Space space;

  public Downloader(UrlMap map) {
    this(map, new Space() {
      @Override
      public long usable(File dir) {
        return dir.getUsableSpace();
      }
    });
  }

  public Downloader(UrlMap map, Space space) {
    this.map = map;
    this.space = space;
  }

  /**
   * The partial file sits beside the final one, e.g. app.apk becomes app.apk.part.
   */
  public static File partOf(File dir, String name) {
    return new File(dir, name + ".part");
  }

  public File download(ReleaseRules.Asset asset, File dir, Fraction fraction,
      Control control) throws UpdateException {
    // Names outside 1 to 96 letters, digits, underscores, dots or hyphens are refused before any
    // file is touched.
    if (!FILE_NAME.matcher(asset.name).matches()) {
      throw new UpdateException(UpdateFailure.UNTRUSTED_ADDRESS, asset.name);
    }
    // mkdirs returns false if the directory already exists, so the second isDirectory accepts one
    // created concurrently.
    if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
      throw new UpdateException(UpdateFailure.CANNOT_WRITE, dir.getPath());
    }
    File finished = new File(dir, asset.name);
    File part = partOf(dir, asset.name);
    // A finished file is reused only if both length and hash match; otherwise it is removed.
    if (finished.isFile()) {
      if (finished.length() == asset.size
          && asset.sha256.equals(sha256(finished, control))) {
        fraction.fraction(1.0);
        return finished;
      }
      deleteQuietly(finished);
    }
    // A part longer than the asset cannot be a prefix of it and is dropped; one of exactly full
    // size is hashed and, on a match, just renamed.
    long have = part.isFile() ? part.length() : 0;
    if (have > asset.size) {
      deleteQuietly(part);
      have = 0;
    }
    if (have == asset.size) {
      if (asset.sha256.equals(sha256(part, control))) {
        return finish(part, finished, fraction);
      }
      deleteQuietly(part);
      have = 0;
    }
    // Only the missing bytes plus the reserve must fit; e.g. a 100 MiB asset with 30 MiB held
    // needs 78 MiB free.
    if (space.usable(dir) < (asset.size - have) + RESERVE_BYTES) {
      throw new UpdateException(UpdateFailure.NO_SPACE, asset.name);
    }
    // A failed resume is retried once from the start.
    int restarts = 0;
    while (true) {
      control.check();
      Outcome outcome = fetch(asset, part, have, fraction, control);
      if (outcome == Outcome.DONE) {
        break;
      }
      // A RESTART from a fresh start, or a second RESTART, ends in SERVER; e.g. 1000 bytes held,
      // RESTART, retry from 0, RESTART again, throw.
      if (restarts >= 1 || have == 0) {
        throw new UpdateException(UpdateFailure.SERVER, "range");
      }
      deleteQuietly(part);
      have = 0;
      restarts++;
    }
    return finish(part, finished, fraction);
  }

  private enum Outcome { DONE, RESTART }

  // Appends to the part file when the server answers the range request with
  // a matching Content-Range, otherwise rewrites it from the start.
  private Outcome fetch(ReleaseRules.Asset asset, File part, long have,
      Fraction fraction, Control control) throws UpdateException {
    try (Http.Response response = Http.get(asset.url, false, map, have,
        "application/octet-stream")) {
      long received = 0;
      boolean resumed = false;
      // A 416 reply to a resume is treated like a rejected range: download deletes the part and
      // tries once more from zero.
      if (have > 0 && response.status == 416) {
        return Outcome.RESTART;
      }
      response.requireOk();
      if (response.status == 206) {
        Matcher range = CONTENT_RANGE.matcher(
            String.valueOf(response.header("Content-Range")));
        // A missing header becomes the string "null" and fails the match; a start other than have
        // also forces a restart.
        if (!range.matches() || Long.parseLong(range.group(1)) != have) {
          return Outcome.RESTART;
        }
        if (Long.parseLong(range.group(3)) != asset.size) {
          deleteQuietly(part);
          throw new UpdateException(UpdateFailure.BAD_SIZE, asset.name);
        }
        received = have;
        resumed = true;
      } else {
        // Any non-206 success rewrites from byte 0; an unknown length of -1 skips the size check.
        long length = response.contentLength();
        if (length >= 0 && length != asset.size) {
          deleteQuietly(part);
          throw new UpdateException(UpdateFailure.BAD_SIZE, asset.name);
        }
      }
      MessageDigest digest = newDigest();
      if (resumed) {
        // The held prefix is hashed first so the digest covers the whole file, not just this
        // reply.
        hashInto(part, digest, have, control);
      }
      try (FileOutputStream out = new FileOutputStream(part, resumed);
          InputStream body = response.body()) {
        byte[] buffer = new byte[BUFFER];
        while (true) {
          control.check();
          int read;
          try {
            read = body.read(buffer);
          } catch (IOException readError) {
            // The part file keeps what was written, so a later call can resume from it.
            out.flush();
            throw new UpdateException(UpdateFailure.NETWORK, asset.name,
                readError);
          }
          if (read < 0) {
            break;
          }
          received += read;
          if (received > asset.size) {
            out.close();
            deleteQuietly(part);
            throw new UpdateException(UpdateFailure.BAD_SIZE, asset.name);
          }
          try {
            out.write(buffer, 0, read);
          } catch (IOException writeError) {
            String message = String.valueOf(writeError.getMessage());
            boolean space = message.contains("ENOSPC")
                || message.toLowerCase(Locale.ROOT).contains("no space");
            throw new UpdateException(
                space ? UpdateFailure.NO_SPACE : UpdateFailure.CANNOT_WRITE,
                asset.name, writeError);
          }
          digest.update(buffer, 0, read);
          fraction.fraction((double) received / asset.size);
        }
        // Data is forced to disk before the part is judged complete and renamed.
        out.getFD().sync();
      }
      if (received < asset.size) {
        throw new UpdateException(UpdateFailure.NETWORK,
            "ended early: " + asset.name);
      }
      // asset.sha256 is compared with equals against lowercase hex, so only a lowercase value can
      // match.
      if (!asset.sha256.equals(hex(digest.digest()))) {
        deleteQuietly(part);
        throw new UpdateException(UpdateFailure.BAD_DIGEST, asset.name);
      }
      return Outcome.DONE;
    } catch (IOException error) {
      throw new UpdateException(UpdateFailure.CANNOT_WRITE, asset.name, error);
    }
  }

  private static File finish(File part, File finished, Fraction fraction)
      throws UpdateException {
    try {
      // An atomic rename is tried first; if it fails, a plain move replacing any existing file is
      // used.
      Files.move(part.toPath(), finished.toPath(),
          StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException atomicFailed) {
      try {
        Files.move(part.toPath(), finished.toPath(),
            StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException rename) {
        throw new UpdateException(UpdateFailure.CANNOT_WRITE,
            finished.getName(), rename);
      }
    }
    fraction.fraction(1.0);
    return finished;
  }

  public static String sha256(File file, Control control)
      throws UpdateException {
    MessageDigest digest = newDigest();
    hashInto(file, digest, file.length(), control);
    return hex(digest.digest());
  }

  private static void hashInto(File file, MessageDigest digest, long bytes,
      Control control) throws UpdateException {
    try (InputStream in = new FileInputStream(file)) {
      byte[] buffer = new byte[BUFFER];
      long left = bytes;
      while (left > 0) {
        control.check();
        // Reads at most the bytes still wanted, so only the file's first bytes are hashed; an
        // early end of file just stops.
        int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
        if (read < 0) {
          break;
        }
        digest.update(buffer, 0, read);
        left -= read;
      }
    } catch (IOException error) {
      throw new UpdateException(UpdateFailure.CANNOT_WRITE, file.getName(),
          error);
    }
  }

  private static MessageDigest newDigest() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException(error);
    }
  }

  static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    }
    return out.toString();
  }

  private static void deleteQuietly(File file) {
    if (file.exists() && !file.delete()) {
      file.deleteOnExit();
    }
  }
}
