/*
 * Robolectric tests for picking photos from the gallery, viewing and deleting them, the picture
 * pager's dots, and describing and deleting a comment's photos before publishing. Before each
 * test, fillGallery fills the static Gallery list with three photo files and registers Gallery
 * under MediaStore.AUTHORITY, so the picker's media queries return those paths. The picker grid
 * then holds four cells: as the assertions show, cell 0 holds no photo and cell n holds
 * gallery.get(n - 1). The helpers openPicker, tap and picked drive the picker and read the file
 * list from its result intent.
 */
package com.jalrarex.chufaba.journal;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.viewpager.PictureViewPager;
import com.jalrarex.chufaba.model.PoiComment;
import com.jalrarex.chufaba.model.service.PoiCommentService;
import com.jalrarex.chufaba.moudles.common.*;
import com.jalrarex.chufaba.moudles.impression.PoiCommentEditActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends JournalTestBase {

    /** The device's gallery, newest photo first. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so that the provider instance Robolectric builds reads the same list the test
         * fills. fillGallery clears it first, so rows from an earlier test never stay behind.
         */
        static final ArrayList<String> photos = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, projection, selection and sort order. It returns every path in list
         * order under the single DATA column, so the a.jpg, b.jpg, c.jpg insertion order is the
         * order the picker receives.
         */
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
        // photo(name) comes from JournalTestBase. Only its path is kept, so gallery.get(0) is
        // a.jpg's path and gallery.get(2) is c.jpg's.
        for (String name : new String[] {"a.jpg", "b.jpg", "c.jpg"}) gallery.add(photo(name).getPath());
        Gallery.photos.clear();
        Gallery.photos.addAll(gallery);
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
    }

    /**
     * Passes the limit and the already selected paths (null is allowed, see
     * singlePhotoReturnsAtOnce). It then waits until the grid adapter reports four cells, three
     * photos plus the extra cell, and fails if loading never gets there.
     */
    private static PhotoPickActivity openPicker(int max, ArrayList<String> selected) throws Exception {
        PhotoPickActivity picker = open(PhotoPickActivity.class, intent(PhotoPickActivity.class)
                .putExtra(PhotoPickActivity.maxNumber, max).putStringArrayListExtra(PhotoPickActivity.selectedFiles, selected));
        GridView grid = picker.findViewById(R.id.photo_pick_grid);
        assertTrue(await(() -> grid.getAdapter().getCount() == 4));
        return picker;
    }

    private static void tap(PhotoPickActivity picker, int... cells) {
        // Clicks by position with no view; the position and the id are both the cell number.
        for (int cell : cells) ((GridView) picker.findViewById(R.id.photo_pick_grid)).performItemClick(null, cell, cell);
    }

    private static ArrayList<String> picked(Activity picker) {
        // Reads the picked paths the picker put in its result intent when it finished.
        return shadowOf(picker).getResultIntent().getStringArrayListExtra(PhotoPickActivity.pickedFiles);
    }

    @Test
    public void pickSeveralPhotos() throws Exception {
        // Cells 3 and 1 map to gallery.get(2) and gallery.get(0). The result keeps tap order, not
        // gallery order, and the menu item Menu.FIRST + 1 returns it with RESULT_OK.
        PhotoPickActivity picker = openPicker(8, new ArrayList<String>());
        tap(picker, 3, 1);
        shadowOf(picker).clickMenuItem(Menu.FIRST + 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Arrays.asList(gallery.get(2), gallery.get(0)), picked(picker));
    }

    @Test
    public void pickingStopsAtTheLimit() throws Exception {
        // Limit 2 with gallery.get(0) preselected. Cell 2 adds gallery.get(1), which reaches the
        // limit, so cell 3 is refused with the limit toast and the result is the first two photos.
        PhotoPickActivity picker = openPicker(2, new ArrayList<>(gallery.subList(0, 1)));
        tap(picker, 2, 3);
        assertEquals("最多只能选择2张照片", ShadowToast.getTextOfLatestToast());
        shadowOf(picker).clickMenuItem(Menu.FIRST + 1);
        assertEquals(gallery.subList(0, 2), picked(picker));
    }

    @Test
    public void singlePhotoReturnsAtOnce() throws Exception {
        // With a limit of 1 the first tap ends picking: cell 2 returns gallery.get(1) and finishes
        // without the confirm menu.
        PhotoPickActivity picker = openPicker(1, null);
        tap(picker, 2);
        assertTrue(picker.isFinishing());
        assertEquals(Arrays.asList(gallery.get(1)), picked(picker));
    }

    @Test
    public void viewPlacePhotos() {
        // as a comment on the place screen opens its second photo
        PhotoViewActivity viewer = open(PhotoViewActivity.class, intent(PhotoViewActivity.class)
                .putExtra(PhotoViewActivity.EXTRA_CURRENT_INDEX, 1).putExtra(PhotoViewActivity.EXTRA_PHOTOS, gallery));
        // EXTRA_CURRENT_INDEX is zero-based, so index 1 of three photos shows the counter text
        // "2/3".
        assertTrue(texts(viewer).contains("2/3"));
    }

    @Test
    public void aPicturePagerMovedToAPhotoLightsOnlyItsDot() {
        // The pager reads its selected and unselected dot drawables from these two attributes.
        AttributeSet dots = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.selectedIndicator, "@drawable/shape_circle_no_border_green_solid")
                .addAttribute(R.attr.unselectedIndicator, "@drawable/shape_circle_no_border_white_solid").build();
        PictureViewPager pager = new PictureViewPager(RuntimeEnvironment.getApplication(), dots);
        pager.setData(gallery);
        pager.setImageIndex(2);
        // Child 1 of the pager is the row of dot ImageViews. The resource id each dot's drawable
        // was created from tells lit from unlit.
        ViewGroup row = (ViewGroup) pager.getChildAt(1);
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) shown.add(shadowOf(((ImageView) row.getChildAt(i)).getDrawable()).getCreatedFromResId());
        int on = R.drawable.shape_circle_no_border_green_solid, off = R.drawable.shape_circle_no_border_white_solid;
        // After setImageIndex(2) only the third of the three dots uses the selected drawable.
        assertEquals(Arrays.asList(off, off, on), shown);
    }

    @Test
    public void deleteTheShownPhotoInSingleDeleteMode() {
        // Opens on the second photo, with the delete extra set to 2.
        PhotoViewActivity viewer = open(PhotoViewActivity.class, intent(PhotoViewActivity.class)
                .putExtra(PhotoViewActivity.EXTRA_CURRENT_INDEX, 1).putExtra(PhotoViewActivity.EXTRA_PHOTOS, gallery)
                .putExtra(PhotoViewActivity.EXTRA_CAN_DELETE, 2));
        shadowOf(viewer).clickMenuItem(R.id.single_delete_options_menu_delete);
        confirmDialog();
        assertTrue(viewer.isFinishing());
        // Deleting and confirming finishes the viewer and reports the shown index 1 as the only
        // deleted index.
        assertArrayEquals(new int[] {1}, shadowOf(viewer).getResultIntent().getIntArrayExtra(PhotoViewActivity.EXTRA_DELETED_INDEXS));
    }

    @Test
    public void describeAndDeletePhotosOfComment() throws Exception {
        signIn(8);
        // Sets a travel date because publishing requires one, as travelDateIsRequired in
        // PoiCommentEditTest shows.
        PoiComment comment = new PoiComment(8, UUID.randomUUID().toString(), null, null, 101, "故宫博物院");
        comment.travel_date = "2016.05";
        PoiCommentEditActivity writer = open(PoiCommentEditActivity.class, intent(PoiCommentEditActivity.class).putExtra(PoiCommentEditActivity.EXTRA_POI_CMT_VO, comment));
        writer.findViewById(R.id.adapter_drawee_poi_comment).performClick();
        // Answers the writer's pending picker request with the first two gallery photos.
        shadowOf(writer).receiveResult(started(writer, PhotoPickActivity.class), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(PhotoPickActivity.pickedFiles, new ArrayList<>(gallery.subList(0, 2))));

        RecyclerView images = writer.findViewById(R.id.impression_recycler_group);
        // Adapter position 1 is the second image cell. Its view holder exists only after layout,
        // so the test waits for it before tapping.
        await(() -> images.findViewHolderForAdapterPosition(1) != null);
        images.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.adapter_drawee_poi_comment).performClick();
        // The editor is built from the intent the writer started, so it receives the writer's
        // photo list.
        PhotoEditViewActivity editor = open(PhotoEditViewActivity.class, started(writer, PhotoEditViewActivity.class));
        type(editor, R.id.photo_edit_edit_describe, "午门");
        // The description is confirmed while the first photo is shown. The test then moves the
        // pager to the second photo and deletes that one.
        editor.findViewById(R.id.photo_edit_btn_confirm).performClick();
        ((ViewPager) editor.findViewById(R.id.photo_edit_view_pager)).setCurrentItem(1);
        editor.findViewById(R.id.photo_edit_rela_delete).performClick();
        confirmDialog();
        editor.finish();
        // Hands the editor's result back to the writer, so the writer's photo list loses the
        // deleted photo.
        returnResult(writer, editor.getIntent(), editor);

        writer.findViewById(R.id.impression_add_publish).performClick();
        // Publishing finishes the writer asynchronously, so the test waits for it.
        assertTrue(await(writer::isFinishing));
        PoiComment saved = new PoiCommentService().getPoiCommentByUuid(comment.uuid);
        assertEquals(1, saved.getImages().size());
        // The description is stored in extra_info as JSON, keyed by the image name, under "intro".
        // Only the first, described photo remains, so its entry reads the typed text.
        assertEquals("午门", new JSONObject(saved.extra_info).getJSONObject(saved.getImages().get(0)).getString("intro"));
    }
}
