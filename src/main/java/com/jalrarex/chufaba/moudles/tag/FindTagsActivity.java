/*
 * Lets the user browse tags by category: a list of categories beside a grid of the chosen
 * category's tag names, where tapping a tag opens FindTagDetailActivity for it. onCreate finds the
 * views, sizes the grid padding, attaches adapters over the categories and tagNames lists, then
 * starts loadTags. When the server replies, tagTotals holds one entry per category, categories is
 * filled from it in the same order, and the grid shows the items of the entry at selectedIndex.
 * Clicking another category moves the highlight and refills the grid from tagTotals. With no
 * network nothing is requested and both views stay empty.
 */
package com.jalrarex.chufaba.moudles.tag;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.connection.TagApi;
import com.jalrarex.chufaba.connection.ApiCallbacks;
import com.jalrarex.chufaba.model.VO.TagCategoryVO;
import com.jalrarex.chufaba.model.VO.TagTotalVO;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.find.adapter.FindTagCategoryAdapter;
import com.jalrarex.chufaba.moudles.find.adapter.FindTagsAdapter;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class FindTagsActivity extends BaseActivity {

    private ListView tagListView;
    private GridView tagGridView;
    private FindTagCategoryAdapter listAdapter;
    private FindTagsAdapter gridAdapter;

    /**
     * Filled in place, never replaced, and followed by notifyDataSetChanged on its adapter;
     * tagNames is handled the same way.
     */
    private List<TagCategoryVO> categories = new ArrayList<>();
    private List<String> tagNames = new ArrayList<>();
    /**
     * Null until the server replies; its entries line up one for one with the rows of categories.
     */
    private List<TagTotalVO> tagTotals;

    /**
     * Index of the highlighted category, used for both tagTotals and categories.
     */
    private int selectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_tags_activity);
        setTitle(R.string.find_tag_page_title);
        initViews();
        initAdapters();
    }

    private void initViews() {
        tagListView = (ListView) findViewById(R.id.find_tag_list_view);
        tagGridView = (GridView) findViewById(R.id.find_tag_grid_view);
        adjustGridPadding();
    }

    private void initAdapters() {
        listAdapter = new FindTagCategoryAdapter(this, categories);
        tagListView.setAdapter(listAdapter);
        tagListView.setOnItemClickListener(categoryClickListener);

        gridAdapter = new FindTagsAdapter(this, tagNames);
        tagGridView.setAdapter(gridAdapter);
        tagGridView.setOnItemClickListener(tagClickListener);
        loadTags();
    }

    // 按屏幕宽度计算网格四周的内边距
    private void adjustGridPadding() {

        int screenWidth = DisplayUtil.getScreenWidth();

        // 网格占屏幕宽度的3/4
        int tagsWidth = (screenWidth-1) * 3 / 4;

        // Worked for a 1080-pixel screen: (1079 * 3) / 4 = 809, then 809 / 23 = 35 and 35 / 2 = 17
        // with integer division, so the padding below is 17 * 3 = 51 pixels on each side.
        tagsWidth = (tagsWidth ) / 23 / 2;

        int padding = tagsWidth * 3;
        tagGridView.setPadding(padding, padding, padding, padding);
    }

    private void loadTags() {
        if (NetworkUtils.isNetworkConnected()) {
            // The loading bar is hidden again on both the success and the failure path.
            showLoadingBar();
            TagApi.fetchTags(this, new ApiCallbacks() {
                @Override
                public void onSuccess(int statusCode, Object result) {
                    // The result is cast unchecked; handleTags expects a list of TagTotalVO.
                    handleTags(statusCode, (List<TagTotalVO>) result);
                }

                @Override
                public void onFailure(int errStatusCode, Throwable t) {
                    hideLoadingBar();
                    // Failure shows the throwable's text and leaves both lists as they were.
                    Toast.makeText(FindTagsActivity.this, t.toString(), Toast.LENGTH_SHORT).show();
                }

                public void handleTags(int statusCode,List<TagTotalVO> tags) {
                    tagTotals = tags;
                    hideLoadingBar();
                    // fillCategories resets selectedIndex to 0 first, so the grid opens on the
                    // first category's tags.
                    fillCategories();
                    showSelectedTags();
                }
            });
        }
    }

    private void fillCategories() {
        // Appends without clearing; a null or empty reply leaves the list and the selection
        // unchanged.
        if (tagTotals != null && tagTotals.size() > 0) {
            for (TagTotalVO tagTotalVO : tagTotals) {
                categories.add(tagTotalVO.tagCategoryVO);
            }
            selectedIndex = 0;
            listAdapter.notifyDataSetChanged();
        }
    }

    private void showSelectedTags() {
        // Guards against a missing reply or an index past the end. A null entry or null items list
        // keeps the grid's previous names.
        if (tagTotals != null && selectedIndex < tagTotals.size()) {
            TagTotalVO vo = tagTotals.get(selectedIndex);
            if (vo != null && vo.items != null) {
                tagNames.clear();
                tagNames.addAll(vo.items);
                gridAdapter.notifyDataSetChanged();
            }
        }
    }

    private AdapterView.OnItemClickListener categoryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clicking the row that is already highlighted does nothing, so the grid is rebuilt
            // only on a real change.
            if (position >= 0 && position < categories.size() && position != selectedIndex) {
                selectCategory(position);
                showSelectedTags();
            }
        }
    };

    private AdapterView.OnItemClickListener tagClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only the tapped name goes to the detail screen, under EXTRA_TAG_NAME.
            if (position >= 0 && position < tagNames.size()) {
                String name = tagNames.get(position);
                Intent intent = new Intent(FindTagsActivity.this, FindTagDetailActivity.class);
                intent.putExtra(FindTagDetailActivity.EXTRA_TAG_NAME, name);
                startActivity(intent);
            }
        }
    };

    private void selectCategory(int position) {
        int firstVisible = tagListView.getFirstVisiblePosition();
        // ListView keeps children only for visible rows, so an adapter position is turned into a
        // child index. With the first visible row at 3 and selectedIndex 5, the old row is child
        // 2. For a row scrolled off screen, getChildAt returns null and that null is passed on.
        View selectedView = tagListView.getChildAt(selectedIndex - firstVisible);
        listAdapter.deselectCategory(selectedView, tagTotals.get(selectedIndex).tagCategoryVO);
        selectedView = tagListView.getChildAt(position - firstVisible);
        listAdapter.selectCategory(selectedView, tagTotals.get(position).tagCategoryVO);
        // Updated last because the lines above still need the old index to remove the old
        // highlight.
        selectedIndex = position;
    }
}
