// Stand-in server: the week's schedule of every station, laid from yesterday to five days ahead
// around the current date from the day templates in data/schedule.json (each day runs 05:00 to
// 05:00), and the synopsis of one programme by its idec.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;

final class ScheduleService implements StubServer.Service {

    private final JSONObject stations;

    ScheduleService() throws Exception {
        stations = Data.load("schedule.json").getJSONObject("stations");
    }

    @Override
    public StubServer.Response answer(StubServer.Request request) throws Exception {
        if (request.host.equals("api.tvschedule.example") && request.path.equals("/spored/getAllWeek/")) {
            return StubServer.Response.json(new JSONObject().put("response", week()));
        }
        if (request.host.equals("api.broadcaster.example") && request.path.equals("/spored/getSearch")) {
            return StubServer.Response.json(new JSONObject().put("response", synopsis(request.param("idec", ""))));
        }
        return null;
    }

    private JSONObject week() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, -1);
        JSONObject week = new JSONObject();
        // Each of the seven days is built from the same template. A station therefore has
        // identical programmes every day, and only the date keys and idecs differ.
        for (int d = 0; d < 7; d++, date.add(Calendar.DATE, 1)) {
            String key = day.format(date.getTime());
            JSONObject stationsOfDay = new JSONObject();
            for (Iterator<String> it = stations.keys(); it.hasNext(); ) {
                String station = it.next();
                JSONArray template = stations.getJSONArray(station), items = new JSONArray();
                for (int i = 0; i < template.length(); i++) {
                    JSONArray slot = template.getJSONArray(i);
                    items.put(new JSONObject()
                            .put("ura", slot.getString(0))
                            .put("duration", slot.getInt(1) * 60)
                            .put("vsebina", slot.getString(2))
                            .put("broadcast", new JSONObject().put("idec", station + "-" + key + "-" + i))
                            .put("flags", new JSONObject().put("is_block", 0))
                            .put("indent", 0));
                }
                stationsOfDay.put(station, items);
            }
            week.put(key, stationsOfDay);
        }
        return week;
    }

    /** One element with the programme's texts, or none for an unknown idec or one without texts. */
    private JSONArray synopsis(String idec) throws Exception {
        JSONArray out = new JSONArray();
        String[] parts = idec.split("-");
        if (parts.length < 2 || !stations.has(parts[0])) return out;
        JSONArray template = stations.getJSONArray(parts[0]);
        int index;
        try {
            // Only the station and the last dash-separated part of the idec are read. The same
            // slot gives the same synopsis on every day of the week.
            index = Integer.parseInt(parts[parts.length - 1]);
        } catch (NumberFormatException e) {
            return out;
        }
        if (index < 0 || index >= template.length()) return out;
        String text = template.getJSONArray(index).getString(3);
        if (text.isEmpty()) return out;
        out.put(new JSONObject().put("broadcast", new JSONObject().put("txreq_synopsis", text).put("prog_synopsis", text)));
        return out;
    }
}
