/*
 * Shows a list of selectable labels where tapping a row flips that JournalCheckLabel's check flag,
 * with at most five labels checked at once. The flags live in the caller's JournalCheckLabel
 * objects, so the caller sees the same state, and getCheckedLabels reads them back as one joined
 * string. Each successful toggle is reported through onCheckChanged, and a refused one through
 * onLimitReached. clearSelection unchecks everything and redraws.
 */
package com.jalrarex.chufaba.moudles.journal.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.JournalCheckLabel;

import java.util.List;

public class JournalEdidLabelAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<JournalCheckLabel> labels;
    private OnLabelCheckListener listener;

    public JournalEdidLabelAdapter(Context context, List<JournalCheckLabel> labels) {
        this.context = context;
        // The list is kept by reference and must not be null, because getItemCount and the other
        // methods use it directly.
        this.labels = labels;
    }

    public void setListener(OnLabelCheckListener listener) {
        this.listener = listener;
    }

    /**
     * Joins checked labels in list order with "、": if A and C of A, B, C are checked the result is
     * "A、C"; with none checked it is "".
     */
    public String getCheckedLabels() {
        String labelText = "";
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).isCheck()) {
                if (labelText.length() > 0) {
                    labelText += "、" + labels.get(i).getLabel();
                } else {
                    labelText += labels.get(i).getLabel();
                }
            }
        }
        return labelText;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLabelViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLabelViewHolder((LabelViewHolder) holder, position);
    }

    public LabelViewHolder createLabelViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated with parent but not attached (false), so the parent's layout params
        // apply and RecyclerView attaches it itself.
        View view = LayoutInflater.from(context).inflate(R.layout.journal_edit_label_dialog, parent, false);
        LabelViewHolder holder = new LabelViewHolder(view);

        return holder;
    }

    /**
     * The click listener is replaced on every bind, so a recycled holder always toggles the label
     * at its latest bound position. The icon is reset from the flag each time for the same reason.
     */
    public void bindLabelViewHolder(final LabelViewHolder holder, final int position) {
        holder.labelText.setText(labels.get(position).getLabel());
        holder.labelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLabel(holder, position);
            }
        });
        if (labels.get(position).isCheck()) {
            holder.checkIcon.setImageResource(R.drawable.destination_add_checked);
        } else {
            holder.checkIcon.setImageResource(R.drawable.destination_add_unchecked);
        }
    }

    @Override
    public int getItemCount() {
        return labels.size();
    }


    class LabelViewHolder extends RecyclerView.ViewHolder {
        TextView labelText;
        ImageView checkIcon;

        public LabelViewHolder(View view) {
            super(view);
            labelText = (TextView) view.findViewById(R.id.journal_label_adapter_txt);
            checkIcon = (ImageView) view.findViewById(R.id.journal_label_adapter_img);
        }
    }

    /**
     * Counts every checked flag and reports true at five or more; toggleLabel uses this to refuse
     * a sixth check.
     */
    private boolean hasReachedLimit() {
        int count = 0;
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).isCheck()) {
                count++;
            }
        }
        return count >= 5;
    }

    /**
     * Three cases: an unchecked label under the limit becomes checked; a checked label is always
     * unchecked, even at the limit; an unchecked label at the limit changes nothing and only fires
     * onLimitReached. For example, with five labels checked, tapping a sixth leaves every flag as
     * it was. The icon is updated on the holder directly, without notifying the adapter.
     */
    private void toggleLabel(LabelViewHolder holder, int position) {
        if (!labels.get(position).isCheck() && !hasReachedLimit()) {
            labels.get(position).setIsCheck(true);
            holder.checkIcon.setImageResource(R.drawable.destination_add_checked);
            if (listener != null) {
                listener.onCheckChanged();
            }
        } else if (labels.get(position).isCheck()) {
            labels.get(position).setIsCheck(false);
            holder.checkIcon.setImageResource(R.drawable.destination_add_unchecked);
            if (listener != null) {
                listener.onCheckChanged();
            }
        } else {
            if (listener != null) {
                listener.onLimitReached();
            }
        }
    }

    public void clearSelection() {
        for (int i = 0; i < labels.size(); i++) {
            labels.get(i).setIsCheck(false);
        }
        // Needed because the flags change without touching any view, so every visible row must be
        // rebound to show the unchecked icon.
        notifyDataSetChanged();
    }

    public interface OnLabelCheckListener {
        void onCheckChanged();

        void onLimitReached();
    }
}
