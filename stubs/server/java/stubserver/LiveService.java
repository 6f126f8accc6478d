// Stand-in server: live channels (data/live.json): each channel's stream link with what is on now
// and next (from the schedule's day template at the current time), its live HLS playlist (a
// window of three two-second segments that moves with the clock) and the segments themselves
// (silent MPEG audio made here); the fallback MP3 streams and the statistics pings.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

final class LiveService implements StubServer.Service {

    private static final int SEGMENT_SECONDS = 2, SEGMENTS = 3;
    private final JSONArray channels;
    private final JSONObject stations;
    private final byte[] silence;

    LiveService() throws Exception {
        channels = Data.load("live.json").getJSONArray("channels");
        stations = Data.load("schedule.json").getJSONObject("stations");
        silence = silence(SEGMENT_SECONDS);
    }

    @Override
    public StubServer.Response answer(StubServer.Request request) throws Exception {
        if (request.host.equals("api.broadcaster.example") && request.path.startsWith("/ava/getLiveStream/")) {
            JSONObject channel = channel(request.path.substring("/ava/getLiveStream/".length()));
            if (channel == null) {
                return StubServer.Response.json(new JSONObject().put("error", new JSONObject().put("message", "E_NO_CHANNEL")));
            }
            return StubServer.Response.json(new JSONObject().put("response", stream(channel)));
        }
        if ((request.host.equals("api.broadcaster.example") || request.host.equals("api.elsaza.si"))
                && request.path.startsWith("/stats/log/")) {
            return StubServer.Response.text(200, "text/plain", "ok");
        }
        if (request.host.equals("live.broadcaster.example") && request.path.startsWith("/hls/")) {
            if (request.path.endsWith("/playlist.m3u8")) {
                // a live window of the last segments, moving with the clock
                long first = System.currentTimeMillis() / 1000 / SEGMENT_SECONDS - SEGMENTS;
                StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                        + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
                for (long n = first; n < first + SEGMENTS; n++) m3u8.append("#EXTINF:" + SEGMENT_SECONDS + ".0,\nseg" + n + ".mp3\n");
                return StubServer.Response.text(200, "application/vnd.apple.mpegurl", m3u8.toString());
            }
            if (request.path.matches(".*/seg\\d+\\.mp3")) {
                long n = Long.parseLong(request.path.replaceAll(".*/seg(\\d+)\\.mp3", "$1"));
                return new StubServer.Response(200, "audio/mpeg", segment(n));
            }
        }
        if (request.host.equals("mp3.broadcaster.example") && request.path.endsWith(".mp3")) {
            return new StubServer.Response(200, "audio/mpeg", silence);
        }
        return null;
    }

    private JSONObject channel(String apiId) throws Exception {
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getString("apiId").equals(apiId)) return channels.getJSONObject(i);
        }
        return null;
    }

    private JSONObject stream(JSONObject channel) throws Exception {
        String station = channel.getString("station"), type = channel.getString("mediaType");
        JSONArray files = new JSONArray().put(new JSONObject().put("mediaType", "audio").put("type", "hls")
                .put("streamer", "https://live.broadcaster.example/hls/").put("file", station + "/audio/playlist.m3u8"));
        if (type.equals("video")) files.put(new JSONObject().put("mediaType", "video").put("type", "hls")
                .put("streamer", "https://live.broadcaster.example/hls/").put("file", station + "/playlist.m3u8"));
        JSONArray day = stations.getJSONArray(station);
        int now = onAir(day);
        return new JSONObject().put("id", channel.getString("apiId")).put("mediaType", type).put("mediaFiles", files)
                .put("images", new JSONObject().put("orig", "https://img.media.example/live/" + station + ".jpg"))
                .put("onair", new JSONObject().put("current", show(day.getJSONArray(now)))
                        .put("next", show(day.getJSONArray((now + 1) % day.length()))));
    }

    private static JSONObject show(JSONArray slot) throws Exception {
        return new JSONObject().put("ura", slot.getString(0)).put("vsebina", slot.getString(2))
                .put("broadcast", new JSONObject().put("txreq_synopsis", slot.getString(3)).put("prog_synopsis", slot.getString(3)));
    }

    /** The slot of a 05:00 to 05:00 day template that is on air now. */
    private static int onAir(JSONArray day) throws Exception {
        Calendar c = Calendar.getInstance();
        int minute = (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) + 19 * 60) % (24 * 60);
        for (int i = 0; i < day.length(); i++) {
            String[] hm = day.getJSONArray(i).getString(0).split(":");
            int start = (Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]) + 19 * 60) % (24 * 60);
            if (minute >= start && minute < start + day.getJSONArray(i).getInt(1)) return i;
        }
        return 0;
    }

    /**
     * Segment n of a packed-audio HLS stream: an ID3 tag whose PRIV frame carries the segment's
     * 90 kHz start time, as HLS asks of packed audio, then the audio.
     */
    private byte[] segment(long n) {
        byte[] owner = "com.apple.streaming.transportStreamTimestamp".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        int privSize = owner.length + 1 + 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('I'); out.write('D'); out.write('3'); out.write(4); out.write(0); out.write(0);
        writeSyncSafe(out, 10 + privSize);
        out.write('P'); out.write('R'); out.write('I'); out.write('V');
        writeSyncSafe(out, privSize);
        out.write(0); out.write(0);
        out.write(owner, 0, owner.length);
        out.write(0);
        long pts = (n * SEGMENT_SECONDS * 90000) & 0x1FFFFFFFFL;
        for (int shift = 56; shift >= 0; shift -= 8) out.write((int) (pts >> shift) & 0xFF);
        out.write(silence, 0, silence.length);
        return out.toByteArray();
    }

    private static void writeSyncSafe(ByteArrayOutputStream out, int value) {
        for (int shift = 21; shift >= 0; shift -= 7) out.write((value >> shift) & 0x7F);
    }

    /** Silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz) for the given seconds. */
    static byte[] silence(int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x44;
        for (int i = 0; i < seconds * 44100 / 1152; i++) out.write(frame, 0, frame.length);
        return out.toByteArray();
    }
}
