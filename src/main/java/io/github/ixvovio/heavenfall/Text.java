/*
 * Pairs a resource key with fill-in arguments and gives Text value equality, so two Texts built
 * alike compare and hash equal.
 */
package io.github.ixvovio.heavenfall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A string resource name plus the arguments that fill its slots, compared by value.
 */
public final class Text {
    public final String key;
    public final List<String> args;

    public Text(String key, String... args) {
        this.key = key;
        // The copy detaches the list from the caller's varargs array, which Arrays.asList alone
        // would still write through to.
        this.args = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(args)));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Text)) {
            return false;
        }
        Text that = (Text) other;
        return that.key.equals(key) && that.args.equals(args);
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + args.hashCode();
    }

    @Override
    public String toString() {
        // With arguments, the list form is appended, as in hf_time_left_minutes[5].
        return args.isEmpty() ? key : key + args;
    }
}
