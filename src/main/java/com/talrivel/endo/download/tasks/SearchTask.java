/*
 * Runs one search on a background thread. It fetches pageUrl, or else searchUrl plus the encoded
 * query, and takes every link that has text as a result. It then publishes the titles in page
 * order, and a map from title to href, through the static fields that ResultsAdapterFactory reads.
 * The query must be set through setQuery before execute. The constructor ignores its argument.
 */
package com.talrivel.endo.download.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.talrivel.endo.download.MainActivity;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class SearchTask extends AsyncTask<Void, Void, Void> {

    //Indirizzo di ricerca del sito musicale, seguito dalla query
    public static String searchUrl = "http://localhost:8089/search?q=";
    public static String query = "";
    public static String pageUrl = "";
    //Risultati dell'ultima ricerca: i titoli in ordine e il link di ogni titolo
    public static volatile List<String> titles = new ArrayList<>();
    public static volatile Map<String, String> links = new HashMap<>();

    public SearchTask(MainActivity mainActivity) {
    }

    public static void setQuery(String newQuery) {
        query = newQuery;
    }

    @Override
    protected Void doInBackground(Void... params) {
        List<String> foundTitles = new ArrayList<>();
        Map<String, String> foundLinks = new HashMap<>();
        try {
            // pageUrl wins when it is not empty. Otherwise the query is form-encoded, so "no such
            // track" becomes "no+such+track".
            String url = pageUrl.isEmpty() ? searchUrl + URLEncoder.encode(query, "UTF-8") : pageUrl;
            for (Element anchor : Jsoup.connect(url).get().select("a[href]")) {
                String title = anchor.text();
                // Anchors with no text are skipped, and the href is kept exactly as written, so a
                // relative link such as /download/102.mp3 stays relative.
                if (!title.isEmpty()) {
                    foundTitles.add(title);
                    foundLinks.put(title, anchor.attr("href"));
                }
            }
        } catch (IOException e) {
            Log.e("SearchTask", "Error: " + e.toString());
        }
        // Fresh lists replace the old ones whole, after the fetch. A failed fetch therefore
        // publishes empty lists and clears the previous results.
        links = foundLinks;
        titles = foundTitles;
        return null;
    }
}
