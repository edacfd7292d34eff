/*
 * These tests cover how AsyncRemoteImageView loads a remote image. It is fetched once from the
 * server into a cache file, and later loads read that file or memory. A failed fetch shows a
 * placeholder. A busy animation starts only if loading is still going after 500 ms. fetches counts
 * the server's GET lines for a path. await alternates main-looper steps with real sleeps until the
 * wanted drawable type appears. icon inflates a menu item's icon, attached or not, so each test
 * has a fresh view to load into.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welbemex.kurogo.core.activity.ModuleActivity;
import com.welbemex.kurogo.core.activity.StartUpActivity;
import com.welbemex.kurogo.core.views.AsyncRemoteImageView;

import org.junit.Test;

import java.time.Duration;

import start.AppTest;

public class RemoteImageLoaderTest extends AppTest {

    private long fetches(String path) {
        // A prefix match, so a request carrying a query after the path still counts, e.g. "GET
        // /media/icons/home.png?_kgourl_type=web".
        return server.requests().stream().filter(r -> r.startsWith("GET " + path)).count();
    }

    /** Runs the app until the image view shows a drawable of this type (at most 20 s). */
    private void await(AsyncRemoteImageView view, Class<?> type) {
        // The deadline is on the wall clock, since step does not advance the looper's clock. The
        // sleeps give work that finishes off the main thread real time to complete.
        long end = System.currentTimeMillis() + 20000;
        while (!type.isInstance(view.getDrawable()) && System.currentTimeMillis() < end) {
            host.step(); // runs the main looper without moving its clock
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Fails here if the deadline passed without the wanted drawable.
        assertTrue(type.isInstance(view.getDrawable()));
    }

    /** A menu item's icon, attached to the top screen when attach is set. */
    private AsyncRemoteImageView icon(boolean attach) {
        ViewGroup content = host.top().findViewById(android.R.id.content);
        // Inflated with content as parent for its layout params, but not attached, so the caller
        // decides whether it joins the screen.
        View item = LayoutInflater.from(host.top()).inflate(LayoutIds.navmenu_item, content, false);
        if (attach) {
            content.addView(item);
        }
        return item.findViewById(IdRes.navmenuItemIcon);
    }

    @Test
    public void imageIsFetchedOnceIntoItsCacheFileThenServedFromFileOrMemory() {
        host.launch(StartUpActivity.class);
        AsyncRemoteImageView first = ((ModuleActivity) host.top()).actionBarController.homeButton;
        String url = first.getImageUrl();
        await(first, BitmapDrawable.class);
        assertTrue(KurogoUrl.getInstance(url).getCacheFile().exists());

        // a new screen's home button reads the cache file
        KurogoUrl.getInstance(server.baseUrl() + "/news/index").open(host.top());
        host.settle();
        AsyncRemoteImageView second = ((ModuleActivity) host.top()).actionBarController.homeButton;
        // No await is needed: the drawable is already a bitmap after settling, read from the cache
        // file.
        assertTrue(second.getDrawable() instanceof BitmapDrawable);
        // and then its memory, with the file gone
        assertTrue(KurogoUrl.getInstance(url).getCacheFile().delete());
        // Clearing the drawable first means the check below can only pass if setImageUrl sets the
        // bitmap at once from memory.
        second.setImageDrawable(null);
        second.setImageUrl(url);
        assertTrue(second.getDrawable() instanceof BitmapDrawable);
        // Three loads of the same URL, one network fetch.
        assertEquals(1, fetches("/media/icons/home.png"));
    }

    @Test
    public void failedFetchShowsThePlaceholder() {
        host.launch(StartUpActivity.class);
        AsyncRemoteImageView icon = icon(true);
        icon.setImageUrl(server.baseUrl() + "/media/icons/missing.png");
        // The placeholder is also a BitmapDrawable, so await stops on it. The resource id check
        // tells it apart from a loaded image.
        await(icon, BitmapDrawable.class);
        assertEquals(DrawableResources.photo_missing, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void busyAnimationStartsOnlyIfLoadingLasts() {
        host.launch(StartUpActivity.class);
        // not attached yet, so still loading after 500 ms
        AsyncRemoteImageView waiting = icon(false);
        waiting.setImageUrl(server.baseUrl() + "/media/icons/alerts.png");
        // While loading, the view holds a busy AnimationDrawable that has not started yet.
        AnimationDrawable waitingBusy = (AnimationDrawable) waiting.getDrawable();
        assertFalse(waitingBusy.isRunning());
        // Moves the looper's clock by 500 ms so the delayed start runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(waitingBusy.isRunning());

        // loaded before 500 ms have passed: the animation never starts
        AsyncRemoteImageView quick = icon(true);
        quick.setImageUrl(server.baseUrl() + "/media/icons/info.png");
        AnimationDrawable quickBusy = (AnimationDrawable) quick.getDrawable();
        await(quick, BitmapDrawable.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The busy drawable held from before the load must stay stopped after the same 500 ms.
        assertFalse(quickBusy.isRunning());
    }
}
