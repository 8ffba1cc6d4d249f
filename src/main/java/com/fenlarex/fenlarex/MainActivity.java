/*
 * Shows the site in a WebView with a side drawer whose fixed items and server-fetched category
 * entries load pages of the site. onCreate builds the drawer and then requests the menu JSON;
 * after either success or failure it posts prepareWebView, which installs the WebView callbacks
 * and loads the home page. Site pages that isAc5Page classes as baseC5Page are fetched by the app
 * itself, with the marker parameter added by injectIsParams, and share cookies with CookieManager.
 * Downloads go to DownloadManager and wait in filesToDownload until storage permission is granted.
 * The login dialog's buttons route through loginDialog_onClick, which saves the credentials to
 * Prefs and loads the login page.
 */
package com.fenlarex.fenlarex;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions by the download listener;
     * onRequestPermissionsResult acts only on this code.
     */
    private static final int REQUEST_WRITE_STORAGE = 112 ;
    /**
     * Base address from which every page URL is built. isAc5Page finds the domain text here at
     * index 12, and the length is 27, so the bare value classifies as baseC5Page.
     */
    static final String appUrl = "http://www.futsalhq.example";
    /**
     * Endpoint that returns the JSON array of categories read by the Volley listener in onCreate.
     */
    static final String menuUrl = appUrl + "/?com=mobileMenu";
    Drawer mDrawer;
    /**
     * Created in onCreate on the main thread. Runnables are posted through it so that view changes
     * requested from WebView background callbacks run on the main thread.
     */
    Handler handler;
    /**
     * Set by onError and cleared only by retry; while it is true, onPageFinished leaves the error
     * view in place.
     */
    boolean errorOnLoad = false;
    boolean isLoadingThePage = true;
    View loadingView;
    View errorView;
    WebView webView;
    ArrayList<String> requestsPerItems = new ArrayList<>();
    /**
     * Downloads waiting for storage permission. The download listener fills it, and
     * onRequestPermissionsResult starts each entry once permission is granted.
     */
    ArrayList<FileToDownload> filesToDownload = new ArrayList<>();

    /**
     * Posted from both the success and the error callback of the menu request, so the WebView is
     * set up however that request ends.
     */
    Runnable prepareWebViewRunnable = new Runnable() {
        @Override
        public void run() {
            prepareWebView();
        }
    };

    /**
     * Posted from shouldInterceptRequest, which WebView calls off the main thread, so the
     * visibility change runs on the main thread; onPageFinished hides the view again.
     */
    Runnable showLoadingViewRunnable = new Runnable() {
        @Override
        public void run() {
            if(loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
        }
    };

    Runnable hideLoadingViewRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };


    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Prefs has to be initialised before any Prefs call, including the reads in
        // LoginDialogFragment, so it is built right after the layout is set.
        new Prefs.Builder().setContext(this).build();

        //recupero la toolbar
        Toolbar mToolbar = findViewById(R.id.toolbar);

        //imposto la toolbar come ActionBar della MainActivity
        setSupportActionBar(mToolbar);

        //abilito all'uso del tasto HOME della toolbar che mostra il drawer
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //nascondo il titolo della toolbar
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        webView = findViewById(R.id.pagewebview);
        loadingView = findViewById(R.id.loadingView);
        errorView = findViewById(R.id.errorView);

        // The fixed items carry identifiers 1000000001 to 1000000004, which the click listener
        // matches; category entries from the menu request are inserted later, starting at position
        // 4.
        mDrawer = new DrawerBuilder()
                .withActivity(this)
                //imposto la toolbar nell'headerbar del drawer
                .withToolbar(mToolbar)
                .addDrawerItems(
                        new SectionDrawerItem().withName(R.string.menu_label_menu),

                        new PrimaryDrawerItem().withIdentifier(1000000001).withName(R.string.menu_home).withIcon(R.mipmap.home),
                        new PrimaryDrawerItem().withIdentifier(1000000002).withName(R.string.menu_accedi).withIcon(R.mipmap.man_user),

                        new SectionDrawerItem().withName(R.string.menu_label_categorie),

                        new SectionDrawerItem().withName(R.string.menu_label_altro),

                        new PrimaryDrawerItem().withIdentifier(1000000003).withName(R.string.menu_redazione).withIcon(R.mipmap.group),
                        new PrimaryDrawerItem().withIdentifier(1000000004).withName(R.string.menu_archivio).withIcon(R.mipmap.archive)
                )
                .addStickyDrawerItems(
                        new FooterDrawerItem()
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                        // Dispatch goes by item class. Fixed items are matched by identifier,
                        // while category and group items append their server id to the URL; for
                        // example, id 7 on a CategoriaDrawerItem loads appUrl +
                        // "?com=categoria&id=7".
                        if(drawerItem instanceof PrimaryDrawerItem){
                            long id = drawerItem.getIdentifier();
                            beginLoading();
                            //home
                            if( id == 1000000001) {
                                webView.loadUrl(appUrl);
                            }
                            //accedi
                            else if(id == 1000000002) {
                                // The tag must match the one loginDialog_onClick looks up to read
                                // the fields and dismiss the dialog.
                                LoginDialogFragment dialog = new LoginDialogFragment();
                                dialog.show(getSupportFragmentManager(), "LoginDialogFragment");
                            }
                            //redazione
                            else if(id == 1000000003) {
                                webView.loadUrl(appUrl + "/?com=redazione");
                            }
                            //archivio
                            else if(id == 1000000004) {
                                webView.loadUrl(appUrl + "/?com=archivio");
                            }
                            //nessuno di questi
                            else {
                                webView.loadUrl(appUrl);
                            }

                        }else if(drawerItem instanceof CategoriaDrawerItem){
                            long id = drawerItem.getIdentifier();
                            beginLoading();
                            webView.loadUrl(appUrl + "?com=categoria&id=" + id);

                        }else if(drawerItem instanceof GironeDrawerItem){
                            long id = drawerItem.getIdentifier();
                            beginLoading();
                            webView.loadUrl(appUrl + "?com=girone&id="+id);
                        }
                        // Returning false does not mark the click as consumed, so the drawer still
                        // applies its default handling.
                        return false;
                    }
                })
                .build();

        //handler per eseguire i runnable sul thread principale
        handler = new Handler();
        // Instantiate the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(this);
        // Request a Menu json array response from the provided URL.
        JsonArrayRequest jArrRequest = new JsonArrayRequest(Request.Method.GET, menuUrl, null,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        Log.e("MainAct - menuResponse", response.toString());
                        //al termine del caricamento crea il menù attraverso il listener
                        int firstDrawerPosition = 4;
                        // Each element needs string fields id and nome and may carry a sottoGironi
                        // array whose entries have id and nomeGirone. Every category becomes an
                        // expandable item: its first child is a news entry pointing at the
                        // category itself, followed by one entry per sub-group.
                        int toti = response.length();
                        for(int i = 0; i < toti; i++) {
                            // The try wraps a single category, so a JSONException drops only that
                            // entry and the loop continues with the next one.
                            try {

                                ArrayList<IDrawerItem> subItems = new ArrayList<>();
                                //per ogni categoria di primo livello aggiungo la voce notizie (che non è altro che la categoria stessa)
                                subItems.add(
                                        new CategoriaDrawerItem()
                                                .withName("    Notizie")
                                                .withIdentifier(Long.valueOf(response.getJSONObject(i).getString("id")))
                                );
                                //quindi aggiungo i sottogironi se ce ne sono
                                if (response.getJSONObject(i).has("sottoGironi")) {
                                    JSONArray sottoGironi = response.getJSONObject(i).getJSONArray("sottoGironi");
                                    int toty = sottoGironi.length();
                                    for(int y = 0; y < toty; y++) {
                                        subItems.add(
                                                new GironeDrawerItem()
                                                        .withName("    " + sottoGironi.getJSONObject(y).getString("nomeGirone"))
                                                        .withIdentifier(Integer.valueOf(sottoGironi.getJSONObject(y).getString("id")))
                                        );
                                    }
                                }

                                // firstDrawerPosition goes up by one per added category, so
                                // categories keep the order of the response; three categories, for
                                // example, land at positions 4, 5 and 6.
                                mDrawer.addItemAtPosition(
                                        new ExpandableDrawerItem()
                                                .withIdentifier(Integer.valueOf(response.getJSONObject(i).getString("id")))
                                                .withName(response.getJSONObject(i).getString("nome"))
                                                .withSubItems(subItems)
                                                .withIcon(R.mipmap.menulogo)
                                        , firstDrawerPosition++);

                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                        //preparo il WebView

                        handler.post(prepareWebViewRunnable);

                        // Asks the activity to rebuild its options menu once the drawer has
                        // changed.
                        invalidateOptionsMenu();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //anche in caso di errore preparo il WebView
                handler.post(prepareWebViewRunnable);
            }
        });
        // Add the request to the RequestQueue.
        queue.add(jArrRequest);

    }

    public void beginLoading() {
    }

    /**
     * Runs each time prepareWebViewRunnable is posted. It installs the navigation, interception,
     * download and console hooks before the loadUrl at its end, so the home page load already
     * passes through them.
     */
    public void prepareWebView() {

        //Prepare the WebView
        webView.setWebViewClient(new WebViewClient() {

            // Older string-based overload; it applies the same first-navigation rule as the
            // request-based one below.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
               if(isTheFirstPageToCheck) {
                   PageStatus pageStatus = isAc5Page(url);
                   if (pageStatus == PageStatus.unknown) {
                       Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                       urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                       startActivity(urlIntent);
                       return true;
                   } else {
                       isTheFirstPageToCheck = false;
                   }
               }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                // Only the first navigation after a page finishes is checked. An address that
                // isAc5Page reports as unknown is handed to another app through ACTION_VIEW, and
                // returning true stops the WebView from loading it. A site address clears the
                // flag, so later navigations pass unchecked until onPageFinished sets it again.
                if(isTheFirstPageToCheck) {

                    PageStatus pageStatus = isAc5Page(request.getUrl().toString());
                    if (pageStatus == PageStatus.unknown) {
                        Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                        urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(urlIntent);
                        return true;
                    } else {
                        isTheFirstPageToCheck = false;
                    }
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String reqUrl) {

                // An empty URL, or one without a scheme, is left to default loading; this also
                // keeps the getScheme().trim() call below from receiving null.
                if(TextUtils.isEmpty(reqUrl) || Uri.parse(reqUrl).getScheme() == null)
                    return super.shouldInterceptRequest(view, reqUrl);

                String scheme = Uri.parse(reqUrl).getScheme().trim();

                // Only site pages classed as baseC5Page over http or https are fetched here;
                // resources and other hosts load the normal way.
                PageStatus pageStatus = isAc5Page(reqUrl);
                if(pageStatus == PageStatus.baseC5Page
                        && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {

                        try {
                            // Shows the loading view before the blocking fetch. The page is
                            // requested at the address with the marker parameter added, while its
                            // cookies are read and stored under the original address.
                            handler.post(showLoadingViewRunnable);
                            URL url = new URL(injectIsParams(reqUrl));
                            URLConnection connection = url.openConnection();
                            return interceptedPageResponse(connection, reqUrl);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }

                return super.shouldInterceptRequest(view, reqUrl);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                // Requests that are not GET, such as form posts, are left to the WebView, because
                // the fetch below issues a plain GET without any request body.
                if(request == null || request.getUrl() == null || !request.getMethod().equalsIgnoreCase("get")) //verifico che sia una Get
                    return super.shouldInterceptRequest(view, request);


                String scheme = request.getUrl().getScheme().trim();

                PageStatus pageStatus = isAc5Page(request.getUrl().toString());
                if(pageStatus == PageStatus.baseC5Page
                        && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {

                    try {
                        Log.e("MainActivity", "showLoadingViewRunnable : " + request.getUrl().toString());
                        // Same steps as the string overload: show the loading view, fetch the
                        // address with the marker parameter, return the response with shared
                        // cookies.
                        handler.post(showLoadingViewRunnable);
                        URL url = new URL(injectIsParams(request.getUrl().toString()));
                        URLConnection connection = url.openConnection();
                        return interceptedPageResponse(connection, request.getUrl().toString());
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Switches to the error view, which stays until retry clears errorOnLoad and a
                // later load finishes.
                onError();
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                Log.e("MainActivity", "onPageFinished : " + url);
                // Re-arms the first-navigation check in shouldOverrideUrlLoading for the next link
                // the user follows.
                isTheFirstPageToCheck = true;
                // After a failed load, the error view stays and the loading view is not hidden
                // here.
                if (!errorOnLoad) {
                    errorView.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);

                    if (loadingView.getVisibility() == View.VISIBLE) {
                        loadingView.setVisibility(View.GONE);
                    }
                }

            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                // Pulls the quoted name out of a header such as attachment; filename="a.pdf",
                // giving a.pdf; with no quoted filename the whole header comes back unchanged.
                // downloadFile names the saved file with guessFileName instead.
                String filename = contentDisposition.replaceFirst("(?i)^.*filename=\"([^\"]+)\".*$", "$1");
                boolean isToDownload = false;

                //controllo il permesso di scrittura sulla memoria
                int permissionCheck = ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Without write permission, the download is queued and permission is requested;
                // the answer arrives in onRequestPermissionsResult.
                if(permissionCheck == PackageManager.PERMISSION_GRANTED)
                    isToDownload = true;

                FileToDownload fileToDownload = new FileToDownload(url, filename, mimetype, userAgent, contentDisposition);

                if(!isToDownload) {
                        //aggiungo agli elementi di cui eseguire il download
                        if(filesToDownload == null) filesToDownload = new ArrayList<>();
                        filesToDownload.add(fileToDownload);
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_WRITE_STORAGE);
                }
                else {
                    downloadFile(fileToDownload);
                }
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Forwards each page console message to the log with its source line and file; the
                // super call keeps the default handling.
                Log.d("C5ConsoleMessage", consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                return super.onConsoleMessage(consoleMessage);
            }
        });

        //setto la home page nel web view
        isTheFirstPageToCheck = true;
        webView.loadUrl(appUrl);

    }

    //le pagine caricate da shouldInterceptRequest non passano dalla WebView: invio i loro cookie e salvo quelli nuovi
    static WebResourceResponse interceptedPageResponse(URLConnection connection, String url) throws IOException {
        // The Cookie property has to be set before getHeaderFields, which opens the connection;
        // URLConnection rejects request properties once it is connected.
        String cookies = CookieManager.getInstance().getCookie(url);
        if(cookies != null) connection.setRequestProperty("Cookie", cookies);
        List<String> newCookies = connection.getHeaderFields().get("Set-Cookie");
        if(newCookies != null) for (String cookie : newCookies) CookieManager.getInstance().setCookie(url, cookie);
        //il Content-Type porta il mime type e il charset: li separo
        String[] contentType = connection.getContentType() == null ? new String[]{null} : connection.getContentType().split("(?i);\\s*charset=");
        return new WebResourceResponse(
                contentType[0],
                contentType.length > 1 ? contentType[1] : null,
                connection.getInputStream()
        );
    }

    /**
     * Hands the download to the system DownloadManager with the WebView's cookies and user agent
     * for that address, so the server sees the same session. Both the title and the file name in
     * the public Downloads folder come from guessFileName on the URL, Content-Disposition and mime
     * type.
     */
    public void downloadFile(FileToDownload fileToDownload) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileToDownload.url));
        request.setMimeType(fileToDownload.mimeType);
        String cookies = CookieManager.getInstance().getCookie(fileToDownload.url);
        request.addRequestHeader("cookie", cookies);
        request.addRequestHeader("User-Agent", fileToDownload.userAgent);
        request.setDescription("Downloading file...");
        request.setTitle(URLUtil.guessFileName(fileToDownload.url, fileToDownload.contentDisposition, fileToDownload.mimeType));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(
                fileToDownload.url, fileToDownload.contentDisposition, fileToDownload.mimeType));
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        dm.enqueue(request);
        Toast.makeText(getApplicationContext(), "Avvio Download", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only REQUEST_WRITE_STORAGE is handled; any other code passes through the switch with no
        // effect. When permission is granted, every queued download is started.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    //permesso concesso, procedo nel download
                    if(filesToDownload != null) {
                        for (FileToDownload file :filesToDownload) {
                            downloadFile(file);
                        }
                    }
                } else {
                    //l'utente non ha concesso il permesso
                    Toast.makeText(this, "Non \u00e9 possibile procedere al download senza l'accesso alla memoria del dispositivo", Toast.LENGTH_LONG).show();
                    }

                return;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves one step back in the WebView history and closes the activity only when there
        // is no history; returning true stops the default back handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack() ) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Has the public void (View) shape that layout onClick attributes call; it only closes the
     * activity.
     */
    public void finish(View v) {
        finish();
    }

    public void retry(View v) {
        // errorOnLoad is cleared before loading so that, on success, onPageFinished restores the
        // WebView and hides the error view.
        if(webView != null) {
            errorOnLoad = false;
            webView.loadUrl(appUrl);
        }
    }

    /**
     * Called from onReceivedError; shows the error view in place of the WebView.
     */
    public void onError() {
        errorOnLoad = true;
        if(errorView != null) {
            errorView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }
    }

    /**
     * When true, the next navigation is checked by shouldOverrideUrlLoading. prepareWebView and
     * onPageFinished set it, and it is cleared once a site address passes the check.
     */
    boolean isTheFirstPageToCheck = true;

    public enum PageStatus {
        //pagina che corrisponde a una semplice chiamata Index con page specifico
        baseC5Page,
        //risorsa dei vari siti, quindi simulazioni tabelloni ecc
        aC5Resource,
        //pagina sconosciuta
        unknown
    }

    /**
     * Classifies an address by where the domain text appears: it must start at index 1 to 12,
     * otherwise the result is unknown. A match shorter than 30 characters is a base page. A longer
     * match is a base page only when it holds ?com= and is not the partiteInCorsoPerGirone
     * command; otherwise it is a resource. For example, appUrl (27 chars) is baseC5Page, and
     * appUrl + "/css/a.css" (37 chars, no ?com=) is aC5Resource.
     */
    public static PageStatus isAc5Page(String url) {
        PageStatus toReturn = PageStatus.unknown;
        int calcioa5liveindex = url.indexOf("utsalhq.example");
        //il dominio deve comparire all'inizio dell'url
        if(calcioa5liveindex >= 1 && calcioa5liveindex < 13) {
            toReturn = PageStatus.aC5Resource;
            if(url.length() < 30) { //url corto: pagina base
                toReturn = PageStatus.baseC5Page;
            }
            else {
                if(url.indexOf("?com=") > 1) {
                    //è un com, quindi verifichiamo che non sia la simulazione tabellone
                    if(url.indexOf("com=partiteInCorsoPerGirone") > 1) {
                        toReturn = PageStatus.aC5Resource;
                    }
                    else {
                        toReturn = PageStatus.baseC5Page;
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * Appends the marker parameter once to base pages, using & when the address already has a
     * query. For example, appUrl + "/?com=redazione" gains &...=1 and appUrl gains ?...=1; other
     * classes, and addresses that already hold the parameter, come back unchanged.
     */
    public static String injectIsParams(String url) {
        if(isAc5Page(url) == PageStatus.baseC5Page)
            if(url != null)
                if(!url.contains("mobile4ppV3r510n="))
                {
                    if(url.contains("?")) {
                        url += "&mobile4ppV3r510n=1";
                    }
                    else {
                        url += "?mobile4ppV3r510n=1";
                    }
                }
        return url;
    }

    /**
     * Maps the clicked footer icon's id to a mail or social address and opens it in another app;
     * an unknown id opens nothing.
     */
    public void onFooterIconClick(View v) {
        int viewId = v.getId();
        String urlToOpen = null;
        switch (viewId) {
            case R.id.menu_mail:
                urlToOpen = "mailto:news@futsalhq.example";
                break;
            case R.id.menu_facebook:
                urlToOpen = "https://www.facebook.com/futsalhq/";
                break;
            case R.id.menu_twitter:
                urlToOpen = "https://twitter.com/futsalhq";
                break;
            case R.id.menu_youtube:
                urlToOpen = "https://www.youtube.com/user/futsalhq";
                break;
            case R.id.menu_instagram:
                urlToOpen = "https://www.instagram.com/futsalhq/";
                break;
            default:
                break;
        }
        if(urlToOpen != null) {
            Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
            urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(urlIntent);
        }
    }

    /**
     * Handles the login dialog's buttons. The dialog is found by the tag it was shown with, and it
     * is dismissed after any of these buttons, even when validation fails and only a toast
     * appears.
     */
    public void loginDialog_onClick(View v) {
        int viewId = v.getId();

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("LoginDialogFragment");

        if(fragment != null && fragment instanceof LoginDialogFragment) {

            LoginDialogFragment loginFragment = (LoginDialogFragment) fragment;
            String urlToOpen = null;
            switch (viewId) {
                case R.id.loginDialog_loginButton:
                    if (loginFragment.getContentView() != null) {
                        EditText usernameView = loginFragment.getContentView().findViewById(R.id.username);
                        EditText passwordView = loginFragment.getContentView().findViewById(R.id.password);

                        // Both fields must be non-empty; otherwise a toast names what is missing
                        // and no URL is built.
                        if(usernameView.getText().length() > 0) {
                            //check se la password è stata inserita
                            if (passwordView.getText().length() > 0) {
                                // The credentials are saved to Prefs, where LoginDialogFragment
                                // reads them back next time, and then go into a login URL with
                                // each value form-encoded as UTF-8; for example, the text a b
                                // becomes a+b.
                                try {

                                    //salvo tutti i parametri
                                    Prefs.putString("username", usernameView.getText().toString());
                                    Prefs.putString("password", passwordView.getText().toString());
                                    //utilizzo quei dati per andare alla pagina di login
                                    urlToOpen = appUrl + "?com=login&email=" + URLEncoder.encode(usernameView.getText().toString(), "UTF-8")
                                            + "&password=" + URLEncoder.encode(passwordView.getText().toString(), "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            else {
                                Toast.makeText(this, "Inserisci la password", Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {
                            if(passwordView.getText().length() > 0) {
                                //Error: Username non inserito
                                Toast.makeText(this, "Inserisci l'username o l'indirizzo email", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                //l'utente non ha inserito username/email e non inserito password
                                Toast.makeText(this, "Inserisci username e password", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                // Register and recover-password need no field checks and map straight to their
                // page addresses.
                case R.id.loginDialog_registerButton:
                    urlToOpen = appUrl + "?com=registrati";
                    break;
                case R.id.loginDialog_recoverPasswordButton:
                    urlToOpen = appUrl + "?com=passwordDimenticata";
                    break;
                default:
                    break;
            }
            // The chosen page loads in this WebView rather than in another app.
            if (urlToOpen != null) {
                webView.loadUrl(urlToOpen);
            }
            loginFragment.dismiss();
        }
    }

    /**
     * Holds the onDownloadStart arguments, so a download delayed for permission can later be
     * started with the same URL, user agent and headers.
     */
    class FileToDownload {
        String filename, url, mimeType, userAgent, contentDisposition;

        public FileToDownload(String url, String filename, String mimeType, String userAgent, String contentDisposition) {
            this.filename = filename;
            this.url = url;
            this.mimeType = mimeType;
            this.userAgent = userAgent;
            this.contentDisposition = contentDisposition;
        }
    }

}
