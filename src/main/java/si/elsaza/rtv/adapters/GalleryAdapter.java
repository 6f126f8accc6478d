/*
 * Supplies image views to a Gallery from a list of maps whose "url" entry points at an image. Each
 * getView creates a fresh 150 by 120 ImageView and returns it empty at once. It also starts an
 * AsyncTask that downloads and decodes the image in the background, then sets the result on that
 * view on the main thread. getItem returns the url string, not the whole map.
 */
package si.elsaza.rtv.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class GalleryAdapter extends BaseAdapter {
    private final String TAG = "GalleryAdapter";
    private Context context;

    ArrayList<HashMap<String, String>> gallery_list = new ArrayList<HashMap<String, String>>();
    int galleryItem;

    public GalleryAdapter(Context context, ArrayList<HashMap<String, String>> arrayList) {
        this.context = context;
        // The empty list built at the field is replaced by the caller's list, which is used by
        // reference.
        gallery_list = arrayList;
    }

    public int getCount() {
        Log.d(TAG, "getCount: " + gallery_list.size());
        return gallery_list.size();
    }

    public Object getItem(int position) {
        Log.d(TAG, "getItem: " + gallery_list.get(position).get("url"));
        return gallery_list.get(position).get("url");
    }

    public long getItemId(int position) {
        Log.d(TAG, "getItemId: " + position);
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent){
        // Every call builds a new ImageView and fetches the image again, off the main thread (no
        // network there). Nothing is cached between binds.
        final ImageView Imageview = new ImageView(context);
        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                // The map for this position is read on the background thread when the task
                // actually runs.
                return loadImageFromURL(gallery_list.get(position));
            }

            @Override
            protected void onPostExecute(Drawable draw) {
                Imageview.setImageDrawable(draw);
            }
        }.execute();

        // Gallery.LayoutParams takes raw pixels, so the size is 150 by 120 px, not dp. FIT_XY
        // stretches the image to that box without keeping its aspect ratio.
        Imageview.setLayoutParams(new Gallery.LayoutParams(150, 120));
        Imageview.setScaleType(ImageView.ScaleType.FIT_XY);


        return Imageview;
    }

    /**
     * The parameter is a single entry's map, even though it shares the field's name. Any failure,
     * such as a malformed URL, a network error or a bad cast, is logged and returns null, so
     * onPostExecute sets no image and the view stays blank.
     */
    private Drawable loadImageFromURL(HashMap<String, String> gallery_list){
        String url = gallery_list.get("url");
        Log.d(TAG, "URL: " + url);
        try{
            URL urlObj = new URL(url);
            // The cast throws ClassCastException if getContent returns something other than a
            // stream; the catch below turns that into null. Try-with-resources closes the stream
            // on both success and failure.
            try (InputStream is = (InputStream) urlObj.getContent()) {
                Drawable d = Drawable.createFromStream(is, "src");
                return d;
            }
        }catch(Exception e){
            Log.e(TAG, "Exception: " + e.getMessage());
            return null;
        }
    }
}
