/*
 * Tests the navigation bar of module screens. Pages are opened through KurogoUrl and the test
 * settles, then reads the bar's custom view. The home and group buttons must follow each page's
 * config and act on the URL stack. The home button must take taps near its corner even when inset
 * by padding. The menu button must show its layout image while the remote one loads. Theme values
 * must apply at once and again when a new theme is loaded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonFactory;
import com.welbemex.kurogo.core.activity.ModuleActivity;
import com.welbemex.kurogo.core.activity.StartUpActivity;
import com.welbemex.kurogo.core.application.KurogoApplication;
import com.welbemex.kurogo.core.views.AsyncRemoteImageView;

import org.junit.Test;

import start.AppTest;

public class NavBarControllerTest extends AppTest {

    private ModuleActivity open(String path) {
        KurogoUrl.getInstance(server.baseUrl() + path).open(host.top());
        host.settle();
        return (ModuleActivity) host.top();
    }

    private static View bar(Activity activity, int id) {
        // Every button is looked up in the custom view that the screen's action bar controller
        // installs.
        return ((ModuleActivity) activity).actionBarController.actionBar.getCustomView().findViewById(id);
    }

    private static void tap(View view) {
        // The tap lands at the centre, for example (20, 20) on a 40 by 40 view.
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A tap at (x, y) in the view's own coordinates. */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one time and point, with no meta state, which the view handles as a
        // click.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void titleHomeAndGroupButtonsFollowThePageConfig() {
        Activity home = host.launch(StartUpActivity.class);
        // top-level: no home action, no group button
        assertFalse(bar(home, IdRes.navbar_home_button).isEnabled());
        // The group button is hidden at the top level, not merely disabled.
        assertEquals(View.GONE, bar(home, IdRes.navbar_navgroup_button).getVisibility());

        open("/news/index");
        ModuleActivity detail = open("/news/detail?id=1");
        assertTrue(host.texts().contains("Library opens late"));
        AsyncRemoteImageView homeButton = (AsyncRemoteImageView) bar(detail, IdRes.navbar_home_button);
        assertTrue(homeButton.isEnabled());
        assertEquals(server.baseUrl() + "/media/icons/home.png?_kgourl_type=web", homeButton.getImageUrl());
        AsyncRemoteImageView group = (AsyncRemoteImageView) bar(detail, IdRes.navbar_navgroup_button);
        assertEquals(View.VISIBLE, group.getVisibility());
        assertEquals(server.baseUrl() + "/media/icons/news.png?_kgourl_type=web", group.getImageUrl());

        // the group button pops back to the group's home screen
        group.performClick();
        host.settle();
        // The pop leaves the launched home screen and the news index, which is two entries.
        assertEquals(2, KurogoApplication.getInstance().urlStack.size());
        assertTrue(((ModuleActivity) host.top()).currentUrl.contains("/news/index"));

        tap(bar(host.top(), IdRes.navbar_home_button));
        host.settle();
        assertSame(home, host.top());
        assertEquals(1, KurogoApplication.getInstance().urlStack.size());
    }

    @Test
    public void aTapNearTheCornerOfAnInsetHomeButtonGoesHome() {
        Activity home = host.launch(StartUpActivity.class);
        View button = bar(open("/news/index"), IdRes.navbar_home_button);
        ((View) button.getParent()).setPadding(30, 30, 0, 0);
        host.settle();
        assertEquals(30, button.getLeft());

        tap(button, 1, 1);
        host.settle();
        assertSame(home, host.top());
    }

    @Test
    public void menuButtonShowsItsLayoutImageWhileTheMenuImageLoads() {
        Activity home = host.launch(StartUpActivity.class);
        AsyncRemoteImageView menuButton = (AsyncRemoteImageView) bar(home, IdRes.navmenu_button);
        menuButton.setImageUrl(server.baseUrl() + "/media/icons/other.png");
        // Until the remote image has loaded, the drawable is still the ic_navmenu resource from
        // the layout.
        assertEquals(R.drawable.ic_navmenu, shadowOf(menuButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void groupHomeAndHomeAreOpenedWhenNotOnTheStack() {
        Activity home = host.launch(StartUpActivity.class);
        // The info page opts out of a navigation parent, so the news group home is not on the
        // stack under the detail page.
        open("/info/index?_kgourl_navigationparent=none");
        ModuleActivity detail = open("/news/detail?id=1");

        bar(detail, IdRes.navbar_navgroup_button).performClick();
        host.settle();
        assertTrue(((ModuleActivity) host.top()).currentUrl.contains("/news/index"));
        // The group home is opened as a new screen, and three entries remain on the stack.
        assertEquals(3, KurogoApplication.getInstance().urlStack.size());

        tap(bar(host.top(), IdRes.navbar_home_button));
        host.settle();
        ModuleActivity top = (ModuleActivity) host.top();
        // The launched screen is gone from the stack, so going home opens a new home screen.
        assertTrue(top != home && top.currentUrl.contains("/home/index"));
        assertEquals(1, KurogoApplication.getInstance().urlStack.size());
    }

    @Test
    public void siteThemeIsAppliedAndReappliedOnChange() throws Exception {
        Activity home = host.launch(StartUpActivity.class);
        // Density is densityDpi divided by 160. For example, 320 dpi gives 2.0, so the 40 dp
        // button is 80 px wide.
        float density = android.content.res.Resources.getSystem().getDisplayMetrics().densityDpi / 160f;
        View border = bar(home, IdRes.navbar_homelink_border);
        assertEquals(View.VISIBLE, border.getVisibility());
        assertEquals(0xff0d2a4f, ((ColorDrawable) border.getBackground()).getColor());
        assertEquals((int) (40 * density), bar(home, IdRes.navbar_home_button).getLayoutParams().width);

        // "#fc0" expands to 0xffffcc00, "0" hides the border, and "50%" halves the 40 dp width to
        // 20 dp.
        SiteTheme.getInstance().loadTheme(new JsonFactory().createParser(
                "{\"navbar_text_color\":\"#fc0\",\"homelink_show_border\":\"0\",\"homelink_image_width\":\"50%\"}"), false);
        // Settling lets the bar apply the new theme before the checks below.
        host.settle();
        assertEquals(0xffffcc00, ((TextView) bar(home, IdRes.navbar_title_textview)).getCurrentTextColor());
        assertEquals(View.GONE, border.getVisibility());
        assertEquals((int) (20 * density), bar(home, IdRes.navbar_home_button).getLayoutParams().width);
    }
}
