/*
 * Shows a second destination list, built the same way through DestinationListHelper and the same
 * layout. It also saves its plan under "internal_plan" and restores it when the activity is
 * recreated. setPlan can come before or after the view exists: before, the plan is bound in
 * onCreateView; after, it is bound at once. The selection adapter passes to the helper only in
 * onCreateView, and onDestroyView releases the helper.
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

public class PlanInternalFragment extends BaseFragment {

	private DestinationListHelper helper;
	private PlanAddSelectedAdapter selection;

	private DestinationListVO plan = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Restores only when setPlan has not already supplied a plan. A saved null plan still has
		// the key, so it leads to setPlan(null), which empties the list.
		if (savedInstanceState != null && savedInstanceState.containsKey("internal_plan") && plan == null) {
			setPlan((DestinationListVO) savedInstanceState.get("internal_plan"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without a parent, so layout parameters on the root of the layout are not
		// applied.
		View layout = inflater.inflate(R.layout.plan_fragement_foreign_layout, null);
		ListView listView = (ListView) layout.findViewById(R.id.listview);
		View header = layout.findViewById(R.id.choose_city_header);
		View view = inflater.inflate(R.layout.view_footer, null);
		listView.addFooterView(view);


		TextView tv = (TextView) layout.findViewById(R.id.plan_search_country_item_header_name);
		// Creating the helper registers its cancel receiver, which onDestroyView must unregister.
		helper =new DestinationListHelper(listView, getActivity(), header, tv);
		if (plan != null) helper.bindData(plan);
		// A null selection is passed on if setSelection has not run yet.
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
		helper.release();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the plan as a Parcelable even when it is null; onActivityCreated reads it back
		// under the same key.
		outState.putParcelable("internal_plan", plan);
		super.onSaveInstanceState(outState);
	}
}
