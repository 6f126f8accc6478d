/*
 * Sets up the toolbar, builds a NewsDetailsFragment and takes its arguments either from a link's
 * path or from the intent extras, then adds it to the container. Both the toolbar arrow and the
 * system Back button are passed to the fragment's onBackPressed instead of the activity's default
 * handling.
 */
package si.elsaza.rtv;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

import si.elsaza.rtv.util.Numbers;

/**
 * Hosts NewsDetailsFragment. Opened by an explicit intent whose extras (news_id, allNewsIds,
 * currentNewsIndex) become the fragment's arguments, or by an article link
 * si.elsaza.rtv://newsid.example/{id} written inside another article.
 */
public class NewsDetailsActivity extends AppCompatActivity {

    private String TAG = "NewsDetailsActivity";
    Toolbar toolbar;
    NewsDetailsFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.news_details_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception e) {
            Log.e(TAG, "getSupportActionBar() is null");
        }
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onBackPressed so that the arrow and the system Back key behave
                // the same.
                onBackPressed();
            }
        });

        fragment = new NewsDetailsFragment();

        Uri data = getIntent().getData();
        if (data != null) {
            // the article id is the link's last path segment; anything else opens no article
            Bundle args = new Bundle();
            List<String> segments = data.getPathSegments();
            // For a path news/123 the segments are [news, 123] and news_id becomes 123. For
            // news/abc, or an empty path, the Bundle stays empty.
            if (segments.size() > 0 && Numbers.isInteger(segments.get(segments.size() - 1))) {
                args.putInt("news_id", Integer.parseInt(segments.get(segments.size() - 1)));
            }
            // A link always gives the fragment a Bundle, possibly without news_id.
            fragment.setArguments(args);
        } else {
            // An intent without extras leaves the fragment with null arguments.
            fragment.setArguments(getIntent().getExtras());
        }
        getFragmentManager().beginTransaction().add(R.id.news_details_activity_container, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        // The activity's default Back handling is not run here; what happens next depends only on
        // the fragment's onBackPressed.
        fragment.onBackPressed();
    }
}
