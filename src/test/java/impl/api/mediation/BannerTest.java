/*
 * Checks the banner calls of MediationWrapper against the activity's real content view. Each test
 * starts from a cleared wrapper set with one StandInBanner network and reads results only after
 * idling the main looper.
 */
package impl.api.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    static final String CONFIG = "{\"banner\": true, \"bannerjson\": {\"items\": [{\"name\": \"standin.StandInBanner\", \"id\": \"b\", \"weight\": 1}]}}";

    Activity activity;
    ViewGroup content;
    Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The banner's view is expected as a child of this content view, so its child count tells
        // whether a banner is shown.
        content = activity.findViewById(android.R.id.content);
    }

    static MediationWrapper banner() {
        // Clearing first keeps a wrapper from an earlier test from being reused.
        MediationWrapper.init("{}").clear();
        return MediationWrapper.init(CONFIG).get(MediationWrapper.CATEGORY.BANNER.name());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadBannerAndShowPutsTheBannerAtTheBottomUntilItIsHidden() {
        MediationWrapper banner = banner();

        banner.loadBannerAndShow(activity, 1000, recorder, Gravity.BOTTOM);
        idle();

        assertEquals(List.of("loaded"), recorder.events);
        assertEquals(1, content.getChildCount());
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) content.getChildAt(0).getLayoutParams()).gravity);
        float density = activity.getResources().getDisplayMetrics().density;
        // Sizes are in px: 320 by 50 times the display density, rounded.
        assertEquals(Math.round(320 * density), banner.getBannerWidth(activity));
        assertEquals(Math.round(50 * density), banner.getBannerHeight(activity));

        banner.hideBanner(activity);
        idle();
        assertEquals(0, content.getChildCount());
        assertEquals(0, banner.getBannerWidth(activity));
    }

    @Test
    public void showBannerShowsALoadedBannerOrLoadsOneAndShowsIt() {
        MediationWrapper loaded = banner();
        loaded.loadBanner(activity, 1000, recorder, Gravity.TOP);
        idle();
        // loadBanner loads without showing, so nothing is added yet.
        assertEquals(0, content.getChildCount());

        assertTrue(loaded.showBanner(activity, 1000, recorder, Gravity.TOP));
        idle();
        assertEquals(1, content.getChildCount());
        loaded.hideBanner(activity);
        idle();

        // With nothing loaded, showBanner answers false, yet after idling the content again holds
        // one banner, the one it then loaded and showed.
        assertFalse(banner().showBanner(activity, 1000, recorder, Gravity.TOP));
        idle();
        assertEquals(1, content.getChildCount());
    }
}
