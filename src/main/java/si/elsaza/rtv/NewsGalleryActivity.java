/*
 * Sets up a toolbar whose arrow closes the screen, reads the image list and start position from
 * the extras, and fills a Gallery through a GalleryAdapter. Missing extras fall back to an empty
 * list and position 0.
 */
package si.elsaza.rtv;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Gallery;

import java.util.ArrayList;
import java.util.HashMap;

import si.elsaza.rtv.adapters.GalleryAdapter;

/**
 * Shows an article's images. Extras: "urls", the whole image list (maps with "url"), and
 * "position", the tapped image, which is selected first.
 */
public class NewsGalleryActivity extends AppCompatActivity {

    private String TAG = "NewsGalleryActivity";
    Toolbar toolbar;
    Gallery gallery;

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        if(Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.news_gallery_activity);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }catch (Exception e) {
            Log.e(TAG, "getSupportActionBar() is null");
        }
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Bundle extras = getIntent().getExtras();
        // Starts as an empty list so the adapter always gets a list, even when no extras or no
        // "urls" came.
        ArrayList<HashMap<String, String>> urls = new ArrayList<HashMap<String, String>>();
        int position = 0;
        if(extras != null) {
            // Checked for null before the unchecked cast. Only the outer type is cast; the element
            // maps are not checked here.
            if(extras.getSerializable("urls") != null) {
                urls = (ArrayList<HashMap<String, String>>) extras.getSerializable("urls");
            }
            // Position 0, the first image, when the key is absent.
            position = extras.getInt("position", 0);
        }

        gallery = (Gallery)findViewById(R.id.news_gallery);
        gallery.setAdapter(new GalleryAdapter(this, urls));
        // For example, position 2 in a list of five images selects the third one.
        gallery.setSelection(position);
    }
}
