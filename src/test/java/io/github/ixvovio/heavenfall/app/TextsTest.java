/*
 * Checks Texts.resolve under Robolectric. A Text key with arguments is filled into its string, for
 * example hf_bar_step with 2 and 5 gives "Step 2 of 5". An unknown key comes back as itself. The
 * "es" qualifier picks the Spanish string for the same key.
 */
package io.github.ixvovio.heavenfall.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import io.github.ixvovio.heavenfall.Text;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TextsTest {

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void resolvesAKeyByNameWithItsArguments() {
        assertEquals("Step 2 of 5", Texts.resolve(context(), new Text("hf_bar_step", "2", "5")));
        // There is no resource named no_such_key, so the plain-string form returns the key itself
        // and does not fail.
        assertEquals("no_such_key", Texts.resolve(context(), "no_such_key"));
    }

    @Test
    @Config(qualifiers = "es")
    public void resolvesTheSpanishText() {
        assertEquals("Paso 2 de 5", Texts.resolve(context(), new Text("hf_bar_step", "2", "5")));
    }
}
