// Stand-in server: reads the data files of stubs/server/data.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class Data {

    static String text(String name) throws Exception {
        return new String(Files.readAllBytes(new File("stubs/server/data", name).toPath()), StandardCharsets.UTF_8);
    }

    static JSONObject load(String name) throws Exception {
        return new JSONObject(text(name));
    }

    /** The page of the given size and number (from 0) of a list. */
    static JSONArray page(JSONArray all, int size, int number) {
        JSONArray page = new JSONArray();
        for (int i = size * number; i >= 0 && i < all.length() && i < size * (number + 1); i++) {
            page.put(all.opt(i));
        }
        return page;
    }
}
