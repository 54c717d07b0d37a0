/*
 * Checks that BuilderTools.ensure unpacks the bundled tools on a first call and does nothing when
 * they are current. It also checks that ensure unpacks them again, honouring a cancel, once the
 * recorded tools.id differs.
 */
package com.fenterix.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuilderToolsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Records each step's detail once, in first-seen order, and answers cancelled() from its flag;
     * log lines are dropped.
     */
    private static final class Seen implements BuilderTools.Progress {
        final Set<String> steps = new LinkedHashSet<>();
        boolean cancel;

        @Override public void step(String detail, long done, long total) {
            steps.add(detail);
        }

        @Override public boolean cancelled() {
            return cancel;
        }

        @Override public void log(String line) {
        }
    }

    @Test
    public void ensureUnpacksTheBundledToolsOnlyWhenTheyChanged() throws Exception {
        Seen first = new Seen();
        BuilderTools.ensure(context, first);
        assertTrue(first.steps.contains("unpack:python"));
        assertTrue(first.steps.contains("unpack:scripts"));
        assertTrue(new File(BuilderTools.scripts(context), "tools/android/phone_build.py").isFile());
        assertTrue(new File(BuilderTools.root(context), "config/build_tuning.json").isFile());

        Seen again = new Seen();
        BuilderTools.ensure(context, again);
        // Nothing changed, so the second call reports no step at all.
        assertEquals(0, again.steps.size());

        // Tools from another tools.zip are unpacked anew; a cancel stops that.
        BuilderTools.writeText(new File(BuilderTools.root(context), "tools.id"), "older");
        Seen stopped = new Seen();
        stopped.cancel = true;
        try {
            BuilderTools.ensure(context, stopped);
            // Reached only if ensure returned instead of throwing Cancelled.
            fail();
        } catch (BuilderTools.Cancelled expected) {
            // cancelled
        }
        Seen third = new Seen();
        BuilderTools.ensure(context, third);
        // The cancelled run did not mark the tools current, so this call unpacks them again.
        assertTrue(third.steps.contains("unpack:zig"));
    }
}
