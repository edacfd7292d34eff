/*
 * Runnable that gives the action bar the current site's configured title and then shows the bar
 * again.
 */
package com.welbemex.kurogo.core.webview;

import unnamed.Site;

/**
 * Restores the action bar after the splash screen and sets its title from the current site's
 * config.
 */
public final class ShowSiteTitleTask implements Runnable {
  final KgouiWebViewActivity activity;

  public ShowSiteTitleTask(KgouiWebViewActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // The title is set before the bar is shown, so the bar appears already titled.
    this.activity.actionBarController.setTitle(Site.getCurrent().siteConfig.title);
    this.activity.setActionBarHidden(false);
  }
}
