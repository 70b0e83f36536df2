package de.bravenix.noticus;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric keeps static state between tests; this gives each test the singletons of a fresh
 * process, with the file manager pointed at this test's files directory.
 */
final class TestSupport {
    static void freshProcess() {
        // ReflectionHelpers looks these fields up by name, so renaming one in its class makes this
        // fail when the test runs.
        ReflectionHelpers.setField(NtcGlobal.getInstance(), "reminderManager", null);
        LSSharedBannerView banner = LSSharedBannerView.getInstance();
        ReflectionHelpers.setField(banner, "initalized", false);
        ReflectionHelpers.setField(banner, "adView", null);
        ReflectionHelpers.setField(banner, "dsgvo", null);
        ReflectionHelpers.setField(banner, "hadOneConsent", false);
        NtcGlobal.initApplication(RuntimeEnvironment.getApplication());
    }
}
