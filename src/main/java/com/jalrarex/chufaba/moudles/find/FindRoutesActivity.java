/*
 * Screen that lists routes in FindRoutesFragment, with a type spinner in the toolbar in place of a
 * title. onCreate sets up the toolbar, then the adapter and fragment, then the spinner, in that
 * order, because the spinner needs the action bar and its listener uses both the adapter and the
 * fragment. Picking a spinner entry records the index in the adapter and maps it to a tab index on
 * the fragment.
 */
package com.jalrarex.chufaba.moudles.find;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.find.fragment.FindRoutesFragment;

public class FindRoutesActivity extends BaseActivity {

    private Toolbar toolbar;

    private RoutesTypeAdapter typeAdapter;

    private FindRoutesFragment routesFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout supplies its own Toolbar, which setupToolbar installs as the support action
        // bar.
        setContentViewNoToolbar(R.layout.find_routes_activity);

        setupEmpty();
        setupToolbar();
        setupRoutesFragment();
        setupTypeSpinner();
    }

    private void setupEmpty() {

    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is left empty and custom views are enabled so that the spinner added later
        // stands in as the title.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
    }

    private void setupRoutesFragment() {
        // Spinner entries come from the routes_type_name string array, so the entry count equals
        // that array's length.
        typeAdapter = new RoutesTypeAdapter(getLayoutInflater(), getResources().getStringArray(R.array.routes_type_name));

        String routesTag = FindRoutesActivity.class.getName() + "_routes_frag";
        // Looking the fragment up by tag first means a recreated activity reuses the restored
        // fragment instead of adding a second one.
        routesFragment = (FindRoutesFragment) getSupportFragmentManager().findFragmentByTag(routesTag);
        if (routesFragment == null) {
            routesFragment = FindRoutesFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.find_routes_activity_root_layout, routesFragment, routesTag).commit();
        }
    }

    private void setupTypeSpinner() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.action_bar_custom_spinner);
        Spinner spinner = (Spinner) actionBar.getCustomView().findViewById(R.id.spinner);
        spinner.setAdapter(typeAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                typeAdapter.setSelectedIndex(position);
                // Spinner position 1 selects tab 0 and position 2 selects tab 1; position 0 and
                // any other position pass -1.
                switch (position) {
                    case 1:
                        routesFragment.selectTab(0);
                        break;
                    case 2:
                        routesFragment.selectTab(1);
                        break;
                    default:
                        routesFragment.selectTab(-1);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    /**
     * Adapter for the type spinner: one row per type name, with the position used as both item and
     * id.
     */
    class RoutesTypeAdapter extends BaseAdapter {

        private String[] typeNames;
        private LayoutInflater inflater;
        int selectedIndex = 0;

        public RoutesTypeAdapter(LayoutInflater inflater, String[] typeNames) {
            this.inflater = inflater;
            this.typeNames = typeNames;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        @Override
        public int getCount() {
            return typeNames.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The closed spinner uses spinner_layout_head, whose root is itself the TextView that
         * shows the name.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.spinner_layout_head, parent, false);
            }
            TextView text = (TextView) convertView;
            text.setText(typeNames[position]);
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.spinner_layout_item, parent, false);
            }

            ((TextView) convertView.findViewById(R.id.title)).setText(typeNames[position]);
            // Recycled rows keep their divider state, so each row sets it explicitly: the last row
            // hides its divider and every other row shows it.
            if (position == typeNames.length - 1) {
                convertView.findViewById(R.id.divider).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }
}
