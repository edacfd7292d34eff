/*
 * Shows a dropdown navigation menu in a PopupWindow above a scrim window, both sized to an anchor
 * view. The content is one ListView: sectioned links from SectionedNavAdapter, an optional search
 * header and an HTML footer in a WebView. setPageConfig fills it from a PageConfig. Both windows
 * are created lazily and reused; show toggles them and hide dismisses them, telling the
 * NavMenuListener each time. The owner must set the anchor before show does anything.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import com.welbemex.kurogo.core.webview.KgouiWebView;


public final class NavMenu implements ThemeListener {
	Context context;
	private PageConfig pageConfig;
	public NavMenuListener listener;
	/**
	 * The view the menu covers; show does nothing while it is null, and its size and screen
	 * position size both windows.
	 */
	public View anchor;
	private SearchView searchView;
	private ListView menuList;
	private KgouiWebView footerWebView;
	PopupWindow menuWindow;
    /**
     * Stays null until getScrimWindow first runs, which is why hide and NavMenuLayoutListener
     * check it before use.
     */
    PopupWindow scrimWindow;
	private SectionedNavAdapter adapter;

    public NavMenu(Context contextArg) {
        context = contextArg;
		LayoutInflater inflater = LayoutInflater.from(context);
		menuList = (ListView) inflater.inflate(LayoutIds.navmenu, null);

        SiteTheme theme = SiteTheme.getInstance();
        menuList.setBackgroundColor(theme.navmenuBackgroundColor);
        theme.addListener(this);

		footerWebView = (KgouiWebView) inflater.inflate(LayoutIds.navmenu_footer, null);
		footerWebView.setBackgroundColor(theme.navmenuBackgroundColor);
		// Renders the footer with a software layer and without the WebView cache.
		footerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		footerWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		footerWebView.getSettings().setUserAgentString(AppConfig.getUserAgent());
		footerWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		footerWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				IntentUtils.openUrl(context, url);
				return true;
			}
		});
		// The adapter is not attached here; that happens on the first setPageConfig.
		menuList.addFooterView(footerWebView);
		adapter = new SectionedNavAdapter(context);
	}

    /**
     * Caps the menu at the navmenuMaxWidth dimension or the anchor's width, whichever is smaller:
     * 400 px and a 360 px anchor give 360. An anchor not yet laid out has width 0, so the result
     * is 0.
     */
    final int getMaxWidth() {
        int maxWidth = context.getResources().getDimensionPixelSize(DimenRes.navmenuMaxWidth);
        if (anchor != null) maxWidth = Math.min(maxWidth, anchor.getWidth());
        return maxWidth;
    }

    /**
     * Compares by identity, so passing the same object again does nothing, while a copy made with
     * the PageConfig copy constructor reloads sections and footer.
     */
    public void setPageConfig(final PageConfig config) {
        // the list itself is only set up for the first config
        if (pageConfig != config) {
			// Header, padding, adapter and footer size are set only for the first config; later
			// configs cannot add or remove the search header.
			if (pageConfig == null) {
				if (config.hasSearchForm) {
					searchView = (SearchView) LayoutInflater.from(context).inflate(LayoutIds.navmenu_search_view, null);
					// Added before setAdapter below, which older ListView versions require for
					// header views.
					menuList.addHeaderView(searchView);
                    if (searchView != null) {
                        SiteTheme theme = SiteTheme.getInstance();
                        TextView searchTextView = (TextView) searchView.findViewById(IdRes.abs__search_src_text);
                        if (searchTextView != null) {
                            searchTextView.setTextColor(theme.navmenuLinkColor);
                            searchTextView.setTextSize(theme.baseFontSize);
                        }
                        String hint = config.searchPlaceholder;
                        SpannableStringBuilder builder = new SpannableStringBuilder(hint);
                        // The placeholder is colored across its whole length, so it must be
                        // non-null when the config has a search form.
                        builder.setSpan(new ForegroundColorSpan(theme.navmenuFooterTextColor), 0, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						searchView.setQueryHint(builder);
                        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                            @Override
                            public boolean onQueryTextChange(String s) {
                                // Returning false leaves typing to the SearchView's default
                                // handling.
                                return false;
                            }

                            @Override
                            public boolean onQueryTextSubmit(String s) {
                                // Empty queries do nothing. Others become one query parameter on
                                // the action URL: action /search, input name q and query maps give
                                // /search?q=maps.
                                if (s != null && s.length() > 0) {
                                    String actionUrl = config.searchActionUrl;
                                    String inputName = config.searchInputName;
                                    Uri.Builder uriBuilder = Uri.parse(actionUrl).buildUpon();
                                    uriBuilder.appendQueryParameter(inputName, s);
                                    KurogoUrl.getInstance(uriBuilder.toString()).open(context);
                                }
                                return true;
                            }
                        });
                        // need to focus the window on focus events to be able to take keyboard
                        // also need to unfocus on clicking away
                        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean focused) {
                                menuWindow.setFocusable(focused);
                                menuWindow.update();
                            }
                        });
						// Keeps the search field expanded instead of collapsed to an icon.
						searchView.setIconifiedByDefault(false);
					}
				} else {
					// Without a search header, the list gets a 10 px top padding instead.
					menuList.setPadding(menuList.getPaddingLeft(), 10, menuList.getPaddingRight(), menuList.getPaddingBottom());
				}
                menuList.setAdapter(adapter);
				// footerHeight is already in pixels; PageConfig converted it while parsing.
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, config.footerHeight);
				footerWebView.setLayoutParams(params);
			}
			// Runs for every new config: sections and footer HTML are replaced, and relative
			// footer URLs resolve against the current site's app URL.
			adapter.setSections(config.sections);
			footerWebView.loadDataWithBaseURL(Site.getCurrent().getAppUrl(), config.footerHtml, "text/html", "utf-8", null);
			pageConfig = config;
        }
    }

    @Override
    public void onThemeChanged() {
        SiteTheme theme = SiteTheme.getInstance();
        // Only the list background follows theme changes; the footer keeps its color from
        // construction.
        menuList.setBackgroundColor(theme.navmenuBackgroundColor);
    }

    public boolean isShowing() {
        // False until the menu window has been created.
        return menuWindow != null && menuWindow.isShowing();
    }

    /**
     * Acts as a toggle: a call while the menu is showing hides it.
     */
    public void show() {
        if (isShowing()) {
            hide();
        } else if (anchor != null) {
            int[] location = new int[2];
            PopupWindow menuWindow = getMenuWindow();
            // Both windows take the anchor's height; the menu is at most getMaxWidth wide, and the
            // scrim is exactly as wide as the anchor.
            menuWindow.setHeight(anchor.getHeight());
            menuWindow.setWidth(getMaxWidth());
            anchor.getLocationOnScreen(location);

            PopupWindow scrimWindow = getScrimWindow();
            scrimWindow.setHeight(anchor.getHeight());
            scrimWindow.setWidth(anchor.getWidth());
            
            // The scrim is shown first, so the menu window opens above it.
            scrimWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1]);
            menuWindow.showAtLocation(anchor, Gravity.TOP | Gravity.RIGHT, location[0], location[1]);
            if (listener != null) listener.onMenuShown();
            // On API 18 and lower, both windows are repositioned and resized once more after
            // showing.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                getMenuWindow().update(location[0], location[1], getMaxWidth(), anchor.getHeight());
                if (scrimWindow != null) {
                    getScrimWindow().update(location[0], location[1], anchor.getWidth(), anchor.getHeight());
                }
            }
        }
    }

    /**
     * Creates the menu window if needed and dismisses it whatever its state, so onMenuHidden fires
     * on every call, even when nothing was showing.
     */
    public void hide() {
        PopupWindow menuWindow = getMenuWindow();
        menuWindow.setFocusable(false);
        menuWindow.dismiss();
        if (scrimWindow != null) {
            PopupWindow scrimWindow = getScrimWindow();
            scrimWindow.setFocusable(false);
            scrimWindow.dismiss();
        }
        if (listener != null) listener.onMenuHidden();
    }

    /**
     * Lazily builds the one menu window around menuList; later calls return the same window.
     */
    protected PopupWindow getMenuWindow() {
		if (menuWindow == null) {
			menuWindow = new PopupWindow(context);
            menuWindow.setBackgroundDrawable(null);
			menuWindow.setAnimationStyle(StyleResources.NavmenuAnimation);
			menuWindow.setContentView(menuList);
		}
		return menuWindow;
	}

    protected PopupWindow getScrimWindow() {
        if (scrimWindow == null) {
            scrimWindow = new PopupWindow(context);
            scrimWindow.setBackgroundDrawable(null);
            scrimWindow.setAnimationStyle(StyleResources.NavmenuScrimAnimation);
            View scrim = new View(context);
            scrim.setBackgroundColor(context.getResources().getColor(ColorRes.defaultNavmenuScrimColor));

            // Tapping the scrim calls show, which hides both windows because the menu is showing.
            scrim.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    show();
                }
            });
            scrimWindow.setContentView(scrim);
        }
        return scrimWindow;
    }
}
