/*
 * Tests MainActivity, which hosts its pages in a WebView, by reading Robolectric shadows. The
 * checks cover the last loaded URL, window flags, WebSettings, the WebViewClient's error handling,
 * DownloadManager requests and toasts. Every test builds a fresh activity from the launcher
 * intent, sometimes with a redirectUrl or cdvStartInBackground extra, and compares the URL that
 * loads with HOME, STORY or ERROR_PAGE.
 */
package kr.co.branetor.news301;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String HOME = "https://news.branetor.co.kr/";
    private static final String STORY = "https://news.branetor.co.kr/news/pc/view/view.do?ncd=8130001";
    /**
     * The bundled asset page loaded in place of a site that cannot be reached.
     */
    private static final String ERROR_PAGE = "file:///android_asset/www/error.html";

    /** The intent that the launcher, and the widget's title areas, start MainActivity with. */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    }

    private static ActivityController<MainActivity> launch(Intent intent) {
        // setup() runs the lifecycle through resume, so the web view exists and has loaded its
        // first URL by the time the controller returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The web view that CordovaActivity.createViews gives the id 100. */
    static WebView webView(MainActivity activity) {
        return activity.findViewById(100);
    }

    @Test
    public void launchLoadsHomePageWithItsSettings() {
        MainActivity activity = launch(launcher()).get();
        WebView view = webView(activity);

        assertEquals(HOME, shadowOf(view).getLastLoadedUrl());
        // Masks the window flags to test only the keep-screen-on bit.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        WebSettings settings = view.getSettings();
        // A text zoom of 100 means text at its normal size.
        assertEquals(100, settings.getTextZoom());
        assertTrue(settings.supportZoom());
        assertTrue(settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls());
        assertNotNull(shadowOf(view).getDownloadListener());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void startInBackgroundMovesTaskBack() {
        MainActivity activity = launch(launcher().putExtra("cdvStartInBackground", true)).get();

        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void redirectUrlLoadsOnlyWhenNavigationIsAllowed() {
        // A redirect to a story on the app's own site loads; a redirect to another host falls back
        // to HOME.
        assertEquals(STORY, shadowOf(webView(launch(launcher().putExtra("redirectUrl", STORY)).get())).getLastLoadedUrl());
        String elsewhere = "https://example.com/news";
        assertEquals(HOME, shadowOf(webView(launch(launcher().putExtra("redirectUrl", elsewhere)).get())).getLastLoadedUrl());
    }

    @Test
    public void newIntentLoadsAllowedRedirectUrlAndOtherwiseKeepsPage() {
        ActivityController<MainActivity> controller = launch(launcher());
        WebView view = webView(controller.get());

        // A new intent with no redirectUrl leaves the page as it was.
        controller.newIntent(launcher());
        assertEquals(HOME, shadowOf(view).getLastLoadedUrl());
        // A disallowed redirect on a new intent is ignored instead of leaving the page.
        controller.newIntent(launcher().putExtra("redirectUrl", "https://example.com/news"));
        assertEquals(HOME, shadowOf(view).getLastLoadedUrl());
        controller.newIntent(launcher().putExtra("redirectUrl", STORY));
        assertEquals(STORY, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void connectionAndLookupFailuresShowErrorPageOthersDoNot() {
        // Only connection and host-lookup failures switch to the error page; the timeout case
        // below keeps HOME.
        for (int code : new int[] {WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_HOST_LOOKUP}) {
            WebView view = webView(launch(launcher()).get());
            // Calls the int-code onReceivedError overload directly, as the web view would on a
            // failed load.
            shadowOf(view).getWebViewClient().onReceivedError(view, code, "offline", HOME);
            assertEquals(ERROR_PAGE, shadowOf(view).getLastLoadedUrl());
        }
        WebView view = webView(launch(launcher()).get());
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_TIMEOUT, "slow", HOME);
        assertEquals(HOME, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void downloadEnqueuesRequestNamedFromEucKrPath() {
        MainActivity activity = launch(launcher()).get();
        // The file name is a percent-encoded segment; the expected title below is that segment
        // decoded as EUC-KR, as the test name states.
        String url = "https://news.branetor.co.kr/files/%B0%F8%C1%F6%BB%E7%C7%D7.pdf";
        // The cookie stored for the download URL is expected to be copied into the request's
        // headers.
        CookieManager.getInstance().setCookie(url, "sid=42");

        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "NewsAgent/1.0", "attachment", "application/pdf", 1024);

        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals("공지사항.pdf", request.getTitle().toString());
        assertEquals("application/pdf", request.getMimeType().toString());
        // The headers are expected in this order: the cookie, then the userAgent argument passed
        // to onDownloadStart.
        assertEquals(Arrays.asList(Pair.create("cookie", "sid=42"), Pair.create("User-Agent", "NewsAgent/1.0")),
                request.getRequestHeaders());
        // Exactly two toasts are shown for one download, and the check is on the text of the last
        // one.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("'상태창' 또는 '내 파일'에서 확인할 수 있습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadWithMalformedEscapeOrNonHttpUrlShowsFailureToast() {
        MainActivity activity = launch(launcher()).get();
        DownloadListener listener = shadowOf(webView(activity)).getDownloadListener();

        // The first URL has a '%' not followed by two hex digits, so it is a malformed escape; the
        // second uses a scheme that is not HTTP.
        for (String url : new String[] {"https://news.branetor.co.kr/files/100%.pdf", "ftp://news.branetor.co.kr/files/a.pdf"}) {
            listener.onDownloadStart(url, "NewsAgent/1.0", "attachment", "application/pdf", 1024);
            assertEquals("파일을 다운로드 할 수 없습니다.", ShadowToast.getTextOfLatestToast());
        }
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // A count of zero shows that neither failed URL reached DownloadManager.
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }
}
