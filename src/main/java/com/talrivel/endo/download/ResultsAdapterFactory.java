/*
 * Turns the results SearchTask last published into an expandable list adapter, with one group per
 * title in page order and the same two action rows under each group. The titles and links
 * references are kept in public fields, where a group position maps to its title and a title to
 * its link. A later search assigns new lists in SearchTask but leaves these references as they
 * are.
 */
package com.talrivel.endo.download;

import android.content.Context;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.talrivel.endo.download.tasks.SearchTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ResultsAdapterFactory {

    public List<String> titles;
    public Map<String, String> links;

    //Un gruppo per risultato; il figlio 0 scarica, il figlio 1 apre il link
    public ExpandableListAdapter createAdapter(Context context, ExpandableListView elv) {
        links = SearchTask.links;
        titles = SearchTask.titles;
        List<Map<String, String>> groups = new ArrayList<>();
        List<List<Map<String, String>>> children = new ArrayList<>();
        // Every group gets this same fixed-size list as its children.
        List<Map<String, String>> actions = Arrays.asList(
                Collections.singletonMap("text", "Download"),
                Collections.singletonMap("text", "Open link"));
        // A repeated title gives two groups but only one map entry, so both groups carry the later
        // href.
        for (String title : titles) {
            groups.add(Collections.singletonMap("text", title));
            children.add(actions);
        }
        String[] from = {"text"};
        int[] to = {android.R.id.text1};
        return new SimpleExpandableListAdapter(context, groups, android.R.layout.simple_expandable_list_item_1, from, to,
                children, android.R.layout.simple_list_item_1, from, to);
    }
}
