/*
 * Opens a result page and downloads tracks from it. The page URL, title and download counter
 * arrive as intent extras. Licensing links are rewritten to the configured host, and the page
 * loads in a JavaScript-enabled WebView. Every navigation and every download start is passed to
 * downloadTrack, which enqueues a DownloadManager request only for URLs containing the configured
 * "dFilter" that differ from the last enqueued one. The loading dialog shown in onCreate is
 * dismissed only by downloadTrack, five seconds after a successful enqueue or at once on failure.
 */
package com.talrivel.endo.download;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.talrivel.endo.download.tasks.ConfigFetchTask;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Shkarko extends AppCompatActivity {
    private AdView bannerView, bannerViewB;
    private FrameLayout bannerContainer;
    private InterstitialAd interstitialAd;
    /**
     * Holds the last enqueued URL so that the same URL, reported both by navigation and by
     * download start, is enqueued once. The comparison ignores case.
     */
    private String lastUrl = "";
    /**
     * Read from the "countIntShkarko" extra. Bundle.getInt yields 0 when the extra is absent.
     */
    private int downloadCounter;
    private Dialog loadingDialog;

    /**
     * Same width logic as the search screen: the container width in pixels is divided by density,
     * with the screen width used while the container still reports 0.
     */
    private AdSize getAdSize(FrameLayout bcont) {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = bcont.getWidth();
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.a(this, adWidth);
    }

    /**
     * Returns "" whenever the shared config cannot be parsed or lacks the key.
     */
    private String getConfigValue(String key) {
        try {
            JSONObject jsonObject = new JSONObject(ConfigFetchTask.configJson);
            return jsonObject.getString(key);
        } catch (JSONException e) {
            Log.e("JSONException", "Error: " + e.toString());
            return "";
        }
    }

    private void loadBanner(AdView adView, FrameLayout fAdView, String idBanner) {
        adView = new AdView(this);
        adView.setAdUnitId(idBanner);
        fAdView.removeAllViews();
        fAdView.addView(adView);
        adView.setAdSize(getAdSize(fAdView));
        adView.loadAd(new AdRequest.Builder().build());
    }

    private void showInterstitial() {
        // Show the ad if it's ready, then reload the ad in either case.
        if (interstitialAd.b()) {
            interstitialAd.c();
            interstitialAd.loadAd(new AdRequest.Builder().build());
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Unlike the search screen's version, this has no timer, so the dialog stays up until
     * downloadTrack dismisses it.
     */
    public void showLoadingDialog(Context context, int layoutId) {
        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        };
        this.loadingDialog = new AlertDialog.Builder(context).create();
        this.loadingDialog.setOnKeyListener(keyListener);
        this.loadingDialog.show();
        this.loadingDialog.setContentView(layoutId);
    }

    //Dopo un tempo si deve chiudere il dialog
    public void downloadTrack(String url, String name) {
        // Both conditions must hold. A URL equal to lastUrl, or one lacking the filter text,
        // leaves everything unchanged, including the open loading dialog.
        if (url.contains(getConfigValue("dFilter")) && url.equalsIgnoreCase(lastUrl) == false)
            try {
                DownloadManager downloadManager = (DownloadManager) getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
                Uri Download_Uri = Uri.parse(url);

                File musicDir =
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS + "/downloaded_msk");
                // The file name is the track title plus ".mp3".
                String fileName = name + ".mp3";
                String baseDir = musicDir.getCanonicalPath() + File.separator;
                // Canonical paths are compared so that a title containing path segments such as
                // "../x", which resolve outside downloaded_msk, aborts before anything is
                // enqueued.
                if (!new File(musicDir, fileName).getCanonicalPath().startsWith(baseDir)) {
                    return;
                }

                DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
                request.setDescription(url);
                request.setMimeType("audio/mpeg");
                // The destination is relative to the public Downloads directory, and mkdirs below
                // makes sure the subfolder exists before enqueueing.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "downloaded_msk/" + fileName);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                musicDir.mkdirs();
                downloadManager.enqueue(request);
                // lastUrl is recorded only after a successful enqueue, so a failed attempt can be
                // retried with the same URL.
                lastUrl = url;
                final int delayTime = 5000;
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        timer.cancel();
                    }
                }, delayTime);
            } catch (Exception e) {
                // Any failure closes the dialog immediately and shows the exception message.
                loadingDialog.dismiss();
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shkarko);
        MobileAds.a(this, new com.google.android.gms.ads.v.c_2() {
            @Override
            public void a(com.google.android.gms.ads.v.b_2 initializationStatus) { }
        });

        this.interstitialAd = new InterstitialAd(this);
        String idInt = getConfigValue("JamDownIntS1");
        idInt = "".equals(idInt) ? "YOUR_INTERSTITIAL_AD_UNIT_ID_DOWNLOAD" : getConfigValue("JamDownIntS1");
        this.interstitialAd.setAdUnitId(idInt);

        //Inizializzo il Banner
        bannerView = findViewById(R.id.mAdViewBanner);
        bannerView.loadAd(new AdRequest.Builder().build());

        String intervalValue = getConfigValue("fattoreInterShkarko");
        // An empty value gives 0, which disables interstitial pacing on this screen.
        final int shkarkoInterval = "".equals(intervalValue) ? 0 : Integer.parseInt(intervalValue);
        this.bannerContainer = findViewById(R.id.ad_view_containerSA);

        // Deferred until after layout so getAdSize reads the container's real width.
        this.bannerContainer.post(new Runnable() {
            @Override
            public void run() {
                String idBa = "".equals(getConfigValue("JamDownBanS1")) ? "YOUR_BANNER_AD_UNIT_ID_DOWNLOAD" : getConfigValue("JamDownBanS1");
                loadBanner(bannerViewB, bannerContainer, idBa);
            }
        });
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void k() {
            }

            @Override
            public void d() {
                // Show the interstitial every shkarkoInterval downloads
                if (shkarkoInterval != 0 && downloadCounter % shkarkoInterval == 0) {
                    showInterstitial();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void c() {
            }

            @Override
            public void e() {
            }

            @Override
            public void a() {
            }
        });
        showLoadingDialog(this, R.layout.downloading);
        this.lastUrl = "";
        Bundle extras = getIntent().getExtras();
        String faqja = "";
        String emriKeng = "";
        if (extras != null) {
            emriKeng = extras.getString("emriKenges");
            faqja = extras.getString("faqja");
            downloadCounter = extras.getInt("countIntShkarko");
            // The interstitial is requested only when extras are present.
            interstitialAd.loadAd(new AdRequest.Builder().build());
            // Licensing links are rewritten to the configured host plus the track id
            if (faqja.contains("https://licensing.jamendo.com/")) {
                try {
                    int position = TextUtils.indexOf(faqja, "/track/");
                    String newEmri = "";
                    if (position != -1)
                        newEmri = faqja.substring(position + "/track/".length());
                    if (position != -1)
                        position = TextUtils.indexOf(newEmri, "/track/");
                    if (position != -1)
                        newEmri = newEmri.substring(position + "/track/".length());
                    int realPos = TextUtils.indexOf(newEmri, "/");
                    faqja = getConfigValue("host") + newEmri.substring(0, realPos);
                } catch (Exception e) {

                }
            }
        }

        //Inizializzazione dei contenuti del web
        WebView web = findViewById(R.id.web);
        // JavaScript, content and file access, automatic window opening and the app cache are all
        // enabled for the loaded page.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setAllowContentAccess(true);
        web.getSettings().setAllowFileAccess(true);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        web.getSettings().setAppCacheEnabled(true);
        // A final copy so the listeners below can use the title from the extras.
        final String downloadName = emriKeng;
        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                downloadTrack(url, downloadName);
            }
        });
        Button buttonp = findViewById(R.id.buttonHome);
        buttonp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView backView, String url) {
                // Every navigation is offered to downloadTrack first and then loaded in this same
                // WebView. Returning true tells the WebView the app has handled the URL.
                downloadTrack(url, downloadName);
                web.loadUrl(url);
                return true;
            }
        });
        // Without extras, faqja stays "" and that empty URL is what gets loaded.
        web.loadUrl(faqja);
    }
}
