/*
 * Shows the destinations home screen: a header of recently viewed destinations above a two-row
 * list of popular overseas and domestic guides. onCreateView adds the header, builds the history
 * row and queues one request. onSuccess stores the parsed Destination and only then sets the
 * adapter, whose rows read that stored field. Tapping a history entry opens that destination's
 * guide, and tapping a row's more control opens the detail screen at the index taken from the view
 * tag.
 */
package com.jalrarex.chufaba.moudles.destination;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.DestinationView;
import com.jalrarex.chufaba.common.view.HistoryLinearLayout;
import com.jalrarex.chufaba.model.Destination.Destination;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;

import java.util.ArrayList;
import java.util.List;

public class DestinationFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    private ListView listView;
    private Destination destination;
    /**
     * Request code for the popular-guides request, matched in onSuccess.
     */
    private final int HOT_REQUEST_CODE = 100;
    private View headerView;
    private ProgressBar progressBar;
    private HistoryLinearLayout historyLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_destination, container, false);
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.head_destination, null);
        progressBar = (ProgressBar) rootView.findViewById(R.id.destination_progress);
        historyLayout = (HistoryLinearLayout) headerView.findViewById(R.id.destination_linear_history);

        listView = (ListView) rootView.findViewById(R.id.destination_list);
        // The header is added before any adapter is set, because the adapter is attached only in
        // onSuccess; older ListView versions require this order.
        listView.addHeaderView(headerView);
        showHistory();

        loadHotDestinations();
        return rootView;
    }

    private void refreshHistory() {
        if (historyLayout != null) {
            showHistory();
        }
    }

    private void loadHotDestinations() {
        HttpTask task = HttpTask.obtain(HOT_REQUEST_CODE, "httpGet",
                Destination.class, taskListener,
                "https://api.travelguide.example/v2/guides/hot");
        ChufabaApplication.app.addTask(task);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                break;
        }
        // Returns true for every item, so the menu event counts as handled even when nothing
        // matched.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // History is rebuilt on every resume. On first display this repeats the build done in
        // onCreateView, which is harmless because showHistory first removes the old entries.
        refreshHistory();
    }

    @Override
    public void onSuccess(BaseTask task, Object result) {
        super.onSuccess(task, result);
        progressBar.setVisibility(View.GONE);
        switch (task.code) {
            case HOT_REQUEST_CODE:
                Destination destination = (Destination) result;
                // Only a response whose status is "ok" is kept; otherwise the list stays without
                // an adapter.
                if (destination.getStatus().equals("ok")) {
                    this.destination = destination;
                    // The backing list stays empty; the rows come from getCount and getView rather
                    // than from this data.
                    List<String> data = new ArrayList<String>();
                    if (listView != null) {
                        listView.setAdapter(new DestinationAdapter(mContext, R.layout.view_destination, data));
                    }
                }
                break;
        }
    }

    @Override
    public void onFail(BaseTask task, Exception e) {
        super.onFail(task, e);
        progressBar.setVisibility(View.GONE);
        ToastUtils.showMessage("请求失败，请检查网络");
    }

    private void showHistory() {
        List<String> desList = ChufabaApplication.saveAndGetDestinationHistory("");
        // Hides the whole history row when ChufabaApplication returns no entries.
        if (desList == null || desList.size() < 1) {
            historyLayout.setVisibility(View.GONE);
            return;
        }
        historyLayout.setVisibility(View.VISIBLE);
        historyLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Keeps the first child and removes the rest, since each pass after the first removes
        // index 1. For example, with 4 children, three removals at index 1 leave only the child at
        // index 0.
        int count = historyLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            if (i != 0) {
                historyLayout.removeViewAt(1);
            }
        }
        int length = desList.size();
        // At most the first 10 history entries are shown.
        if (length >= 10) {
            length = 10;
        }
        for (int j = 0; j < length; j++) {
            TextView textView = new TextView(getActivity());
            // Each entry gets a trailing "、" separator, which onClick strips off to recover the
            // name.
            textView.setText(desList.get(j) + "、");
            textView.setTextColor(getResources().getColor(R.color.card_link));
            textView.setPadding(8, DisplayUtil.dpToPx(16.0F), 8, DisplayUtil.dpToPx(16.0F));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setOnClickListener(this);
            historyLayout.addView(textView);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_destination_rela_more: // 查看更多
                Intent intent = new Intent(getActivity(), DetinationDetailActivity.class);
                // The more control's tag must hold an Integer, which is passed on as the table
                // index; any other tag type fails the cast.
                intent.putExtra(DetinationDetailActivity.EXTRA_TABLE_INDEX, ((Integer) view.getTag()).intValue());
                startActivity(intent);
                break;
            // Every other click comes from a history TextView, whose text is the destination name
            // followed by the separator "、".
            default: // 查看攻略
                TextView tv = (TextView) view;
                Intent intent2 = new Intent(getActivity(), DestinationInfoActivity.class);
                // replace removes every "、" in the text, including any that appear inside the name
                // itself.
                intent2.putExtra(DestinationInfoActivity.EXTRA_DESTINATION_NAME, tv.getText().toString().replace("、", ""));
                startActivity(intent2);
                break;
        }
    }

    /**
     * Adapter over the stored destination field; it ignores the String list it is given.
     */
    class DestinationAdapter extends ArrayAdapter<String> {

        public DestinationAdapter(Context context, int resource,
                                  List<String> objects) {
            super(context, resource, objects);
        }

        @Override
        public int getCount() {
            // Always reports two rows: row 0 binds the abroad guides and row 1 the domestic ones.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new DestinationView is built on each call and convertView is not reused.
            // destination must already be set, which onSuccess ensures before attaching the
            // adapter.
            DestinationView view = new DestinationView(getActivity());
            view.setIndex(position);
            if (position == 0) {
                view.bindGuides(destination.getData().getAbroad().getGuides(), destination.getData().getAbroad().getTotal(), false);
            } else {
                view.bindGuides(destination.getData().getDomestic().getGuides(), destination.getData().getDomestic().getTotal(), true);
            }
            // The row's more clicks are handled by this fragment's onClick.
            view.setOnMoreClickListener(DestinationFragment.this);
            return view;
        }

    }
}
