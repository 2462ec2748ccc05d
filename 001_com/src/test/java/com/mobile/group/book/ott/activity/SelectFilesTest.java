/*
 * Tests the file picker and the photo picker against an in-memory media store. MediaProvider is
 * registered under the "media" authority and keeps every inserted row in one SQLite table, each
 * row tagged with the kind segment of its uri. setUp writes 21 one-kilobyte JPEGs into a temporary
 * DCIM/Camera folder and inserts a row for each, and it keeps their paths in pictures, newest
 * first. The first test selects past the limit and sends. The second holds the image query on
 * latches and leaves the screen before the query returns. The third picks a photo inside an album.
 */
package com.mobile.group.book.ott.activity;

import static com.mobile.group.book.ott.activity.ChatServerSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.group.book.R;
import com.mobile.group.book.ott.fragment.SelectFilePicFragment;
import com.mobile.group.book.ott.fragment.SelectPhotoListFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * 选择文件 and 选择照片 — the phone's pictures, grouped by folder, are picked up to 20, the
 * button shows the count and size, and the paths go back to the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectFilesTest {

	/** the phone's media store: one table, each uri (images, audio, video, file) a view of it */
	public static class MediaProvider extends ContentProvider {
		/**
		 * The provider creates this database again in each onCreate, and setUp creates a new
		 * provider, so every test starts with an empty table.
		 */
		static SQLiteDatabase db;
		/** a slow media store: while picturesAnswer is set, a query of the pictures (on picturesScan) waits for it */
		static CountDownLatch picturesAsked;
		static CountDownLatch picturesAnswer;
		/**
		 * The thread that ran the held query, kept so the test can join it and know that the query
		 * has returned.
		 */
		static Thread picturesScan;

		@Override
		public boolean onCreate() {
			// The fields are static and would otherwise carry latches from one test into the next.
			picturesAsked = null;
			picturesAnswer = null;
			picturesScan = null;
			// create(null) opens an in-memory database that has no file behind it.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table files (_id integer primary key, kind text, _data text, mime_type text,"
					+ " title text, _size integer, date_modified integer)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The kind is the second path segment; for the external images uri, whose path is
			// external/images/media, the kind is "images".
			String kind = uri.getPathSegments().get(1);
			// Only images queries are held, and only while the test has set picturesAnswer;
			// picturesAsked has to be set along with it, or countDown throws a
			// NullPointerException.
			if ("images".equals(kind) && picturesAnswer != null) {
				picturesScan = Thread.currentThread();
				picturesAsked.countDown();
				try {
					picturesAnswer.await();
				} catch (InterruptedException e) {
					// query cannot declare InterruptedException, so an interrupt becomes an
					// unchecked exception.
					throw new IllegalStateException(e);
				}
			}
			// A "file" uri sees all rows and uses the caller's selection as it is; any other kind
			// is limited to its own rows, with the selection in brackets, so kind images with
			// "_size > 0" becomes "kind = 'images' and (_size > 0)".
			String where = "file".equals(kind) ? selection : "kind = '" + kind + "'" + (selection == null ? "" : " and (" + selection + ")");
			return db.query("files", projection, where, args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The kind comes from the insert uri, so a row inserted through the images uri is
			// found by images queries and by file queries.
			values.put("kind", uri.getPathSegments().get(1));
			// The new uri ends in the row id that SQLiteDatabase.insert returns.
			return Uri.withAppendedPath(uri, String.valueOf(db.insert("files", null, values)));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Always reports no rows affected; the tests only insert and query.
			return 0;
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Paths in reverse insertion order: index 0 is IMG_20, the last one written, which has the
	 * highest date_modified.
	 */
	private final ArrayList<String> pictures = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// External storage is reported as mounted before any activity under test starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Binds MediaProvider to "media", the authority of the MediaStore uris used below.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		File camera = folder.newFolder("DCIM", "Camera");
		// 21 pictures, one more than the limit of 20 that is asserted below.
		for (int i = 0; i < 21; i++) {
			File picture = new File(camera, "IMG_" + i + ".jpg");
			FileOutputStream out = new FileOutputStream(picture);
			// 1024 bytes each, matching the stored _size, so 20 pictures add up to 20 KB.
			out.write(new byte[1024]);
			out.close();
			ContentValues values = new ContentValues();
			values.put("_data", picture.getPath());
			values.put("mime_type", "image/jpeg");
			values.put("title", picture.getName());
			values.put("_size", 1024);
			values.put("date_modified", 1700000000 + i);
			RuntimeEnvironment.getApplication().getContentResolver().insert(
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			pictures.add(0, picture.getPath());
		}
	}

	@Test
	public void picturesArePickedUpToTwentyAndSent() throws Exception {
		final SelectMyFileActivity activity = Robolectric.buildActivity(SelectMyFileActivity.class).setup().get();
		// Switches to the pictures page; no reference to its fragment is held, so the fragment is
		// looked up by type.
		activity.findViewById(R.id.picture).performClick();
		SelectFilePicFragment page = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof SelectFilePicFragment) {
				page = (SelectFilePicFragment) f;
			}
		}
		final ExpandableListView list = (ExpandableListView) page.getView().findViewById(R.id.expandablelistview);
		// The adapter stays null until the folder list is loaded, so the test waits for it.
		waitFor(() -> list.getExpandableListAdapter() != null);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(1, adapter.getGroupCount());
		// All 21 pictures sit in a single folder, shown by its last directory name with the count
		// in brackets.
		assertEquals("Camera(21)", ((TextView) adapter.getGroupView(0, false, null, list).findViewById(R.id.title)).getText().toString());
		// Tapping all 21 pictures: the 21st tap is refused with the toast and the selection stays
		// at 20.
		for (int i = 0; i < 21; i++) {
			adapter.getChildView(0, i, false, null, list).performClick();
		}
		assertEquals("最多可以选择20个文件", ShadowToast.getTextOfLatestToast());
		assertEquals(20, activity.mSelectPhotoPathList.size());
		assertEquals("发送(20)", ((Button) activity.findViewById(R.id.btn_select_confirm)).getText().toString());
		// 20 pictures times 1024 bytes is 20480 bytes, shown as 20KB.
		assertEquals("已选20KB", ((Button) activity.findViewById(R.id.btn_select_cancel)).getText().toString());
		// a second tap takes a picture off again
		adapter.getChildView(0, 0, false, null, list).performClick();
		assertEquals(19, activity.mSelectPhotoPathList.size());
		assertTrue(!activity.mSelectPhotoPathList.contains(pictures.get(0)));

		activity.findViewById(R.id.btn_select_confirm).performClick();
		// 102 is the file picker's result code; the photo picker below returns 101.
		assertEquals(102, shadowOf(activity).getResultCode());
		// The 19 paths left come back newest first without the one taken off, which are indices 1
		// through 19 of pictures.
		assertEquals(pictures.subList(1, 20), shadowOf(activity).getResultIntent().getStringArrayListExtra("files"));
	}

	@Test
	public void leavingBeforeThePicturesAreFound() throws Exception {
		// Both latches are set before the activity starts, so the first images query blocks inside
		// MediaProvider.
		MediaProvider.picturesAsked = new CountDownLatch(1);
		MediaProvider.picturesAnswer = new CountDownLatch(1);
		ActivityController<SelectMyFileActivity> controller = Robolectric.buildActivity(SelectMyFileActivity.class).setup();
		SelectMyFileActivity activity = controller.get();
		activity.findViewById(R.id.picture).performClick();
		SelectFilePicFragment page = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof SelectFilePicFragment) {
				page = (SelectFilePicFragment) f;
			}
		}
		ExpandableListView list = (ExpandableListView) page.getView().findViewById(R.id.expandablelistview);
		// Returns once the provider thread is inside the query; the 30 seconds only guard against
		// a hang.
		assertTrue(MediaProvider.picturesAsked.await(30, TimeUnit.SECONDS));

		// back out while the phone is still looking for the pictures
		activity.findViewById(R.id.btn_title_left).performClick();
		assertTrue(activity.isFinishing());
		// The activity is torn down while the query is held, and only then is the query released.
		controller.pause().stop().destroy();
		MediaProvider.picturesAnswer.countDown();
		// join ensures the released query has returned before idle runs what it posted to the main
		// looper, and the page's list must still have no adapter after that.
		MediaProvider.picturesScan.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(list.getExpandableListAdapter());
	}

	@Test
	public void photosArePickedInTheirAlbum() throws Exception {
		final SelectPhotoActivity activity = Robolectric.buildActivity(SelectPhotoActivity.class).setup().get();
		final SelectPhotoListFragment albums = (SelectPhotoListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
		// The album list fills off the main thread, and it should have one album, Camera.
		waitFor(() -> albums.getListAdapter().getCount() == 1);
		ListView albumList = albums.getListView();
		// performItemClick needs a view, so one is built from the adapter for position 0.
		albumList.performItemClick(albumList.getAdapter().getView(0, null, albumList), 0, 0);
		// Opening an album replaces the fragment in fragment_content; the wait ends when the new
		// fragment lists all 21 photos.
		waitFor(() -> {
			Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
			return shown != albums && ((SelectPhotoListFragment) shown).getListAdapter().getCount() == 21;
		});
		SelectPhotoListFragment photos = (SelectPhotoListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
		assertEquals("Camera", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
		ListView photoList = photos.getListView();
		// Position 2 is pictures.get(2), which is IMG_18.
		photoList.performItemClick(photoList.getAdapter().getView(2, null, photoList), 2, 2);
		assertEquals("发送(1)", ((Button) activity.findViewById(R.id.btn_select_confirm)).getText().toString());

		// Back returns to the album list and keeps the selection, which confirm then sends under
		// "photos" with result code 101.
		activity.onBackPressed();
		assertEquals("选择照片", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
		activity.findViewById(R.id.btn_select_confirm).performClick();
		assertEquals(101, shadowOf(activity).getResultCode());
		ArrayList<String> chosen = shadowOf(activity).getResultIntent().getStringArrayListExtra("photos");
		assertEquals(1, chosen.size());
		assertEquals(pictures.get(2), chosen.get(0));
	}
}
