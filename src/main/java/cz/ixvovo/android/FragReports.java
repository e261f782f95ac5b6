/*
 * Shows the stored reports in a list that can be filtered by report type and by full text. Toggle
 * buttons and a search field in the host activity pick the types and the search text.
 * onCreateLoader turns the checked toggles into a byte array of type numbers and passes it to
 * loader 0 (all reports) or loader 1 (full-text search). When the activity is created, a request
 * fetches new reports; onResponse hands the JSON to a SaveTask, and onSaveTaskEnd restarts loader
 * 0 so the saved rows appear. The flags filter and mRefresh decide which loader's cursor the
 * adapter shows.
 */
package cz.ixvovo.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.HlaseniMetody;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.model.Hlaseni;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.provider.HlaseniMeta;
import cz.ixvovo.android.view.FragHeader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * The host activity must be an ActivityTabHost, because onSaveTaskEnd and onHeaderSmallBtnClick
 * cast to it. It must also contain the toggle buttons, the search field and the filter container,
 * which are looked up with getActivity().findViewById rather than in this fragment's layout.
 */
public class FragReports extends Fragment implements FragHeader.HeaderListener, LoaderManager.LoaderCallbacks<Cursor>,
        CompoundButton.OnCheckedChangeListener, KJPDARequest.KJPDAListener, SaveTask.OnSaveTaskEndListener {

    private static final String TAG = "FragReports";
    private FragHeader header;
    /**
     * Lets the next loader 0 result replace the list even while a search is shown. It is set after
     * a save, when the search is cleared, and when a toggle changes with no search active.
     */
    private boolean mRefresh;
    private NotificationAdapter adapter;
    private ListView list;
    TextView textView;
    // zde jsou jednotlive typy hlaseni
    int[] imgageResources = {
            R.drawable.alerty_on,
            R.drawable.ukony_carterminal_on,
            R.drawable.chat_on,
            R.drawable.schvalovani_on,
            R.drawable.servisni_interval_on,
            R.drawable.autopujcovna_on,
            R.drawable.odstavky_on,
            R.drawable.novinky_on,
            R.drawable.nevygenerovane_reporty_on,
            R.drawable.upozorneni_kchv_on,
            R.drawable.zvuk_on
    };

    /**
     * The search field belongs to the activity, so its text survives this fragment. The watcher is
     * attached only between onResume and onPause.
     */
    EditText editText;
    private boolean mFirstLoader;

    /**
     * Holds the arguments for loader 1, with the search text under the key "fulltext". A new
     * Bundle is made on each text change, and toggle changes reuse it to rerun the current search.
     */
    private Bundle fulltext;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    // pole s resourcami toggle buttonu
    int[] RESOURCE_IDS = {
            R.id.alerty_toggle_button,
            R.id.ukony_carterminal_toggle_button,
            R.id.chat_toggle_button,
            R.id.schvalovani_toggle_button,
            R.id.servisni_interval_toggle_button,
            R.id.autopujcovna_toggle_button,
            R.id.odstavky_toggle_button,
            R.id.novinky_toggle_button,
            R.id.nevygenerovane_reporty_toggle_button,
            R.id.upozorneni_kchv_toggle_button
    };
    // pole s resourcami mezer mezi cudliky
    int[] RESOURCE_SPACE_IDS = {
            R.id.alerty_space,
            R.id.ukony_carterminal_space,
            R.id.chat_space,
            R.id.schvalovani_space,
            R.id.servisni_interval_space,
            R.id.autopujcovna_space,
            R.id.odstavky_space,
            R.id.novinky_space,
            R.id.nevygenerovane_reporty_space,
            R.id.upozorneni_kchv_space
    };
    // pole ktere obsahuje vsechny hodnoty do nastaveni ohledne pristupu
    String[] PREFERENCES_VALUES_PRISTUP = {
            "PristupAlerty",
            "PristupCT",
            "PristupChat",
            "PristupSchvalovani",
            "PristupServisniIntervaly",
            "PristupAutopujcovna",
            "PristupUpozorneniAplikace",
            "PristupNovinky",
            "PristupNevygenerovaneReporty",
            "PristupUpozorneni"
    };
    // pole ktere obsahuje vsechny hodnoty do nastaveni ohledne zobrazovani
    String[] PREFERENCES_VALUES_ZOBRAZOVAT = {
            "ZobrazovatAlerty",
            "ZobrazovatCT",
            "ZobrazovatChat",
            "ZobrazovatSchvalovani",
            "ZobrazovatServisniIntervaly",
            "ZobrazovatAutopujcovna",
            "ZobrazovatUpozorneniAplikace",
            "ZobrazovatNovinky",
            "ZobrazovatNevygenerovaneReporty",
            "ZobrazovatUpozorneni"
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView");

        View v = inflater.inflate(R.layout.hlaseni_simple_list, container, false);

        // Setting resource 0 removes the tab content background so this list is drawn without it.
        FrameLayout tabContent = (FrameLayout) getActivity().findViewById(android.R.id.tabcontent);
        tabContent.setBackgroundResource(0);

        if (getActivity().findViewById(R.id.hlaseni_filter_container) != null) {
            getActivity().findViewById(R.id.hlaseni_filter_container).setVisibility(View.VISIBLE);
        }

        // v hlasenich nije zadny carselect proto se jako neviditelne schova
        if (getActivity().findViewById(R.id.carSelectContainer) != null) {
            getActivity().findViewById(R.id.carSelectContainer).setVisibility(View.INVISIBLE);
        }

        // The four arrays share one index, and index i stands for report type i+1. For example,
        // index 2 is the chat button, its spacer, PristupChat and ZobrazovatChat, which is type 3.
        // An access preference that is false hides both the button and its spacer.
        for (int i = 0; i < RESOURCE_IDS.length; i++) {
            ToggleButton toggleButton = (ToggleButton) getActivity().findViewById(RESOURCE_IDS[i]);
            if (SharedSettingsHelper.INSTANCE.getValueBoolean(PREFERENCES_VALUES_PRISTUP[i])) {
                toggleButton.setVisibility(View.VISIBLE);
                getActivity().findViewById(RESOURCE_SPACE_IDS[i]).setVisibility(View.VISIBLE);

                // The stored state is restored before this fragment registers itself as listener,
                // so restoring it does not trigger onCheckedChanged and a reload.
                toggleButton.setChecked(SharedSettingsHelper.INSTANCE.getValueBooleanTrue
                        (PREFERENCES_VALUES_ZOBRAZOVAT[i]));

                toggleButton.setOnCheckedChangeListener(this);
            } else {
                toggleButton.setVisibility(View.GONE);
                getActivity().findViewById(RESOURCE_SPACE_IDS[i]).setVisibility(View.GONE);
            }
        }

        // zvuk push notifikace pro verze android nizsi nez 8.0
        ToggleButton toggleButton = (ToggleButton) getActivity().findViewById(R.id.zvuk_toggle_button);
        // Below Android 8.0 the sound toggle is shown and stored under "Zvuk". From 8.0 on, the
        // toggle and its spacer are hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            toggleButton.setVisibility(View.VISIBLE);
            toggleButton.setChecked(SharedSettingsHelper.INSTANCE.getValueBooleanTrue("Zvuk"));
            toggleButton.setOnCheckedChangeListener(this);
        } else {
            toggleButton.setVisibility(View.GONE);
            getActivity().findViewById(R.id.zvuk_space).setVisibility(View.GONE);
        }

        // The search and refresh state is reset for each new view, matching the search field that
        // is cleared below.
        filter = false;
        mRefresh = false;
        textView = (TextView) v.findViewById(R.id.empty);
        textView.setText(R.string.zadna_hlaseni);

        adapter = new NotificationAdapter(getActivity());

        list = (ListView) v.findViewById(R.id.hlaseniSimpleList);
        list.setEmptyView(textView);
        list.setAdapter(adapter);

        // The text is cleared here, before onResume attaches the watcher, so clearing it does not
        // start a loader.
        editText = (EditText) getActivity().findViewById(R.id.hlaseniSearchEdit);
        editText.setText("");

        return v;


    }

    /**
     * Each case stores the checked state under the same Zobrazovat key that onCreateView reads.
     * The sound toggle returns early because it does not change which reports are listed. Every
     * other toggle reloads whichever list is active, since onCreateLoader reads the toggles again.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.d(TAG, "onCheckedChanged");

        switch (buttonView.getId()) {
            case R.id.alerty_toggle_button:
                SharedSettingsHelper.INSTANCE.saveValueBoolean("ZobrazovatAlerty", isChecked);
                break;
            case R.id.ukony_carterminal_toggle_button:
                SharedSettingsHelper.INSTANCE.saveValueBoolean("ZobrazovatCT", isChecked);
                break;
            case R.id.chat_toggle_button:
                SharedSettingsHelper.INSTANCE.saveValueBoolean("ZobrazovatChat", isChecked);
                break;
            case R.id.schvalovani_toggle_button:
                SharedSettingsHelper.INSTANCE.saveValueBoolean("ZobrazovatSchvalovani", isChecked);
                break;
            case R.id.servisni_interval_toggle_button:
                SharedSettingsHelper.INSTANCE.saveValueBoolean("ZobrazovatServisniIntervaly", isChecked);
                break;
            case R.id.autopujcovna_toggle_button:
                SharedSettingsHelper.INSTANCE.saveValueBoolean("ZobrazovatAutopujcovna", isChecked);
                break;
            case R.id.odstavky_toggle_button:
                SharedSettingsHelper.INSTANCE.saveValueBoolean("ZobrazovatUpozorneniAplikace", isChecked);
                break;
            case R.id.novinky_toggle_button:
                SharedSettingsHelper.INSTANCE.saveValueBoolean("ZobrazovatNovinky", isChecked);
                break;
            case R.id.nevygenerovane_reporty_toggle_button:
                SharedSettingsHelper.INSTANCE.saveValueBoolean("ZobrazovatNevygenerovaneReporty", isChecked);
                break;
            case R.id.upozorneni_kchv_toggle_button:
                SharedSettingsHelper.INSTANCE.saveValueBoolean("ZobrazovatUpozorneni", isChecked);
                break;
            case R.id.zvuk_toggle_button:
                SharedSettingsHelper.INSTANCE.saveValueBoolean("Zvuk", isChecked);
                return;
        }

        // filter is true only after the watcher has stored non-empty text in fulltext, so loader 1
        // always gets its "fulltext" argument here.
        if (filter) {
            if (getLoaderManager().getLoader(1) == null) {
                getLoaderManager().initLoader(1, fulltext, this);
            } else {
                getLoaderManager().restartLoader(1, fulltext, this);
            }
         } else {

            // Outside a search, any leftover search loader is dropped and loader 0 is rerun. With
            // filter false, onLoadFinished shows that result whatever mRefresh holds.
            if (getLoaderManager().getLoader(1) != null) {
                getLoaderManager().destroyLoader(1);
            }
            getLoaderManager().restartLoader(0, null, this);

            mRefresh = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
    }

    @Override
    public void onStart()
    {
        Log.e(TAG, "onStart");
        super.onStart();
        mFirstLoader = false;
        // The header fragment is looked up once and kept, then set up again and given this
        // fragment as listener on every start.
        if (header == null) {
            header = (FragHeader) getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
        }
        header.setupForNotifications();
        header.setHeaderListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.e(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);


        // The request for new reports passes this fragment as listener, so the outcome arrives in
        // onResponse or onVolleyError. In this class, loader 0 is first started only from
        // onSaveTaskEnd, a toggle change or a cleared search, so the list fills after this data is
        // saved.
        DialogHelper.INSTANCE.dismissProgressDialog();

        // posleme request jestli jsou nejake nove hlaseni
        HlaseniMetody.nacistHlaseni(getFragmentManager(), this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Only the hlaseniNacist type is handled; other response types are ignored.
     */
    @Override
    public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType type) {
        switch (type) {
            case hlaseniNacist:
                Log.i(TAG, "FCM - hlaseniNacist onResponse: " + response.toString());
                // data ulozit do databaze
                SaveTask saveTask = new SaveTask(getActivity().getContentResolver(), this,
                        SaveTask.SaveTaskType.seznamHlaseni);

                // The JSON is saved in the background through the content resolver. When it
                // finishes, the task calls onSaveTaskEnd with type seznamHlaseni.
                saveTask.execute(response);
                break;
        }
    }

    /**
     * A connection failure closes any progress dialog and shows a generic connection error. No
     * loader is restarted.
     */
    @Override
    public void onVolleyError(VolleyError error) {
        Log.e(TAG, "onVolleyError");
        DialogHelper.INSTANCE.dismissProgressDialog();
        Rtns.ShowAlertDialog(R.string.error, R.string.error_connection,	getActivity());
    }

    @Override
    public void onReauthenticateError() {

    }

    @Override
    public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType type)
    {
        // Setting the flag before the restart lets the new loader 0 result replace the list, even
        // over an active search result, because onLoadFinished swaps when mRefresh is true.
        mRefresh = true;
        Log.e(TAG, "FCM - onSaveTaskEnd");
        switch (type) {
            case seznamHlaseni:
                ((ActivityTabHost) getActivity()).aktulizovatPrectene();
                DialogHelper.INSTANCE.dismissProgressDialog();
                if (mRefresh) {
                    mFirstLoader = true;
                    getLoaderManager().restartLoader(0, null, this);
                }
                break;
        }
    }

    /**
     * The adapter starts with no cursor and no auto-requery. Cursors are supplied only through
     * swapCursor from the loader callbacks.
     */
    private class NotificationAdapter extends CursorAdapter
    {
        public NotificationAdapter(Context context)
        {
            super(context, null, false);
        }

        @Override
        public void bindView(View v, final Context context, Cursor cursor)
        {
            // bindView also runs for recycled rows, so every view in the row, including the
            // WebView client and its content, is set again on each bind.
            Hlaseni hlaseni = HlaseniMeta.makeHlaseni(cursor);

            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            // Report type numbers start at 1, so type 1 uses index 0 (alerty_on).
            icon.setImageResource(imgageResources[hlaseni.typ -1]);

            TextView heading = (TextView) v.findViewById(R.id.heading);
            heading.setText(hlaseni.nadpis);

            // If parsing fails, date keeps the current time, so the row shows the moment of
            // binding. The stored text is reformatted without seconds and milliseconds:
            // "yyyy-MM-dd HH:mm:ss.SSS" becomes "yyyy-MM-dd HH:mm".
            Date date = new Date();
            SimpleDateFormat simpleDateFormatOriginal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            try {
                date = simpleDateFormatOriginal.parse(hlaseni.datum);
            } catch (ParseException e) {
                Log.e(TAG, "NotificationAdapter - prevod datumu", e);
            }
            String res = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);

            TextView time = (TextView) v.findViewById(R.id.date);
            time.setText(res);

            final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar_hlaseni_item);

            WebView webView = (WebView)v.findViewById(R.id.webView); // get it from the inflated layout
            webView.setVerticalScrollBarEnabled(false);
            // While content loads, the WebView is hidden and the row's progress bar is shown. When
            // the page finishes, they swap back, and the layer type is set to hardware on KitKat
            // and later or to software before it.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    // behem nacitani se zobrazuje progress bar
                    view.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    view.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent)); // Background transparent
                }

                @Override
                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(view, url);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    } else {
                        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                    progressBar.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Clicked http or https links open in an external app through ACTION_VIEW, and
                    // returning true stops the WebView from loading them. Any other URL, or null,
                    // is left to the WebView.
                    if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // The report description is placed as HTML inside a body with gray text, no margin and
            // a transparent background. It is loaded with no base URL.
            String summary = "<html><head><style type=\"text/css\">body{color: #BBBBBB; background-color: transparent; margin:0;}</style></head><body>" + hlaseni.popis + "</body></html>";
            webView.loadDataWithBaseURL(null, summary, "text/html", "UTF-8", null); // load it into webview;

            Log.d("NotificationAdapter", hlaseni.nadpis);
            Log.d("NotificationAdapter", String.valueOf(hlaseni.typ));
            Log.d("NotificationAdapter", hlaseni.popis);

        }

        /**
         * Only the item layout is inflated here; all content is filled in by bindView.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            LayoutInflater li = LayoutInflater.from(context);
            return li.inflate(R.layout.item_hlaseni_list, parent, false);
        }
    }

    /**
     * The host activity's odhlasit is called with false; that method is defined on
     * ActivityTabHost.
     */
    @Override
    public void onHeaderSmallBtnClick() {
        ((ActivityTabHost) getActivity()).odhlasit(false);
    }


    /**
     * Both loaders use the same type filter, which is rebuilt from the activity's toggle buttons
     * on every create. If the alerty and chat buttons are checked, the loop adds 1 and 3, so
     * typyModulu is {1, 3}. With no button checked, the array is empty.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Log.d(TAG, "onCreateLoader");
        // v zavislosti na id je request

        // nejdriv je treba vytahnout id vybranych tlacitek
        ArrayList<Byte> typy_modulu = new ArrayList<>();
        // The loop counter is a byte so it can be added directly to the list of Byte values. It
        // runs from 1 to the number of toggle buttons, which is 10, so it stays within the byte
        // range.
        for (byte i = 1; i <= RESOURCE_IDS.length; i++) {
            if (((ToggleButton) getActivity().findViewById(RESOURCE_IDS[i-1])).isChecked()) {
                typy_modulu.add(i);
            }
        }
        byte[] typyModulu = new byte[typy_modulu.size()];
        for (int i = 0; i < typy_modulu.size(); i++) {
            typyModulu[i] = typy_modulu.get(i);
        }

        switch (id) {

            // cursor loader se vsemi hlasenimi
            case 0:
                return HlaseniMeta.getListLoader(getActivity(), typyModulu);


            // cursor loader pro fulltextove vyhledavani
            case 1:
                // args must be the fulltext Bundle. Every initLoader or restartLoader call for id
                // 1 passes it.
                return HlaseniMeta.fullTextSearch(getActivity(),
                        args.getString("fulltext"), typyModulu);

            default:

                return  null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d(TAG, "onLoadFinished cursor count:" + String.valueOf(data.getCount()));
        switch (loader.getId())
        {
            case 0:
                Log.d(TAG, "refresh adapter 0");
                Log.d(TAG, "mRefresh: " + String.valueOf(mRefresh));
                // Results of loader 0 reach the list when a refresh was requested or no search
                // shows loader 1's results; the loader closes the cursor it replaces.
                if (mRefresh || !filter) {
                    try {
                        adapter.swapCursor(data);
                    } catch (IllegalStateException ignore) {

                    }

                }
                // The flag is cleared after each delivery, so during a search a later reload of
                // loader 0 stays off screen until some action requests a refresh again.
                mRefresh = false;
                break;
            // Search results always replace the list, with no check of mRefresh.
            case 1:
                Log.d(TAG, "refresh adapter 1");
                adapter.swapCursor(data);
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    /**
     * The adapter drops the cursor before the loader closes it, so the list never reads a closed
     * cursor. For loader 0, a pending refresh request is also cleared.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.e(TAG, "onLoaderReset");switch (loader.getId())
        {
            case 0:
                adapter.swapCursor(null);
                mRefresh = false;
                break;
            case 1:
                adapter.swapCursor(null);
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    private boolean check;
    private boolean filter = false;

    /**
     * The watcher is added in onResume and removed in onPause, so it is attached exactly once
     * while the fragment is visible.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(TAG, "onTextChanged: " + s.toString());

            // The Bundle is rebuilt on every change so that a toggle change reruns the search with
            // the latest text.
            fulltext = new Bundle();
            fulltext.putString("fulltext", s.toString());

            // Clearing the text ends the search: loader 1 is destroyed, and the mRefresh set below
            // makes loader 0's next result fill the list again.
            if (s.length() == 0) {
                filter = false;

                if (getLoaderManager().getLoader(1) != null) {
                    getLoaderManager().destroyLoader(1);
                }
                mRefresh = true;
                // probehne refresh s normalnim hlasenim
                getLoaderManager().restartLoader(0, null, FragReports.this);
            } else if (s.length() > 0) {
                // The first character starts loader 1, and each later change restarts it. Typing
                // "ab" inits loader 1 on "a" and restarts it on "ab".
                filter = true;
                if (getLoaderManager().getLoader(1) == null) {
                    getLoaderManager().initLoader(1, fulltext, FragReports.this);
                } else {
                    getLoaderManager().restartLoader(1, fulltext, FragReports.this);
                }
            }
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        // tracking firebase analytics
        KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(getActivity(), FAScreen.VypisHlaseni.toString(),
                null /* class override */);

        // Message field listener
        editText.addTextChangedListener(textWatcher);
    }
    /**
     * Removing the watcher while paused keeps text changes from the activity's field from starting
     * loaders for a fragment that is not visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Message field listener
        editText.removeTextChangedListener(textWatcher);
    }
}
