/*
 * Tests NewsDetailsActivity against StubServer: one test walks an article's parts (text, table,
 * gallery, video tiles, inner links, next and previous), the other covers the comment list.
 * Activities are built from intents carrying news_id, and the open helper waits until the title
 * shows the expected article, so later checks see loaded content. Views are found by walking the
 * view tree, and texts are read through AppRunner.texts. Comment actions are checked both on
 * screen and in StubServer's request log. Posting needs a userSession, which the test gets by
 * logging in through JSONParser against the same server and storing it in the default preferences.
 */
package si.elsaza.rtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import si.elsaza.rtv.util.JSONParser;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewsDetailsTest {

    /**
     * Sets up the activity and fails unless its title reaches the given text, so callers read a
     * loaded article.
     */
    private static NewsDetailsActivity open(Intent intent, String title) throws Exception {
        NewsDetailsActivity activity = Robolectric.buildActivity(NewsDetailsActivity.class, intent).setup().get();
        assertTrue(AppRunner.runUntil(() -> text(activity, R.id.title).equals(title)));
        return activity;
    }

    /**
     * Text of the TextView with the given id in the activity.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first walk returning root and every descendant of the given type, parents before their
     * children.
     */
    private static List<View> views(View root, Class<?> type) {
        List<View> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    @Test
    public void articleShowsItsPartsAndWalksToOtherArticles() throws Exception {
        StubServer.start();
        // news_id picks the article; allNewsIds with currentNewsIndex 0 gives next and previous a
        // list to walk, here from 1001 to 1002 and back.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsDetailsActivity.class)
                .putExtra("news_id", 1001).putExtra("currentNewsIndex", 0)
                .putIntegerArrayListExtra("allNewsIds", new ArrayList<>(Arrays.asList(1001, 1002, 1003)));
        NewsDetailsActivity activity = open(intent, "Vlada sprejela proračun za prihodnje leto");
        assertEquals("Prihodki bodo višji za pet odstotkov", text(activity, R.id.subtitle));
        assertEquals("Ljubljana - STA", text(activity, R.id.source));
        View body = activity.findViewById(R.id.newsData);
        // The list is used as the assert message, so a failure shows every text block found.
        List<String> texts = AppRunner.texts(body, R.id.newsDataText);
        assertTrue(texts.toString(), texts.get(0).startsWith("Poslanci bodo o proračunu glasovali v torek."));

        // the table is shown in a WebView
        boolean table = false;
        for (View web : views(body, WebView.class)) {
            // A WebView that has loaded no data counts as empty text; any one holding the cell is
            // enough.
            String data = shadowOf((WebView) web).getLastLoadData() == null ? "" : shadowOf((WebView) web).getLastLoadData().data;
            table |= data.contains("<td>12,1 mrd</td>");
        }
        assertTrue(table);

        // the gallery pager opens the gallery on the tapped image
        ViewPager pager = activity.findViewById(R.id.pager1);
        // Two images; the click goes to the child whose image carries tag 1, as a pager child's
        // index need not match its item position.
        assertEquals(2, pager.getAdapter().getCount());
        for (int i = 0; i < pager.getChildCount(); i++) {
            View image = pager.getChildAt(i).findViewById(R.id.image);
            if (Integer.valueOf(1).equals(image.getTag())) image.performClick();
        }
        // The tap records a NewsGalleryActivity intent with position 1 and the url list, and the
        // gallery screen built from it selects item 1.
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(1, gallery.getIntExtra("position", -1));
        @SuppressWarnings("unchecked")
        ArrayList<HashMap<String, String>> urls = (ArrayList<HashMap<String, String>>) gallery.getSerializableExtra("urls");
        assertEquals("https://img.media.example/news/1001/side2.jpg", urls.get(1).get("url"));
        NewsGalleryActivity galleryScreen = Robolectric.buildActivity(NewsGalleryActivity.class, gallery).setup().get();
        assertEquals(1, ((android.widget.Gallery) galleryScreen.findViewById(R.id.news_gallery)).getSelectedItemPosition());

        // the YouTube clip plays in YouTubeFragment, the archive tile opens its recording
        assertTrue(AppRunner.runUntil(() -> AppRunner.texts(body, View.NO_ID).contains("YouTube: yt4xK9mQ2aB")));
        // the clip embedded as an iframe is queued after the article's own
        List<String> queued = new ArrayList<>();
        // Every YouTubeFragment in the fragment manager is scanned, so the ids are checked
        // whichever fragment holds them.
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof YouTubeFragment) queued.addAll(Arrays.asList(f.getArguments().getStringArray("video_ids")));
        }
        assertEquals(Arrays.asList("yt4xK9mQ2aB", "ytEmbed7Zq"), queued);
        // The first child of news_details_video_container is the archive tile; its click starts
        // AvaDetailsActivity with the recording id as ava_id.
        View tile = ((ViewGroup) activity.findViewById(R.id.news_details_video_container)).getChildAt(0);
        tile.performClick();
        Intent recording = shadowOf(activity).getNextStartedActivity();
        assertEquals(AvaDetailsActivity.class.getName(), recording.getComponent().getClassName());
        assertEquals(174900002, recording.getIntExtra("ava_id", 0));

        // a link to another article inside the text opens that article
        String link = null;
        for (View view : views(body, TextView.class)) {
            CharSequence t = ((TextView) view).getText();
            if (t instanceof Spanned) {
                // The URLSpans of every TextView are read and only the last one found is kept, so
                // the expected link must be the final span in the body.
                for (URLSpan span : ((Spanned) t).getSpans(0, t.length(), URLSpan.class)) link = span.getURL();
            }
        }
        assertEquals("si.elsaza.rtv://newsid.example/1002", link);
        // The link is opened as an ACTION_VIEW intent with the app's own scheme, and the activity
        // must load article 1002 from it.
        NewsDetailsActivity linked = open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), "Sneg zaprl več gorskih cest");
        // it has no images: no pager and no indicator
        for (int id : new int[] {R.id.pager1, R.id.indicator1, R.id.pager2, R.id.indicator2}) assertFalse(linked.findViewById(id).isShown());

        // next and previous walk the id list
        shadowOf(activity).clickMenuItem(R.id.menu_news_next);
        // Next moves from index 0 to 1002, the same article the link opened; prev below returns to
        // 1001.
        assertTrue(AppRunner.runUntil(() -> text(activity, R.id.title).equals("Sneg zaprl več gorskih cest")));
        shadowOf(activity).clickMenuItem(R.id.menu_news_prev);
        assertTrue(AppRunner.runUntil(() -> text(activity, R.id.title).equals("Vlada sprejela proračun za prihodnje leto")));
    }

    /**
     * Texts of all comment bodies under commentsWrapper, in the order shown.
     */
    private static List<String> comments(android.app.Activity activity) {
        return AppRunner.texts(activity.findViewById(R.id.commentsWrapper), R.id.news_comment_content);
    }

    /** The comment row whose text is given. */
    private static View row(android.app.Activity activity, String content) {
        // Scans only the direct children of commentsWrapper and returns the first row holding the
        // text; a missing comment fails the test.
        ViewGroup list = activity.findViewById(R.id.commentsWrapper);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRunner.texts(list.getChildAt(i), R.id.news_comment_content).contains(content)) return list.getChildAt(i);
        }
        throw new AssertionError("no comment " + content);
    }

    @Test
    public void commentsArePostedRatedReportedAndOrdered() throws Exception {
        StubServer server = StubServer.start();
        android.content.SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // No allNewsIds here, as only the comments are checked.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsDetailsActivity.class).putExtra("news_id", 1001);

        // without a session posting is not offered
        NewsDetailsActivity anonymous = open(intent, "Vlada sprejela proračun za prihodnje leto");
        // The comment load is awaited first, so the hidden post button is checked after loading
        // rather than during it.
        AppRunner.runUntil(() -> anonymous.findViewById(R.id.commentsProgress).getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, anonymous.findViewById(R.id.commentsComment).getVisibility());

        JSONParser parser = new JSONParser(RuntimeEnvironment.getApplication());
        // Logs in through JSONParser against StubServer and stores the returned userSession, so
        // the next activity opens with a session.
        settings.edit().putString("userSession", parser.parseJSONlogin(parser.getLoginJSONfromURL("marko", "geslo123")).get("userSession")).apply();
        NewsDetailsActivity activity = open(intent, "Vlada sprejela proračun za prihodnje leto");
        // (a reload while a page is still on its way would add both pages: wait for the first)
        assertTrue(AppRunner.runUntil(() -> activity.findViewById(R.id.commentsProgress).getVisibility() != View.VISIBLE));
        activity.findViewById(R.id.comments_toggle_button).performClick();
        // The toggle shows the comments and stores commentsToggle as true.
        assertTrue(settings.getBoolean("commentsToggle", false));
        assertTrue(AppRunner.runUntil(() -> comments(activity).size() == 2));
        // Two comments in the default order; the order button below must reverse them and store
        // asc under commentsOrder.
        assertEquals(Arrays.asList("Bomo videli, kako bo v praksi.", "Končno nekaj dobrih novic."), comments(activity));

        // the order button flips the order and keeps it
        activity.findViewById(R.id.comments_sort_button).performClick();
        boolean sorted = AppRunner.runUntil(() -> comments(activity).size() == 2 && comments(activity).get(0).equals("Končno nekaj dobrih novic."));
        assertTrue(comments(activity).toString(), sorted);
        assertEquals("asc", settings.getString("commentsOrder", ""));

        // a star toggles on and off, and the count follows
        TextView stars = row(activity, "Končno nekaj dobrih novic.").findViewById(R.id.news_comment_stars_no);
        assertEquals("3", stars.getText().toString());
        row(activity, "Končno nekaj dobrih novic.").findViewById(R.id.news_comment_stars).performClick();
        // The count rises from 3 to 4 right after the tap, before any request is awaited; the
        // request is then checked for article 1001 and comment 9001.
        assertEquals("4", stars.getText().toString());
        assertTrue(AppRunner.runUntil(() -> server.requests().toString().contains("setCommentRating/1001/9001")));
        row(activity, "Končno nekaj dobrih novic.").findViewById(R.id.news_comment_stars).performClick();
        // A second tap takes the star back and the count returns to 3.
        assertEquals("3", stars.getText().toString());

        // a report is sent with its reason
        row(activity, "Končno nekaj dobrih novic.").findViewById(R.id.news_comment_report).performClick();
        // Idling lets the report dialog appear before it is fetched as the latest AlertDialog.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) report.findViewById(R.id.news_comment_report_spinner)).setSelection(2);
        ((TextView) report.findViewById(R.id.news_comment_report_text)).setText("Sovražno");
        // Reason index 2 and the typed text are sent with the positive button.
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.runUntil(() -> server.requests().toString().contains("reportComment/9001")));
        String reported = "";
        for (String request : server.requests()) if (request.contains("reportComment/9001")) reported = request;
        // The last matching request is checked; only the part of the message before the non-ASCII
        // letter is matched, as the rest may appear encoded.
        assertTrue(reported, reported.contains("log_reason=2") && reported.contains("log_message=Sovra"));

        // a posted comment appears after the reload
        assertEquals(View.VISIBLE, activity.findViewById(R.id.commentsComment).getVisibility());
        // With a session the post button is visible; the dialog's first EditText takes the
        // comment.
        activity.findViewById(R.id.commentsComment).performClick();
        AlertDialog post = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) views(post.getWindow().getDecorView(), EditText.class).get(0)).setText("Se strinjam.");
        post.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new text must appear in the list once the comments are reloaded after posting.
        assertTrue(AppRunner.runUntil(() -> comments(activity).contains("Se strinjam.")));
    }
}
