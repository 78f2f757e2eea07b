/*
 * Runs one full session the way a person would use the app, and prints what it sees instead of
 * asserting. It opens MainActivity with the launcher intent and places the widget on Robolectric's
 * widget host. It then refreshes the widget against NewsServer, prints both headline slots, taps
 * the second headline and hands the resulting intent to the activity that is already running. The
 * helpers come from the two test classes, so the fetch queue must be installed before the widget
 * exists.
 */
package kr.co.branetor.news301;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.view.View;

import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stubs.NewsServer;

/**
 * Starts the app in Robolectric, its host here, against the stand-in news server, as a person uses it:
 * mvn -q test -Dtest=AppStart. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpsServer server = NewsServer.start();
        try {
            // Must run before the widget is created, or the widget's fetches would not land on the
            // queue that awaitFetches drains.
            KbsNewsWidgetTest.queueFetches();
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, MainActivityTest.launcher()).setup();
            System.out.println("MainActivity loads " + shadowOf(MainActivityTest.webView(main.get())).getLastLoadedUrl());

            ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
            int id = home.createWidget(KbsNewsWidget.class, R.layout.kbs_news_widget);
            // This wait covers the fetch that placing the widget starts; the wait after the click
            // covers the refresh's fetch.
            KbsNewsWidgetTest.awaitFetches();
            home.getViewFor(id).findViewById(R.id.refresh).performClick();
            KbsNewsWidgetTest.awaitFetches();
            View widget = home.getViewFor(id);
            print(widget, R.id.mobileTitle, R.id.serviceTime, R.id.imgUrl);
            print(widget, R.id.mobileTitle2, R.id.serviceTime2, R.id.imgUrl2);

            widget.findViewById(R.id.titleLayout2).performClick();
            // The tap starts an activity through the application; newIntent passes that intent to
            // the running MainActivity rather than building a second one.
            main.newIntent(shadowOf(app).getNextStartedActivity());
            System.out.println("After tapping the second headline, MainActivity shows "
                    + shadowOf(MainActivityTest.webView(main.get())).getLastLoadedUrl());
        } finally {
            server.stop(0);
        }
    }

    private static void print(View widget, int title, int time, int image) {
        // A slot with no drawable gives null, which prints as "none".
        Bitmap bitmap = KbsNewsWidgetTest.image(widget, image);
        System.out.println("Widget headline: " + KbsNewsWidgetTest.text(widget, title) + " | " + KbsNewsWidgetTest.text(widget, time)
                + " | image " + (bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight()));
    }
}
