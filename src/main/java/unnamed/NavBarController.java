/*
 * Drives a custom action bar view made of a title, a home button, a navigation-group button and a
 * menu button, all styled from the SiteTheme singleton. The constructor inflates the view,
 * registers for theme changes and applies the first home and group state. applyPageConfig later
 * fills in the title, group link and group image, and passes the config to the NavMenu this
 * controller owns. Home and group behaviour each follow a mode field (ENABLED, DISABLED, HIDDEN).
 * The setters change these fields, and the update methods turn them into enabled state, listeners
 * and visibility. A theme change re-runs applyTheme on the same views.
 */
package unnamed;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welbemex.kurogo.core.activity.ModuleActivity;
import com.welbemex.kurogo.core.application.KurogoApplication;
import com.welbemex.kurogo.core.views.AsyncRemoteImageView;

public final class NavBarController implements ThemeListener {
    /**
     * Created on the first ENABLED group update and then reused; later updates reinstall this same
     * instance.
     */
    private View.OnClickListener groupClickListener;
    private View.OnTouchListener homeTouchListener;
    final Context context;
    public final ActionBar actionBar;
    private final TextView titleView;
    final AsyncRemoteImageView homeButton;
    private final AsyncRemoteImageView navGroupButton;
    /**
     * Target of the group button's click; set by setNavLink and may be null, in which case clicks
     * do nothing.
     */
    KurogoUrl navLink;
    public NavMenu navMenu;
    private final AsyncRemoteImageView navMenuButton;

    public NavBarController(Context context, ActionBar actionBar) {
        this.context = context;
        this.actionBar = actionBar;
        // The bar shows only the custom view installed below, so the stock title and home icon are
        // switched off.
        this.actionBar.setDisplayShowTitleEnabled(false);
        this.actionBar.setDisplayShowHomeEnabled(false);
        this.actionBar.setDisplayShowCustomEnabled(true);

        // build the navbar
        SiteTheme theme = SiteTheme.getInstance();
        // Registers this controller so later theme changes reach onThemeChanged.
        theme.addListener(this);
        View view = LayoutInflater.from(context).inflate(LayoutIds.navbar_custom_view, null);
        this.titleView = (TextView) view.findViewById(IdRes.navbar_title_textview);
        this.homeButton = (AsyncRemoteImageView) view.findViewById(IdRes.navbar_home_button);
        this.navGroupButton = (AsyncRemoteImageView) view.findViewById(IdRes.navbar_navgroup_button);
        // Starts disabled; updateGroupButton at the end of the constructor sets the real state.
        this.navGroupButton.setEnabled(false);
        this.navMenuButton = (AsyncRemoteImageView) view.findViewById(IdRes.navmenu_button);
        this.groupDivider = view.findViewById(IdRes.navbar_group_divider);
        this.groupDivider.setBackgroundColor(theme.navbarBorderColor);
        this.homeLinkBorder = view.findViewById(IdRes.navbar_homelink_border);

        this.actionBar.setCustomView(view);

        // Built once per controller and reused for every page config.
        this.navMenu = new NavMenu(context);
        if (pageConfig != null) {
            navMenu.setPageConfig(pageConfig);
            bindNavMenuButton();
        }
        // Field initializers run before this constructor body, so these first updates see homeMode
        // ENABLED and groupMode DISABLED.
        applyTheme(theme);
        updateHomeButton();
        updateGroupButton();
    }

    /**
     * Pushes the theme's colors, sizes and border visibility onto views that already exist, so it
     * can run again on every theme change.
     */
    private void applyTheme(SiteTheme theme) {
        this.actionBar.setBackgroundDrawable(new ColorDrawable(theme.navbarBackgroundColor));

        ViewGroup.LayoutParams layoutParams = this.homeButton.getLayoutParams();
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Theme sizes are in dp and scaled by densityDpi/160: a width of 40 at 320 dpi gives 80
        // px, and the cast truncates any fraction.
        layoutParams.width = (int) (theme.homelinkImageWidth * (metrics.densityDpi / 160f));
        layoutParams.height = (int) (theme.homelinkImageHeight * (metrics.densityDpi / 160f));
        this.homeButton.setLayoutParams(layoutParams);
        // A one-entry ColorStateList that maps the enabled state to the theme's text color.
        int[][] stateList = {
                { android.R.attr.state_enabled }
        };
        int[] colorList = {
                theme.navbarTextColor
        };
        ColorStateList textStateList = new ColorStateList(stateList, colorList);
        this.titleView.setTextColor(textStateList);
        this.titleView.setTextSize(theme.navbarTextSize);
        this.groupDivider.setBackgroundColor(theme.navbarBorderColor);
        // With the border off, the view is GONE rather than invisible, so it takes no space in the
        // layout.
        if (theme.homelinkShowBorder) {
            this.homeLinkBorder.setBackgroundColor(theme.navbarBorderColor);
            this.homeLinkBorder.setVisibility(View.VISIBLE);
        } else {
            this.homeLinkBorder.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the pageConfig field, so callers assign it first; a null menuImageUrl leaves the
     * button's current image. Each call replaces the click listener. The listener toggles the
     * menu, because NavMenu.show hides it when it is already showing.
     */
    private void bindNavMenuButton() {
        if (pageConfig.menuImageUrl != null) {
            this.navMenuButton.setImageUrl(pageConfig.menuImageUrl.url);
        }
        this.navMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navMenu.show();
            }
        });
    }

    /**
     * Requested group mode; the mode actually shown can still be HIDDEN, as updateGroupButton
     * decides.
     */
    private int groupMode = ActionBarState.DISABLED;
    private final View groupDivider;
    private final View homeLinkBorder;

    /**
     * Repeating the current mode does nothing; a change re-applies the group button state at once.
     */
    public void setGroupMode(int mode) {
        if (this.groupMode != mode) {
            this.groupMode = mode;
            this.updateGroupButton();
        }
    }

    /**
     * Without an image URL the button is hidden whatever groupMode says: groupMode ENABLED with no
     * image still ends up GONE with no listener.
     */
    private void updateGroupButton() {
        int mode = groupMode;
        if (navGroupButton.getImageUrl() == null) {
            mode = ActionBarState.HIDDEN;
        }
        if (mode == ActionBarState.ENABLED) {
            final View.OnClickListener modeEnabledClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Clicks do nothing without a link or outside a ModuleActivity. A true result
                    // from popStackTo ends the click; only a false result opens the link.
                    if (navLink != null && context instanceof ModuleActivity) {
                        if (KurogoApplication.getInstance().popStackTo(navLink.url, true)) {

                        } else {
                            navLink.open(context);
                        }
                    }
                }
            };
            this.navGroupButton.setEnabled(true);
            // The cached listener wins, so the freshly built one is dropped on every call after
            // the first.
            this.navGroupButton.setOnClickListener(groupClickListener != null ? groupClickListener : (groupClickListener = modeEnabledClickListener));
            this.navGroupButton.setVisibility(View.VISIBLE);
            this.groupDivider.setVisibility(View.VISIBLE);
        } else if (mode == ActionBarState.DISABLED) {
            // clear click listener
            this.navGroupButton.setEnabled(false);
            this.navGroupButton.setOnClickListener(null);
            // DISABLED keeps the button visible but inert and hides the divider; HIDDEN below
            // removes both from the layout.
            this.navGroupButton.setVisibility(View.VISIBLE);
            this.groupDivider.setVisibility(View.GONE);
        } else if (mode == ActionBarState.HIDDEN) {
            this.navGroupButton.setEnabled(false);
            this.navGroupButton.setOnClickListener(null);
            this.navGroupButton.setVisibility(View.GONE);
            this.groupDivider.setVisibility(View.GONE);
        }
    }

    /**
     * ENABLED installs a touch listener that handles press feedback and navigation itself; any
     * other mode disables the button and removes the listener.
     */
    private void updateHomeButton() {
        if (this.homeMode == ActionBarState.ENABLED) {
            final AsyncRemoteImageView homeButton = this.homeButton;
            final View.OnTouchListener modeEnabledTouchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning true consumes every touch event, so the button's own click
                    // handling never sees these touches.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (homeButton.getDrawable() != null) {
                                // Press feedback: ghostWhite is painted over the image with
                                // SRC_ATOP, so transparent pixels stay transparent.
                                homeButton.getDrawable().setColorFilter(homeButton.getResources().getColor(ColorRes.ghostWhite), PorterDuff.Mode.SRC_ATOP);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (homeButton.getDrawable() != null) {
                                homeButton.getDrawable().setColorFilter(null);
                            }
                            // The event's coordinates are the button's own, so its own bounds are
                            // the hit rect.
                            Rect currentRect = new Rect(0, 0, view.getWidth(), view.getHeight());
                            // CANCEL only clears the tint. Going home needs an UP that lands
                            // inside the button, so dragging off before release goes nowhere.
                            if (motionEvent.getAction() == MotionEvent.ACTION_UP && currentRect.contains((int)motionEvent.getX(), (int)motionEvent.getY())) {
                                KurogoApplication.getInstance().navigateHome(true);
                            }
                            break;
                    }
                    return true;
                }
            };
            // Cached the same way as groupClickListener: the first listener instance stays for
            // good.
            this.homeButton.setOnTouchListener(this.homeTouchListener != null ? this.homeTouchListener : (this.homeTouchListener = modeEnabledTouchListener));
            this.homeButton.setEnabled(true);
        } else {
            // clear touch listener
            this.homeButton.setEnabled(false);
            this.homeButton.setOnTouchListener(null);
        }
    }

    /**
     * Starts ENABLED, so the constructor wires up the home button.
     */
    private int homeMode = ActionBarState.ENABLED;

    public void setHomeMode(int mode) {
        if (this.homeMode != mode) {
            this.homeMode = mode;
            this.updateHomeButton();
        }
    }

    /**
     * Last config given to applyPageConfig; bindNavMenuButton reads it too.
     */
    private PageConfig pageConfig;

    /**
     * A null config is stored but otherwise ignored, leaving the bar as it was. When hasNavigation
     * is set, the whole bar is hidden and nothing else is updated.
     */
    public void applyPageConfig(PageConfig config) {
        this.pageConfig = config;
        if (this.pageConfig != null) {
            this.navMenuButton.setVisibility(View.VISIBLE);
            if (this.pageConfig.hasNavigation) {
                this.actionBar.hide();
            } else {
                this.actionBar.show();
                // navigationGroupHomeLink must be non-null here. setNavLink can switch groupMode
                // to HIDDEN before setGroupUrl refreshes the button; a null imageLink passes a
                // null URL.
                this.setNavLink(pageConfig.navigationGroupHomeLink.urlLink);
                this.setGroupUrl(pageConfig.navigationGroupHomeLink.imageLink != null ? pageConfig.navigationGroupHomeLink.imageLink.url : null);
                this.setTitle(pageConfig.title);
                if (navMenu != null) {
                    navMenu.setPageConfig(pageConfig);
                    bindNavMenuButton();
                }
                // Checks the requested groupMode, not the shown one: a missing group image hides
                // the button without adding this padding.
                if (groupMode == ActionBarState.HIDDEN) {
                    int padding = context.getResources().getDimensionPixelSize(DimenRes.horizontalPadding);
                    titleView.setPadding(padding, 0, 0, 0);
                }
            }
        }
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }

    public void setGroupUrl(String url) {
        this.navGroupButton.setURL(url);
        this.updateGroupButton();
    }

    /**
     * A navigation parent of "none" forces HIDDEN. Any other value leaves groupMode as it is, so a
     * group hidden earlier stays hidden. updateGroupButton runs even when setGroupMode has just
     * run it.
     */
    public void setNavLink(KurogoUrl link) {
        navLink = link;
        if (navLink != null) {
            String navigationParent = navLink.getNavigationParent();
            if (navigationParent != null && navigationParent.equals("none")) {
                this.setGroupMode(ActionBarState.HIDDEN);
            }
        }
        updateGroupButton();
    }

    /**
     * A null URL keeps the current home image.
     */
    public void setHomeUrl(String url) {
        if (url != null) {
            this.homeButton.setURL(url);
        }
    }

    /**
     * Guarded so that hide, and the onMenuHidden call it makes, only run while the menu is up.
     */
    public void dismissNavMenu() {
        if (navMenu != null) {
            if (navMenu.isShowing()) {
                navMenu.hide();
            }
        }
    }

    @Override
    public void onThemeChanged() {
        SiteTheme theme = SiteTheme.getInstance();
        this.applyTheme(theme);
    }
}
