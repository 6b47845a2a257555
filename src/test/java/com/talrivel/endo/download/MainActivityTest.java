/*
 * Starts MainActivity against the local server and checks what start-up shows and how its controls
 * behave. It covers reading the config, both banners, the update and welcome dialogs, the privacy
 * dialog, the double back press to exit, and the Downloaded button opening LibraryActivity over
 * the download folder. AppTestBase gives each test a fresh config. Tests that must run without a
 * server point configUrl at port 1, where nothing listens.
 */
package com.talrivel.endo.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.talrivel.endo.download.tasks.ConfigFetchTask;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void startReadsConfigFromServerAndLoadsBothBanners() {
        MainActivity activity = startMainActivity();
        // The fetched body is the served config, recognised by its fattoreRicompensa key.
        assertTrue(ConfigFetchTask.configJson.contains("\"fattoreRicompensa\""));
        // Each banner container must hold an AdView as its first child.
        assertTrue(((FrameLayout) activity.findViewById(R.id.ad_view_containerA)).getChildAt(0) instanceof AdView);
        assertTrue(((FrameLayout) activity.findViewById(R.id.ad_view_containerB)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void newerVersionPromptsUpdateOpeningUpUrlThenShowsFirstMessage() {
        MainActivity activity = startMainActivity();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The served config names a newer version and a non-empty first message, so two dialogs
        // open, with the update prompt first.
        assertEquals(2, dialogs.size());
        AlertDialog update = (AlertDialog) dialogs.get(0);
        assertEquals("Info", shadowOf(update).getTitle());
        assertEquals("A new version of the app is out.", shadowOf(update).getMessage());
        assertEquals("Get it", update.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // Get it opens the update address with ACTION_VIEW.
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:8089/update", view.getDataString());
        assertEquals("Welcome! Search for a track or an artist.", shadowOf((AlertDialog) dialogs.get(1)).getMessage());
    }

    @Test
    public void equalVersionAndEmptyFirstMessageShowNoDialog() {
        // The fetch fails, so the preset configJson stands as the config: version 1 and an empty
        // msgFirst.
        ConfigFetchTask.configUrl = "http://localhost:1/config";
        ConfigFetchTask.configJson = "{\"version\": 1, \"msgFirst\": \"\"}";
        startMainActivity();
        // An equal version gives no update prompt, and an empty first message shows nothing
        // either.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void startsWithoutConfigWhenServerIsDown() {
        // The fetch fails, configJson keeps the empty value AppTestBase set, and the app must
        // still start without dialogs.
        ConfigFetchTask.configUrl = "http://localhost:1/config";
        MainActivity activity = startMainActivity();
        assertEquals("", ConfigFetchTask.configJson);
        assertFalse(activity.isFinishing());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void privacyPolicyDialogShowsWebViewAndCloseHidesText() {
        MainActivity activity = startMainActivity();
        TextView policy = activity.findViewById(R.id.textViewPolicy);
        policy.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Privacy Policy", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getView() instanceof WebView);
        // The negative button closes the dialog and hides the policy text, which keeps its space
        // because it becomes INVISIBLE rather than GONE.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, policy.getVisibility());
    }

    @Test
    public void backExitsOnlyWhenPressedTwiceWithinTwoSeconds() {
        MainActivity activity = startMainActivity();
        // The first back press only warns with a toast.
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        // Moves the main-looper clock 2.1 seconds on, past the two-second window, so the next
        // press counts as a first press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // A second press within the window finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadedButtonOpensLibraryListingDownloadedTracks() throws Exception {
        File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/downloaded_msk");
        musicDir.mkdirs();
        // The files are created out of order, and the library must list them sorted, with Copper
        // Sky before Night Train.
        new File(musicDir, "Night Train.mp3").createNewFile();
        new File(musicDir, "Copper Sky.mp3").createNewFile();
        MainActivity activity = startMainActivity();
        activity.findViewById(R.id.buttonDownloaded).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), intent.getComponent().getClassName());
        Adapter tracks = library(intent);
        assertEquals(2, tracks.getCount());
        assertEquals("Copper Sky.mp3", tracks.getItem(0));
        assertEquals("Night Train.mp3", tracks.getItem(1));
    }

    @Test
    public void libraryWithoutFolderListsNothing() {
        // No file or folder is made in this test, so the list is empty.
        assertEquals(0, library(new Intent()).getCount());
    }

    /**
     * Builds LibraryActivity and returns the adapter of the ListView it set as content, which is
     * the first child of android.R.id.content.
     */
    private static Adapter library(Intent intent) {
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, intent).setup().get();
        ViewGroup content = library.findViewById(android.R.id.content);
        return ((ListView) content.getChildAt(0)).getAdapter();
    }
}
