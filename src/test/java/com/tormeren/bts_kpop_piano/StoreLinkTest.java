/*
 * Checks which store link the player's rate item starts, depending on which viewer apps are
 * installed and on the device manufacturer. Intents resolve strictly, so a link starts only after
 * install registers an activity for its scheme; rate builds a fresh player each time and reads
 * back the intent it started. The last case calls the store-opening class directly with a context
 * whose application resources answer every string lookup with a developer sublink, and expects no
 * activity and a second toast.
 */
package com.tormeren.bts_kpop_piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    private static final String PKG = "com.tormeren.bts_kpop_piano";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void onlyInstalledAppsTakeLinks() {
        new DeviceHost().bindReal(AudioCacheService.class);
        // A link no installed app takes now throws ActivityNotFoundException, as on a device.
        shadowOf(app).checkActivities(true);
    }

    private void install(String scheme) throws Exception {
        // Each scheme gets its own package, so install("market") registers viewer.market/Viewer
        // and installing another scheme later adds a second activity rather than changing the
        // first.
        ComponentName viewer = new ComponentName("viewer." + scheme, "Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit intents passed to startActivity only match filters that carry the default
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // The activity is registered first, so the filter has a known component to attach to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** Taps the player's store item; the link it started, or null. */
    private String rate() {
        Audioplayer_1586192880_0d6fa11b39 player =
                Robolectric.buildActivity(Audioplayer_1586192880_0d6fa11b39.class).setup().get();
        shadowOf(player).clickMenuItem(Audioplayer_1586192880_0d6fa11b39.MENU_RATE);
        // Taking the next started intent consumes it; null means nothing started, as when no app
        // takes the link and only a toast is shown.
        Intent started = shadowOf(player).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    @Test
    public void rateOpensTheMarketPage() throws Exception {
        install("market");
        assertEquals("market://details?id=" + PKG, rate());
    }

    @Test
    public void storeBranches() throws Exception {
        // Neither a market app nor a browser takes the link: only the toast.
        assertNull(rate());
        // The toast count builds up over the whole test, so it is 1 here and 2 at the end.
        assertEquals(1, ShadowToast.shownToastCount());
        install("http");
        // With only a browser installed, the Google Play web address is used.
        assertEquals("http://play.google.com/store/apps/details?id=" + PKG, rate());

        ShadowBuild.setManufacturer("Amazon");
        // With an Amazon manufacturer and only the http viewer installed, the Amazon web address
        // is chosen over the Play one.
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + PKG, rate());
        install("amzn");
        // Once an amzn viewer exists, its own scheme is used instead of the web address.
        assertEquals("amzn://apps/android?p=" + PKG, rate());

        // A sublink to a developer page names no app, so Amazon has no link for it.
        Resources res = app.getResources();
        // This copy shares the real assets and configuration, but returns the sublink for every
        // string id.
        final Resources developerPage = new Resources(res.getAssets(), res.getDisplayMetrics(),
                res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return "developer?id=Tormeren";
            }
        };
        // Only getApplicationContext is overridden, so the sublink reaches only code that reads
        // its strings through the application context.
        Context context = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(app) {
                    @Override
                    public Resources getResources() {
                        return developerPage;
                    }
                };
            }
        };
        new Googleplay_1586192884_24d7d999ac().runIntent(context);
        // The wrapper passes startActivity on to app, so app's shadow is where a started intent
        // would appear.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.unable_to_open_market_link),
                ShadowToast.getTextOfLatestToast());
    }
}
