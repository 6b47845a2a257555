/*
 * Drives searches through the app's SearchView against the local server and checks the whole path.
 * It covers results shown as groups, the Download child starting Shkarko with the link and title,
 * the Open link child viewing the link, the promo dialog on every third download, and Shkarko
 * handing exactly one request to DownloadManager. Searches run on AsyncTask's serial executor, so
 * awaitSearch waits for that queue and then idles the main looper so the results reach the list.
 */
package com.talrivel.endo.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.SearchView;

import com.google.android.gms.ads.y.b_2;
import com.talrivel.endo.download.tasks.ConfigFetchTask;
import com.talrivel.endo.download.tasks.SearchTask;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest extends AppTestBase {
    /**
     * The Download intent carries HOST plus the whole licensing link, while Shkarko's WebView then
     * loads HOST plus only the track id, for example HOST + "102".
     */
    private static final String HOST = "http://localhost:" + StandInServer.PORT + "/track/";
    /**
     * The href the server writes for catalogue track 102: the licensing prefix, the id, and the
     * title lowercased with each run of other characters turned into "-", so "Night Train" becomes
     * night-train.
     */
    private static final String NIGHT_TRAIN = "https://licensing.jamendo.com/en/track/102/night-train";
    private MainActivity activity;
    private ExpandableListView results;

    @Before
    public void startApp() {
        activity = startMainActivity();
        results = activity.findViewById(R.id.expandableListViewNews);
    }

    /**
     * Submitting through setQuery(query, true) starts the search, and awaitSearch then waits for
     * it to finish.
     */
    private void search(String query) throws Exception {
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery(query, true);
        awaitSearch();
    }

    private static void awaitSearch() throws Exception {
        // A no-op task queued behind the search on the serial executor. Once it has run, every
        // task queued before it, the search included, has finished.
        FutureTask<Void> searched = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(searched);
        // Fails the test if the executor is still busy after 10 seconds.
        searched.get(10, TimeUnit.SECONDS);
        // One second of main-looper time lets the results posted back to the main thread reach the
        // list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Intent clickChild(int child) {
        // With group 0 expanded, its children sit at flat positions 1 and 2, so 1 + child picks
        // child 0 (Download) or child 1 (Open link) of the first result.
        results.expandGroup(0);
        results.performItemClick(null, 1 + child, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // This is null when the click started nothing, as when a dialog shows instead.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void searchListsExactlyTheMatchingTracks() throws Exception {
        search("lena");
        // Only two catalogue rows contain "lena" in title or artist. Each group prints as its
        // one-entry map.
        assertEquals(2, results.getExpandableListAdapter().getGroupCount());
        assertEquals("{text=Morning Tide}", results.getExpandableListAdapter().getGroup(0).toString());
        assertEquals("{text=Paper Lanterns}", results.getExpandableListAdapter().getGroup(1).toString());
        // A query that matches nothing must leave zero groups, not the previous results.
        search("no such track");
        assertEquals(0, results.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void slowSearchFillsTheListWhenItsResultsArrive() throws Exception {
        search("night");
        // Blocks the serial executor until counted down, so the next search queues behind it and
        // cannot run yet.
        CountDownLatch slow = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                slow.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery("lena", true);
        // The main thread handles the submit while the executor is still blocked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        slow.countDown();
        awaitSearch();
        // The late results still replace the list: the two "lena" tracks.
        assertEquals(2, results.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void openingAGroupClosesTheOpenOne() throws Exception {
        search("train");
        results.expandGroup(0);
        results.expandGroup(1);
        // Opening group 1 must collapse group 0, so at most one group is open.
        assertFalse(results.isGroupExpanded(0));
        assertTrue(results.isGroupExpanded(1));
    }

    @Test
    public void downloadChildOpensShkarkoAndEveryThirdTimeThePromoFirst() throws Exception {
        search("night");
        Intent download = clickChild(0);
        // The extras faqja and emriKenges carry the link and the title to Shkarko.
        assertEquals(Shkarko.class.getName(), download.getComponent().getClassName());
        assertEquals(HOST + NIGHT_TRAIN, download.getStringExtra("faqja"));
        assertEquals("Night Train", download.getStringExtra("emriKenges"));
        // The second download still goes straight through.
        clickChild(0);
        // The third click starts nothing, because a Promo dialog is shown in its place.
        assertNull(clickChild(0));
        AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Promo", shadowOf(promo).getTitle());
        // Confirming the promo goes on to the same track's download.
        promo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HOST + NIGHT_TRAIN, shadowOf(activity).getNextStartedActivity().getStringExtra("faqja"));
    }

    @Test
    public void promoWithoutLoadedAdLetsTheNextDownloadThrough() throws Exception {
        search("night");
        clickChild(0);
        clickChild(0);
        // Reflection swaps MainActivity's private rewardedAd for a new b_2 that was never loaded,
        // so it reports no ad.
        Field rewardedAd = MainActivity.class.getDeclaredField("rewardedAd");
        rewardedAd.setAccessible(true);
        rewardedAd.set(activity, new b_2(activity, "not loaded"));
        assertNull(clickChild(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no ad to show, confirming the promo starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The next download is not held back again and opens Shkarko at once.
        assertEquals(Shkarko.class.getName(), clickChild(0).getComponent().getClassName());
    }

    @Test
    public void downloadWithoutConfigOpensShkarko() throws Exception {
        // Nothing listens on port 1, so this start gets no config and configJson stays empty.
        ConfigFetchTask.configUrl = "http://localhost:1/config";
        ConfigFetchTask.configJson = "";
        // A second activity is needed because the one from the @Before method read the normal
        // config.
        activity = startMainActivity();
        results = activity.findViewById(R.id.expandableListViewNews);
        search("night");
        Shkarko shkarko = Robolectric.buildActivity(Shkarko.class, clickChild(0)).setup().get();
        // Shkarko must not finish itself when no config was read.
        assertFalse(shkarko.isFinishing());
    }

    @Test
    public void openChildViewsTheLink() throws Exception {
        search("night");
        Intent view = clickChild(1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Open link views the href exactly as the search page wrote it.
        assertEquals(NIGHT_TRAIN, view.getDataString());
        // The search now fetches HOST + "102", a track page whose only link is the relative
        // /download/102.mp3. Open link must view it resolved to the full address on the local
        // server.
        SearchTask.searchUrl = HOST;
        search("102");
        assertEquals("http://localhost:" + StandInServer.PORT + "/download/102.mp3", clickChild(1).getDataString());
    }

    @Test
    public void shkarkoDownloadsTheTrackPageLinkOnceIntoTheFolder() throws Exception {
        search("night");
        Shkarko shkarko = Robolectric.buildActivity(Shkarko.class, clickChild(0)).setup().get();
        WebView web = shkarko.findViewById(R.id.web);
        // The WebView shows the track page for id 102, not the licensing link from the intent.
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals(HOST + "102", page);
        // absUrl resolves the page's relative download link to the full mp3 address.
        String link = Jsoup.connect(page).get().selectFirst("a").absUrl("href");
        // The same download link twice and then another track page must still give exactly one
        // DownloadManager request.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, HOST + "105");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) shkarko.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/downloaded_msk");
        // The file is named after the title plus .mp3 and goes into the downloaded_msk folder.
        assertEquals(new File(musicDir, "Night Train.mp3").getPath(),
                shadowOf(downloads.getRequest(0)).getDestination().getPath());
        shkarko.findViewById(R.id.buttonHome).performClick();
        assertTrue(shkarko.isFinishing());
    }

    @Test
    public void shkarkoDownloadsNothingOutsideTheFolder() throws Exception {
        // A title of "../x" would point outside the folder, so downloadTrack must enqueue nothing.
        Intent intent = new Intent().putExtra("faqja", HOST + "102").putExtra("emriKenges", "../x");
        Shkarko shkarko = Robolectric.buildActivity(Shkarko.class, intent).setup().get();
        shkarko.downloadTrack("http://localhost:" + StandInServer.PORT + "/download/102.mp3", "../x");
        assertEquals(0, shadowOf((DownloadManager) shkarko.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }
}
