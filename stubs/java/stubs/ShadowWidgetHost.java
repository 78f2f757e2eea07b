/*
 * Stand-in for the home screen's part that Robolectric's ShadowAppWidgetManager lacks:
 * updateAppWidget(ComponentName, RemoteViews) pushes the views to every placed widget of that provider, as a
 * launcher does. robolectric.properties applies it to every run.
 */
package stubs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
