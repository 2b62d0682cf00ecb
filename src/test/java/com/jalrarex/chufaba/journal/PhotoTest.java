package com.jalrarex.chufaba.journal;

import static com.jalrarex.chufaba.journal.JournalFixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.EditText;
import android.widget.GridView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.PoiComment;
import com.jalrarex.chufaba.model.service.PoiCommentService;
import com.jalrarex.chufaba.moudles.common.PhotoEditViewActivity;
import com.jalrarex.chufaba.moudles.common.PhotoPickActivity;
import com.jalrarex.chufaba.moudles.common.PhotoViewActivity;
import com.jalrarex.chufaba.moudles.impression.PoiCommentEditActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    /** The device gallery: the photos in it, newest first. */
    public static class Gallery extends ContentProvider {
        static final ArrayList<String> photos = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            for (String photo : photos) cursor.addRow(new Object[] {photo});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final ArrayList<String> gallery = new ArrayList<>();

    @Before
    public void fillGallery() throws Exception {
        for (String name : new String[] {"a.jpg", "b.jpg", "c.jpg"}) {
            gallery.add(JournalFixtures.photo(name).getPath());
        }
        Gallery.photos.clear();
        Gallery.photos.addAll(gallery);
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
    }

    @After
    public void signOut() {
        ChufabaApplication.setUser(null);
    }

    private static PhotoPickActivity openPicker(int max, ArrayList<String> selected) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPickActivity.class).putExtra(PhotoPickActivity.maxNumber, max);
        if (selected != null) intent.putStringArrayListExtra(PhotoPickActivity.selectedFiles, selected);
        PhotoPickActivity picker = Robolectric.buildActivity(PhotoPickActivity.class, intent).setup().get();
        GridView grid = picker.findViewById(R.id.photo_pick_grid);
        assertTrue(await(() -> grid.getAdapter().getCount() == 4));
        return picker;
    }

    @Test
    public void pickSeveralPhotos() throws Exception {
        PhotoPickActivity picker = openPicker(8, new ArrayList<String>());
        GridView grid = picker.findViewById(R.id.photo_pick_grid);
        grid.performItemClick(null, 3, 3);
        grid.performItemClick(null, 1, 1);
        shadowOf(picker).clickMenuItem(Menu.FIRST + 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Arrays.asList(gallery.get(2), gallery.get(0)),
                shadowOf(picker).getResultIntent().getStringArrayListExtra(PhotoPickActivity.pickedFiles));
    }

    @Test
    public void pickingStopsAtTheLimit() throws Exception {
        PhotoPickActivity picker = openPicker(2, new ArrayList<>(gallery.subList(0, 1)));
        GridView grid = picker.findViewById(R.id.photo_pick_grid);
        grid.performItemClick(null, 2, 2);
        grid.performItemClick(null, 3, 3);
        assertEquals("最多只能选择2张照片", ShadowToast.getTextOfLatestToast());
        shadowOf(picker).clickMenuItem(Menu.FIRST + 1);
        assertEquals(gallery.subList(0, 2), shadowOf(picker).getResultIntent().getStringArrayListExtra(PhotoPickActivity.pickedFiles));
    }

    @Test
    public void singlePhotoReturnsAtOnce() throws Exception {
        PhotoPickActivity picker = openPicker(1, null);
        ((GridView) picker.findViewById(R.id.photo_pick_grid)).performItemClick(null, 2, 2);
        assertTrue(picker.isFinishing());
        assertEquals(Arrays.asList(gallery.get(1)), shadowOf(picker).getResultIntent().getStringArrayListExtra(PhotoPickActivity.pickedFiles));
    }

    @Test
    public void viewPlacePhotos() throws Exception {
        // as a place comment on the place screen opens its second photo
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewActivity.class)
                .putExtra(PhotoViewActivity.EXTRA_CURRENT_INDEX, 1).putExtra(PhotoViewActivity.EXTRA_PHOTOS, gallery);
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        assertTrue(JournalFixtures.texts(viewer.findViewById(R.id.photo_view_pager)).contains("2/3"));
    }

    @Test
    public void describeAndDeletePhotosOfComment() throws Exception {
        JournalFixtures.signIn(8, "tok8");
        PoiComment comment = new PoiComment(8, UUID.randomUUID().toString(), null, null, 101, "故宫博物院");
        comment.travel_date = "2016.05";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PoiCommentEditActivity.class).putExtra(PoiCommentEditActivity.EXTRA_POI_CMT_VO, comment);
        PoiCommentEditActivity writer = Robolectric.buildActivity(PoiCommentEditActivity.class, intent).setup().get();
        writer.findViewById(R.id.adapter_drawee_poi_comment).performClick();
        Intent pick = shadowOf(writer).getNextStartedActivity();
        shadowOf(writer).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra(PhotoPickActivity.pickedFiles, new ArrayList<>(gallery.subList(0, 2))));

        RecyclerView images = writer.findViewById(R.id.impression_recycler_group);
        await(() -> images.findViewHolderForAdapterPosition(1) != null);
        images.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.adapter_drawee_poi_comment).performClick();
        Intent open = shadowOf(writer).getNextStartedActivity();
        assertEquals(PhotoEditViewActivity.class.getName(), open.getComponent().getClassName());
        PhotoEditViewActivity editor = Robolectric.buildActivity(PhotoEditViewActivity.class, open).setup().get();
        ((EditText) editor.findViewById(R.id.photo_edit_edit_describe)).setText("午门");
        editor.findViewById(R.id.photo_edit_btn_confirm).performClick();
        ((android.support.v4.view.ViewPager) editor.findViewById(R.id.photo_edit_view_pager)).setCurrentItem(1);
        editor.findViewById(R.id.photo_edit_rela_delete).performClick();
        JournalFixtures.confirmDialog();
        editor.finish();
        shadowOf(writer).receiveResult(open, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        writer.findViewById(R.id.impression_add_publish).performClick();
        assertTrue(await(writer::isFinishing));
        PoiComment saved = new PoiCommentService().getPoiCommentByUuid(comment.uuid);
        assertEquals(1, saved.getImages().size());
        JSONObject info = new JSONObject(saved.extra_info);
        assertEquals("午门", new JSONObject(info.getString(saved.getImages().get(0))).getString("intro"));
    }
}
