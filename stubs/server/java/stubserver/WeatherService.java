// Stand-in server: weather observations near a point and the forecast texts, from
// data/weather.json.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class WeatherService implements StubServer.Service {

    private final JSONObject data;

    WeatherService() throws Exception {
        // Observations and forecast texts are fixed values from the file, so they never change
        // between calls.
        data = Data.load("weather.json");
    }

    @Override
    public StubServer.Response answer(StubServer.Request request) throws Exception {
        if (!request.host.equals("api.broadcaster.example")) return null;
        if (request.path.equals("/weather/getObservation")) {
            return StubServer.Response.json(new JSONObject().put("response", near(
                    Double.parseDouble(request.param("lat", "0")), Double.parseDouble(request.param("long", "0")),
                    Double.parseDouble(request.param("dis", "20")))));
        }
        if (request.path.equals("/weather/getText/mobile")) {
            return StubServer.Response.json(new JSONObject().put("response", data.getJSONObject("forecast")));
        }
        return null;
    }

    /** The stations within dis km of the point, nearest first. */
    private JSONArray near(double lat, double lon, double dis) throws Exception {
        JSONArray stations = data.getJSONArray("stations");
        List<double[]> found = new ArrayList<>();
        for (int i = 0; i < stations.length(); i++) {
            JSONObject s = stations.getJSONObject(i);
            double km = distance(lat, lon, s.getDouble("lat"), s.getDouble("lon"));
            if (km <= dis) found.add(new double[]{km, i});
        }
        found.sort((a, b) -> Double.compare(a[0], b[0]));
        JSONArray out = new JSONArray();
        for (double[] f : found) {
            JSONObject s = stations.getJSONObject((int) f[1]);
            out.put(new JSONObject()
                    .put("city", new JSONObject().put("name", s.getString("city")))
                    .put("content", new JSONObject().put("temperature", s.getString("temperature"))
                            .put("icon_local", s.getString("icon_local"))));
        }
        return out;
    }

    /** Great-circle distance in km. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
