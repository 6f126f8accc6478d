/*
 * Shows horoscope text on two swipeable pages, a zodiac page and a Chinese page, both fed by one
 * download that fills a static map they share. The outer fragment builds the pager and its tabs.
 * On resume it starts a background task when the map is null or the stored fetch timestamp is too
 * old. That task parses four named sections, stores the map in the static field and rewrites the
 * timestamp in the default shared preferences. Each page listens for that preference change while
 * resumed and then redraws from the map or shows an error; tapping a sign stores its index in the
 * same preferences and redraws at once.
 */
package si.elsaza.rtv.horoscope;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.graphics.LightingColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;

import si.elsaza.rtv.R;
import si.elsaza.rtv.util.JSONParser;
import si.elsaza.rtv.util.TimeHelper;

/**
 * Hosts the two horoscope pages and owns the download; the static map it fills is read directly by
 * the nested page fragments, which get no data through arguments or callbacks.
 */
public class HoroscopeFragment extends Fragment {
    private String TAG = "HoroscopeFragment";
    View myFragmentView;
    /**
     * Shared by every instance and by both pages. It is null until a fetch completes, and null
     * again after a failed fetch; otherwise it holds the four parsed sections keyed by section
     * name.
     */
    static HashMap<String, Horoscope> horoscopeData;

    /**
     * Most recent fetch task, kept so onDestroyView can cancel it if it is still pending or
     * running.
     */
    getHoroscopeTask horoscopeTask;
    SwipeRefreshLayout swipeLayout;
    JSONParser parser;
    Toolbar toolbar;
    SharedPreferences settings;

    /**
     * Preference key for the time of the last completed fetch. The pages watch this key to learn
     * that new data has arrived, and onResume compares it with the current time to decide whether
     * to fetch again.
     */
    static final String horoscopeDate = "HoroscopeActivity_date";

    /**
     * The {@link android.support.v4.view.PagerAdapter} that provides
     * fragments for each of the sections, based on
     * {@link android.support.v13.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // This is the same default preferences file the pages open, so the timestamp written here
        // reaches their change listeners.
        this.settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        this.parser = new JSONParser(this.getActivity());
        // Clears the static field, which may still hold data from an earlier instance, so the
        // first onResume of this instance always fetches.
        this.horoscopeData = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the framework adds the returned view to the container
        // itself.
        myFragmentView = inflater.inflate(R.layout.horoscope_fragment, container, false);

        // Create the adapter that will return a fragment for each of the two
        // sections of the screen.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        // The toolbar belongs to the hosting activity, not to this fragment's layout, so it is
        // looked up there and may be absent, in which case no navigation listener is set.
        this.toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if(this.toolbar != null) {
            this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The activity is read when the click happens, since the fragment may be
                    // detached by then; a null activity or a missing drawer makes the click do
                    // nothing.
                    Activity activity = getActivity();
                    if(activity != null) {
                        DrawerLayout mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
                        if(mDrawerLayout != null) {
                            mDrawerLayout.openDrawer(Gravity.START);
                        }
                    }
                }
            });
        }

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) myFragmentView.findViewById(R.id.horoscope_container);
        // The adapter must be set before the TabLayout is linked, so the tabs are created from its
        // two pages.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) myFragmentView.findViewById(R.id.tabs);
        // Creates one tab per adapter page; because getPageTitle returns null, the tabs carry no
        // text until the custom views below are attached.
        tabLayout.setupWithViewPager(mViewPager);
        // Tab index matches page position: index 1 gets the Chinese label and image, every other
        // index the zodiac ones. This mirrors how each page picks its sign row from its section
        // number.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // Inflated with no parent because setCustomView attaches the cell to the tab.
            LinearLayout tabCell = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.horoscope_tab_layout, null);
            TextView tabTextview = (TextView) tabCell.findViewById(R.id.tab_textView);
            ImageView tabImageview = (ImageView) tabCell.findViewById(R.id.tab_imageView);
            if(i == 1) {
                tabImageview.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoskop_kitajski));
                tabTextview.setText("Kitajski");
            } else {
                tabImageview.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoskop_zodiak));
                tabTextview.setText("Zodiak");
            }

            // getTabAt cannot return null here because i stays below getTabCount.
            tabLayout.getTabAt(i).setCustomView(tabCell);
        }

        return myFragmentView;
    }

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Built with the child fragment manager from onCreateView, so the pages' lifecycle follows
         * this fragment.
         */
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The position becomes the section number stored in the page's arguments: 0 for zodiac, 1
         * for Chinese.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return HoroscopeInlineFragment.newInstance(position);
        }

        /**
         * Must stay in step with the section checks in HoroscopeInlineFragment, which draw content
         * only for sections 0 and 1.
         */
        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        /**
         * Tab labels come from the custom tab views set in onCreateView instead.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    /**
     * A fragment showing the zodiac (section 0) or the Chinese (section 1) horoscope.
     */
    public static class HoroscopeInlineFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        static final String TAG = "HoroscopeInlineFragment";
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Preference keys for the selected zodiac and Chinese sign indices. Each page reads both
         * keys, and the click handlers write values from 0 to 11.
         */
        static final String horoscopeSignZstr = "horoscopeSignZstr";
        static final String horoscopeSignKstr = "horoscopeSignKstr";
        /**
         * Selected sign indices, loaded in onCreate with 0 as the default, so the first sign of
         * each set is shown until the user picks another.
         */
        int horoscopeSignK = 0;
        int horoscopeSignZ = 0;
        /**
         * Stays -1 when no section argument was passed. With -1 the zodiac sign row is shown,
         * setColorFilter takes its Chinese branch, and showHoroscope fills no card.
         */
        int section = -1;

        View myFragmentView;

        SwipeRefreshLayout swipeLayout;
        SharedPreferences settings;

        /**ZODIAK buttons**/
        ImageView horoscope_sign1_btn;
        /**
         * All twelve are looked up in onCreateView whatever the section; zodiac index 0 maps to
         * button 1 and index 11 to button 12.
         */
        ImageView horoscope_sign2_btn;
        ImageView horoscope_sign3_btn;
        ImageView horoscope_sign4_btn;
        ImageView horoscope_sign5_btn;
        ImageView horoscope_sign6_btn;
        ImageView horoscope_sign7_btn;
        ImageView horoscope_sign8_btn;
        ImageView horoscope_sign9_btn;
        ImageView horoscope_sign10_btn;
        ImageView horoscope_sign11_btn;
        ImageView horoscope_sign12_btn;


        /**KITAJSKI buttons**/
        ImageView horoscope_ch_sign1_btn;
        /**
         * The Chinese sign index maps to these in the same order, index 0 to button 1 through
         * index 11 to button 12.
         */
        ImageView horoscope_ch_sign2_btn;
        ImageView horoscope_ch_sign3_btn;
        ImageView horoscope_ch_sign4_btn;
        ImageView horoscope_ch_sign5_btn;
        ImageView horoscope_ch_sign6_btn;
        ImageView horoscope_ch_sign7_btn;
        ImageView horoscope_ch_sign8_btn;
        ImageView horoscope_ch_sign9_btn;
        ImageView horoscope_ch_sign10_btn;
        ImageView horoscope_ch_sign11_btn;
        ImageView horoscope_ch_sign12_btn;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static Fragment newInstance(int sectionNumber) {

            Log.d("HoroscopeInlineFragment", "newInstance no: " + sectionNumber);

            // The section number travels in the arguments bundle, which the framework keeps when
            // it recreates the fragment, so onCreate can read it back without a constructor
            // argument.
            Fragment fragment = new HoroscopeInlineFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The default preferences file is opened here because the sign indices are read a few
            // lines below, before any view exists.
            this.settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Arguments are null only if the fragment was created without newInstance; the section
            // then stays -1.
            Bundle bundle = getArguments();
            if(bundle != null) {
                if(bundle.containsKey(ARG_SECTION_NUMBER)) {
                    this.section = bundle.getInt(ARG_SECTION_NUMBER);
                }
            }

            // Read before the view exists, so onCreateView can highlight and draw the saved sign
            // at once.
            this.horoscopeSignZ = this.settings.getInt(this.horoscopeSignZstr, 0);
            this.horoscopeSignK = this.settings.getInt(this.horoscopeSignKstr, 0);

            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // One layout serves both sections; the section number decides which sign row becomes
            // visible and which cards showHoroscope fills or hides.
            myFragmentView = inflater.inflate(R.layout.horoscope_fragment_inline, container, false);

            LinearLayout buttons_layout;


            // Any section other than 1, including -1, gets the zodiac sign row.
            if(this.section == 1) {
                buttons_layout = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_signs_kitajski);
                buttons_layout.setVisibility(View.VISIBLE);
            } else {
                buttons_layout = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_signs_zodiak);
                buttons_layout.setVisibility(View.VISIBLE);
            }

            // Both sign sets are looked up whatever the section, because setColorFilter and the
            // click handlers refer to the fields of both.
            this.horoscope_sign1_btn = (ImageView) myFragmentView.findViewById(R.id.horoscope_sign1_iw);
            this.horoscope_sign2_btn = (ImageView) myFragmentView.findViewById(R.id.horoscope_sign2_iw);
            this.horoscope_sign3_btn = (ImageView) myFragmentView.findViewById(R.id.horoscope_sign3_iw);
            this.horoscope_sign4_btn = (ImageView) myFragmentView.findViewById(R.id.horoscope_sign4_iw);
            this.horoscope_sign5_btn = (ImageView) myFragmentView.findViewById(R.id.horoscope_sign5_iw);
            this.horoscope_sign6_btn = (ImageView) myFragmentView.findViewById(R.id.horoscope_sign6_iw);
            this.horoscope_sign7_btn = (ImageView) myFragmentView.findViewById(R.id.horoscope_sign7_iw);
            this.horoscope_sign8_btn = (ImageView) myFragmentView.findViewById(R.id.horoscope_sign8_iw);
            this.horoscope_sign9_btn = (ImageView) myFragmentView.findViewById(R.id.horoscope_sign9_iw);
            this.horoscope_sign10_btn = (ImageView) myFragmentView.findViewById(R.id.horoscope_sign10_iw);
            this.horoscope_sign11_btn = (ImageView) myFragmentView.findViewById(R.id.horoscope_sign11_iw);
            this.horoscope_sign12_btn = (ImageView) myFragmentView.findViewById(R.id.horoscope_sign12_iw);

            this.horoscope_ch_sign1_btn = (ImageView) myFragmentView.findViewById(R.id.horoscope_ch_sign1_iw);
            this.horoscope_ch_sign2_btn = (ImageView) myFragmentView.findViewById(R.id.horoscope_ch_sign2_iw);
            this.horoscope_ch_sign3_btn = (ImageView) myFragmentView.findViewById(R.id.horoscope_ch_sign3_iw);
            this.horoscope_ch_sign4_btn = (ImageView) myFragmentView.findViewById(R.id.horoscope_ch_sign4_iw);
            this.horoscope_ch_sign5_btn = (ImageView) myFragmentView.findViewById(R.id.horoscope_ch_sign5_iw);
            this.horoscope_ch_sign6_btn = (ImageView) myFragmentView.findViewById(R.id.horoscope_ch_sign6_iw);
            this.horoscope_ch_sign7_btn = (ImageView) myFragmentView.findViewById(R.id.horoscope_ch_sign7_iw);
            this.horoscope_ch_sign8_btn = (ImageView) myFragmentView.findViewById(R.id.horoscope_ch_sign8_iw);
            this.horoscope_ch_sign9_btn = (ImageView) myFragmentView.findViewById(R.id.horoscope_ch_sign9_iw);
            this.horoscope_ch_sign10_btn = (ImageView) myFragmentView.findViewById(R.id.horoscope_ch_sign10_iw);
            this.horoscope_ch_sign11_btn = (ImageView) myFragmentView.findViewById(R.id.horoscope_ch_sign11_iw);
            this.horoscope_ch_sign12_btn = (ImageView) myFragmentView.findViewById(R.id.horoscope_ch_sign12_iw);

            // The listeners and the highlight need the button fields just looked up, so both calls
            // must come after those lookups.
            this.setOnClickListeners();
            this.setColorFilter();

            // Here the swipe layout serves as a loading spinner; showHoroscope and showError are
            // what switch it off.
            this.swipeLayout = (SwipeRefreshLayout) myFragmentView.findViewById(R.id.swipe_container);
            this.swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                }
            });
            this.swipeLayout.setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_green_dark,
                    android.R.color.holo_orange_dark, android.R.color.holo_red_dark);
            // The spinner stays on until showHoroscope or showError turns it off. Data already
            // there (the view is made again with no fetch) is drawn at once.
            this.swipeLayout.setRefreshing(true);
            // Returns early, leaving the spinner running, when the static map is not yet complete;
            // the later timestamp change then triggers update.
            showHoroscope();

            return myFragmentView;
        }

        @Override
        public void onDestroyView() {
            Log.d("HoroscopeInlineFragment", "onDestroy");
            super.onDestroyView();
        }

        /**
         * Wires each of the 24 sign containers to a handler that stores its index, re-tints the
         * buttons and redraws. The zodiac containers write 0 to 11 under horoscopeSignZstr and the
         * Chinese ones under horoscopeSignKstr, on either page.
         */
        private void setOnClickListeners() {
            // The click target is the LinearLayout around each sign, not the ImageView held in the
            // matching field.
            LinearLayout horoscope_sign1 = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_sign1);
            horoscope_sign1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Example: tapping the third zodiac sign sets index 2, which setColorFilter
                    // maps to horoscope_sign3_btn and showHoroscope maps to drawable horoscope_3
                    // and the third sign entry.
                    horoscopeSignZ = 0;
                    // commit writes synchronously. The key differs from horoscopeDate, so
                    // onSharedPreferenceChanged ignores this write and the redraw happens directly
                    // below instead.
                    settings.edit().putInt(horoscopeSignZstr, horoscopeSignZ).commit();
                    // Re-tinting before the redraw keeps the highlighted button and the card in
                    // step.
                    setColorFilter();
                    // Redraws from the map already downloaded; no fetch is started, and nothing is
                    // drawn while the map is incomplete.
                    showHoroscope();
                }
            });
            LinearLayout horoscope_sign2 = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_sign2);
            horoscope_sign2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    horoscopeSignZ = 1;
                    settings.edit().putInt(horoscopeSignZstr, horoscopeSignZ).commit();
                    setColorFilter();
                    showHoroscope();
                }
            });
            LinearLayout horoscope_sign3 = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_sign3);
            horoscope_sign3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    horoscopeSignZ = 2;
                    settings.edit().putInt(horoscopeSignZstr, horoscopeSignZ).commit();
                    setColorFilter();
                    showHoroscope();
                }
            });
            LinearLayout horoscope_sign4 = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_sign4);
            horoscope_sign4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    horoscopeSignZ = 3;
                    settings.edit().putInt(horoscopeSignZstr, horoscopeSignZ).commit();
                    setColorFilter();
                    showHoroscope();
                }
            });
            LinearLayout horoscope_sign5 = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_sign5);
            horoscope_sign5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    horoscopeSignZ = 4;
                    settings.edit().putInt(horoscopeSignZstr, horoscopeSignZ).commit();
                    setColorFilter();
                    showHoroscope();
                }
            });
            LinearLayout horoscope_sign6 = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_sign6);
            horoscope_sign6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    horoscopeSignZ = 5;
                    settings.edit().putInt(horoscopeSignZstr, horoscopeSignZ).commit();
                    setColorFilter();
                    showHoroscope();
                }
            });
            LinearLayout horoscope_sign7 = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_sign7);
            horoscope_sign7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    horoscopeSignZ = 6;
                    settings.edit().putInt(horoscopeSignZstr, horoscopeSignZ).commit();
                    setColorFilter();
                    showHoroscope();
                }
            });
            LinearLayout horoscope_sign8 = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_sign8);
            horoscope_sign8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    horoscopeSignZ = 7;
                    settings.edit().putInt(horoscopeSignZstr, horoscopeSignZ).commit();
                    setColorFilter();
                    showHoroscope();
                }
            });
            LinearLayout horoscope_sign9 = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_sign9);
            horoscope_sign9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    horoscopeSignZ = 8;
                    settings.edit().putInt(horoscopeSignZstr, horoscopeSignZ).commit();
                    setColorFilter();
                    showHoroscope();
                }
            });
            LinearLayout horoscope_sign10 = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_sign10);
            horoscope_sign10.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    horoscopeSignZ = 9;
                    settings.edit().putInt(horoscopeSignZstr, horoscopeSignZ).commit();
                    setColorFilter();
                    showHoroscope();
                }
            });
            LinearLayout horoscope_sign11 = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_sign11);
            horoscope_sign11.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    horoscopeSignZ = 10;
                    settings.edit().putInt(horoscopeSignZstr, horoscopeSignZ).commit();
                    setColorFilter();
                    showHoroscope();
                }
            });
            LinearLayout horoscope_sign12 = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_sign12);
            horoscope_sign12.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    horoscopeSignZ = 11;
                    settings.edit().putInt(horoscopeSignZstr, horoscopeSignZ).commit();
                    setColorFilter();
                    showHoroscope();
                }
            });

            // The Chinese containers follow the same pattern, storing 0 to 11 under
            // horoscopeSignKstr and leaving the zodiac index untouched.
            LinearLayout horoscope_ch_sign1 = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_ch_sign1);
            horoscope_ch_sign1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    horoscopeSignK = 0;
                    settings.edit().putInt(horoscopeSignKstr, horoscopeSignK).commit();
                    setColorFilter();
                    showHoroscope();
                }
            });
            LinearLayout horoscope_ch_sign2 = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_ch_sign2);
            horoscope_ch_sign2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    horoscopeSignK = 1;
                    settings.edit().putInt(horoscopeSignKstr, horoscopeSignK).commit();
                    setColorFilter();
                    showHoroscope();
                }
            });
            LinearLayout horoscope_ch_sign3 = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_ch_sign3);
            horoscope_ch_sign3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    horoscopeSignK = 2;
                    settings.edit().putInt(horoscopeSignKstr, horoscopeSignK).commit();
                    setColorFilter();
                    showHoroscope();
                }
            });
            LinearLayout horoscope_ch_sign4 = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_ch_sign4);
            horoscope_ch_sign4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    horoscopeSignK = 3;
                    settings.edit().putInt(horoscopeSignKstr, horoscopeSignK).commit();
                    setColorFilter();
                    showHoroscope();
                }
            });
            LinearLayout horoscope_ch_sign5 = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_ch_sign5);
            horoscope_ch_sign5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    horoscopeSignK = 4;
                    settings.edit().putInt(horoscopeSignKstr, horoscopeSignK).commit();
                    setColorFilter();
                    showHoroscope();
                }
            });
            LinearLayout horoscope_ch_sign6 = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_ch_sign6);
            horoscope_ch_sign6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    horoscopeSignK = 5;
                    settings.edit().putInt(horoscopeSignKstr, horoscopeSignK).commit();
                    setColorFilter();
                    showHoroscope();
                }
            });
            LinearLayout horoscope_ch_sign7 = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_ch_sign7);
            horoscope_ch_sign7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    horoscopeSignK = 6;
                    settings.edit().putInt(horoscopeSignKstr, horoscopeSignK).commit();
                    setColorFilter();
                    showHoroscope();
                }
            });
            LinearLayout horoscope_ch_sign8 = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_ch_sign8);
            horoscope_ch_sign8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    horoscopeSignK = 7;
                    settings.edit().putInt(horoscopeSignKstr, horoscopeSignK).commit();
                    setColorFilter();
                    showHoroscope();
                }
            });
            LinearLayout horoscope_ch_sign9 = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_ch_sign9);
            horoscope_ch_sign9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    horoscopeSignK = 8;
                    settings.edit().putInt(horoscopeSignKstr, horoscopeSignK).commit();
                    setColorFilter();
                    showHoroscope();
                }
            });
            LinearLayout horoscope_ch_sign10 = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_ch_sign10);
            horoscope_ch_sign10.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    horoscopeSignK = 9;
                    settings.edit().putInt(horoscopeSignKstr, horoscopeSignK).commit();
                    setColorFilter();
                    showHoroscope();
                }
            });
            LinearLayout horoscope_ch_sign11 = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_ch_sign11);
            horoscope_ch_sign11.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    horoscopeSignK = 10;
                    settings.edit().putInt(horoscopeSignKstr, horoscopeSignK).commit();
                    setColorFilter();
                    showHoroscope();
                }
            });
            LinearLayout horoscope_ch_sign12 = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_ch_sign12);
            horoscope_ch_sign12.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    horoscopeSignK = 11;
                    settings.edit().putInt(horoscopeSignKstr, horoscopeSignK).commit();
                    setColorFilter();
                    showHoroscope();
                }
            });
        }

        /**
         * Highlights only the selected sign of the current section: every button in that set loses
         * its filter, then one button gets the lighting filter. Clearing first is what removes the
         * highlight from the sign chosen before.
         */
        private void setColorFilter() {

            // Section 0 handles the zodiac set; every other value, including -1, handles the
            // Chinese set.
            if(this.section == 0) { // ZODIAK
                this.horoscope_sign1_btn.clearColorFilter();
                this.horoscope_sign2_btn.clearColorFilter();
                this.horoscope_sign3_btn.clearColorFilter();
                this.horoscope_sign4_btn.clearColorFilter();
                this.horoscope_sign5_btn.clearColorFilter();
                this.horoscope_sign6_btn.clearColorFilter();
                this.horoscope_sign7_btn.clearColorFilter();
                this.horoscope_sign8_btn.clearColorFilter();
                this.horoscope_sign9_btn.clearColorFilter();
                this.horoscope_sign10_btn.clearColorFilter();
                this.horoscope_sign11_btn.clearColorFilter();
                this.horoscope_sign12_btn.clearColorFilter();

                // Starting from the first button means an index outside 0 to 11 highlights sign 1
                // rather than leaving zodiakImg null.
                ImageView zodiakImg = this.horoscope_sign1_btn;
                switch(this.horoscopeSignZ){
                    case 0:
                        zodiakImg = this.horoscope_sign1_btn;
                        break;
                    case 1:
                        zodiakImg = this.horoscope_sign2_btn;
                        break;
                    case 2:
                        zodiakImg = this.horoscope_sign3_btn;
                        break;
                    case 3:
                        zodiakImg = this.horoscope_sign4_btn;
                        break;
                    case 4:
                        zodiakImg = this.horoscope_sign5_btn;
                        break;
                    case 5:
                        zodiakImg = this.horoscope_sign6_btn;
                        break;
                    case 6:
                        zodiakImg = this.horoscope_sign7_btn;
                        break;
                    case 7:
                        zodiakImg = this.horoscope_sign8_btn;
                        break;
                    case 8:
                        zodiakImg = this.horoscope_sign9_btn;
                        break;
                    case 9:
                        zodiakImg = this.horoscope_sign10_btn;
                        break;
                    case 10:
                        zodiakImg = this.horoscope_sign11_btn;
                        break;
                    case 11:
                        zodiakImg = this.horoscope_sign12_btn;
                        break;
                }
                // LightingColorFilter multiplies each colour channel by the matching channel of
                // its first argument and adds 0, tinting the image with that colour.
                zodiakImg.setColorFilter(new LightingColorFilter(0xFF3B69AA, 0));
            }
            else { // KITAJSKI

                this.horoscope_ch_sign1_btn.clearColorFilter();
                this.horoscope_ch_sign2_btn.clearColorFilter();
                this.horoscope_ch_sign3_btn.clearColorFilter();
                this.horoscope_ch_sign4_btn.clearColorFilter();
                this.horoscope_ch_sign5_btn.clearColorFilter();
                this.horoscope_ch_sign6_btn.clearColorFilter();
                this.horoscope_ch_sign7_btn.clearColorFilter();
                this.horoscope_ch_sign8_btn.clearColorFilter();
                this.horoscope_ch_sign9_btn.clearColorFilter();
                this.horoscope_ch_sign10_btn.clearColorFilter();
                this.horoscope_ch_sign11_btn.clearColorFilter();
                this.horoscope_ch_sign12_btn.clearColorFilter();

                // Same fallback to the first button as the zodiac branch, for indices outside 0 to
                // 11.
                ImageView kitajskiImg = this.horoscope_ch_sign1_btn;
                switch(this.horoscopeSignK){
                    case 0:
                        kitajskiImg = this.horoscope_ch_sign1_btn;
                        break;
                    case 1:
                        kitajskiImg = this.horoscope_ch_sign2_btn;
                        break;
                    case 2:
                        kitajskiImg = this.horoscope_ch_sign3_btn;
                        break;
                    case 3:
                        kitajskiImg = this.horoscope_ch_sign4_btn;
                        break;
                    case 4:
                        kitajskiImg = this.horoscope_ch_sign5_btn;
                        break;
                    case 5:
                        kitajskiImg = this.horoscope_ch_sign6_btn;
                        break;
                    case 6:
                        kitajskiImg = this.horoscope_ch_sign7_btn;
                        break;
                    case 7:
                        kitajskiImg = this.horoscope_ch_sign8_btn;
                        break;
                    case 8:
                        kitajskiImg = this.horoscope_ch_sign9_btn;
                        break;
                    case 9:
                        kitajskiImg = this.horoscope_ch_sign10_btn;
                        break;
                    case 10:
                        kitajskiImg = this.horoscope_ch_sign11_btn;
                        break;
                    case 11:
                        kitajskiImg = this.horoscope_ch_sign12_btn;
                        break;
                }
                // The same tint showHoroscope applies to the large card image, so the button and
                // the card match.
                kitajskiImg.setColorFilter(new LightingColorFilter(0xFF3B69AA, 0));
            }
        }

        @Override
        public void onResume() {
            // Registered only between onResume and onPause; a timestamp written outside that
            // window reaches this page only through the showHoroscope call in onCreateView.
            settings.registerOnSharedPreferenceChangeListener(this);
            super.onResume();
        }
        @Override
        public void onPause() {
            // Unregistering pairs with the registration in onResume, so the preferences do not
            // call back into a paused page.
            settings.unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        /**
         * Replaces the content area with an error panel showing the given title and button text,
         * and stops the spinner; showHoroscope reverses both visibility changes once complete data
         * arrives.
         */
        private void showError(String title, String btnHint) {
            swipeLayout.setRefreshing(false);
            Log.d(TAG, "showError");
            // Hiding the main content leaves the error panel as the only visible part of the page.
            LinearLayout mainContent = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_main_content);
            mainContent.setVisibility(View.GONE);

            TextView errorTitle = (TextView) myFragmentView.findViewById(R.id.horoscope_error_title);
            errorTitle.setText(title);
            Button refreshBtn = (Button) myFragmentView.findViewById(R.id.horoscope_error_button);
            refreshBtn.setText(btnHint);
            refreshBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            LinearLayout errorWrapper = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_error_wrapper);
            errorWrapper.setVisibility(View.VISIBLE);
        }

        /**
         * Called from onSharedPreferenceChanged when a fetch finishes. A map holding all four
         * sections is drawn; a null map, as left by a failed fetch, or a map of any other size
         * gets the error panel. The time values are only logged.
         */
        public void update() {
            int time = settings.getInt(horoscopeDate, 0);
            Log.d(TAG, "update section: " + this.section + " TIME: " + time + " CURRENT: " + TimeHelper.GetUnixCurrentDateTime());
            if(HoroscopeFragment.horoscopeData != null) {
                // Four is the number of entries the fetch task puts in a successful map: dnevni,
                // ljubezenski, poslovni and kitajski.
                if(HoroscopeFragment.horoscopeData.size() == 4) {
                    Log.d(TAG, "show horoscope in update");
                    showHoroscope();
                } else {
                    showError(getResources().getString(R.string.horoscope_error), getResources().getString(R.string.news_error_download_retry));
                }
            } else {
                // Reached when the last fetch returned null, since onPostExecute stores the result
                // as it is.
                showError(getResources().getString(R.string.horoscope_error), getResources().getString(R.string.news_error_download_retry));
            }
        }
        /**
         * Fills the cards for the current section from the static map and the stored sign index.
         * It runs from onCreateView, from a sign tap and from update, so it first checks that all
         * four sections are present.
         */
        private void showHoroscope() {
            // A sign may be tapped before the data has been downloaded
            if(HoroscopeFragment.horoscopeData == null || HoroscopeFragment.horoscopeData.size() != 4) {
                return;
            }
            // Reached only with complete data, so the spinner and any earlier error panel are
            // cleared here.
            swipeLayout.setRefreshing(false);
            LinearLayout errorWrapper = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_error_wrapper);
            errorWrapper.setVisibility(View.GONE);

            LinearLayout mainContent = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_main_content);
            mainContent.setVisibility(View.VISIBLE);

            Horoscope daily, love, job, chinese;
            // The zodiac page uses three sections: dnevni fills the header and the she/he card,
            // while ljubezenski and poslovni each fill one content card.
            if(this.section == 0) { // ZODIAK
                daily = HoroscopeFragment.horoscopeData.get("dnevni");
                love = HoroscopeFragment.horoscopeData.get("ljubezenski");
                job = HoroscopeFragment.horoscopeData.get("poslovni");

                TextView date = (TextView) myFragmentView.findViewById(R.id.horoscope_card0_date);
                // The single header date comes from the dnevni section; the validity of
                // ljubezenski and poslovni is not shown.
                date.setText(daily.getValid());
                ImageView img = (ImageView) myFragmentView.findViewById(R.id.horoscope_card0_img);
                // Sign index 0 to 11 picks drawable horoscope_1 to horoscope_12; for an index
                // outside that range the image already in the view stays.
                switch(this.horoscopeSignZ) {
                    case 0: img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoscope_1)); break;
                    case 1: img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoscope_2)); break;
                    case 2: img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoscope_3)); break;
                    case 3: img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoscope_4)); break;
                    case 4: img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoscope_5)); break;
                    case 5: img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoscope_6)); break;
                    case 6: img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoscope_7)); break;
                    case 7: img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoscope_8)); break;
                    case 8: img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoscope_9)); break;
                    case 9: img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoscope_10)); break;
                    case 10: img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoscope_11)); break;
                    case 11: img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoscope_12)); break;
                }
                // The card image gets the same tint as the highlighted sign button.
                img.setColorFilter(new LightingColorFilter(0xFF3B69AA, 0));

                TextView title = (TextView) myFragmentView.findViewById(R.id.horoscope_card0_title);
                // The same stored index selects the sign entry in every section, so the order of
                // signs in the downloaded data must match the order of the buttons.
                title.setText(daily.getHoroscopeSigns().get(this.horoscopeSignZ).getTitle());
                TextView sub_title = (TextView) myFragmentView.findViewById(R.id.horoscope_card0_sign_date);
                sub_title.setText(daily.getHoroscopeSigns().get(this.horoscopeSignZ).getSubtitle());

                // The dnevni entry carries separate texts for she and he, shown together on card
                // 1.
                TextView content_she = (TextView) myFragmentView.findViewById(R.id.horoscope_card1_she);
                content_she.setText(daily.getHoroscopeSigns().get(this.horoscopeSignZ).getContentShe());
                TextView content_he = (TextView) myFragmentView.findViewById(R.id.horoscope_card1_he);
                content_he.setText(daily.getHoroscopeSigns().get(this.horoscopeSignZ).getContentHe());

                // The love and job cards use the plain content of the same sign in their own
                // sections.
                TextView content_love = (TextView) myFragmentView.findViewById(R.id.horoscope_card2_content);
                content_love.setText(love.getHoroscopeSigns().get(this.horoscopeSignZ).getContent());

                TextView content_job = (TextView) myFragmentView.findViewById(R.id.horoscope_card3_content);
                content_job.setText(job.getHoroscopeSigns().get(this.horoscopeSignZ).getContent());
            } else if(this.section == 1){ // KITAJSKI
                // The Chinese page reuses the zodiac layout: cards 1 and 2 and the title row of
                // card 3 are hidden, leaving the header card and card 3's content.
                CardView card1 = (CardView) myFragmentView.findViewById(R.id.horoscope_card1);
                card1.setVisibility(View.GONE);
                CardView card2 = (CardView) myFragmentView.findViewById(R.id.horoscope_card2);
                card2.setVisibility(View.GONE);
                LinearLayout card3title = (LinearLayout) myFragmentView.findViewById(R.id.horoscope_card3_title);
                card3title.setVisibility(View.GONE);

                // Only the kitajski section is read on this page.
                chinese = HoroscopeFragment.horoscopeData.get("kitajski");

                TextView date = (TextView) myFragmentView.findViewById(R.id.horoscope_card0_date);
                date.setText(chinese.getValid());
                TextView sub_title = (TextView) myFragmentView.findViewById(R.id.horoscope_card0_sign_date);
                ImageView img = (ImageView) myFragmentView.findViewById(R.id.horoscope_card0_img);
                // Unlike the zodiac page, the subtitle does not come from the data; each case sets
                // a fixed list of years twelve apart together with drawable horoscope_ch_1 to
                // horoscope_ch_12. Example: index 4 shows horoscope_ch_5 and the years 1916 to
                // 2012.
                switch(this.horoscopeSignK) {
                    case 0: img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoscope_ch_1));
                        sub_title.setText("1912, 1924, 1936, 1948, 1960, 1972, 1984, 1996, 2008"); break;
                    case 1: img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoscope_ch_2));
                        sub_title.setText("1913, 1925, 1937, 1949, 1961, 1973, 1985, 1997, 2009"); break;
                    case 2: img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoscope_ch_3));
                        sub_title.setText("1914, 1926, 1938, 1950, 1962, 1974, 1986, 1998, 2010"); break;
                    case 3: img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoscope_ch_4));
                        sub_title.setText("1915, 1927, 1939, 1951, 1963, 1975, 1987, 1999, 2011"); break;
                    case 4: img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoscope_ch_5));
                        sub_title.setText("1916, 1928, 1940, 1952, 1964, 1976, 1988, 2000, 2012"); break;
                    case 5: img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoscope_ch_6));
                        sub_title.setText("1917, 1929, 1941, 1953, 1965, 1977, 1989, 2001, 2013"); break;
                    case 6: img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoscope_ch_7));
                        sub_title.setText("1918, 1930, 1942, 1954, 1966, 1978, 1990, 2002, 2014"); break;
                    case 7: img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoscope_ch_8));
                        sub_title.setText("1919, 1931, 1943, 1955, 1967, 1979, 1991, 2003, 2015"); break;
                    case 8: img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoscope_ch_9));
                        sub_title.setText("1920, 1932, 1944, 1956, 1968, 1980, 1992, 2004, 2016"); break;
                    case 9: img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoscope_ch_10));
                        sub_title.setText("1921, 1933, 1945, 1957, 1969, 1981, 1993, 2005, 2017"); break;
                    case 10: img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoscope_ch_11));
                        sub_title.setText("1922, 1934, 1946, 1958, 1970, 1982, 1994, 2006, 2018"); break;
                    case 11: img.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.horoscope_ch_12));
                        sub_title.setText("1923, 1935, 1947, 1959, 1971, 1983, 1995, 2007, 2019"); break;
                }
                // Same tint as on the zodiac card and the highlighted button.
                img.setColorFilter(new LightingColorFilter(0xFF3B69AA, 0));

                TextView title = (TextView) myFragmentView.findViewById(R.id.horoscope_card0_title);
                // The title and card 3's text both come from the kitajski entry at the Chinese
                // sign index.
                title.setText(chinese.getHoroscopeSigns().get(this.horoscopeSignK).getTitle());

                TextView content = (TextView) myFragmentView.findViewById(R.id.horoscope_card3_content);
                content.setText(chinese.getHoroscopeSigns().get(this.horoscopeSignK).getContent());
            }
        }

        /**
         * Reacts only to the fetch timestamp key; the sign keys written by the click handlers are
         * ignored here because those handlers redraw by themselves.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences s, String key) {
            Log.d(TAG, "onSharedPreferenceChanged key: " + key);
            // onPostExecute removes this key and then writes it, so one fetch can deliver two
            // notifications and run update twice.
            if(key == horoscopeDate) {
                update();
            }
        }
    }

    /**
     * Starts a fetch when no data is held or when the stored timestamp plus 7200 is already behind
     * the current time. Example: a stored 1000 gives 8200, so a current time of 8201 fetches again
     * and 8200 does not.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A missing key reads as 0, so the sum is just 7200 and a first run falls through to
        // refresh for any current time above that.
        int time = this.settings.getInt(horoscopeDate, 0)+7200;
        if(time < TimeHelper.GetUnixCurrentDateTime() || HoroscopeFragment.horoscopeData == null) {
            refresh();
        }
    }
    /**
     * Each call replaces the stored task reference with a new task, so cancelAsyncTask later
     * reaches only the latest one.
     */
    public void refresh() {
        // An AsyncTask instance can be executed only once, so a fresh one is made for each
        // refresh.
        horoscopeTask = new getHoroscopeTask();
        horoscopeTask.execute("https://api.elsaza.si/horoskop/all");
    }
    /**
     * Cancels the stored task only while it is pending or running; a finished task needs nothing.
     */
    private void cancelAsyncTask() {
        if(horoscopeTask != null && horoscopeTask.getStatus() != AsyncTask.Status.FINISHED) {
            // With cancel(true) the worker thread may be interrupted and onPostExecute is not
            // called, so the map and the timestamp stay as they were.
            horoscopeTask.cancel(true);
        }
    }
    @Override
    public void onDestroyView() {
        // Cancelling here keeps a late result from writing the timestamp and notifying pages whose
        // views are being torn down.
        cancelAsyncTask();
        super.onDestroyView();
    }
    /**
     * Downloads one JSON document and parses four named sections from it on a background thread,
     * then hands the map to onPostExecute on the main thread; a null result means at least one
     * section failed to parse.
     */
    private class getHoroscopeTask extends AsyncTask<String, Void, HashMap<String, Horoscope>> {
        @Override
        protected HashMap<String, Horoscope> doInBackground(String... strings) {
            Log.d(TAG, "getHoroscopeTask START");

            // A blocking network call, made here because doInBackground runs off the main thread.
            JSONObject json = parser.getJSONfromURL(strings[0]);

            HashMap<String, Horoscope> horoscopes = new HashMap<String, Horoscope>();

            // Each section is parsed by name from the same document; these names must match the
            // keys put below and the ones showHoroscope reads.
            Horoscope daily = parser.parseJSONhoroscope(json, "dnevni");
            Horoscope love = parser.parseJSONhoroscope(json, "ljubezenski");
            Horoscope job = parser.parseJSONhoroscope(json, "poslovni");
            Horoscope kitajski = parser.parseJSONhoroscope(json, "kitajski");

            // One missing section discards the rest, so the result is either complete with four
            // entries or null; update and showHoroscope rely on that size.
            if(daily == null || love == null || job == null || kitajski == null) {
                return null;
            }
            horoscopes.put("dnevni", daily);
            horoscopes.put("ljubezenski", love);
            horoscopes.put("poslovni", job);
            horoscopes.put("kitajski", kitajski);

            return horoscopes;
        }

        @Override
        protected void onPostExecute(HashMap<String, Horoscope> horoscopes) {
            // Runs on the main thread, so a page reading the static map in showHoroscope never
            // sees it half built.
            HoroscopeFragment.horoscopeData = horoscopes;

            // The timestamp is written even when horoscopes is null. onResume still fetches again
            // in that case because it also checks for a null map. The pages redraw on a change of
            // this key; removing it first makes a fetch within the same second a change too.
            settings.edit().remove(horoscopeDate).commit();
            settings.edit().putInt(horoscopeDate, TimeHelper.GetUnixCurrentDateTime()).commit();
        }
    }
}
