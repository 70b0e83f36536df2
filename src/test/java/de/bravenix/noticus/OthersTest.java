/*
 * Exercises three small screens under Robolectric: the about entry of the navigation drawer and
 * the about screen, the migration handover to a second package, and the bubble shown in a WebView.
 * Each test drives activities directly and reads the results from the shadows as started intents,
 * dialogs, toasts and files.
 */
package de.bravenix.noticus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.*;
import android.webkit.WebView;
import android.widget.TextView;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import java.io.File;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class OthersTest {
    Application app;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void aboutFromDrawerShowsVersionAndIconOpensBubble() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_about));
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName(app, AboutActivity.class), about.getComponent());

        AboutActivity a = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The expected version comes from the package manager, so the check follows whatever
        // versionName the build sets. An empty name is rejected first so that an empty label
        // cannot pass by matching it.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertFalse(version.isEmpty());
        assertEquals(version, ((TextView) a.findViewById(R.id.aboutVersion)).getText().toString());
        a.findViewById(R.id.aboutIcon).performClick();
        assertEquals(new ComponentName(a, LSBubbleActivity.class), shadowOf(a).getNextStartedActivity().getComponent());
    }

    @Test
    public void migrateHandsBackupToProAppOrShowsErrorWithoutIt() throws Exception {
        String note = ReminderTest.listedNote("Moving");

        Robolectric.buildActivity(MigrateActivity.class).setup();
        // Polls until a started activity is recorded, idling the main looper between checks, since
        // the handover may appear only after setup returns.
        SettingsTest.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent handOver = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.bravenix.noticus_pro", "de.bravenix.noticus.MigrateActivity"), handOver.getComponent());
        assertTrue(handOver.getDataString().startsWith("content://com.bravenix.noticus.migrate/"));
        assertTrue((handOver.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The shared file must hold the metadata entry plus one entry for the note file, named
        // after the note's save key.
        try (ZipFile zip = new ZipFile(new File(app.getCacheDir(), "shared/migrate.dat"))) {
            assertNotNull(zip.getEntry("thisbackup.ntc"));
            assertNotNull(zip.getEntry(note + ".ntc"));
        }

        // From here the shadow refuses to start undeclared activities, so the same handover fails
        // and the test expects the permission error dialog, whose positive button finishes the
        // activity.
        shadowOf(app).checkActivities(true); // no pro app installed
        MigrateActivity m = Robolectric.buildActivity(MigrateActivity.class).setup().get();
        AlertDialog error = SettingsTest.awaitAlert(null);
        assertEquals(m.getString(R.string.migratePermissionError), SettingsTest.message(error));
        SettingsTest.positive(error);
        assertTrue(m.isFinishing());
    }

    @Test
    public void bubbleShowsRawImageAndToastsOnTap() throws Exception {
        LSBubbleActivity b = Robolectric.buildActivity(LSBubbleActivity.class).setup().get();
        // Takes the WebView as the first child of the activity's content root.
        WebView web = (WebView) ((ViewGroup) b.findViewById(android.R.id.content)).getChildAt(0);
        byte[] gif = b.getResources().openRawResource(R.raw.bubble).readAllBytes();
        // NO_WRAP keeps the base64 on one line, and the trailing quote proves that the whole image
        // was embedded, not just a prefix.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data
                .contains("data:image/gif;base64," + Base64.encodeToString(gif, Base64.NO_WRAP) + "\""));

        assertTrue(web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        assertEquals("Bubble ist ein Blasenwichtel!", ShadowToast.getTextOfLatestToast());
    }
}
