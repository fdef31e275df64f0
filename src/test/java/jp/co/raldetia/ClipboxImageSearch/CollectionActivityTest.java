/*
 * Drives the collection screens through Robolectric against a fixed tree of files and folder
 * records under the app's root path. setUp builds that tree before each test: two recorded folders
 * (Trip unlocked, Secret locked), a bare directory with no record, and files whose modification
 * times set their order. Each test then opens a screen by intent, as the app would, and checks the
 * adapters, the started intents, the files on disk and the stored records. The app starts locked,
 * so Secret stays hidden unless a test unlocks it first.
 */
package jp.co.raldetia.ClipboxImageSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.raldetia.ClipboxImageSearch.Activity.CollectionActivity;
import jp.co.raldetia.ClipboxImageSearch.Activity.CollectionViewerActivity;
import jp.co.raldetia.ClipboxImageSearch.Activity.MainActivity;
import jp.co.raldetia.ClipboxImageSearch.Activity.SelectFolderActivity;
import jp.co.raldetia.ClipboxImageSearch.Entity.FolderData;
import jp.co.raldetia.ClipboxImageSearch.Entity.FolderDataManager;
import jp.co.raldetia.ClipboxImageSearch.Entity.ImageData;
import jp.co.raldetia.ClipboxImageSearch.Entity.ImageDataManager;
import jp.co.raldetia.ClipboxImageSearch.Entity.PasswordLockManager;
import jp.co.raldetia.ClipboxImageSearch.Util.MyUtil;

@RunWith(AppTestRunner.class)
public class CollectionActivityTest {
    /**
     * Started in setUp; its menu opens the collection, and it serves as the Context for storing
     * records.
     */
    private MainActivity mMain;
    /**
     * Root directory that the app lists; every path a test creates or checks is resolved against
     * it.
     */
    private File mRoot;

    @Before
    public void setUp() throws IOException {
        mMain = TestSupport.launchMain();
        mRoot = new File(MyUtil.getRootPath());
        // Each folder gets both a directory and a stored record with count 1, so the move test can
        // check both counts change (1 to 0 and 1 to 2).
        folder("key_folder_1", "Trip", false, 0);
        folder("key_folder_2", "Secret", true, 1);
        // Stray has a directory but no record, so it must not appear among the listed folders.
        assertTrue(new File(mRoot, "Stray").mkdir());
        // Modification times order the unsorted images newest first, so b.PNG (2000) comes before
        // a.jpg (1000), and notes.txt (3000) is dropped for not being an image despite being
        // newest.
        image(new File(mRoot, "a.jpg"), 1000);
        image(new File(mRoot, "b.PNG"), 2000);
        image(new File(mRoot, "notes.txt"), 3000);
        image(new File(mRoot, "Trip/t.jpg"), 4000);
    }

    /**
     * mkdir is asserted so a leftover directory from an earlier run fails loudly rather than
     * skewing the listing.
     */
    private static void folder(String id, String name, boolean isLocked, int sequence) {
        assertTrue(new File(MyUtil.getRootPath(), name).mkdir());
        FolderData folderData = new FolderData();
        folderData.id = id;
        folderData.name = name;
        folderData.isLocked = isLocked;
        folderData.count = 1;
        folderData.sequence = sequence;
        FolderDataManager.setFolderData(RuntimeEnvironment.getApplication(), folderData);
    }

    /**
     * createNewFile is asserted for the same reason, so each file is known to be new and its time
     * known.
     */
    private static void image(File file, long modified) throws IOException {
        assertTrue(file.createNewFile());
        file.setLastModified(modified);
    }

    /**
     * Goes through MainActivity's menu instead of building CollectionActivity directly, so the
     * intent carries whatever extras the app itself attaches.
     */
    private ActivityController<CollectionActivity> openCollection() {
        shadowOf(mMain).clickMenuItem(R.id.menu_collection);
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CollectionActivity.class, intent).setup();
    }

    private static GridView folders(Activity activity) {
        return (GridView) activity.findViewById(R.id.grid_view);
    }

    private static GridView images(Activity activity) {
        return (GridView) activity.findViewById(R.id.image_grid);
    }

    /**
     * Reads the adapter's items, which are Files in the image grid and FolderData in the folder
     * grid, so one helper serves both grids.
     */
    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            names.add(item instanceof File ? ((File) item).getName() : ((FolderData) item).name);
        }
        return names;
    }

    @Test
    public void collectionListsFoldersAndUnsortedImagesHidingLockedFoldersWhileLocked() {
        ActivityController<CollectionActivity> controller = openCollection();
        CollectionActivity activity = controller.get();
        // Only Trip is listed: Secret is locked while the app is locked, and Stray has no record.
        assertEquals(List.of("Trip"), names(folders(activity)));
        // b.PNG is listed despite its upper-case extension, and notes.txt is left out.
        assertEquals(List.of("b.PNG", "a.jpg"), names(images(activity)));

        PasswordLockManager.unlock(activity);
        // Cycling through the lifecycle makes the screen re-read the folders after the unlock
        // without rebuilding the activity.
        controller.pause().stop().restart().start().resume();
        assertEquals(List.of("Secret", "Trip"), names(folders(activity)));
    }

    @Test
    public void tapOnAFolderThenAnImageOpensTheViewer() {
        CollectionActivity activity = openCollection().get();
        // Position 1 is a.jpg, the older of the two unsorted images.
        images(activity).performItemClick(null, 1, 1);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollectionViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives the whole list plus the tapped index, not just one file, so it can
        // swipe between neighbours.
        assertEquals(List.of(new File(mRoot, "b.PNG"), new File(mRoot, "a.jpg")), viewer.getSerializableExtra("key_image_list"));
        assertEquals(1, viewer.getIntExtra("key_selected_position", -1));
        // Unsorted images are sent with an empty folder id rather than no id.
        assertEquals("", viewer.getStringExtra("key_folder_id"));

        folders(activity).performItemClick(null, 0, 0);
        Intent folder = shadowOf(activity).getNextStartedActivity();
        // The folder tap's intent is replayed into a fresh CollectionActivity, which then shows
        // only that folder's files and uses its name as the title.
        CollectionActivity trip = Robolectric.buildActivity(CollectionActivity.class, folder).setup().get();
        assertEquals("Trip", trip.getTitle().toString());
        assertEquals(List.of("t.jpg"), names(images(trip)));
        images(trip).performItemClick(null, 0, 0);
        // Inside a folder the viewer is told that folder's record key.
        assertEquals("key_folder_1", shadowOf(trip).getNextStartedActivity().getStringExtra("key_folder_id"));
    }

    /** Moves the viewer's image, through the folder picker, into its first folder, Secret. */
    private static void moveToSecret(CollectionViewerActivity viewer) {
        shadowOf(viewer).clickMenuItem(R.id.menu_move);
        // The picker is started for a result, so the viewer only acts once receiveResult hands
        // back the picker's reply.
        Intent select = shadowOf(viewer).getNextStartedActivityForResult().intent;
        SelectFolderActivity selectFolder = Robolectric.buildActivity(SelectFolderActivity.class, select).setup().get();
        // Both folders show because the calling test unlocks first; index 0 is Secret.
        assertEquals(List.of("Secret", "Trip"), names(folders(selectFolder)));
        folders(selectFolder).performItemClick(null, 0, 0);
        shadowOf(viewer).receiveResult(select, Activity.RESULT_OK, shadowOf(selectFolder).getResultIntent());
        // Runs the work the move posted, so the later file and count checks see its effects.
        TestSupport.idle();
    }

    @Test
    public void moveFromTheViewerMovesTheFileAndUpdatesBothCounts() throws IOException {
        // Unlocking is needed so the picker lists Secret as a move target.
        PasswordLockManager.unlock(mMain);
        image(new File(mRoot, "Trip/u.jpg"), 5000);
        ImageData imageData = new ImageData();
        // A kept record with id t belongs to t.jpg, the first image shown, so details start
        // enabled; u.jpg has no record.
        imageData.imageId = "t";
        ImageDataManager.setImageData(mMain, imageData);
        ArrayList<File> list = new ArrayList<File>(List.of(new File(mRoot, "Trip/t.jpg"), new File(mRoot, "Trip/u.jpg")));
        Intent intent = new Intent(mMain, CollectionViewerActivity.class);
        intent.putExtra("key_image_list", list);
        intent.putExtra("key_folder_id", "key_folder_1");
        CollectionViewerActivity viewer = Robolectric.buildActivity(CollectionViewerActivity.class, intent).setup().get();
        TestSupport.idle();
        assertTrue(shadowOf(viewer).getOptionsMenu().findItem(R.id.menu_details).isEnabled());

        moveToSecret(viewer);
        assertTrue(new File(mRoot, "Secret/t.jpg").exists());
        assertFalse(new File(mRoot, "Trip/t.jpg").exists());
        // The move writes both counts: the source drops from 1 to 0 and the target rises from 1 to
        // 2.
        assertEquals(0, FolderDataManager.getFolderDataWithKey(viewer, "key_folder_1").count);
        assertEquals(2, FolderDataManager.getFolderDataWithKey(viewer, "key_folder_2").count);
        // Details go off for the image now shown, whose ImageData is not kept.
        assertFalse(viewer.isFinishing());
        assertFalse(shadowOf(viewer).getOptionsMenu().findItem(R.id.menu_details).isEnabled());

        // After the second move the list is empty, so the viewer closes itself.
        moveToSecret(viewer);
        assertTrue(new File(mRoot, "Secret/u.jpg").exists());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void newFolderIsMadeWithItsDataAndAnEmptyOrExistingNameIsRefused() {
        // Built with no extras and left locked, so its list holds the new folder and Trip but not
        // Secret.
        SelectFolderActivity activity = Robolectric.buildActivity(SelectFolderActivity.class).setup().get();
        for (String name : new String[] {"Holiday", "", "Trip"}) {
            shadowOf(activity).clickMenuItem(R.id.menu_new_folder);
            AlertDialog dialog = TestSupport.latestDialog();
            ((EditText) shadowOf(dialog).getView()).setText(name);
            TestSupport.clickButton(dialog, AlertDialog.BUTTON_POSITIVE);
            // An empty name and the existing name Trip both give the same already-exists message.
            if (!name.equals("Holiday")) {
                assertEquals(activity.getString(R.string.folder_already_exists),
                        shadowOf(TestSupport.latestDialog()).getMessage().toString());
            }
        }
        assertTrue(new File(mRoot, "Holiday").isDirectory());
        // The new folder is listed first; it is also the adapter item read next.
        assertEquals(List.of("Holiday", "Trip"), names(folders(activity)));
        FolderData holiday = (FolderData) folders(activity).getAdapter().getItem(0);
        assertEquals("Holiday", FolderDataManager.getFolderDataWithKey(activity, holiday.id).name);
        // Three records in total: Trip, Secret and Holiday; the refused names added none.
        assertEquals(3, FolderDataManager.getFolderData(activity).size());
    }

    @Test
    public void longPressSetsTheFolderColourAndLocksIt() {
        CollectionActivity activity = openCollection().get();
        GridView grid = folders(activity);
        // The listener is called directly with position 0, which is Trip, the only folder shown
        // while locked.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        AlertDialog dialog = TestSupport.latestDialog();
        // The colour dialog offers ten choices, and the chosen index (3) is stored as the colour
        // value.
        assertEquals(10, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(3);
        TestSupport.idle();
        assertEquals(3, FolderDataManager.getFolderDataWithKey(activity, "key_folder_1").color);

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        dialog = TestSupport.latestDialog();
        // The second long press shows the lock action on the neutral button.
        assertEquals(activity.getString(R.string.lock_folder), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        TestSupport.clickButton(dialog, AlertDialog.BUTTON_NEUTRAL);
        FolderData trip = FolderDataManager.getFolderDataWithKey(activity, "key_folder_1");
        assertTrue(trip.isLocked);
        // Locking leaves the earlier colour as it was.
        assertEquals(3, trip.color);
        // The app is locked, so the folder now hides.
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void viewerSwipesAndMailsAndGivesDetailsOfAKeptImage() {
        ImageData imageData = new ImageData();
        // Record id b goes with b.PNG, the second image, so details start off on a.jpg and turn on
        // after the swipe.
        imageData.imageId = "b";
        imageData.unescapedUrl = "http://images.example/b.png";
        imageData.originalContextUrl = "http://images.example/";
        ImageDataManager.setImageData(mMain, imageData);
        Intent intent = new Intent(mMain, CollectionViewerActivity.class);
        intent.putExtra("key_image_list", new ArrayList<File>(List.of(new File(mRoot, "a.jpg"), new File(mRoot, "b.PNG"))));
        CollectionViewerActivity viewer = Robolectric.buildActivity(CollectionViewerActivity.class, intent).setup().get();
        // No folder id extra, so the title is the unsorted label.
        assertEquals(viewer.getString(R.string.unsorted), viewer.getTitle().toString());
        assertFalse(TestSupport.menu(viewer).findItem(R.id.menu_details).isEnabled());

        // A fling from x 300 to x 20 with velocity -4000 is a leftward swipe, which moves to the
        // next image, b.PNG.
        viewer.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0),
                MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 20, 100, 0), -4000, 0);
        assertTrue(TestSupport.menu(viewer).findItem(R.id.menu_details).isEnabled());
        shadowOf(viewer).clickMenuItem(R.id.menu_mail);
        // Mail attaches the image being shown as a file Uri.
        assertEquals(Uri.fromFile(new File(mRoot, "b.PNG")), shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
        shadowOf(viewer).clickMenuItem(R.id.menu_details);
        // Item 3 of the details list opens the browser at the record's page URL.
        shadowOf(TestSupport.latestDialog()).clickOnItem(3);
        assertEquals("http://images.example/", shadowOf(viewer).getNextStartedActivity().getStringExtra("key_request_url"));
    }
}
