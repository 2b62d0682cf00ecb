/*
 * Shows and edits mixed text and images in a pull-to-refresh scroll view, where an image is
 * written inline as <img>name</img>. appendContent splits a string into text and image segments
 * and holds them until the first layout gives a width. layoutSegments then turns them into
 * editable text blocks and image blocks in a vertical container, and getContent turns them back
 * into a string. Text blocks write the focused index and selection into shared fields, which image
 * insertion and backspace deletion read to decide where blocks go and which image to remove.
 * Removed texts and image names are collected so reportRemovedContents can cancel their sync
 * tasks.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.drawee.drawable.ScalingUtils;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.task.SyncTaskManager;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.FileUtils;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 包含文字和图片的滚动view
 */
public class TextImageScrollView extends PullToRefreshScrollView {
    private final static String TAG = TextImageScrollView.class.getSimpleName();

    private ImageClickListener eventListener;
    private Context context;
    private LinearLayout container;
    /**
     * Set when an image is inserted or deleted, or on any text edit after a block's initial
     * setText.
     */
    private boolean contentChanged = false;  //文本内容或图片发生变化
    /**
     * Index of the focused text block in the container, or -1 when nothing is focused, such as
     * after an image click.
     */
    private int focusedIndex = -1; //当前焦点view在容器中的index
    /**
     * Written by whichever text block last changed selection; all text blocks share this field and
     * selectionEnd.
     */
    private int selectionStart = -1; //当前焦点view里面的选中开始位置
    private int selectionEnd = -1; //当前焦点view里面的选中结束位置
    private int contentWidth = 0;
    /**
     * Y of the last ACTION_DOWN; the container click handler uses it to tell a tap below the last
     * child from a tap on a child.
     */
    private float touchDownY = -1;

    /**
     * Collects the texts and image names of blocks removed through removeChildAt;
     * reportRemovedContents passes this list to cancelTasks.
     */
    private final List<String> removedContents = new ArrayList<String>();  //已删除的内容列表, 可能包含图片名称
    /**
     * Read when each text block is built, so changing it only affects blocks created afterwards.
     */
    private boolean editable = true;
    private CommonDialog2 dialog;
    /**
     * Segments parsed but not yet turned into views; they stay here while contentWidth is still 0.
     */
    private final List<Segment> segments = new ArrayList<Segment>();

    /**
     * 处理点击等事件回调
     */
    public interface ImageClickListener {
        void onImageClick(String imageName);
    }

    /**
     * 文本图片混编
     */
    public TextImageScrollView(Context context) {
        super(context);
        // In a layout-editor preview the view is created without inflating or wiring the
        // container.
        if (!isInEditMode()) {
            init(context);
        }
    }

    public TextImageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.text_image_scroll_view_layout, this, true);
        container = (LinearLayout) findViewById(R.id.text_image_view_container);
        // The one-shot layout listener supplies contentWidth and then lays out any segments
        // appended before the first layout.
        container.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        container.setOnClickListener(containerClickListener);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setEventListener(ImageClickListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * A blank input still yields one empty text segment, so there is always an editor to type
     * into. The returned string comes from pending segments if layout has not happened yet,
     * otherwise from the child views.
     */
    public String appendContent(String content) {
        if (StringUtils2.isBlank(content)) {
            content = "";
        }

        segments.addAll(splitContent(content));
        layoutSegments();

        return getContent();
    }

    /**
     * 根据当前content, 绘制出文本及图片控件
     */
    private void layoutSegments() {
        // Deferred until the first global layout has set contentWidth; segments stay queued until
        // then.
        if (contentWidth <= 0 || CommonUtils.isCollectionEmpty(segments)) {
            return;
        }
        // Existing children are kept, and the pending segments are added after them.
        int size = segments.size();
        for (int i = 0; i < size; i++) {
            Segment segment = segments.get(i);
            // Type 1 becomes an editable text block and type 2 an image block loaded by name, with
            // the image block as both target and load callback.
            if (segment.type == 1) {
                if (segment.content == null) {
                    segment.content = "";
                }
                TextBlock textView = createEditor(segment.content);
                textView.requestFocus();
                addChild(textView, null);
            } else if (segment.type == 2) {
                ImageBlock imageBlock = new ImageBlock(context, segment.content);
                addChild(imageBlock, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                ImageUtils.displayImage(segment.content, imageBlock, imageBlock, null);
            }
        }
        // Gives the first child its 16dp top margin, covering a first child added before these
        // blocks.
        if (container.getChildCount() > 0) {
            View edit = container.getChildAt(0);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) edit.getLayoutParams();
            params.topMargin = DisplayUtil.dpToPx(16);
            edit.setLayoutParams(params);
        }
        // Once the segments are views, clearing them makes getContent read from the children
        // instead.
        segments.clear(); //重新绘制后, content和segments不一致了, 保持一个
    }

    /**
     * Passes the collected removed texts and image names to the sync task manager to cancel their
     * pending tasks.
     */
    public void reportRemovedContents() {
        SyncTaskManager.getInstance().cancelTasks(removedContents);
    }

    /**
     * 得到图文混编的文本内容
     */
    public String getContent() {
        // Images are wrapped back into <img>name</img> and text is appended as is, so output from
        // here can be fed to splitContent again.
        StringBuilder sb = new StringBuilder();

        String content;
        // Pending segments win over views: before the first layout the children do not yet reflect
        // appended content.
        if (!CommonUtils.isCollectionEmpty(segments)) {
            for (Segment segment : segments) {
                if (segment.content == null) {
                    sb.append("");
                } else if (segment.type == 2) {
                    sb.append("<img>").append(segment.content).append("</img>");
                } else {
                    sb.append(segment.content);
                }
            }
            content = sb.toString();
        } else {
            int childCount = container.getChildCount();
            if (childCount > 0) {
                for (int i = 0; i < childCount; i++) {
                    ContentBlock block = (ContentBlock) container.getChildAt(i);
                    // Empty blocks contribute nothing, so an empty separator editor between two
                    // images leaves the tags adjacent in the output.
                    if (TextUtils.isEmpty(block.readText())) { //空内容, 直接过
                        sb.append("");
                    } else {
                        if (block.getBlockType() == ContentBlock.IMAGE_BLOCK) {
                            sb.append("<img>").append(block.readText()).append("</img>");
                        } else {
                            sb.append(block.readText());
                        }
                    }
                }
            }
            content = sb.toString();
        }
        return content;
    }


    /**
     * 插入图片
     */
    public void insertImage(String path, boolean keepRatio) {
        if (!TextUtils.isEmpty(path)) {
            // The picked file is copied under a new image name and a sync task of type 1 is queued
            // for it before the block is shown; only the new name is stored in the content.
            String imageName = FileUtils.newImageFileName(path);
            ImageUtils.UserImage.copyAsUserImage(path, imageName, keepRatio);
            SyncTaskManager.getInstance().addTask(1, null, imageName);
            insertImageAfterFocus(imageName);
        }
    }


    /**
     * 在光标后插入图片, 如果光标在文字当中, 则图片插在lead和tail之间, 当前光标位置为"tail"开始位置
     * 如果当前光标在文字最后位置, 则判断是否还有下一个控件, 如果下一个是图片, 先插入一个空editor; 如果没有, 插到尾部并且插入一个空editor
     */
    private void insertImageAfterFocus(String imagePath) {
        // Works out the child index for the new image from the focus and caret position, then
        // makes sure a text block separates it from a preceding image.
        int imageIndex;
        // With no valid focus, an empty editor is appended and the image is inserted at its index,
        // so the image lands just before that new last editor.
        if (focusedIndex < 0 || focusedIndex >= container.getChildCount()) { //当前无焦点
            addChild(createEditor(""), null); //追加到最后
            imageIndex = container.getChildCount() - 1;
        } else {
            TextBlock editText = (TextBlock) container.getChildAt(focusedIndex);
            // An empty editor counts as caret at the start, so the image goes before it.
            if (TextUtils.isEmpty(editText.readText())) {
                selectionStart = 0;
            }
            // Caret at 0: the image takes the focused block's index and pushes that block down,
            // ending up right above the text.
            if (selectionStart == 0) {//头部
                imageIndex = focusedIndex;
            } else if (selectionStart == editText.readText().length()) {//尾部, 插入的image放在后面
                if (focusedIndex == container.getChildCount() - 1) {
                    TextBlock newEdit = createEditor("");
                    newEdit.setText("");
                    addChild(newEdit, null);
                    imageIndex = container.getChildCount() - 1;
                } else {
                    // Caret at the end with an image next: a new empty editor is inserted after
                    // the focused block and the image goes before it, so the editor separates the
                    // new image from the old one.
                    ContentBlock contentBlock = (ContentBlock) container.getChildAt(focusedIndex + 1);
                    if (contentBlock.getBlockType() == ContentBlock.IMAGE_BLOCK) {
                        TextBlock newEdit = createEditor("");
                        newEdit.setText("");
                        addChildAt(focusedIndex + 1, newEdit);
                        imageIndex = focusedIndex + 1;
                    } else {
                        imageIndex = focusedIndex + 1;
                    }
                }
            } else {//中间, 分割文字, tail文字放到editor中
                // Caret in the middle: for "hello" with the caret at 2, the block keeps "he", a
                // new editor holding "llo" goes right after it, and the image is inserted between
                // them.
                String content = editText.getText().toString();
                String tail = content.substring(selectionStart);
                String lead = content.substring(0, selectionStart);
                editText.setText(lead);

                TextBlock newEdit = createEditor(tail);
                if (focusedIndex == container.getChildCount() - 1) {
                    addChild(newEdit, null);
                } else {
                    addChildAt(focusedIndex + 1, newEdit);
                }
                imageIndex = focusedIndex + 1;
            }
        }
        // If the block above the target slot is an image, an empty editor is inserted there first
        // and the image moves down one slot, so two images never touch.
        if (imageIndex - 1 >= 0 && imageIndex - 1 < container.getChildCount()) {
            ContentBlock previousBlock = (ContentBlock) container.getChildAt(imageIndex - 1);
            if (previousBlock.getBlockType() == ContentBlock.IMAGE_BLOCK) {  //先检测前面的控件是否还是图片, 如果是,之间插入一个editor, 然后将imageIndex置为后一个位置
                addChildAt(imageIndex, createEditor(""));
                ++imageIndex;
            }
        }

        // Added through addChildAt, whose index check silently drops the image if imageIndex is
        // out of range.
        ImageBlock imageBlock = new ImageBlock(context, imagePath); //添加imageBlock
        addChildAt(imageIndex, imageBlock, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ImageUtils.displayImage(imagePath, imageBlock, imageBlock, null);

        //焦点顺位
        focusedIndex = container.indexOfChild(imageBlock) + 1;
        // Focus moves to the block just after the new image with the caret at 0; in each branch
        // above that block is a text block.
        selectionStart = selectionEnd = 0;
        View child = container.getChildAt(focusedIndex);
        if (child instanceof TextBlock) {
            child.requestFocus();
            ((TextBlock) child).setSelection(0);
        }
        contentChanged = true;
        // The last child gets a 100dp bottom margin here, larger than the 16dp addChild and
        // addChildAt give, and the first child gets its 16dp top margin back.
        final LinearLayout.LayoutParams lastParams = (LinearLayout.LayoutParams) container.getChildAt(container.getChildCount() - 1).getLayoutParams();
        lastParams.bottomMargin = DisplayUtil.dpToPx(100);
        container.getChildAt(container.getChildCount() - 1).setLayoutParams(lastParams);

        final LinearLayout.LayoutParams firstParams = (LinearLayout.LayoutParams) container.getChildAt(0).getLayoutParams();
        firstParams.topMargin = DisplayUtil.dpToPx(16);
        container.getChildAt(0).setLayoutParams(firstParams);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the down position is recorded; the event still goes through the normal dispatch
        // path.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownY = event.getY();
        }
        return super.dispatchTouchEvent(event);
    }


    //----------------------------------------------------- segment基础操作 -------------------------------------------------------------------

    private class Segment {
        /**
         * The type values match ContentBlock.TEXT_BLOCK and IMAGE_BLOCK.
         */
        private int type;  //1->text, 2->image
        private String content; //非图片, 则是文本; 图片时候是图片名称

        @Override
        public String toString() {
            return type + ", " + content;
        }
    }

    /**
     * The listener removes itself on its first call, so contentWidth is computed once, as the
     * container width minus 16dp side margins on each side.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            CommonUtils.removeGlobalLayoutListener(container, this);
            contentWidth = container.getWidth() - DisplayUtil.dpToPx(16) * 2;
            layoutSegments();
        }
    };

    /**
     * 点击容器空白区域, 聚焦到最后一个控件
     */
    private OnClickListener containerClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing is done until a down event has been recorded with a positive Y.
            if (touchDownY <= 0) {
                return;
            }
            if (container.getChildCount() > 0) {
                int childBottom = container.getChildAt(container.getChildCount() - 1).getBottom();
                // Compares the recorded Y with the last child's bottom; only taps below it move
                // the focus.
                if (touchDownY < childBottom) { //点在了子元素上
                    return;
                }
                View child = container.getChildAt(container.getChildCount() - 1);
                if (child instanceof TextBlock) {
                    TextBlock edit = (TextBlock) child;
                    // Integer.MAX_VALUE is clamped in focusEditor to the text length, putting the
                    // caret at the end of the last editor.
                    focusEditor(edit, Integer.MAX_VALUE);
                }
            }
        }
    };

    /**
     * 处理点击编辑框, 弹出键盘并且获取焦点, 光标定位到position
     */
    private void focusEditor(TextBlock editText, final int position) {
        // The caret is clamped into 0..length; for example position Integer.MAX_VALUE on "hello"
        // gives 5, and -3 gives 0.
        editText.requestFocus();
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        if (editText.getText() == null) {
            editText.setSelection(0);
        } else {
            editText.setSelection(Math.max(0, Math.min(position, editText.getText().length())));
        }
    }

    /**
     * 解析文本切割成片段
     *
     * @param content 需要处理的文本内容
     */
    private List<Segment> splitContent(String content) {
        LogUtils.debug(TAG, "formatContent");
        List<Segment> segments = new ArrayList<Segment>();
        if (content != null) {
            // Non-greedy, so each <img>…</img> pair matches separately; "." does not match line
            // breaks, so a tag pair split across lines stays as plain text.
            String patternStr = "<img>.*?</img>";
            Pattern pattern = Pattern.compile(patternStr);
            Matcher matcher = pattern.matcher(content);
            //lastType 0 开始没内容 1 内容 2 图片
            int lastType = 0;
            // end marks how far the content has been consumed, and lastType is 0 before anything,
            // 1 after text and 2 after an image.
            int end = 0;
            while (matcher.find()) {
                int start = matcher.start();
                if (end < start) {
                    Segment segment = new Segment();
                    segment.type = 1;
                    segment.content = content.substring(end, start);
                    segments.add(segment);
                    lastType = 1;
                }
                String group = matcher.group();
                // The pattern string is 14 characters and the bare tags take 11, so an image name
                // shorter than 3 characters is dropped: "<img>ab</img>" (13) vanishes from the
                // segments and lastType is left as it was.
                if (group.length() < patternStr.length()) {
                    /* 匹配内容过短, 跳过 */
                    end = matcher.end();
                    continue;
                }
                // 当两个图片紧挨着中间用空文本隔开
                if (lastType == 2) {
                    // An empty text segment goes between back-to-back images, so each image pair
                    // gets an editor between them.
                    Segment segment = new Segment();
                    segment.type = 1;
                    segment.content = "";
                    segments.add(segment);
                }
                end = matcher.end();
                Segment segment = new Segment();
                segment.type = 2;
                // Strips the 5-character opening tag and the 6-character closing tag, leaving only
                // the image name.
                segment.content = group.substring("<img>".length(), group.length() - "</img>".length());
                segments.add(segment);
                lastType = 2;
            }
            // Any text after the last match becomes a final text segment.
            if (end < content.length()) {
                Segment segment = new Segment();
                segment.type = 1;
                segment.content = content.substring(end, content.length());
                segments.add(segment);
                lastType = 1;
            }
            // 图片是文本结尾, 后面补一个文本片段
            if (lastType == 2) {
                // When the content ends with an image, an empty trailing text segment is added;
                // end equals the length here, so the substring is "".
                // "hi<img>a.jpg</img><img>b.jpg</img>" yields text "hi", image a.jpg, text "",
                // image b.jpg, text "".
                Segment segment = new Segment();
                segment.type = 1;
                segment.content = content.substring(end, content.length());
                segments.add(segment);
            }
        }
        // An empty list, or one starting with an image, gets a leading empty text segment so the
        // first block is always editable.
        if (segments.size() == 0 || segments.get(0).type == 2) { //最前面放一个editor
            Segment segment = new Segment();
            segment.type = 1; //norm text
            segment.content = "";
            segments.add(0, segment);
        }
        return segments;
    }

    //---------------------------------------------------- backspace事件监听, 处理删除图片及上部editor合并操作 ----------------------------------------------------

    private void handleBackspace() {
        // Runs from a text block's onKeyDown before the deletion is applied, so the selection
        // fields still describe the caret before the key.
        if (focusedIndex < 0 || focusedIndex >= container.getChildCount()) {
            return;
        }
        ContentBlock contentBlock = (ContentBlock) container.getChildAt(focusedIndex); //处在焦点的editor
        if (TextUtils.isEmpty(contentBlock.readText())) {
            selectionStart = selectionEnd = 0;
        }
        // Continues only when the caret is collapsed at position 0; an empty block is treated as
        // caret at 0.
        if (selectionStart != 0 || selectionStart != selectionEnd) { //不处在行首, 不处理
            return;
        }
        // When focusedIndex is 0 the index is -1; getChildAt returns null for that, so neither
        // branch runs.
        int imageIndex = focusedIndex - 1;    //找到焦点上部的图片, 处理删除
        View child = container.getChildAt(imageIndex);
        if (child instanceof TextBlock) {
            return;
        } else if (child instanceof ImageBlock) {
            showDeleteImageDialog();
        }
    }

    /**
     * 显示删除图片确认dialog
     */
    private void showDeleteImageDialog() {
        // The dialog is built once and reused; its confirm listener reads focusedIndex when the
        // user confirms.
        if (dialog == null) {
            dialog = new CommonDialog2(context);
            dialog.setShowTitle(false);
            dialog.setMessage("确认删除图片？");
            dialog.setConfirmListener(deleteConfirmListener);
            dialog.setCanceledOnTouchOutside(false);
        }
        dialog.show();
    }

    private CommonDialog2.OnDialogButtonClickListener deleteConfirmListener = new CommonDialog2.OnDialogButtonClickListener() {
        @Override
        public void onClick(Object data) {
            contentChanged = true;
            // Removes the image above the focused editor, then merges the editor above that image
            // into the focused one.
            int imageIndex = focusedIndex - 1;
            removeChildAt(imageIndex, true);  //删除连接之间的图片
            focusedIndex -= 1; //焦点上移
            // For children [T "ab", I, T "cd"] with focus 2: the image is removed, focus becomes
            // 1, the "ab" editor at 0 is prepended to "cd" giving "abcd", it is removed, and focus
            // ends at 0.
            int childEditIndex = focusedIndex - 1;
            if (childEditIndex < 0 || childEditIndex >= container.getChildCount()) {
                return;
            }
            View child = container.getChildAt(childEditIndex);
            if (!(child instanceof TextBlock)) {
                return;
            }
            ContentBlock childEdit = (ContentBlock) container.getChildAt(childEditIndex);
            // Both removed blocks go through removeChildAt, so the image name and the merged text
            // "ab" are both added to removedContents.
            ContentBlock thisText = (ContentBlock) container.getChildAt(focusedIndex);
            // 上面editor的文字合并到当前editor的前面
            if (thisText instanceof TextBlock) {
                ((TextBlock) thisText).getText().insert(0, childEdit.readText());
            }
            removeChildAt(childEditIndex, true);  //删除上面的editor
            focusedIndex -= 1;
        }
    };

    //---------------------------------------------------------- editText相关操作 -------------------------------------------------------------------

    private class TextBlock extends EditText implements TextWatcher, ContentBlock {
        /**
         * The first text change comes from setText in createEditor, after the watcher is attached
         * in the constructor; skipping it keeps the initial content from marking contentChanged.
         */
        private boolean ignoreFirstChange = true;

        public TextBlock(Context context) {
            super(context);
            addTextChangedListener(this);
            // In read-only mode the editor can never take focus, so no caret or keyboard appears.
            if (!editable) {
                setFocusable(false);
                setFocusableInTouchMode(false);
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Backspace is handled first, then still passed to EditText, so ordinary character
            // deletion is unchanged.
            if (keyCode == KeyEvent.KEYCODE_DEL) {//退格
                handleBackspace();
            }
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public int getBlockType() {
            return TEXT_BLOCK;
        }

        @Override
        public CharSequence readText() {
            return getText();
        }

        @Override
        public void appendText(CharSequence text) {
            append(text);
        }

        @Override
        public void release() {
        }

        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            super.onSelectionChanged(selStart, selEnd);
            // Every text block writes into the view's shared selection fields.
            selectionStart = selStart;
            selectionEnd = selEnd;
        }

        @Override
        protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
            LogUtils.debug(TAG, "onFocusChanged: " + focused);
            if (focused) {
                // Only gaining focus updates the index; losing it leaves the old value until
                // another block takes focus or an image is clicked.
                focusedIndex = container.indexOfChild(TextBlock.this);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (ignoreFirstChange) {
                ignoreFirstChange = false;
            } else {
                contentChanged = true;
            }
        }
    }

    private interface ContentBlock {
        /**
         * TEXT_BLOCK and IMAGE_BLOCK equal the Segment type values 1 and 2, and getContent uses
         * IMAGE_BLOCK to decide when to add the tags.
         */
        static final int TEXT_BLOCK = 1;
        static final int IMAGE_BLOCK = 2;

        int getBlockType();

        CharSequence readText();

        void appendText(CharSequence text);

        void release();
    }

    /*--------------------------------------------- 图片基础操作 ---------------------------------------------*/

    private class ImageBlock extends BaseSimpleDraweeView implements OnClickListener, OnLongClickListener, ContentBlock, ImageUtils.LoadCallback {
        private final String imagePath;
        private boolean busy = false;

        public ImageBlock(Context context, String imagePath) {
            super(context);
            this.imagePath = imagePath;

            // The image is center-cropped in a 1.5 width-to-height box until a successful load
            // replaces the layout size in onSuccess.
            com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy = ImageUtils.createHierarchy(getResources(), false, false);
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            setHierarchy(hierarchy);
            setAspectRatio(1.5f);
            setBackgroundColor(Color.TRANSPARENT); //transparent
            setOnClickListener(this);
        }

        @Override
        public int getBlockType() {
            return IMAGE_BLOCK;
        }

        @Override
        public CharSequence readText() {
            return imagePath;
        }

        @Override
        public void appendText(CharSequence text) {
            //empty
        }

        @Override
        public void release() {
            //empty
        }

        @Override
        public void onClick(View v) {
            LogUtils.debug(TAG, "onClick");
            // Clicks go through only while busy is false.
            if (!busy) {
                onImageClicked(this);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes a long click.
            return true;
        }

        @Override
        public void onSuccess(Object tag, final Bitmap loadedBitmap) {
            // Only a bitmap with positive width and height changes the layout; otherwise the 1.5
            // aspect box stays.
            if (loadedBitmap != null) {
                final int width = loadedBitmap.getWidth();
                final int height = loadedBitmap.getHeight();
                if (width > 0 && height > 0) {
                    // The size change is posted to this view's message queue instead of being
                    // applied inside the callback.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // 小图按原尺寸显示, 大图铺满宽度按比例缩放
                            ViewGroup.LayoutParams params = getLayoutParams();
                            // Bitmaps at most 280 pixels wide keep their pixel size; for example
                            // 200x150 is laid out as 200x150.
                            if (width <= 280) {
                                params.width = width;
                                params.height = height;
                                setLayoutParams(params);
                            } else {
                                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                // Wider bitmaps fill the width and keep their ratio against
                                // contentWidth: a 1000x500 bitmap with contentWidth 688 gets
                                // height 688*500/1000 = 344.
                                params.height = (int) ((float) (contentWidth * height) / width);
                                setLayoutParams(params);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onFail(Object tag) {
        }
    }

    public void clearAll() {
        // Always removes index 0 so the loop ends when the container is empty; unlike
        // removeChildAt, nothing is added to removedContents.
        while (container.getChildCount() > 0) {
            ContentBlock child = (ContentBlock) container.getChildAt(0);
            container.removeViewAt(0);
            if (child != null) {
                child.release();
            }
        }
    }

    /**
     * 在指定位置添加子控件
     */
    private void addChildAt(int index, View child) {
        addChildAt(index, child, null);
    }

    /**
     * 添加子控件, 自动处理头部, 尾部对齐
     */
    private void addChild(View child, LinearLayout.LayoutParams params) {
        // The previous last child drops to a 4dp bottom margin, since only the last child keeps
        // the 16dp bottom gap.
        if (container.getChildCount() > 0) {
            View lastChild = container.getChildAt(container.getChildCount() - 1);
            LinearLayout.LayoutParams lastParams = (LinearLayout.LayoutParams) lastChild.getLayoutParams();
            lastParams.bottomMargin = DisplayUtil.dpToPx(4);
            lastChild.setLayoutParams(lastParams);
        }
        if (params == null) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        // Side margins of 16dp match the 32dp subtracted from the container width for
        // contentWidth.
        params.leftMargin = DisplayUtil.dpToPx(16);
        params.rightMargin = DisplayUtil.dpToPx(16);
        params.bottomMargin = DisplayUtil.dpToPx(16);
        // Only the very first child gets a 16dp top margin; later children rely on the 4dp bottom
        // margin above them.
        if (container.getChildCount() == 0) {//第一个
            params.topMargin = DisplayUtil.dpToPx(16);
        }
        container.addView(child, params);
    }

    /**
     * 添加子控件, 自动处理头部, 尾部对齐
     */
    private void addChildAt(int index, View child, LinearLayout.LayoutParams params) {
        // An index outside 0..childCount drops the add without any notice.
        if (index < 0 || index > container.getChildCount()) {
            return;
        }
        if (params == null) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        params.leftMargin = DisplayUtil.dpToPx(16);
        params.rightMargin = DisplayUtil.dpToPx(16);
        // Inserting at 0 into an empty container is a plain append; otherwise the old first child
        // loses its top margin and the new one takes 16dp top and 4dp bottom.
        if (index == 0) {//第一个
            if (container.getChildCount() == 0) {
                addChild(child, null);
                return;
            } else {
                View firstChild = container.getChildAt(0);
                LinearLayout.LayoutParams firstParams = (LinearLayout.LayoutParams) firstChild.getLayoutParams();
                firstParams.topMargin = 0;
                firstChild.setLayoutParams(firstParams);

                params.bottomMargin = DisplayUtil.dpToPx(4);
                params.topMargin = DisplayUtil.dpToPx(16);
            }
        } else if (index == container.getChildCount()) {//最后一个
            View lastChild = container.getChildAt(container.getChildCount() - 1);
            LinearLayout.LayoutParams lastParams = (LinearLayout.LayoutParams) lastChild.getLayoutParams();
            lastParams.bottomMargin = DisplayUtil.dpToPx(4);
            lastChild.setLayoutParams(lastParams);
            params.bottomMargin = DisplayUtil.dpToPx(16);

        } else {
            // A middle insert gets only the 4dp spacing below it and no top margin.
            params.bottomMargin = DisplayUtil.dpToPx(4);
        }
        container.addView(child, index, params);
    }

    /**
     * Every removed block's text or image name is recorded for reportRemovedContents. Margins are
     * adjusted only when adjustMargins is true.
     */
    private void removeChildAt(int index, boolean adjustMargins) {
        // The block is released before its text is read, which works here since release does
        // nothing in either block type.
        ContentBlock child = (ContentBlock) container.getChildAt(index);
        container.removeViewAt(index);
        child.release();
        if (child.readText() != null) {
            removedContents.add(child.readText().toString());
        }
        if (adjustMargins && container.getChildCount() > 0) {
            //修改对齐方式
            if (index == 0) {//第一个
                View firstChild = container.getChildAt(0);
                LinearLayout.LayoutParams firstParams = (LinearLayout.LayoutParams) firstChild.getLayoutParams();
                firstParams.topMargin = DisplayUtil.dpToPx(16);
                firstChild.setLayoutParams(firstParams);
            } else if (index == container.getChildCount()) {//最后一个
                View lastChild = container.getChildAt(container.getChildCount() - 1);
                LinearLayout.LayoutParams lastParams = (LinearLayout.LayoutParams) lastChild.getLayoutParams();
                lastParams.bottomMargin = DisplayUtil.dpToPx(16);
                lastChild.setLayoutParams(lastParams);
            }
        }
    }

    private void onImageClicked(ImageBlock imageBlock) {
        LogUtils.debug(TAG, "onImageClicked");
        // 强制隐藏当前的软键盘
        if (focusedIndex >= 0 && focusedIndex < container.getChildCount()) {
            // Clearing focus and hiding the keyboard while the focused index is valid stops the
            // image click from leaving the keyboard over the image.
            container.getChildAt(focusedIndex).clearFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(container.getChildAt(focusedIndex).getWindowToken(), 0);
        }
        // With no focus, the next insertImage appends at the end.
        focusedIndex = -1;

        if (eventListener != null && imageBlock.readText() != null) {
            eventListener.onImageClick(imageBlock.readText().toString());
        }
    }

    private TextBlock createEditor(CharSequence content) {
        TextBlock edit = new TextBlock(context);
        edit.setBackgroundColor(Color.TRANSPARENT);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        edit.setTextColor(context.getResources().getColor(R.color.common_black));
        edit.setPadding(0, 0, 0, 0);
        edit.setLineSpacing(DisplayUtil.dpToPx(2), 1f);
        // This setText is the first change the block's watcher sees, so ignoreFirstChange absorbs
        // it and contentChanged stays unset.
        edit.setText(content);
        return edit;
    }
}
