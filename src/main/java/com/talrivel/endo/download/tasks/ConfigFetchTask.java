/*
 * Downloads the configuration body from configUrl on a background thread and keeps it as raw text
 * in configJson. On failure it only logs, so configJson keeps whatever it held before.
 */
package com.talrivel.endo.download.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.jsoup.Jsoup;

public class ConfigFetchTask extends AsyncTask<Void, Void, Void> {

    //Indirizzo del server di configurazione
    public static String configUrl = "http://localhost:8089/config";
    public static volatile String configJson = "";

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Without ignoreContentType, Jsoup refuses a body that is not HTML, such as JSON.
            configJson = Jsoup.connect(configUrl).ignoreContentType(true).execute().body();
        } catch (IOException e) {
            Log.e("ConfigFetchTask", "Error: " + e.toString());
        }
        return null;
    }
}
