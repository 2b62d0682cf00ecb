/*
 * Shows a plan's destination list by handing the list, its sticky header and its header label to
 * DestinationListHelper, which does all binding and selection work. A plan given through setPlan
 * before the view exists is stored and bound in onCreateView; one given after is bound at once.
 * The selection adapter reaches the helper only in onCreateView, so setSelection must be called
 * before the view is created. onActivityCreated restores a plan saved under "foreign_plan", and
 * onDestroyView releases the helper.
 */
package com.jalrarex.chufaba.moudles.plan.fragmant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.VO.DestinationListVO;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.plan.adapter.PlanAddSelectedAdapter;
import com.jalrarex.chufaba.moudles.plan.fragmant.helper.DestinationListHelper;

public class PlanForeignFragment extends BaseFragment {


    private DestinationListHelper helper;
    private PlanAddSelectedAdapter selection;
    
    private DestinationListVO plan = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A plan already passed to setPlan wins over the saved one; because onActivityCreated runs
        // after onCreateView, the helper exists here and setPlan binds the restored plan
        // immediately.
        if (savedInstanceState != null && savedInstanceState.containsKey("foreign_plan") && plan == null) {
            setPlan((DestinationListVO) savedInstanceState.get("foreign_plan"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.plan_fragement_foreign_layout, container, false);

        ListView listView = (ListView) layout.findViewById(R.id.listview);
        View header = layout.findViewById(R.id.choose_city_header);

        // The footer is added before the helper calls setAdapter, which older ListView versions
        // require.
        View view = inflater.inflate(R.layout.view_footer, null);
        listView.addFooterView(view);

        TextView tv = (TextView) layout.findViewById(R.id.plan_search_country_item_header_name);
        // The helper registers a broadcast receiver on the activity, so it must be released in
        // onDestroyView.
        helper =new DestinationListHelper(listView, getActivity(), header, tv);
        if (plan != null) helper.bindData(plan);
        // selection may still be null here; a later setSelection call only updates the field and
        // does not reach this helper.
        helper.setSelection(selection);

        return layout;
    }

    public void setPlan(DestinationListVO plan) {
        this.plan = plan;
        if (helper != null) helper.bindData(this.plan);
    }

    public void setSelection(PlanAddSelectedAdapter selection) {
        this.selection = selection;
    }
    @Override
    public void onDestroyView() {
        // Unregisters the helper's receiver and clears the choice flags it set on the plan's
        // objects, so a rebuilt view starts collapsed and unchecked.
        helper.release();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
