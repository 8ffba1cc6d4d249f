package com.fenlarex.fenlarex;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.FutsalSite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    ServerSocket site;

    /** Starts MainActivity and waits, within a bound, until the menu has answered and the WebView loads. */
    static MainActivity startApp() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        for (int i = 0; i < 1000 && lastUrl(activity) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    /** Starts the app with the site stand-in serving menuFile, reached through the JVM's proxy settings. */
    MainActivity startWithMenu(String menuFile) throws Exception {
        site = FutsalSite.start(menuFile, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(site.getLocalPort()));
        return startApp();
    }

    @After
    public void stopSite() throws IOException {
        if (site != null) site.close();
    }

    static String lastUrl(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    static String name(MainActivity activity, IDrawerItem item) {
        return item instanceof Nameable ? ((Nameable) item).getName().getText(activity).trim() : item.getClass().getSimpleName();
    }

    static List<String> names(MainActivity activity, List<?> items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) {
            names.add(name(activity, (IDrawerItem) item));
        }
        return names;
    }

    @Test
    public void startShowsTheDrawerWithTheSiteMenuAndLoadsHome() throws Exception {
        MainActivity activity = startWithMenu("stubs/menu.json");

        assertEquals(Arrays.asList("Menu", "Home", "Accedi", "Categorie", "Serie A", "Serie B", "Altro", "Redazione", "Archivio"),
                names(activity, activity.mDrawer.getDrawerItems()));
        assertNotNull(activity.findViewById(R.id.menu_instagram));
        assertEquals(MainActivity.appUrl, lastUrl(activity));
    }

    @Test
    public void aFailedLoadShowsTheErrorViewWithRetryAndClose() throws Exception {
        MainActivity activity = startWithMenu("stubs/menu.json");
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        String page = MainActivity.appUrl + "/?com=redazione";
        activity.webView.loadUrl(page);

        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", page);
        client.onPageFinished(activity.webView, page);
        assertEquals(View.VISIBLE, activity.errorView.getVisibility());
        assertEquals(View.GONE, activity.webView.getVisibility());

        ((ViewGroup) activity.errorView).getChildAt(1).performClick(); // Retry
        assertEquals(MainActivity.appUrl, lastUrl(activity));
        client.onPageFinished(activity.webView, MainActivity.appUrl);
        assertEquals(View.GONE, activity.errorView.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());

        ((ViewGroup) activity.errorView).getChildAt(2).performClick(); // Close
        assertTrue(activity.isFinishing());
    }
}
