/*
 * Sends ACTION_DELETE_LANG as a client would and reads the result broadcast. Deleting a language
 * removes its downloaded folder and reports whether a preloaded copy remains, which the Langs
 * table then lists. Deleting a language with no copy reports -1 and no preloaded copy. The service
 * is started and the results receiver is registered before each test.
 */
package com.evtatec.atk.rmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** ACTION_DELETE_LANG, sent to the service as a client does. */
@RunWith(RobolectricTestRunner.class)
public class DeleteLangTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;
    private List<Intent> results;

    @Before
    public void setUp() throws Exception {
        Packs.startService();
        context = RuntimeEnvironment.getApplication();
        // Recorded before any broadcast is sent, so each test's result is kept.
        results = Packs.record(context, ResourceManagerIntent.ACTION_DELETE_LANG_RESULT);
    }

    @Test
    public void deleteRemovesTheDownloadedCopyAndTellsOfThePreloadedOne() throws Exception {
        final File enUS = Packs.install(Packs.localVersionDir(context), "en_US", true);
        // A second copy in the preload folder, so the language stays available after its download
        // is deleted.
        Packs.install(temp.getRoot(), "en_US", true);
        ResourceManagerConfig.setPreloadPath(temp.getRoot().getPath());

        Packs.send(context, ResourceManagerIntent.ACTION_DELETE_LANG, "en_US");
        final Intent result = Packs.await(results, ResourceManagerIntent.ACTION_DELETE_LANG_RESULT, "en_US", null);

        // A default of 1 makes a missing extra fail the check; 0 means success.
        assertEquals(0, result.getIntExtra(ResourceManagerIntent.EXTRA_DELETE_RESULT, 1));
        assertTrue(result.getBooleanExtra(ResourceManagerIntent.EXTRA_LANG_PRELOADED, false));
        assertFalse(enUS.exists());
        // Column 4 reads true: the only en_US row left is the preloaded copy.
        assertEquals("true", Packs.rows(context, ResourceManagerContract.Langs.getContentURI()).get(0).get(4));
    }

    @Test
    public void deletingALanguageThatIsNotInstalledFails() throws Exception {
        Packs.send(context, ResourceManagerIntent.ACTION_DELETE_LANG, "fr_FR");
        final Intent result = Packs.await(results, ResourceManagerIntent.ACTION_DELETE_LANG_RESULT, "fr_FR", null);
        // Each default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(-1, result.getIntExtra(ResourceManagerIntent.EXTRA_DELETE_RESULT, 0));
        assertFalse(result.getBooleanExtra(ResourceManagerIntent.EXTRA_LANG_PRELOADED, true));
    }
}
