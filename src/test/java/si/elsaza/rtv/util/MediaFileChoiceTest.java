/*
 * Feeds JSONParser.parseJSONavaDetails a minimal response in which only the mediaFiles array
 * changes, and checks which entry becomes the playable file. The MP4 with the lowest bitrate wins
 * wherever it stands. Without any MP4, the first MP3 or M4V entry is used. Its URLs are built
 * either from its streamers or from a fixed archive host.
 */
package si.elsaza.rtv.util;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import si.elsaza.rtv.objects.AvaDetails;

@RunWith(RobolectricTestRunner.class)
public class MediaFileChoiceTest {

    /**
     * Every case gets the same show fields, so any difference in the result comes from mediaFiles
     * alone.
     */
    private static AvaDetails parse(String mediaFiles) throws Exception {
        JSONObject json = new JSONObject("{\"response\": {\"id\": 1, \"showName\": \"S\", \"title\": \"T\", \"showId\": 2,"
                + " \"showTypeId\": 34, \"mediaType\": \"video\", \"images\": {}, \"mediaFiles\": " + mediaFiles + "}}");
        return new JSONParser(RuntimeEnvironment.getApplication()).parseJSONavaDetails(json);
    }

    @Test
    public void lowestMp4FirstThenTheFirstMp3OrM4v() throws Exception {
        String streamers = "\"streamers\": {\"hls\": \"https://h\", \"http\": \"https://p\"}";
        AvaDetails mp4 = parse("[{\"mediaType\": \"MP3\", \"filename\": \"a.mp3\"},"
                + "{\"mediaType\": \"MP4\", \"bitrate\": 900, \"filename\": \"hi.mp4\", " + streamers + "},"
                + "{\"mediaType\": \"MP4\", \"bitrate\": 300, \"filename\": \"lo.mp4\", " + streamers + "}]");
        // The primary URL joins the hls streamer, _definst_, the filename and playlist.m3u8, and
        // the fallback joins the http streamer and the filename. The 300 bitrate entry wins over
        // 900 even though it comes last.
        assertEquals("https://h/_definst_/lo.mp4/playlist.m3u8", mp4.getAVfilename());
        assertEquals("https://p/lo.mp4", mp4.getAVfilenameFallback());

        // without MP4 the first MP3 or M4V entry is taken
        AvaDetails mp3 = parse("[{\"mediaType\": \"MP3\", \"filename\": \"a.mp3\", \"streamers\": {\"http\": \"https://m\"}},"
                + "{\"mediaType\": \"M4V\", \"filename\": \"v.m4v\", \"streamer\": \"x\"}]");
        assertEquals("MP3", mp3.getAVmediaType());
        assertEquals("https://m/a.mp3", mp3.getAVfilename());
        // For the MP3 the fallback ignores its streamer and uses the fixed archive3 path.
        assertEquals("https://videoweb.media.example/archive3/a.mp3", mp3.getAVfilenameFallback());

        AvaDetails m4v = parse("[{\"mediaType\": \"M4V\", \"filename\": \"v.m4v\", \"streamer\": \"rtmp://ig\"}]");
        // An M4V with only a streamer string, not a streamers object, is served from the archive
        // path instead.
        assertEquals("https://videoweb.media.example/archive/v.m4v", m4v.getAVfilename());
    }
}
