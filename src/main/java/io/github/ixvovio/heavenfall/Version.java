package io.github.ixvovio.heavenfall;

import java.util.Arrays;

/**
 * A release's name as numbers, so that ordering follows the numbers and not
 * the characters. A name with a part that is not a number is no version.
 */
public final class Version implements Comparable<Version> {
	// Digits a part may have; nine always fit in an int.
	private static final int MAX_DIGITS = 9;
	public static final int MAX_PARTS = 8;

	private final int[] parts;

	private Version(int[] parts) {
		this.parts = parts;
	}

	/**
	 * A version name, trimmed of whitespace and of a leading {@code v}. Not
	 * valid: a part without a digit, a part too long to count on, or too
	 * many parts to carry.
	 *
	 * Trailing zero parts are dropped, so 1.0 and 1 are the same version.
	 */
	public static Version parse(String spec) {
		if (spec == null) {
			return null;
		}
		int begin = 0;
		int end = spec.length();
		while (begin < end && space(spec.charAt(begin))) {
			begin++;
		}
		while (end > begin && space(spec.charAt(end - 1))) {
			end--;
		}
		if (begin < end && spec.charAt(begin) == 'v') {
			begin++;
		}
		int[] nums = new int[MAX_PARTS];
		int count = 0;
		int i = begin;
		while (true) {
			long n = 0;
			int digits = 0;
			while (i < end && spec.charAt(i) >= '0' && spec.charAt(i) <= '9') {
				n = n * 10 + (spec.charAt(i) - '0');
				i++;
				digits++;
				// A tenth digit refuses before the value can pass an int; nine digits stay below
				// 2^31 - 1, so the cast below loses nothing.
				if (digits > MAX_DIGITS) {
					return null;
				}
			}
			// No digits means an empty name, "1..2", "1." or ".1" is refused; a ninth part is
			// refused too.
			if (digits == 0 || count >= MAX_PARTS) {
				return null;
			}
			nums[count++] = (int) n;
			if (i < end && spec.charAt(i) == '.') {
				i++;
				continue;
			}
			if (i == end) {
				break;
			}
			// Any other character refuses, as in "1.2-beta". Only a lowercase v is dropped.
			return null;
		}
		// At least one part is kept: "0.0" becomes 0, and "1.2.0" becomes 1.2.
		while (count > 1 && nums[count - 1] == 0) {
			count--;
		}
		int[] trimmed = new int[count];
		System.arraycopy(nums, 0, trimmed, 0, count);
		return new Version(trimmed);
	}

	public static boolean isValid(String spec) {
		return parse(spec) != null;
	}

	/**
	 * 1 when tag is newer than keep, 0 when not, -1 when either name is no
	 * version.
	 */
	public static int newer(String tag, String keep) {
		Version a = parse(tag);
		Version b = parse(keep);
		if (a == null || b == null) {
			return -1;
		}
		// Equal versions give 0.
		return a.compareTo(b) > 0 ? 1 : 0;
	}

	/**
	 * True when {@code installed} is a version and {@code release} is none
	 * or an older one.
	 */
	public static boolean updateTo(String installed, String release) {
		Version local = parse(installed);
		if (local == null) {
			return false;
		}
		Version remote = parse(release);
		// For example, "1.3" against "1.2" is true, and "1.2" against "1.2" is false.
		return remote == null || local.compareTo(remote) > 0;
	}

	@Override
	public int compareTo(Version o) {
		int shared = Math.min(parts.length, o.parts.length);
		for (int i = 0; i < shared; i++) {
			if (parts[i] != o.parts[i]) {
				return parts[i] > o.parts[i] ? 1 : -1;
			}
		}
		// Shorter is older when the shared parts match: 1.2 < 1.2.1. Trimming makes 1.2 and 1.2.0
		// equal.
		return Integer.compare(parts.length, o.parts.length);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Version && compareTo((Version) o) == 0;
	}

	@Override
	public int hashCode() {
		// Consistent with equals, because trailing zeros are already gone from the parts.
		return Arrays.hashCode(parts);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append('.');
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	private static boolean space(char c) {
		return c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}
}
