/*
 * Tests the home-screen widget through Robolectric's AppWidgetManager shadow. The widget's fetches
 * run as AsyncTasks, which are redirected onto one single-thread executor, so they run in
 * submission order. awaitFetches idles the main looper to deliver pending broadcasts, then waits
 * on an empty task queued behind them, then idles again so the results reach the views. The tests
 * cover three cases: taps while no server is running, a refresh that shows the first two
 * headlines, and refreshes that fail and leave the earlier content in place.
 */
package kr.co.branetor.news301;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.NewsServer;

@RunWith(RobolectricTestRunner.class)
public class KbsNewsWidgetTest {
    /**
     * Static, so it is shared across tests and with AppStart; a fetch left unfinished by one test
     * would otherwise run during the next.
     */
    private static final ExecutorService FETCHES = Executors.newSingleThreadExecutor();
    private static final String SITE = "https://news.branetor.co.kr";

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager host;

    /** The widget's fetches run one after another, so that awaitFetches can tell when they are done. */
    static void queueFetches() {
        ShadowPausedAsyncTask.overrideExecutor(FETCHES);
    }

    /** Delivers the broadcasts sent so far, waits for the fetches that they start, then shows their results. */
    static void awaitFetches() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The empty task finishes only after every earlier fetch has finished; the 60-second bound
        // fails the test with a TimeoutException instead of hanging.
        FETCHES.submit(() -> { }).get(60, TimeUnit.SECONDS);
        // The second idle runs the results that finished fetches posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    static Bitmap image(View widget, int id) {
        // The cast expects a BitmapDrawable whenever a drawable is set; a slot with no drawable
        // returns null.
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    private Intent tap(View widget, int id) {
        widget.findViewById(id).performClick();
        // Idling lets the click finish before the started activity is read; null comes back if the
        // click started none.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Places the widget, which sends it APPWIDGET_UPDATE, and waits for the fetch that this starts. */
    private int place() throws Exception {
        int id = host.createWidget(KbsNewsWidget.class, R.layout.kbs_news_widget);
        awaitFetches();
        return id;
    }

    @Before
    public void setUp() {
        queueFetches();
        host = shadowOf(AppWidgetManager.getInstance(app));
    }

    @Test
    public void placedWidgetOpensAppAndRefreshesOnTap() throws Exception {
        // No server runs in this test, so the taps are checked on a widget whose fetch failed, and
        // they still open MainActivity.
        View widget = host.getViewFor(place());

        for (int area : new int[] {R.id.titleLayout, R.id.titleLayout2}) {
            Intent started = tap(widget, area);
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(Intent.ACTION_MAIN, started.getAction());
            // Without headlines loaded, neither title area carries a redirectUrl.
            assertNull(started.getStringExtra("redirectUrl"));
        }
        widget.findViewById(R.id.refresh).performClick();
        // The refresh click's broadcast is the last one sent.
        Intent refresh = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("refresh", refresh.getAction());
        assertEquals(KbsNewsWidget.class.getName(), refresh.getComponent().getClassName());
        // Drains the refresh's fetch so it cannot spill into a later test through the shared
        // executor.
        awaitFetches();
    }

    @Test
    public void refreshShowsFirstTwoHeadlinesThatOpenTheirPages() throws Exception {
        int id = place();
        // The server starts only after placing, so the placement fetch fails and only the refresh
        // fetch gets data.
        HttpsServer server = NewsServer.start();
        try {
            host.getViewFor(id).findViewById(R.id.refresh).performClick();
            awaitFetches();
        } finally {
            server.stop(0);
        }

        View widget = host.getViewFor(id);
        assertEquals("서울 도심에 올겨울 첫눈, 출근길 교통 혼잡", text(widget, R.id.mobileTitle));
        assertEquals("2026.12.17 08:40", text(widget, R.id.serviceTime));
        assertEquals("한파 대비 난방비 지원 대상 확대", text(widget, R.id.mobileTitle2));
        assertEquals("2026.12.17 07:15", text(widget, R.id.serviceTime2));
        // The two image sizes, 640x360 and 320x180, show which picture went to which slot.
        assertEquals(640, image(widget, R.id.imgUrl).getWidth());
        assertEquals(360, image(widget, R.id.imgUrl).getHeight());
        assertEquals(320, image(widget, R.id.imgUrl2).getWidth());
        assertEquals(180, image(widget, R.id.imgUrl2).getHeight());
        // Each title area opens its own story page through redirectUrl.
        assertEquals(SITE + "/news/pc/view/view.do?ncd=8130001", tap(widget, R.id.titleLayout).getStringExtra("redirectUrl"));
        assertEquals(SITE + "/news/pc/view/view.do?ncd=8130002", tap(widget, R.id.titleLayout2).getStringExtra("redirectUrl"));
    }

    @Test
    public void refreshWithServerDownOrFileMissingLeavesWidgetAsItWas() throws Exception {
        HttpsServer server = NewsServer.start();
        int id;
        try {
            // Placing while the server runs gives the widget content that the later failed
            // refreshes must keep.
            id = place();
        } finally {
            server.stop(0);
        }
        View widget = host.getViewFor(id);
        assertFalse(text(widget, R.id.mobileTitle).isEmpty());

        // With the server stopped, this refresh fails to connect.
        widget.findViewById(R.id.refresh).performClick();
        awaitFetches();
        // An empty folder makes the server answer 404 for every path.
        server = NewsServer.start(Files.createTempDirectory("empty"));
        try {
            host.getViewFor(id).findViewById(R.id.refresh).performClick();
            awaitFetches();
        } finally {
            server.stop(0);
        }

        widget = host.getViewFor(id);
        // The first headline and its 640-wide image are still the ones from placement.
        assertEquals("서울 도심에 올겨울 첫눈, 출근길 교통 혼잡", text(widget, R.id.mobileTitle));
        assertEquals(640, image(widget, R.id.imgUrl).getWidth());
    }
}
