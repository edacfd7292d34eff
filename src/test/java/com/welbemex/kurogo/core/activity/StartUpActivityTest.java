package com.welbemex.kurogo.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welbemex.kurogo.core.application.KurogoApplication;
import com.welbemex.kurogo.core.webview.KgouiWebViewActivity;

import org.junit.Test;

import start.AppTest;

public class StartUpActivityTest extends AppTest {

    @Test
    public void startReachesTheHomePage() {
        host.launch(StartUpActivity.class);

        assertTrue(host.top() instanceof KgouiWebViewActivity);
        assertTrue(((ModuleActivity) host.top()).currentUrl.startsWith(server.baseUrl() + "/home/index"));
        assertTrue(host.texts().contains("Riverside Campus"));
        assertTrue(host.page().contains("Welcome to the Riverside Campus mobile site."));
        assertEquals(1, KurogoApplication.getInstance().activityStack.size());
    }
}
