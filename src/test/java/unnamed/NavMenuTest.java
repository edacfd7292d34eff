/*
 * These tests drive the navigation menu on a launched start-up screen and check what it shows,
 * where its rows lead and how it closes, using the host and server from AppTest. openMenu clicks
 * the action bar's menu button on the top ModuleActivity and lets the app settle. find and row
 * then search the menu's list by text, so rows can be inspected or clicked. The last two tests
 * skip the menu and build a SectionedNavAdapter from parsed page config, to check its change
 * notices and its gap rows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonFactory;
import com.welbemex.kurogo.core.activity.ModuleActivity;
import com.welbemex.kurogo.core.activity.StartUpActivity;
import com.welbemex.kurogo.core.views.AsyncRemoteImageView;
import com.welbemex.kurogo.core.webview.KgouiWebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;


import start.AppTest;

public class NavMenuTest extends AppTest {

    /**
     * The top activity must be a ModuleActivity or the cast throws. settle runs the app so the
     * menu's windows are shown before the caller reads their sizes or content.
     */
    private NavMenu openMenu() {
        ModuleActivity activity = (ModuleActivity) host.top();
        activity.actionBarController.actionBar.getCustomView().findViewById(IdRes.navmenu_button).performClick();
        host.settle();
        return activity.actionBarController.navMenu;
    }

    /** The shown row with this text, or null. */
    private static View find(View view, String text) {
        // Depth-first, and the view itself is checked before its children. The text must match
        // exactly. Visibility is not checked here, so callers assert isShown themselves. When
        // nothing matches, the null makes a chained isShown() call throw.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the list's direct child rather than the matching TextView, so callers get the whole
     * row to click or to search for its icon. ListView only has children for the rows it has laid
     * out, so an off-screen row gives null.
     */
    private static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), title) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void menuShowsTheSectionsAndOpensALink() {
        host.launch(StartUpActivity.class);
        NavMenu menu = openMenu();
        assertTrue(menu.isShowing());
        assertEquals(menu.getMaxWidth(), menu.menuWindow.getWidth());
        // The menu window's content is the list itself, so its children are the menu rows.
        ListView list = (ListView) menu.menuWindow.getContentView();
        assertTrue(find(list, "Campus").isShown());
        assertTrue(find(list, "Services").isShown());
        View news = row(list, "News");
        assertTrue(find(news, "Stories from campus").isShown());
        // The icon URL is the server base plus the icon path plus the added _kgourl_type=web
        // query.
        assertEquals(server.baseUrl() + "/media/icons/news.png?_kgourl_type=web",
                ((AsyncRemoteImageView) news.findViewById(IdRes.navmenuItemIcon)).getImageUrl());
        ListAdapter adapter = list.getAdapter();
        // The footer is the adapter's last position, a KgouiWebView. It is taken from the adapter
        // with no convertView rather than from the laid-out children.
        KgouiWebView footer = (KgouiWebView) adapter.getView(adapter.getCount() - 1, null, list);
        // The shadow records the HTML last passed to loadDataWithBaseURL, so the footer's text can
        // be checked without rendering it.
        assertTrue(shadowOf(footer).getLastLoadDataWithBaseURL().data.contains("Riverside Campus mobile site"));

        row(list, "Info").performClick();
        host.settle();
        // After settling, the top activity is the screen the clicked link opened.
        assertTrue(((ModuleActivity) host.top()).currentUrl.contains("/info/index"));
        assertTrue(host.texts().contains("Campus info"));
    }

    @Test
    public void scrimAndBackCloseTheMenu() {
        host.launch(StartUpActivity.class);
        NavMenu menu = openMenu();
        // A click on the scrim's content is a tap outside the menu.
        menu.scrimWindow.getContentView().performClick();
        assertFalse(menu.isShowing());

        openMenu();
        // onKeyDown returning true means the menu consumed back. The isFinishing check below shows
        // the screen was not left as well.
        assertTrue(host.top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(menu.isShowing());
        assertFalse(host.top().isFinishing());
    }

    @Test
    public void searchOpensTheActionUrlWithTheQuery() {
        host.launch(StartUpActivity.class);
        ListView list = (ListView) openMenu().menuWindow.getContentView();
        // The search field is the list's first child. Passing true to setQuery submits it at once.
        SearchView search = (SearchView) list.getChildAt(0);
        search.setQuery("library", true);
        host.settle();
        // The submitted text becomes the filter parameter: "library" gives
        // /home/search?filter=library.
        assertTrue(((ModuleActivity) host.top()).currentUrl.contains("/home/search?filter=library"));
        assertTrue(host.page().contains("Library opens late"));
    }

    @Test
    public void openMenuIsLaidOutAgainAfterRotation() {
        host.launch(StartUpActivity.class);
        NavMenu menu = openMenu();
        int portraitHeight = menu.menuWindow.getHeight();

        // Switches resources to landscape. The activity is then told of the new configuration by
        // hand.
        RuntimeEnvironment.setQualifiers("+land");
        host.top().onConfigurationChanged(host.top().getResources().getConfiguration());
        host.top().getWindow().setAttributes(host.top().getWindow().getAttributes()); // the window is resized
        host.settle();
        // The anchor must really have changed height. Otherwise the two equality checks below
        // would pass with no relayout at all.
        assertTrue(menu.anchor.getHeight() != portraitHeight);
        assertEquals(menu.anchor.getHeight(), menu.menuWindow.getHeight());
        assertEquals(menu.anchor.getHeight(), menu.scrimWindow.getHeight());
    }

    @Test
    public void aNewMenuOfTheSameSizeIsShown() throws Exception {
        host.launch(StartUpActivity.class);
        SectionedNavAdapter adapter = new SectionedNavAdapter(host.top());
        // One-element array, so the anonymous observer can increment a count the test reads.
        int[] changes = {0};
        adapter.registerDataSetObserver(new android.database.DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Both passes set one section with one link and differ only in the title. The count stays
        // the same, yet each set must notify, giving 2.
        for (String title : new String[] {"News", "Info"}) {
            adapter.setSections(PageConfig.parse(new JsonFactory().createParser(
                    "{\"fields\":{\"navigation\":{\"value\":{\"kgoDeflatedData\":{\"sections\":["
                    + "{\"links\":[{\"title\":\"" + title + "\",\"url\":\"/news/index\"}]}]}}}}}")).sections);
        }
        assertEquals(2, changes[0]);
    }

    @Test
    public void untitledSectionsAfterTheFirstAreSeparatedByAGap() throws Exception {
        host.launch(StartUpActivity.class);
        // Three sections: an untitled one with a link, a headed one with no links, and an untitled
        // one with a link. The test expects 3 rows (link, gap, link), so the empty headed section
        // adds none.
        String link = "{\"title\":\"T\",\"url\":\"/news/index\"}";
        PageConfig config = PageConfig.parse(new JsonFactory().createParser(
                "{\"fields\":{\"navigation\":{\"value\":{\"kgoDeflatedData\":{\"sections\":["
                + "{\"links\":[" + link + "]},{\"heading\":\"Empty\",\"links\":[]},{\"links\":[" + link + "]}]}}}}}"));
        SectionedNavAdapter adapter = new SectionedNavAdapter(host.top());
        adapter.setSections(config.sections);

        assertEquals(3, adapter.getCount());
        // Row 1 has the heading view type. As a gap, its title is gone and only its spacer is
        // visible.
        assertEquals(1, adapter.getItemViewType(1));
        View gap = adapter.getView(1, null, null);
        assertEquals(View.GONE, gap.findViewById(IdRes.navmenuHeadingTitle).getVisibility());
        assertEquals(View.VISIBLE, gap.findViewById(IdRes.navmenuHeadingSpacer).getVisibility());
    }
}
