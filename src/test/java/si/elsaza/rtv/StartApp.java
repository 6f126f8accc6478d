/*
 * Runs the app once and prints what it shows instead of asserting anything. The JUnit test builds
 * NavigationDrawer and pumps the main looper for a while. It then dumps the toolbar, whether the
 * splash dialog shows, the drawer's entries and the news container's texts. main runs the test
 * through JUnitCore and turns the result into an exit code.
 */
package si.elsaza.rtv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Starts the app: the stand-in server, then NavigationDrawer as the launcher starts it; lets the
 * looper and the background loads run, then prints what the screen shows.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        // The exit code is 0 when the test passed and 1 otherwise.
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StubServer.start();
        NavigationDrawer activity = Robolectric.buildActivity(NavigationDrawer.class).setup().get();
        // Forty rounds of idle plus a 100 ms sleep give background loads about four seconds to
        // post their results, which the next idle then runs on the main looper.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("== Toolbar: " + texts(activity.findViewById(R.id.toolbar)));
        System.out.println("== Splash showing: " + (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        // getGroupView with no convert view and no parent builds a fresh header per group, and the
        // headers' texts are joined with " | ".
        ExpandableListAdapter drawer = ((ExpandableListView) activity.findViewById(R.id.navigationmenu)).getExpandableListAdapter();
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < drawer.getGroupCount(); i++) {
            entries.append(i == 0 ? "" : " | ").append(texts(drawer.getGroupView(i, false, null, null)).trim());
        }
        System.out.println("== Drawer: " + entries);
        System.out.println("== Screen:");
        // Each line of the news container's text is printed, indented.
        for (String text : texts(activity.findViewById(R.id.news_container)).split("\n")) {
            System.out.println("   " + text);
        }
    }

    /** The texts of the visible text views under a view, one a line. */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // A null or not-visible view yields nothing, which also hides its whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        // Children are visited in order, depth first.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
