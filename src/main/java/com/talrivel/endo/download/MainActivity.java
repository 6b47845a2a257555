/*
 * Runs the search screen. On create it requests permissions, prepares the security provider and
 * starts ConfigFetchTask. Every setting is then read from the static ConfigFetchTask.configJson
 * through getConfigValue, which returns "" whenever a value is unavailable, and each ad unit id
 * falls back to a placeholder. Submitting a query starts SearchTask, shows a timed loading dialog,
 * and polls once a second until the task finishes before filling the expandable list from
 * ResultsAdapterFactory. A tap on a result's first child either offers a rewarded ad or opens
 * Shkarko, paced by the three counters. A tap on the second child opens the link externally.
 */
package com.talrivel.endo.download;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.talrivel.endo.download.tasks.ConfigFetchTask;
import com.talrivel.endo.download.tasks.SearchTask;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Set by the first back press and cleared by a delayed runnable 2000 ms later, so only a
     * second press inside that window finishes the activity.
     */
    boolean exitPressed = false;
    TextView policyText;
    private FrameLayout bannerContainerA, bannerContainerB;
    private com.google.android.gms.ads.y.b_2 rewardedAd;
    private InterstitialAd interstitialAd;
    private AdView bannerViewA, bannerViewB;
    /**
     * All three counters start at 1 in onCreate and are compared modulo factors read from config.
     * With a factor of 3, the triggering taps are the ones where the counter reads 3, 6, 9 and so
     * on.
     */
    private int interstitialCounter;
    private int downloadCounter;
    private int rewardCounter;
    private Dialog loadingDialog;

    /**
     * Converts the container's pixel width to dp for the banner size. A container that is not yet
     * laid out reports width 0, so the screen width is used instead. For example, 1080 px at
     * density 2.75 gives 392.7, which is truncated to 392.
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
     * Parses the whole config string on every call. A JSONException, from JSON that is not yet
     * fetched or invalid or from a missing key, is logged and turned into "". Callers therefore
     * treat "" as "not configured".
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

    /**
     * Builds a fresh AdView on every call. Clearing the container first leaves exactly one banner
     * in it even if this runs again. The size is taken from the container after the view is added.
     */
    private void loadBanner(AdView adView, FrameLayout fAdView, String idBanner) {
        adView = new AdView(this);
        adView.setAdUnitId(idBanner);
        fAdView.removeAllViews();
        fAdView.addView(adView);
        adView.setAdSize(getAdSize(fAdView));
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Offers a rewarded ad before a download. Only the "Show" button changes state. "Close" leaves
     * rewardCounter on its multiple, so the next tap on a result offers the ad again. Any
     * exception while building the dialog is swallowed and nothing is shown.
     */
    private void showRewardedAd(final String url, final String name) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
            dialog.setTitle("Promo");
            dialog.setMessage("View this add to download other items for free");
            dialog.setPositiveButton("Show", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // When rewardedAd.a() returns true, the ad is shown with a callback. Only the
                    // callback's a(rewardItem) starts the download screen.
                    if (rewardedAd.a()) {
                        com.google.android.gms.ads.y.c_2 adCallback = new com.google.android.gms.ads.y.c_2() {
                            @Override
                            public void b() {
                            }

                            @Override
                            public void a(com.google.android.gms.ads.y.a_2 rewardItem) {
                                Intent intent = new Intent(getApplicationContext(), Shkarko.class);
                                String newUrl = url;
                                if (newUrl.contains("tuttoto") == false) {
                                    newUrl = getConfigValue("host") + newUrl;
                                }
                                intent.putExtra("faqja", newUrl);
                                intent.putExtra("emriKenges", name);
                                // Moving the counter off the multiple means the next tap takes the
                                // normal download path instead of offering another ad.
                                rewardCounter = rewardCounter + 1;
                                startActivity(intent);
                            }

                            @Override
                            public void a() {
                                // Replaces the field with a new instance from createRewardedAd, so
                                // the next offer does not reuse the old object.
                                rewardedAd = createRewardedAd();
                            }

                            @Override
                            public void a(int errorCode) {
                            }
                        };
                        rewardedAd.a(MainActivity.this, adCallback);
                    } else {
                        Log.d("TAG", "The rewarded ad wasn't loaded yet.");
                        // The counter is still advanced, so a tap that could not show the ad does
                        // not leave every later tap stuck on the offer.
                        rewardCounter = rewardCounter + 1;
                    }
                }
            });
            dialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            dialog.create().show();
        } catch (Exception e) {
        }
    }

    private void showInfoDialog(String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
        dialog.setTitle("Info");
        dialog.setMessage(msg);
        dialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        dialog.create().show();
    }

    /**
     * Both branches call loadAd, so a new interstitial is requested whether or not one was shown.
     */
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
     * Button label and message come from config, and the built-in defaults apply when those values
     * are empty.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
        String yesBtn = getConfigValue("updatePositiveBtn") != null && !"".equals(getConfigValue("updatePositiveBtn")) ? getConfigValue("updatePositiveBtn") : "Update";
        dialog.setTitle("Info");
        String message = "Update to the last version";
        message = getConfigValue("msgUp") != null && !"".equals(getConfigValue("msgUp")) ? getConfigValue("msgUp") : message;
        dialog.setMessage(message);
        dialog.setPositiveButton(yesBtn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getConfigValue("upUrl")));
                startActivity(i);
            }
        });
        dialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }

        });
        dialog.create().show();
    }

    /**
     * Shows a fixed policy page inside a WebView dialog. The client returns true after loading
     * links itself, so navigation stays inside the dialog rather than leaving for a browser.
     */
    private void showPrivacyPolicy() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
        dialog.setTitle("Privacy Policy");
        WebView wv = new WebView(MainActivity.this);
        wv.loadUrl("http://privacy.example/policy/PrivacyPol.html");
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        dialog.setView(wv);
        dialog.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Closing the policy also hides the link text that opened it.
                policyText.setVisibility(View.INVISIBLE);
            }
        });
        dialog.show();
    }

    /**
     * Shows a blocking dialog with the given layout and dismisses it after one second. HOME and
     * SEARCH key events are consumed, and every other key, including back, is left to default
     * handling.
     */
    public void showLoadingDialog(Context context, int layoutId) {
        int delayTime = 1000;
        try {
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
            // setContentView runs after show() because AlertDialog installs its own layout when
            // first shown, and a layout set earlier would be replaced.
            this.loadingDialog.setContentView(layoutId);
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    loadingDialog.dismiss();
                    // Cancelling the timer after the single run lets its background thread end.
                    timer.cancel();
                }
            }, delayTime);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the same rewarded object as onCreate, using the same config key and placeholder
     * fallback. It returns the new instance for the caller to store.
     */
    public com.google.android.gms.ads.y.b_2 createRewardedAd() {
        String idPr = getConfigValue("JamDownPremioM1");
        // An empty config value means the key is missing or the config is unreadable, so the
        // placeholder id is used.
        idPr = "".equals(idPr) ? "YOUR_REWARDED_AD_UNIT_ID" : getConfigValue("JamDownPremioM1");
        com.google.android.gms.ads.y.b_2 rewardedAd = new com.google.android.gms.ads.y.b_2(this, idPr);
        com.google.android.gms.ads.y.d adLoadCallback = new com.google.android.gms.ads.y.d() {
            @Override
            public void a(int errorCode) {

            }

            @Override
            public void a() {

            }
        };
        rewardedAd.a(new AdRequest.Builder().build(), adLoadCallback);
        return rewardedAd;
    }

    @Override
    public void onBackPressed() {
        if (exitPressed) {
            super.onBackPressed();
            return;
        }
        exitPressed = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                exitPressed = false;
            }
        }, 2000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Starting at 1 rather than 0 keeps the very first tap from matching every modulo check,
        // because 0 % n is 0.
        rewardCounter = 1;
        interstitialCounter = 1;
        downloadCounter = 1;
        final ExpandableListView elv = findViewById(R.id.expandableListViewNews);
        final SearchView sv = findViewById(R.id.searchView);
        try {
            // Four separate requests, each for one permission and all with request code 1. A
            // failure is shown only as a toast, and startup continues.
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.INTERNET}, 1);
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_NETWORK_STATE}, 1);
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } catch (Exception ecc) {
            Toast.makeText(this, ecc.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // Update the security provider and set up TLSv1.2
        try {
            // Asks Play services to update the security provider, then builds a TLSv1.2 context
            // with default key and trust managers. Each listed failure is only printed, and
            // startup goes on.
            ProviderInstaller.installIfNeeded(this.getApplicationContext());
            SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
            sslcontext.init(null, null, null);
            sslcontext.createSSLEngine();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        //Carico la lista con le informazioni di configurazione
        ConfigFetchTask taskT = new ConfigFetchTask();
        taskT.execute();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // With no configured app id, the listener-based initialisation is used. Otherwise the
        // id-based call is made, and any exception from it is ignored.
        String idJamDown = getConfigValue("IDJamDown");
        if (idJamDown == null || idJamDown.isEmpty()) {
            MobileAds.a(this, new com.google.android.gms.ads.v.c_2() {
                @Override
                public void a(com.google.android.gms.ads.v.b_2 initializationStatus) { }
            });
        } else {
            try {
                MobileAds.a(this.getApplicationContext(), idJamDown);
            } catch (Exception ee) {
            }

        }

        try {
            //Inizializzo mob ads
            String idPr = getConfigValue("JamDownPremioM1");
            idPr = "".equals(idPr) ? "YOUR_REWARDED_AD_UNIT_ID" : getConfigValue("JamDownPremioM1");
            this.rewardedAd = new com.google.android.gms.ads.y.b_2(this, idPr);
            com.google.android.gms.ads.y.d adLoadCallback = new com.google.android.gms.ads.y.d() {
                @Override
                public void a(int errorCode) {
                }

                @Override
                public void a() {
                }
            };
            this.rewardedAd.a(new AdRequest.Builder().build(), adLoadCallback);

            interstitialAd = new InterstitialAd(this);
            //Inizializzo L'adUnit per gli interstitial
            String idInt = getConfigValue("JamDownIntM1");
            idInt = "".equals(idInt) ? "YOUR_INTERSTITIAL_AD_UNIT_ID_MAIN" : getConfigValue("JamDownIntM1");
            interstitialAd.setAdUnitId(idInt);
            interstitialAd.loadAd(new AdRequest.Builder().build());

            //Inizializzo il Banner
            this.bannerContainerA = findViewById(R.id.ad_view_containerA);

            // post() defers the banner until after layout, so getAdSize can read the container's
            // real width instead of 0.
            this.bannerContainerA.post(new Runnable() {
                @Override
                public void run() {
                    String idBa = "".equals(getConfigValue("JamDownBanM1")) ? "YOUR_BANNER_AD_UNIT_ID_MAIN_A" : getConfigValue("JamDownBanM1");
                    loadBanner(bannerViewA, bannerContainerA, idBa);
                }
            });
            this.bannerContainerB = findViewById(R.id.ad_view_containerB);

            this.bannerContainerB.post(new Runnable() {
                @Override
                public void run() {
                    String idBaB = "".equals(getConfigValue("JamDownBanM2")) ? "YOUR_BANNER_AD_UNIT_ID_MAIN_B" : getConfigValue("JamDownBanM2");
                    loadBanner(bannerViewB, bannerContainerB, idBaB);
                }
            });
        } catch (Exception e) {
            // A failure anywhere in the ad setup skips only the rest of this block. The policy
            // link, update check and search wiring below still run.
            e.getMessage();
        }
        try {
            policyText = findViewById(R.id.textViewPolicy);
            policyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPrivacyPolicy();
                }
            });
        } catch (Exception e) {

        }
        //Controllo se ci pu essere un aggiornamento per la versione della app
        PackageManager manager = this.getApplicationContext().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // version stays 0 when the key is missing or not numeric, so the update dialog appears
        // only when a larger number than this build's versionCode is configured.
        int version = 0;
        try {
            version = Integer.parseInt(getConfigValue("version"));
        } catch (Exception e) {

        }
        int mCurrentVersion = info.versionCode;
        if (version > mCurrentVersion) {
            showUpdateDialog();
        }
        // A non-empty "msgFirst" value is shown once per creation as an info dialog.
        if (getConfigValue("msgFirst").isEmpty() == false) {
            showInfoDialog(getConfigValue("msgFirst"));
        }
        // Once any config text has arrived, the fetch task is cancelled.
        if (ConfigFetchTask.configJson.equalsIgnoreCase("") == false) {
            taskT.cancel(true);
        }
        // Tapping the search view hides the policy link and expands the field for typing.
        sv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                policyText.setVisibility(View.INVISIBLE);
                sv.setIconified(false);
            }
        });
        final Button buttonDownld = findViewById(R.id.buttonDownloaded);
        buttonDownld.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), LibraryActivity.class);
                startActivity(intent);
            }
        });

        // On submit, the query is passed to SearchTask through both its setter and its static
        // field. pageUrl is reset to "" so the search starts fresh, and a new task runs while the
        // one-second loading dialog shows.
        sv.setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(java.lang.String query) {
                policyText.setVisibility(View.INVISIBLE);
                SearchTask.setQuery(query);
                SearchTask.query = query;
                SearchTask.pageUrl = "";
                SearchTask searchTaskT = new SearchTask(MainActivity.this);
                searchTaskT.execute();
                showLoadingDialog(MainActivity.this, R.layout.loading);
                final ResultsAdapterFactory adapterFactory = new ResultsAdapterFactory();
                final int delayTime = 1000;

                // Re-posts itself every 1000 ms until the task's status is FINISHED, and only then
                // builds the adapter. For example, a task that ends at 2.4 s gets its adapter at
                // the 3 s check.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (searchTaskT.getStatus() != AsyncTask.Status.FINISHED) {
                            new Handler().postDelayed(this, delayTime);
                            return;
                        }
                        elv.setAdapter(adapterFactory.createAdapter(getApplicationContext(), elv));
                    }
                }, delayTime);

                sv.clearFocus();
                // These listeners are set again on every submit, replacing the previous ones.
                // lastExpanded starts at -1 and tracks the open group, so expanding a new group
                // collapses the old one and only one stays open.
                elv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

                    int lastExpanded = -1;

                    //Gestione dell exapandable view
                    @Override
                    public void onGroupExpand(int groupPosition) {
                        if (groupPosition != lastExpanded) {
                            elv.collapseGroup(lastExpanded);
                        }
                        lastExpanded = groupPosition;
                    }
                });

                elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                        // Child 0 is the download action and child 1 opens the link. Other child
                        // positions do nothing.
                        if (childPosition == 0) {
                            // The link is looked up by title, so results that share a title also
                            // share one link.
                            String trackTitle = adapterFactory.titles.get(groupPosition).toString();
                            String toLink = adapterFactory.links.get(trackTitle);
                            String factorValue = getConfigValue("fattoreRicompensa");
                            // An empty factor becomes 0, which switches that ad off entirely.
                            int factor = "".equals(factorValue) ? 0 : Integer.parseInt(factorValue);
                            // For example, with fattoreRicompensa 3: a tap at counter 1 downloads
                            // and moves the counter to 2, the next tap moves it to 3, and the tap
                            // after that offers the rewarded ad.
                            if (factor != 0 && rewardCounter % factor == 0) {
                                showRewardedAd(toLink, trackTitle);
                            } else {
                                rewardCounter = rewardCounter + 1;
                                factorValue = getConfigValue("fattoreInterMain");
                                factor = "".equals(factorValue) ? 0 : Integer.parseInt(factorValue);
                                // Interstitial pacing works the same way on its own counter. It is
                                // checked only on taps that did not offer the rewarded ad.
                                if (factor != 0 && interstitialCounter % factor == 0) {
                                    showInterstitial();
                                }
                                interstitialCounter = interstitialCounter + 1;
                                downloadCounter = downloadCounter + 1;
                                final Intent intent = new Intent(getApplicationContext(), Shkarko.class);
                                String newUrl = toLink;
                                if (newUrl.contains("tuttoto") == false) {
                                    newUrl = getConfigValue("host") + newUrl;
                                }
                                intent.putExtra("faqja", newUrl);
                                intent.putExtra("emriKenges", trackTitle);
                                // The advanced downloadCounter is handed to Shkarko, which uses it
                                // for its own interstitial pacing.
                                intent.putExtra("countIntShkarko", downloadCounter);
                                startActivity(intent);
                            }
                        } else if (childPosition == 1) {
                            String trackTitle = adapterFactory.titles.get(groupPosition).toString();
                            String toLink = adapterFactory.links.get(trackTitle);
                            if (Uri.parse(toLink).getScheme() == null) {
                                toLink = URI.create(SearchTask.searchUrl).resolve(toLink).toString();
                            }
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(toLink));
                            startActivity(i);
                            sv.clearFocus();
                        }

                        return false;
                    }

                });
                // Returning false lets SearchView also perform its default submit handling.
                return false;
            }

            public boolean onQueryTextChange(java.lang.String newText) {
                return
                        false;
            }
        });
    }

}
