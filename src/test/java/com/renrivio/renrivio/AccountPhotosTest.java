/*
 * Drives the photo picker, ListaFotosActivity, against the local backend and a Dropbox root folder
 * that the test fills under a JUnit temporary folder. Accounts are linked from the picker's tabs
 * or from the Mis datos switches on the home screen. Before each test, freshProcess clears the
 * static album caches, the social network listeners, the current product and the backend.
 * openPhotoPicker needs a current product, so it fetches a magnet when none is set. An Instagram
 * sign-in is finished by redirectWithCode, which hands the sign-in dialog's WebViewClient a
 * redirect carrying a code; a Dropbox sign-in is finished by pausing and resuming the screen.
 */
package com.renrivio.renrivio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import com.android.volley.NetworkDispatcher;
import com.facebook.LoginActivity;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.application.RenrivioMasterActivity;
import com.renrivio.renrivio.config.DataStore;
import com.renrivio.renrivio.controllers.ProductController;
import com.renrivio.renrivio.controllers.RenrivioAPI;
import com.renrivio.renrivio.listeners.PhotoDataSourceChangedListener;
import com.renrivio.renrivio.model.Album;
import com.renrivio.renrivio.model.RenrivioMagnet;
import com.renrivio.renrivio.model.RenrivioPhoto;
import com.renrivio.renrivio.socialNetwork.InstagramAPI;
import com.renrivio.renrivio.utils.AlbumsHelper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Photos from the linked accounts: Instagram through the backend stand-in's Instagram endpoints,
 * Dropbox through the SDK stand-in over a folder the test fills.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountPhotosTest extends AppTest {

    /**
     * JUnit creates this folder before each test and deletes it after, so every test starts from
     * the same Dropbox tree.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void freshProcess() throws Exception {
        // The app's static caches outlive one test; a new process starts without them.
        AlbumsHelper.getInstance().getInstagramAlbums().clear();
        // Without this, albums cached by an earlier test would count toward the album sizes the
        // tests wait for, such as two Dropbox albums.
        AlbumsHelper.getInstance().getDropboxAlbums().clear();
        // The listener list can still be null when no activity has created it yet.
        if (RenrivioMasterActivity.socialNetworkListeners != null) {
            RenrivioMasterActivity.socialNetworkListeners.clear();
        }
        // With no current product, openPhotoPicker fetches a new magnet, so photos chosen in an
        // earlier test are not among the current product's photos, of which the Dropbox test
        // expects exactly one.
        RenrivioAPI.getInstance().setCurrentProduct(null);
        backend.reset();
        File dropbox = folder.newFolder("dropbox");
        // The Dropbox test in aDropboxPhotoThatDoesNotDecodeIsFetchedOnceAndNotAgain reads this
        // property back to add a folder under the same root.
        System.setProperty("dropbox.root", dropbox.getPath());
        // Trip holds two photos and a text file, Family holds one photo, Empty holds nothing and
        // loose.jpg sits at the root; the Dropbox tests expect only Family with 1 photo and Trip
        // with 2 as albums.
        Steps.photo(new File(dropbox, "Trip/beach.jpg"), 800, 600, 0xff4a90d9);
        Steps.photo(new File(dropbox, "Trip/hills.jpg"), 600, 900, 0xff4a90d9);
        // A file with a non-photo name must not count, or Trip would show 3 instead of 2.
        Files.write(new File(dropbox, "Trip/notes.txt").toPath(), "not a photo".getBytes());
        Steps.photo(new File(dropbox, "Family/cake.jpg"), 300, 200, 0xff4a90d9);
        // A folder without photos must not become an album.
        new File(dropbox, "Empty").mkdirs();
        // A photo at the root belongs to no folder and must not add a third album.
        Steps.photo(new File(dropbox, "loose.jpg"), 100, 100, 0xff4a90d9);
    }

    @Test
    public void linkingInstagramStoresTheTokenAndTheTabListsTheStandInsPhotosPageByPage() throws Exception {
        // Tapping the Instagram tab while no token is stored opens the sign-in dialog whose
        // WebView redirectWithCode drives next.
        final Activity lista = openPhotoPicker(startApp()).get();
        lista.findViewById(R.id.tab_instagram).performClick();
        // The code is exchanged for a token over the network, so the test waits for the token
        // instead of checking it at once.
        redirectWithCode("code-1");
        waitFor("the token", new Callable<Boolean>() {
            public Boolean call() {
                return RenrivioMasterActivity.checkSocialNetwork("instagram_token");
            }
        });
        // The token the app keeps is the id of the first instagramtoken record the backend holds.
        assertEquals(backend.records("instagramtoken").get(0).get("instagramtoken_id").getAsString(),
                RenrivioApplication.loadSharedPreferences().getString("instagram_token", null));

        // In these tests, index 1 is used with the Facebook tab, 2 with Instagram and 3 with
        // Dropbox.
        final ListView albums = Steps.albumList(lista, 2);
        waitFor("the Instagram album", new Callable<Boolean>() {
            public Boolean call() {
                // All Instagram media are listed under one album, so a single row is expected.
                return albums.getAdapter() != null && albums.getChildCount() == 1;
            }
        });
        // The row's second text is the media count followed by NumFotosKey; for example, 12
        // records would give "12 " followed by that string.
        final int count = backend.records("instagrammedia").size();
        assertEquals(Arrays.asList("Instagram Photos", count + " " + lista.getString(R.string.NumFotosKey)), texts(albums));

        // The thread set is taken before the album opens so that any request thread started
        // afterwards would be missing from it.
        Set<Thread> dispatchers = volleyDispatchers();
        albums.performItemClick(albums.getChildAt(0), 0, 0);
        final GridView grid = (GridView) lista.findViewById(R.id.gridView);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // The grid shows the first page; reaching its last cell asks for the next pages, up to the last.
        waitFor("every page", new Callable<Boolean>() {
            public Boolean call() {
                // The count grows page by page as the grid's last cell comes into view. It reaches
                // the full record count only after the last page.
                return grid.getAdapter().getCount() == count;
            }
        });
        // through the screen's own request queue: no new request threads
        assertTrue(dispatchers.containsAll(volleyDispatchers()));
        // A null next page URL means no further page is left to ask for.
        assertNull(InstagramAPI.nextPageUrl);
        // The last cell holds the last photo of the last page. Its big URL points at the backend's
        // file path.
        RenrivioPhoto last = (RenrivioPhoto) grid.getAdapter().getItem(count - 1);
        assertEquals(RenrivioPhoto.PhotoType.RenrivioPhotoPickerInstagram, last.getPhotoType());
        assertEquals("http://127.0.0.1:18080/files/instagram-p6.jpg", last.getPhoto_big_url());
    }

    @Test
    public void linkingDropboxListsTheFoldersWithPhotosAndTheSelectedPhotoIsDownloaded() throws Exception {
        // The controller is kept so the screen can be paused and resumed after the Dropbox
        // sign-in.
        ActivityController<ListaFotosActivity> controller = openPhotoPicker(startApp());
        final ListaFotosActivity lista = controller.get();
        // tab_flickr is the Dropbox tab here: the dropbox_token check below depends on it.
        lista.findViewById(R.id.tab_flickr).performClick();
        // Back from the Dropbox sign-in, the screen resumes and finishes the authentication.
        controller.pause().resume();
        assertTrue(RenrivioMasterActivity.checkSocialNetwork("dropbox_token"));

        final ListView albums = Steps.albumList(lista, 3);
        waitFor("the Dropbox albums", new Callable<Boolean>() {
            public Boolean call() {
                // Two rows are expected: Empty and loose.jpg give no album.
                return albums.getAdapter() != null && albums.getChildCount() == 2;
            }
        });
        String fotos = " " + lista.getString(R.string.NumFotosKey);
        // The expected order puts Family before Trip.
        assertEquals(Arrays.asList("Family", "1" + fotos, "Trip", "2" + fotos), texts(albums));

        // Trip is the second row, so position 1.
        albums.performItemClick(albums.getChildAt(1), 1, 0);
        final GridView grid = (GridView) lista.findViewById(R.id.gridView);
        // Both thumbnails must be downloaded and on screen, because only photos on screen can be
        // chosen.
        waitFor("the Trip photos, shown", new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildCount() == 2 && shown((RenrivioPhoto) grid.getAdapter().getItem(0))
                        && shown((RenrivioPhoto) grid.getAdapter().getItem(1));
            }
        });
        // The grid's order of the two Trip photos is not fixed here, so beach is 0 when the first
        // item's id is /Trip/beach.jpg and 1 otherwise.
        int beach = ((RenrivioPhoto) grid.getAdapter().getItem(0)).getPhoto_id().equals("/Trip/beach.jpg") ? 0 : 1;
        grid.performItemClick(grid.getChildAt(beach), beach, 0);

        // The tap adds the photo to the magnet that openPhotoPicker made current.
        List<RenrivioPhoto> chosen = RenrivioAPI.getInstance().getCurrentProduct().getPhotos();
        assertEquals(1, chosen.size());
        assertEquals("/Trip/beach.jpg", chosen.get(0).getPhoto_id());
        // The small photo is a file URI, and the downloaded file must lie under the picker's cache
        // directory.
        File download = new File(Uri.parse(chosen.get(0).getSmallPhoto()).getPath());
        assertTrue(download.getPath(), download.getPath().startsWith(lista.getCacheDir().getPath()));
        // With inJustDecodeBounds set, decoding fills in only outWidth and outHeight and builds no
        // bitmap.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        byte[] bytes = Files.readAllBytes(download.toPath());
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, size);
        // The 800x600 source arrives as 256x192: the same 4:3 ratio with the long side at 256.
        assertEquals(256, size.outWidth);
        assertEquals(192, size.outHeight);
    }

    @Test
    public void aDropboxPhotoThatDoesNotDecodeIsFetchedOnceAndNotAgain() throws Exception {
        // The root is the one freshProcess set, and Scans is created before the picker opens, so
        // it is listed as a third album.
        File scan = new File(System.getProperty("dropbox.root"), "Scans/page.jpg");
        scan.getParentFile().mkdirs();
        // The name ends in .jpg, so the file is taken as a photo, but its bytes do not decode as
        // an image.
        Files.write(scan.toPath(), "not a picture".getBytes());
        ActivityController<ListaFotosActivity> controller = openPhotoPicker(startApp());
        final ListaFotosActivity lista = controller.get();
        lista.findViewById(R.id.tab_flickr).performClick();
        controller.pause().resume();
        final ListView albums = Steps.albumList(lista, 3);
        // The covers: the two good ones shown, the scan's thumbnail refused, so its whole file is fetched.
        waitFor("the Dropbox covers", new Callable<Boolean>() {
            public Boolean call() {
                // Three rows now: Family, Scans and Trip.
                if (albums.getChildCount() != 3) {
                    return false;
                }
                for (Album album : AlbumsHelper.getInstance().getDropboxAlbums()) {
                    // Each album's cover is its first photo, looked up by id in the shared photo
                    // map.
                    RenrivioPhoto cover = AlbumsHelper.getInstance().getFotoHashMap().get(album.getPhotos().get(0).getPhoto_id());
                    // Scans passes only while its small photo is still null; every other album
                    // passes only once its cover is shown.
                    if (album.getBucketName().equals("Scans") ? cover.getSmallPhoto() == null : !shown(cover)) {
                        return false;
                    }
                }
                return true;
            }
        });
        // A one-element array lets the lambda below change the count.
        final int[] downloads = {0};
        final PhotoDataSourceChangedListener.DataSourceListener list = PhotoDataSourceChangedListener.dataChangedListener;
        // The current listener is wrapped so that each data change is counted and still passed on,
        // and the screen keeps updating.
        PhotoDataSourceChangedListener.dataChangedListener = () -> {
            downloads[0]++;
            list.onDataChanged();
        };
        // For three seconds after the covers settle, the main looper keeps running. Any later data
        // change, such as a second fetch of the scan, would raise the count above zero.
        final long end = System.currentTimeMillis() + 3000;
        waitFor("three seconds", () -> System.currentTimeMillis() > end);
        assertEquals(0, downloads[0]);
    }

    @Test
    public void unlinkingInMisDatosEmptiesTheTabsAndASpentCodeDoesNotLinkAgain() throws Exception {
        final HomeActivity home = (HomeActivity) startApp();
        // The Mis datos view appears only after the looper runs, hence the wait for its switch.
        home.selectItem(HomeActivity.KEY_MISDATOS);
        waitFor("Mis datos", new Callable<Boolean>() {
            public Boolean call() {
                return home.findViewById(R.id.flickr_switch) != null;
            }
        });
        // flickr_switch is the Dropbox switch: its linking is checked through dropbox_token.
        View dropboxSwitch = home.findViewById(R.id.flickr_switch);
        View instagramSwitch = home.findViewById(R.id.instagram_switch);
        dropboxSwitch.performClick();
        // The Dropbox sign-in finishes when the screen resumes, which comeBack brings about.
        comeBack(home);
        instagramSwitch.performClick();
        redirectWithCode("code-2");
        waitFor("both accounts linked", new Callable<Boolean>() {
            public Boolean call() {
                return RenrivioMasterActivity.checkSocialNetwork("instagram_token")
                        && RenrivioMasterActivity.checkSocialNetwork("dropbox_token");
            }
        });
        // A linked switch shows its switch_on child.
        assertEquals(View.VISIBLE, dropboxSwitch.findViewById(R.id.switch_on).getVisibility());
        assertEquals(View.VISIBLE, instagramSwitch.findViewById(R.id.switch_on).getVisibility());

        // Both tabs list the accounts' photos, then the user goes back home.
        ActivityController<ListaFotosActivity> picker = openPhotoPicker(home);
        final ListaFotosActivity lista = picker.get();
        lista.findViewById(R.id.tab_instagram).performClick();
        // The tests wait on the shared album caches that the unlinking checks below read.
        waitFor("the Instagram album", new Callable<Boolean>() {
            public Boolean call() {
                return AlbumsHelper.getInstance().getInstagramAlbums().size() == 1;
            }
        });
        lista.findViewById(R.id.tab_flickr).performClick();
        waitFor("the Dropbox albums", new Callable<Boolean>() {
            public Boolean call() {
                // Two Dropbox albums: Family and Trip.
                return AlbumsHelper.getInstance().getDropboxAlbums().size() == 2;
            }
        });
        // The picker goes through pause, stop and destroy, as when the user leaves it, before the
        // switches are used again on home.
        picker.pause().stop().destroy();

        // A click on a linked switch unlinks it at once: the token checks follow with no wait.
        dropboxSwitch.performClick();
        instagramSwitch.performClick();
        assertFalse(RenrivioMasterActivity.checkSocialNetwork("dropbox_token"));
        assertFalse(RenrivioMasterActivity.checkSocialNetwork("instagram_token"));
        assertEquals(View.VISIBLE, dropboxSwitch.findViewById(R.id.switch_off).getVisibility());
        assertEquals(View.VISIBLE, instagramSwitch.findViewById(R.id.switch_off).getVisibility());
        // Unlinking also empties both album caches.
        assertEquals(0, AlbumsHelper.getInstance().getInstagramAlbums().size());
        assertEquals(0, AlbumsHelper.getInstance().getDropboxAlbums().size());

        // The tabs now list nothing and ask to link again; the spent code is refused.
        final ListaFotosActivity again = openPhotoPicker(home).get();
        again.findViewById(R.id.tab_instagram).performClick();
        assertEquals(0, Steps.albumList(again, 2).getChildCount());
        // Clearing the recorded dialogs means the dialog found next can only be one shown after
        // this point.
        ShadowAlertDialog.reset();
        // The same code as before, already exchanged once, is refused, and the app shows
        // error_instagram instead of storing a token.
        redirectWithCode("code-2");
        dialogShowing(again.getString(R.string.error_instagram));
        assertFalse(RenrivioMasterActivity.checkSocialNetwork("instagram_token"));
        assertEquals(0, Steps.albumList(again, 2).getChildCount());
    }

    @Test
    public void theFacebookTabOpensTheSdkLoginAndACancelledLoginStoresNoToken() throws Exception {
        ListaFotosActivity lista = openPhotoPicker(startApp()).get();
        lista.findViewById(R.id.tab_facebook).performClick();
        // Steps.started gives the intent the picker started, which is expected to name the SDK's
        // LoginActivity.
        Intent login = Steps.started(lista);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        ActivityController<LoginActivity> sdk = Robolectric.buildActivity(LoginActivity.class, login);
        // The calling activity is set so that the SDK screen can hand a result back to the picker.
        shadowOf(sdk.get()).setCallingActivity(lista.getComponentName());
        sdk.setup();
        // The progress bar shows that the SDK's login screen was set up.
        assertNotNull(sdk.get().findViewById(com.facebook.android.R.id.com_facebook_login_activity_progress_bar));
        // The user backs out of the SDK's login screen.
        sdk.get().onBackPressed();
        assertTrue(sdk.get().isFinishing());
        // The SDK's result code and intent after the back press are delivered to the picker, as
        // the system would deliver them.
        shadowOf(lista).receiveResult(login, shadowOf(sdk.get()).getResultCode(), shadowOf(sdk.get()).getResultIntent());

        assertFalse(RenrivioMasterActivity.checkSocialNetwork("facebook_token"));
        // Tab index 1 is the Facebook tab, which stays empty without a token.
        assertEquals(0, Steps.albumList(lista, 1).getChildCount());
    }

    // ---- helpers ----

    /** The request threads of every Volley queue running. */
    private static Set<Thread> volleyDispatchers() {
        Set<Thread> dispatchers = new HashSet<>();
        // The test compares sets: any NetworkDispatcher thread started after the snapshot shows up
        // as a missing element.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof NetworkDispatcher) {
                dispatchers.add(thread);
            }
        }
        return dispatchers;
    }

    /** A Dropbox photo whose downloaded thumbnail is on screen (the app lets only those be chosen). */
    private static boolean shown(RenrivioPhoto photo) {
        // The list of loaded Dropbox photos can be null before any download.
        List<String> loaded = DataStore.getInstance().getDropboxLoadedPhotos();
        return loaded != null && photo.getSmallPhoto() != null && loaded.contains(photo.getSmallPhoto());
    }

    /** The user coming back to the screen, e.g. from the Dropbox sign-in. */
    private static void comeBack(Activity activity) {
        // Pausing and then resuming through the instrumentation runs the same callbacks as a
        // return to the screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    /** The photo picker as the product screen opens it, once a magnet is the current product. */
    private static ActivityController<ListaFotosActivity> openPhotoPicker(Activity from) throws Exception {
        // A product made current earlier in the same test is kept, so the photos chosen in it stay
        // chosen.
        if (RenrivioAPI.getInstance().getCurrentProduct() == null) {
            Steps.<RenrivioMagnet>current(ProductController.getInstance()::fetchMagnet);
        }
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(ListaFotosActivity.class, new Intent(from, ListaFotosActivity.class)).setup();
    }

    /** The browser reaching the OAuth redirect with a code, inside the Instagram sign-in dialog. */
    private static void redirectWithCode(String code) {
        // The latest dialog is the Instagram sign-in. Its WebView can be nested anywhere under the
        // decor view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = find(dialog.getWindow().getDecorView(), WebView.class);
        // Calling onPageStarted directly lets the app's WebViewClient read the code from the
        // redirect URL without loading any page.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://www.photoapp.example/instagramredirect.html?code=" + code, null);
    }

    /**
     * The search is depth-first in child order and returns the first match, or null when no view
     * of the type exists.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
