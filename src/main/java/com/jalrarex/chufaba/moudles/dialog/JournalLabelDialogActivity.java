/*
 * Dialog-style activity for choosing journal labels from a fixed set of twelve, shown in a
 * three-column grid. The caller passes the current labels as one string joined by "、"; initLabels
 * marks matching entries as checked and builds the adapter before initViews attaches it to the
 * grid. Confirm returns the adapter's checked labels in the result intent, while cancel or a tap
 * on the outer group returns result 107 with no data. The adapter's limit and change callbacks
 * fade a warning in and out, and the divider's height callback sizes the grid to four rows.
 */
package com.jalrarex.chufaba.moudles.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.JournalCheckLabel;
import com.jalrarex.chufaba.moudles.journal.JournalEditActivity;
import com.jalrarex.chufaba.moudles.journal.adapter.JournalEdidLabelAdapter;
import com.jalrarex.chufaba.util.DividerGridItemDecoration;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.List;

public class JournalLabelDialogActivity extends Activity implements View.OnClickListener,
        JournalEdidLabelAdapter.OnLabelCheckListener, DividerGridItemDecoration.OnHeightChangeListener {

    private LinearLayout groupLayout;

    private TextView cancelButton;

    private TextView clearButton;

    private TextView warningText;

    private TextView confirmButton;

    private RecyclerView gridView;

    private JournalEdidLabelAdapter labelAdapter;

    private DividerGridItemDecoration itemDecoration;

    private String labelContent;

    private List<JournalCheckLabel> labels = new ArrayList<>();

    public static final String EXTRA_LABEL_CONTENT = JournalLabelDialogActivity.class.getSimpleName() + "_label_content";

    public static final String EXTRA_EDIT_LABEL = JournalLabelDialogActivity.class.getSimpleName() + "_edit_label";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journal_label_dialog);
        itemDecoration = new DividerGridItemDecoration(this, R.drawable.divider_bg);
        // The listener is set before initViews adds the decoration to the grid, so the first
        // height report reaches onHeightChanged.
        itemDecoration.setListener(this);
        // The content must be non-null, because initLabels splits it.
        labelContent = getIntent().getExtras().getString(EXTRA_LABEL_CONTENT);
        initLabels();
        initViews();
    }

    private void initLabels() {
        String[] labelArray = {"自驾", "徒步", "度假", "都市", "古镇", "自然",
                "海岛", "美食", "历史", "购物", "摄影", "文艺"};
        // For example, "徒步、美食" splits into two entries and checks those two grid items; any entry
        // that is not in the fixed array is dropped.
        String[] selectedLabels = labelContent.split("、");
        for (String label : labelArray) {
            JournalCheckLabel itemLabel = new JournalCheckLabel(label, false);
            // If the same label appears twice in the input, it is checked again with no further
            // effect.
            for (String selectedLabel : selectedLabels) {
                if (label.equals(selectedLabel)) {
                    itemLabel.setIsCheck(true);
                }
            }
            labels.add(itemLabel);
        }
        labelAdapter = new JournalEdidLabelAdapter(this, labels);
        labelAdapter.setListener(this);
    }

    private void initViews() {
        groupLayout = (LinearLayout) findViewById(R.id.journal_edit_dialog_group);
        groupLayout.setOnClickListener(this);
        clearButton = (TextView) findViewById(R.id.journal_edit_dialog_clear);
        clearButton.setOnClickListener(this);
        warningText = (TextView) findViewById(R.id.journal_edit_dialog_warning);
        cancelButton = (TextView) findViewById(R.id.journal_edit_dialog_cancel);
        cancelButton.setOnClickListener(this);
        confirmButton = (TextView) findViewById(R.id.journal_edit_dialog_confirm);
        confirmButton.setOnClickListener(this);
        gridView = (RecyclerView) findViewById(R.id.journal_label_grid_view);
        gridView.setLayoutManager(new GridLayoutManager(this, 3));
        gridView.addItemDecoration(itemDecoration);
        gridView.setAdapter(labelAdapter);
    }

    /**
     * Every exit through onClick answers this request with result code 107, so the caller tells
     * confirm apart from cancel only by whether the data intent is null.
     */
    public static void start(Activity fromActivity, String labelContent) {
        Intent intent = new Intent(fromActivity, JournalLabelDialogActivity.class);
        intent.putExtra(EXTRA_LABEL_CONTENT, labelContent);
        fromActivity.startActivityForResult(intent, 100);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.journal_edit_dialog_cancel:
                // Returns no intent, so the caller's result data is null here.
                setResult(107, null);
                finish();
                break;
            case R.id.journal_edit_dialog_confirm:
                // The target class is not launched; this intent only carries the checked labels
                // back through setResult.
                Intent intent = new Intent(JournalLabelDialogActivity.this, JournalEditActivity.class);
                Bundle extras = new Bundle();
                extras.putString(EXTRA_EDIT_LABEL, labelAdapter.getCheckedLabels());
                intent.putExtras(extras);
                setResult(107, intent);
                finish();
                break;
            case R.id.journal_edit_dialog_group:
                setResult(107, null);
                finish();
                break;
            case R.id.journal_edit_dialog_clear:
                labelAdapter.clearSelection();
                // The warning fades out only from full opacity, so a fade already under way or a
                // hidden warning is not restarted.
                if (warningText.getAlpha() == 1) {
                    ObjectAnimator.ofFloat(warningText, "Alpha", 1, 0).setDuration(300).start();
                }
                break;
        }
    }

    @Override
    public void onHeightChanged(int height) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridView.getLayoutParams();
        // The decoration reports one row's height; four rows of three columns fit all twelve
        // labels, so a 120-pixel row gives a 480-pixel grid.
        params.height = height * 4;
        gridView.setLayoutParams(params);
    }

    @Override
    public void onLimitReached() {
        // The warning fades in only from fully hidden, so hitting the limit again does not replay
        // the animation.
        if (warningText.getAlpha() == 0) {
            ObjectAnimator.ofFloat(warningText, "Alpha", 0, 1).setDuration(300).start();
        }
    }

    @Override
    public void onCheckChanged() {
        // Any change to the checked set hides a fully visible warning.
        if (warningText.getAlpha() == 1) {
            ObjectAnimator.ofFloat(warningText, "Alpha", 1, 0).setDuration(300).start();
        }
    }
}
