/*
 * Lets the user pick one of five report reasons for a note and sends the report, reusing
 * CommonDialog2 with only its cancel button. The constructor stores the title, button and color
 * settings through the parent's setters and installs the inflated reason list as the center view;
 * because the dialog is not yet created, the parent applies them in onCreate. A reason click
 * dismisses the dialog, reports either by note id or by note key and index, and then shows a
 * toast.
 */
package com.jalrarex.chufaba.common.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.report.CommentReportObject;
import com.jalrarex.chufaba.common.report.PoiCommentReport;
import com.jalrarex.chufaba.util.StringUtils2;

/**
 * Report-reason picker shown as the center view of a CommonDialog2. Before a click, the caller
 * sets either a note id or a note key plus a positive index, and optionally a reporter id.
 */
public class ImpressionReportDialog extends CommonDialog2 {

    private Context context;

    private View dialogView;

    private String noteId;
    private String noteKey;
    private int noteIndex;
    private int reporterId;

    public ImpressionReportDialog(Context context) {
        super(context);
        this.context = context;
        // Inflated with no parent, because CommonDialog2 adds it to its center area later.
        this.dialogView = LayoutInflater.from(context).inflate(R.layout.impression_report_dialog_layout, null);

        // Calls this class's own private refreshViews; the parent's method of the same name is
        // also private, so neither one replaces the other.
        refreshViews();

        bindClickListeners();

        setCenterView(dialogView);
    }

    private void refreshViews() {
        // Leaves only the cancel button, with no line above the buttons, and gives its text the
        // black color.
        setShowButtonsTopLine(false);
        setShowConfirmButton(false);
        setTitleText(context.getString(R.string.impression_all_report_reason_choose));
        setCancelTextColor(context.getResources().getColor(R.color.common_black));
    }

    private void bindClickListeners() {
        dialogView.findViewById(R.id.impression_report_sexy).setOnClickListener(reportClickListener);
        dialogView.findViewById(R.id.impression_report_defraud).setOnClickListener(reportClickListener);
        dialogView.findViewById(R.id.impression_report_spam).setOnClickListener(reportClickListener);
        dialogView.findViewById(R.id.impression_report_sensitive_info).setOnClickListener(reportClickListener);
        dialogView.findViewById(R.id.impression_report_tort).setOnClickListener(reportClickListener);
    }

    // Each option reports with its own reason code (1 to 5, in the order of the options)
    private View.OnClickListener reportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // In every branch a non-blank note id takes priority; otherwise the key and index are
            // used only when the index is above zero. If neither holds, no report is sent, yet the
            // toast still appears. reporterId is 0 unless it has been set.
            dismiss();
            switch (v.getId()) {
                case R.id.impression_report_sexy:
                    if (!StringUtils2.isBlank(noteId)) {
                        PoiCommentReport.reportPoiComment(noteId,reporterId, 1);
                    }else if(!StringUtils2.isBlank(noteKey)&&noteIndex>0){
                        CommentReportObject.reportComment(noteKey,noteIndex,reporterId, 1);
                    }
                    Toast.makeText(context,context.getString(R.string.impression_all_reported), Toast.LENGTH_SHORT).show();
                    break;
                case R.id.impression_report_defraud:
                    if (!StringUtils2.isBlank(noteId)) {
                        PoiCommentReport.reportPoiComment(noteId,reporterId, 2);
                    }else if(!StringUtils2.isBlank(noteKey)&&noteIndex>0){
                        CommentReportObject.reportComment(noteKey,noteIndex,reporterId, 2);
                    }
                    Toast.makeText(context,context.getString(R.string.impression_all_reported), Toast.LENGTH_SHORT).show();
                    break;
                case R.id.impression_report_spam:
                    if (!StringUtils2.isBlank(noteId)) {
                        PoiCommentReport.reportPoiComment(noteId,reporterId, 3);
                    }else if(!StringUtils2.isBlank(noteKey)&&noteIndex>0){
                        CommentReportObject.reportComment(noteKey,noteIndex,reporterId, 3);
                    }
                    Toast.makeText(context,context.getString(R.string.impression_all_reported), Toast.LENGTH_SHORT).show();
                    break;
                case R.id.impression_report_sensitive_info:
                    if (!StringUtils2.isBlank(noteId)) {
                        PoiCommentReport.reportPoiComment(noteId,reporterId, 4);
                    }else if(!StringUtils2.isBlank(noteKey)&&noteIndex>0){
                        CommentReportObject.reportComment(noteKey,noteIndex,reporterId, 4);
                    }
                    Toast.makeText(context,context.getString(R.string.impression_all_reported), Toast.LENGTH_SHORT).show();
                    break;
                case R.id.impression_report_tort:
                    if (!StringUtils2.isBlank(noteId)) {
                        PoiCommentReport.reportPoiComment(noteId,reporterId, 5);
                    }else if(!StringUtils2.isBlank(noteKey)&&noteIndex>0){
                        CommentReportObject.reportComment(noteKey,noteIndex,reporterId, 5);
                    }
                    Toast.makeText(context,context.getString(R.string.impression_all_reported), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * These setters only store values, which are read when a reason is clicked, so they can be
     * called any time before the user picks one.
     */
    public void setNoteId(String noteId) {
        this.noteId = noteId;
    }

    public void setNoteIndex(int noteIndex) {
        this.noteIndex = noteIndex;
    }

    public void setNoteKey(String noteKey) {
        this.noteKey = noteKey;
    }

    public void setReporterId(int reporterId) {
        this.reporterId = reporterId;
    }
}
