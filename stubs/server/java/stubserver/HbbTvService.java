// Stand-in server for the TV-pairing service (it commands other machines, so it is not rebuilt):
// a PIN from data/hbbtv.json pairs a phone with that TV, a connection check succeeds only for a
// pair it made, and pushed commands are answered (and logged with the request).
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class HbbTvService implements StubServer.Service {

    private final JSONArray tvs;
    private final Map<String, String> pairs = new ConcurrentHashMap<>();

    HbbTvService() throws Exception {
        tvs = Data.load("hbbtv.json").getJSONArray("tvs");
    }

    @Override
    public StubServer.Response answer(StubServer.Request request) throws Exception {
        if (!request.host.startsWith("hbbtv.") || !request.path.startsWith("/index.php/api_remote/")) return null;
        String call = request.path.substring("/index.php/api_remote/".length());
        String phone = request.param("Phone_ID", ""), tv = request.param("TV_ID", "");
        switch (call) {
            case "api_phonePairing":
                for (int i = 0; i < tvs.length(); i++) {
                    if (tvs.getJSONObject(i).getString("pin").equals(request.param("PairingCode", ""))) {
                        String phoneId = "phone-" + (pairs.size() + 1);
                        pairs.put(phoneId, tvs.getJSONObject(i).getString("TV_ID"));
                        return StubServer.Response.json(new JSONObject().put("status", "success").put("response",
                                new JSONObject().put("Phone_ID", phoneId).put("TV_ID", tvs.getJSONObject(i).getString("TV_ID"))));
                    }
                }
                return StubServer.Response.json(new JSONObject().put("status", "error").put("info", "Wrong pairing code"));
            case "api_checkConnection":
            case "api_pushPairedDeviceCommand":
                return StubServer.Response.json(tv.equals(pairs.get(phone)) ? new JSONObject().put("status", "success")
                        : new JSONObject().put("status", "error").put("info", "Not paired"));
            default:
                return null;
        }
    }
}
