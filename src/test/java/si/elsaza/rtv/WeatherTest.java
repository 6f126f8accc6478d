/*
 * Checks the weather in NavigationDrawer's header and in NewsWeatherActivity's forecast against
 * StubServer's data. The first test reads the header without location permission, then grants it,
 * sets a last-known network location and builds a new activity. A tap on the header starts the
 * forecast, which is built here from the started intent, and the forecast's video icon starts
 * AvaDetailsActivity. The second test makes the forecast text request fail and expects the error
 * dialog.
 */
package si.elsaza.rtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * Waits for the city text, then joins city and degrees with a space; runUntil's result is
     * ignored, so a timeout shows up as a mismatch in the caller's assertion.
     */
    private static String header(NavigationDrawer activity) throws Exception {
        TextView city = activity.findViewById(R.id.drawer_weather_text);
        TextView degrees = activity.findViewById(R.id.drawer_weather_text_degree);
        AppRunner.runUntil(() -> city.getText().length() > 0);
        return city.getText() + " " + degrees.getText();
    }

    @Test
    public void headerShowsTheNearestStationAndTheForecastOpens() throws Exception {
        StubServer.start();
        // no location permission: the code's default point, nearest Ljubljana
        NavigationDrawer activity = Robolectric.buildActivity(NavigationDrawer.class).setup().get();
        assertEquals("Ljubljana 3°C", header(activity));

        // with a location near Maribor
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(46.56);
        here.setLongitude(15.62);
        here.setTime(System.currentTimeMillis());
        // The network provider is enabled and given a current fix at these coordinates.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // A fresh activity is built so that the header loads again with the location in place.
        activity = Robolectric.buildActivity(NavigationDrawer.class).setup().get();
        assertEquals("Maribor 1°C", header(activity));

        // the header opens the forecast
        activity.findViewById(R.id.drawer_weather).performClick();
        // The header tap only starts NewsWeatherActivity, which the test builds from that intent.
        Intent forecastIntent = shadowOf(activity).getNextStartedActivity();
        NewsWeatherActivity forecast = Robolectric.buildActivity(NewsWeatherActivity.class, forecastIntent).setup().get();
        // The container becomes visible once the forecast text has loaded.
        AppRunner.runUntil(() -> forecast.findViewById(R.id.news_weather_container).getVisibility() == View.VISIBLE);
        assertEquals("Maribor, 1°C", ((TextView) forecast.findViewById(R.id.forecast_location)).getText().toString());
        assertEquals("Napoved: 17.12.2026 ob 6:00", ((TextView) forecast.findViewById(R.id.forecast_time)).getText().toString());
        assertEquals("Danes bo delno jasno, zjutraj ponekod megla.\nNajnižje jutranje temperature bodo od -5 do 0 °C.",
                ((TextView) forecast.findViewById(R.id.forecast_slo)).getText().toString());
        assertEquals("Vremenska obremenitev bo majhna.", ((TextView) forecast.findViewById(R.id.forecast_health)).getText().toString());

        // its video icon opens the forecast's archive recording
        forecast.findViewById(R.id.forecast_video_img).performClick();
        // The video icon starts AvaDetailsActivity with the recording's ava_id extra.
        Intent video = shadowOf(forecast).getNextStartedActivity();
        assertEquals(AvaDetailsActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(174900001, video.getIntExtra("ava_id", 0));
    }

    @Test
    public void aFailingForecastShowsTheErrorDialog() throws Exception {
        StubServer server = StubServer.start();
        // The forecast text path fails for every request until it is reset in finally.
        server.fail("/weather/getText", true);
        try {
            // The intent carries the header's values as extras, so the screen opens without the
            // drawer.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsWeatherActivity.class)
                    .putExtra("weatherLocation", "Ljubljana").putExtra("weatherTemp", "3").putExtra("weatherDrawable", "clear");
            NewsWeatherActivity forecast = Robolectric.buildActivity(NewsWeatherActivity.class, intent).setup().get();
            // A failed load shows an alert whose message is the forecast download error string.
            assertTrue(AppRunner.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(forecast.getString(R.string.news_weather_error_download), shadowOf(dialog).getMessage().toString());
        } finally {
            // Reset in finally, so the failure does not reach later tests.
            server.fail("/weather/getText", false);
        }
    }
}
