/*
 * Robolectric tests that drive MainActivity against FutsalSite, a local HTTP server the app
 * reaches because startWithMenu points the JVM's http.proxyHost/http.proxyPort at it. A test
 * starts the server with a menu file, starts the activity, waits until the WebView has loaded a
 * URL, then works the drawer's click listener, the login dialog, the footer icons, the
 * WebViewClient callbacks, the download listener, the back key and the error view. It checks the
 * result through Robolectric shadows: the last loaded URL, started intents, toasts, Prefs and
 * DownloadManager requests. startApp, name and FOOTER_ICONS are static so that Launch can reuse
 * them, and stopSite closes the server after each test.
 */
package com.fenlarex.fenlarex;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.FutsalSite;

import static com.fenlarex.fenlarex.MainActivity.PageStatus.aC5Resource;
import static com.fenlarex.fenlarex.MainActivity.PageStatus.baseC5Page;
import static com.fenlarex.fenlarex.MainActivity.PageStatus.unknown;
import static com.fenlarex.fenlarex.MainActivity.appUrl;
import static com.fenlarex.fenlarex.MainActivity.injectIsParams;
import static com.fenlarex.fenlarex.MainActivity.isAc5Page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * drawer() places the site's categories between these two fixed lists, so drawer("Serie A",
     * "Serie B") expects 4 + 2 + 3 = 9 top-level names.
     */
    static final List<String> FIXED_BEFORE_CATEGORIES = Arrays.asList("Menu", "Home", "Accedi", "Categorie");
    static final List<String> FIXED_AFTER_CATEGORIES = Arrays.asList("Altro", "Redazione", "Archivio");
    /**
     * The order must match the links array in footerIconsOpenTheirLinksOutside, because that test
     * pairs icon and link by index.
     */
    static final int[] FOOTER_ICONS = {R.id.menu_mail, R.id.menu_facebook, R.id.menu_twitter, R.id.menu_youtube, R.id.menu_instagram};

    /**
     * Set by startWithMenu and closed in stopSite; it stays null in tests that never start the
     * server.
     */
    ServerSocket site;

    /** Starts MainActivity and waits, within a bound, until the menu has answered and the WebView loads. */
    static MainActivity startApp() throws InterruptedException {
        // setupActivity runs the activity up to resumed, but the menu answer arrives later, so the
        // WebView URL is polled below.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // At most 1000 rounds of idle plus a 10 ms sleep, about 10 seconds; on timeout the
        // activity is returned anyway and the caller's URL assertions fail.
        for (int i = 0; i < 1000 && lastUrl(activity) == null; i++) {
            idle();
            Thread.sleep(10);
        }
        return activity;
    }

    /** Starts the app with the site stand-in serving menuFile, reached through the JVM's proxy settings. */
    MainActivity startWithMenu(String menuFile) throws Exception {
        // Port 0 lets the OS pick a free port, which is read back through getLocalPort for the
        // proxy setting.
        site = FutsalSite.start(menuFile, 0);
        // System properties are JVM-wide and stay set after the test; each startWithMenu
        // overwrites them before the activity makes its first request.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(site.getLocalPort()));
        return startApp();
    }

    @After
    public void stopSite() throws IOException {
        // Closing the socket makes the server thread's accept throw, and that thread then returns
        // because the server is closed.
        if (site != null) site.close();
    }

    static void idle() {
        // Runs every task already queued on the main looper without advancing the clock, so work
        // posted from background threads lands here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastUrl(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    static String name(MainActivity activity, IDrawerItem item) {
        // The cast assumes every drawer item is Nameable, and trim removes surrounding whitespace
        // so names compare exactly.
        return ((Nameable) item).getName().getText(activity).trim();
    }

    /**
     * Keeps the drawer order, so whole lists can be compared position by position with
     * assertEquals.
     */
    static List<String> names(MainActivity activity, List<?> items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) {
            names.add(name(activity, (IDrawerItem) item));
        }
        return names;
    }

    static List<String> drawer(String... categories) {
        List<String> names = new ArrayList<>(FIXED_BEFORE_CATEGORIES);
        names.addAll(Arrays.asList(categories));
        names.addAll(FIXED_AFTER_CATEGORIES);
        return names;
    }

    static IDrawerItem item(MainActivity activity, String name) {
        // Searches only top-level items and takes the first match; a missing name gives indexOf
        // -1, and get(-1) throws.
        return activity.mDrawer.getDrawerItems().get(names(activity, activity.mDrawer.getDrawerItems()).indexOf(name));
    }

    /** Clicks a drawer entry the way the drawer hands its clicks on. */
    static void click(MainActivity activity, IDrawerItem item) {
        // The listener gets a null view and position 0, so these tests only hold while the click
        // handling depends on the item alone; idle then runs whatever the click posted.
        activity.mDrawer.getOnDrawerItemClickListener().onItemClick(null, 0, item);
        idle();
    }

    static WebResourceRequest get(String url) {
        // A bare main-frame GET with no headers, enough to call shouldOverrideUrlLoading and
        // shouldInterceptRequest directly.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void startShowsTheDrawerWithTheSiteMenuAndLoadsHome() throws Exception {
        MainActivity activity = startWithMenu("stubs/menu.json");

        assertEquals(drawer("Serie A", "Serie B"), names(activity, activity.mDrawer.getDrawerItems()));
        assertNotNull(activity.findViewById(R.id.menu_instagram));
        // Home is loaded at start whatever the menu holds.
        assertEquals(appUrl, lastUrl(activity));
    }

    @Test
    public void eachSiteCategoryHoldsNotizieAndItsGironi() throws Exception {
        MainActivity activity = startWithMenu("stubs/menu.json");

        List<IDrawerItem> serieA = item(activity, "Serie A").getSubItems();
        // The category's own Notizie entry comes first, followed by its gironi.
        assertEquals(Arrays.asList("Notizie", "Girone A", "Girone B"), names(activity, serieA));
        assertTrue(serieA.get(0) instanceof CategoriaDrawerItem);
        assertTrue(serieA.get(1) instanceof GironeDrawerItem);
        // A category without gironi gets only its Notizie entry.
        assertEquals(Arrays.asList("Notizie"), names(activity, item(activity, "Serie B").getSubItems()));
    }

    @Test
    public void aMenuEntryTheCodeCannotReadIsSkipped() throws Exception {
        File menu = File.createTempFile("menu", ".json");
        // The first entry has no nome and must be dropped while the second one still shows.
        Files.write(menu.toPath(), "[{\"id\": \"1\"}, {\"id\": \"3\", \"nome\": \"Serie C\"}]".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = startWithMenu(menu.getPath());

        assertEquals(drawer("Serie C"), names(activity, activity.mDrawer.getDrawerItems()));
    }

    @Test
    public void whenTheMenuRequestFailsTheHomePageStillLoads() throws Exception {
        // The file does not exist, so the server answers 404 and only the fixed entries remain.
        MainActivity activity = startWithMenu("stubs/no-such-menu.json");

        assertEquals(drawer(), names(activity, activity.mDrawer.getDrawerItems()));
        assertEquals(appUrl, lastUrl(activity));
    }

    @Test
    public void drawerEntriesLoadTheirPages() throws Exception {
        MainActivity activity = startWithMenu("stubs/menu.json");
        List<IDrawerItem> serieA = item(activity, "Serie A").getSubItems();

        click(activity, item(activity, "Redazione"));
        // Redazione and Archivio URLs carry "/?com=", while category and girone URLs join "?com="
        // straight onto appUrl; the URLs are compared exactly.
        assertEquals(appUrl + "/?com=redazione", lastUrl(activity));
        click(activity, item(activity, "Archivio"));
        assertEquals(appUrl + "/?com=archivio", lastUrl(activity));
        click(activity, serieA.get(0));
        assertEquals(appUrl + "?com=categoria&id=10", lastUrl(activity));
        click(activity, serieA.get(2));
        // serieA.get(2) is Girone B, the second girone after Notizie.
        assertEquals(appUrl + "?com=girone&id=102", lastUrl(activity));
        click(activity, item(activity, "Home"));
        assertEquals(appUrl, lastUrl(activity));
    }

    static View openLogin(MainActivity activity) {
        click(activity, item(activity, "Accedi"));
        // The dialog is found by its fragment tag; getContentView gives the view that holds the
        // fields and buttons.
        return ((LoginDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LoginDialogFragment")).getContentView();
    }

    static void login(View dialog, String username, String password) {
        ((EditText) dialog.findViewById(R.id.username)).setText(username);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        // The idle lets the load and the dialog dismissal that the click posted take effect before
        // the checks.
        dialog.findViewById(R.id.loginDialog_loginButton).performClick();
        idle();
    }

    @Test
    public void loginSavesTheCredentialsAndLoadsTheLoginPage() throws Exception {
        MainActivity activity = startWithMenu("stubs/menu.json");
        // Saving credentials before the dialog opens checks that the dialog fills its fields from
        // Prefs.
        Prefs.putString("username", "saved@esempio.it");
        Prefs.putString("password", "segreta");

        View dialog = openLogin(activity);
        assertEquals("saved@esempio.it", ((EditText) dialog.findViewById(R.id.username)).getText().toString());
        assertEquals("segreta", ((EditText) dialog.findViewById(R.id.password)).getText().toString());

        login(dialog, "mario@esempio.it", "p&ss 1");
        assertEquals("mario@esempio.it", Prefs.getString("username", ""));
        assertEquals("p&ss 1", Prefs.getString("password", ""));
        // Form encoding turns "@" into %40, "&" into %26 and the space into "+", so "p&ss 1"
        // becomes p%26ss+1.
        assertEquals(appUrl + "?com=login&email=mario%40esempio.it&password=p%26ss+1", lastUrl(activity));
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Fetching the login URL through the client lets the server's Set-Cookie utente=... reach
        // the cookie store; the next page then echoes the cookie it received.
        client.shouldInterceptRequest(activity.webView, get(lastUrl(activity)));
        byte[] page = client.shouldInterceptRequest(activity.webView, get(appUrl + "/?com=redazione")).getData().readAllBytes();
        assertTrue(new String(page, StandardCharsets.UTF_8).contains("Cookie: utente=mario%40esempio.it"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("LoginDialogFragment"));

        openLogin(activity).findViewById(R.id.loginDialog_registerButton).performClick();
        assertEquals(appUrl + "?com=registrati", lastUrl(activity));
        openLogin(activity).findViewById(R.id.loginDialog_recoverPasswordButton).performClick();
        assertEquals(appUrl + "?com=passwordDimenticata", lastUrl(activity));
        // Idle lets the dismissal run before the tag lookup.
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("LoginDialogFragment"));
    }

    @Test
    public void loginWithAnEmptyFieldToastsAndLoadsNothing() throws Exception {
        MainActivity activity = startWithMenu("stubs/menu.json");

        login(openLogin(activity), "mario", "");
        // Each of the three empty-field cases shows its own toast, and in none of them is a page
        // loaded or Prefs written.
        assertEquals("Inserisci la password", ShadowToast.getTextOfLatestToast());
        login(openLogin(activity), "", "segreta");
        assertEquals("Inserisci l'username o l'indirizzo email", ShadowToast.getTextOfLatestToast());
        login(openLogin(activity), "", "");
        assertEquals("Inserisci username e password", ShadowToast.getTextOfLatestToast());
        assertEquals(appUrl, lastUrl(activity));
        assertEquals("", Prefs.getString("username", ""));
    }

    @Test
    public void footerIconsOpenTheirLinksOutside() throws Exception {
        MainActivity activity = startWithMenu("stubs/menu.json");
        String[] links = {"mailto:news@futsalhq.example", "https://www.facebook.com/futsalhq/", "https://twitter.com/futsalhq",
                "https://www.youtube.com/user/futsalhq", "https://www.instagram.com/futsalhq/"};

        for (int i = 0; i < FOOTER_ICONS.length; i++) {
            activity.findViewById(FOOTER_ICONS[i]).performClick();
            // getNextStartedActivity removes the intent from the queue, so each round sees only
            // the intent its own click started.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(links[i], intent.getDataString());
        }
    }

    @Test
    public void outsideLinksOpenOutsideAndSitePagesComeWithTheAppParameter() throws Exception {
        MainActivity activity = startWithMenu("stubs/menu.json");
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();

        // A true result means the app handled the URL itself by handing it to an ACTION_VIEW
        // intent.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, get("https://www.example.org/notizia")));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.org/notizia", intent.getDataString());
        // False lets the WebView load site pages itself, and no intent is queued.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, get(appUrl + "/?com=redazione")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        client.onPageFinished(activity.webView, appUrl);
        // onPageFinished hides the loading view, and intercepting a page request shows it again
        // once the main looper runs.
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        byte[] page = client.shouldInterceptRequest(activity.webView, get(appUrl + "/?com=redazione")).getData().readAllBytes();
        // The server echoes the query, showing mobile4ppV3r510n=1 appended to the app's own query.
        assertTrue(new String(page, StandardCharsets.UTF_8).contains("Query: com=redazione&mobile4ppV3r510n=1"));
        idle();
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        client.onPageFinished(activity.webView, appUrl + "/?com=redazione");
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        // Null tells the WebView to fetch this URL itself; the check shows partiteInCorsoPerGirone
        // requests are not fetched by the client.
        assertNull(client.shouldInterceptRequest(activity.webView, get(appUrl + "/?com=partiteInCorsoPerGirone&id=3")));
    }

    @Test
    public void sitePagesResourcesAndOutsideUrlsAreToldApart() {
        // Pages on appUrl count as baseC5Page, partiteInCorsoPerGirone and file paths as
        // aC5Resource, and another host as unknown even when its query names the site.
        assertEquals(baseC5Page, isAc5Page(appUrl));
        assertEquals(baseC5Page, isAc5Page(appUrl + "/?com=categoria&id=10"));
        assertEquals(aC5Resource, isAc5Page(appUrl + "/?com=partiteInCorsoPerGirone&id=3"));
        assertEquals(aC5Resource, isAc5Page(appUrl + "/immagini/logo.png"));
        assertEquals(unknown, isAc5Page("https://www.example.org/?sito=www.futsalhq.example"));

        // Without a query the parameter opens one with "?", with a query it is added with "&", and
        // a URL already holding it, a resource or an outside URL comes back unchanged.
        assertEquals(appUrl + "?mobile4ppV3r510n=1", injectIsParams(appUrl));
        assertEquals(appUrl + "/?com=archivio&mobile4ppV3r510n=1", injectIsParams(appUrl + "/?com=archivio"));
        assertEquals(appUrl + "/?com=archivio&mobile4ppV3r510n=1", injectIsParams(appUrl + "/?com=archivio&mobile4ppV3r510n=1"));
        assertEquals(appUrl + "/immagini/logo.png", injectIsParams(appUrl + "/immagini/logo.png"));
        assertEquals("https://www.example.org/", injectIsParams("https://www.example.org/"));
    }

    /**
     * A file on the app's own host, so the site cookie applies to it.
     */
    static final String FILE_URL = appUrl + "/files/tabellone.pdf";

    static void startDownload(MainActivity activity) {
        // The arguments are URL, user agent, content disposition, MIME type and length; the
        // expected title comes from the disposition's filename.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(FILE_URL, "TestAgent/1.0",
                "attachment; filename=\"tabellone.pdf\"", "application/pdf", 1000);
    }

    static ShadowDownloadManager downloads(MainActivity activity) {
        // DOWNLOAD_SERVICE is the Context constant, reached here through MainActivity.
        return shadowOf((DownloadManager) activity.getSystemService(MainActivity.DOWNLOAD_SERVICE));
    }

    @Test
    public void aDownloadLinkWithStorageAllowedStartsADownload() throws Exception {
        MainActivity activity = startWithMenu("stubs/menu.json");
        // The permission is granted beforehand so the download starts without a prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CookieManager.getInstance().setCookie(appUrl, "sessione=abc");

        startDownload(activity);

        assertEquals(1, downloads(activity).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads(activity).getRequest(0));
        assertEquals("tabellone.pdf", request.getTitle());
        // The header names are matched exactly, lower-case "cookie" and "User-Agent", with values
        // taken from CookieManager and the listener's user agent.
        assertTrue(request.getRequestHeaders().contains(new Pair<>("cookie", "sessione=abc")));
        assertTrue(request.getRequestHeaders().contains(new Pair<>("User-Agent", "TestAgent/1.0")));
        assertEquals("Avvio Download", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadLinkWithoutStorageAsksAndDownloadsOnlyWhenGranted() throws Exception {
        MainActivity activity = startWithMenu("stubs/menu.json");

        startDownload(activity);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Only the storage permission is asked for, and nothing is queued until an answer arrives.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        assertEquals(0, downloads(activity).getRequestCount());

        // The same request code is answered twice: a denial shows a toast and queues nothing, then
        // a grant queues the held download.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Non \u00e9 possibile procedere al download senza l'accesso alla memoria del dispositivo", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads(activity).getRequestCount());

        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, downloads(activity).getRequestCount());
    }

    @Test
    public void backKeyGoesBackOrEndsTheApp() throws Exception {
        MainActivity activity = startWithMenu("stubs/menu.json");
        // The shadow's history flag stands for pages the WebView could go back to.
        shadowOf(activity.webView).setCanGoBack(true);

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With history, back calls goBack once and the activity keeps running.
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity.webView).setCanGoBack(false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Without history, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedLoadShowsTheErrorViewWithRetryAndClose() throws Exception {
        MainActivity activity = startWithMenu("stubs/menu.json");
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        String page = appUrl + "/?com=redazione";
        activity.webView.loadUrl(page);

        // The error is reported before onPageFinished for the same URL, and only then are the
        // error view and WebView visibilities checked.
        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", page);
        client.onPageFinished(activity.webView, page);
        assertEquals(View.VISIBLE, activity.errorView.getVisibility());
        assertEquals(View.GONE, activity.webView.getVisibility());

        ((ViewGroup) activity.errorView).getChildAt(1).performClick(); // Retry
        assertEquals(appUrl, lastUrl(activity));
        // Finishing a page with no error in between swaps the error view back for the WebView.
        client.onPageFinished(activity.webView, appUrl);
        assertEquals(View.GONE, activity.errorView.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());

        ((ViewGroup) activity.errorView).getChildAt(2).performClick(); // Close
        assertTrue(activity.isFinishing());
    }
}
