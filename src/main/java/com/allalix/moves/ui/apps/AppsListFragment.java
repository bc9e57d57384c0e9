/*
 * Lists connected apps with a fixed header and footer and reports taps to the hosting activity.
 * The apps travel as a JSON array string in the "apps" argument. onActivityCreated parses that
 * string, passes it through setApps into the adapter, builds the header and footer, and binds the
 * adapter. setApps may run before onCreate, in which case it only stores the array. Row taps and
 * the footer button both go to the activity through AppsListener.
 */
package com.allalix.moves.ui.apps;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.allalix.moves.R;
import com.allalix.moves.base.MovesListFragment;
import com.allalix.moves.c.ConnectedApp;

import org.json.JSONArray;
import org.json.JSONException;

public class AppsListFragment extends MovesListFragment {

    public static AppsListFragment newInstance(JSONArray apps) {
        AppsListFragment appsListFragment = new AppsListFragment();
        Bundle args = new Bundle();
        // The array is stored as its string form because a Bundle holds strings, and the
        // fragment's arguments survive recreation.
        args.putString("apps", apps.toString());
        appsListFragment.setArguments(args);
        return appsListFragment;
    }

    private AppsAdapter adapter;
    private JSONArray pendingApps;
    /**
     * Package-private so FooterButtonListener can call through it.
     */
    AppsListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new AppsAdapter(getActivity());
        // Applies apps handed to setApps before the adapter existed.
        if(pendingApps != null) {
            adapter.setApps(ConnectedApp.parseList(pendingApps));
            pendingApps = null;
            adapter.notifyDataSetChanged();
        }
    }

    public void setApps(JSONArray apps, boolean notify) {
        if(adapter == null) {
            // Before onCreate there is no adapter yet, so the array is kept for onCreate and
            // written to the argument.
            pendingApps = apps;
            getArguments().putString("apps", apps.toString());
        } else {
            adapter.setApps(ConnectedApp.parseList(apps));
            // Kept as the argument too, so a recreated view shows these apps, not the first ones.
            getArguments().putString("apps", apps.toString());
            if(notify) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        final Class<?> listenerClass = AppsListener.class;
        if (!(activity instanceof AppsListener)) {
            // Fails fast on attach, because row taps and the footer button both require the
            // activity to be a listener.
            throw new IllegalStateException(
                    "activity: " + activity.getClass().getName() + " does not implement "
                            + listenerClass.getName());
        }
        listener = (AppsListener) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding here lets onActivityCreated build fresh header and footer views and rebind
        // when the view is recreated.
        setListAdapter(null);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        String appsJson = getArguments().getString("apps");
        try {
            // Runs on every activity creation; the argument holds the latest list given.
            // No notify is needed because setListAdapter below binds the adapter.
            setApps(new JSONArray(appsJson), false);
        } catch(JSONException je) {
            // A malformed argument is a programming error, so it is rethrown with the raw text
            // included.
            throw new IllegalStateException("could not parse apps argument: " + appsJson, je);
        }
        // Header and footer are added before the adapter is set. Older ListView versions refuse
        // header views added after an adapter.
        setupListView();
        setListAdapter(adapter);
    }

    private void setupListView() {
        final Context context = getActivity();
        final int padding = getResources().getDimensionPixelSize(R.dimen.m_horizontal_list_padding);
        final ListView listView = getListView();
        listView.setPadding(padding, 0, padding, 0);
        listView.setFooterDividersEnabled(false);
        // Passing false makes the header and footer unselectable, so onListItemClick is not called
        // for them.
        listView.addHeaderView(createHeaderView(context), null, false);
        listView.addFooterView(createFooterView(context), null, false);
    }

    private View createHeaderView(Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.m_snippet_apps_list_header, null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position counts header rows. With one header, tapping the first app gives position
        // 1, which becomes adapter index 0.
        final ConnectedApp app = (ConnectedApp) adapter.getItem(position - l.getHeaderViewsCount());
        listener.onAppSelected(app);
    }

    private View createFooterView(Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.m_snippet_apps_list_footer, null, false);
        final Button button = (Button) footer.findViewById(R.id.m_button);
        button.setOnClickListener(new FooterButtonListener(this));
        return footer;
    }

}
