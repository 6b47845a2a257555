/*
 * Shows the names of the files in the downloaded_msk folder under public Downloads as a
 * full-screen list, in sorted order.
 */
package com.talrivel.endo.download;

import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Arrays;

public class LibraryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Le tracce scaricate da Shkarko
        File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/downloaded_msk");
        String[] names = musicDir.list();
        // list() gives null when the folder is missing, and an empty array then yields an empty
        // list instead of a crash in sort.
        if (names == null) {
            names = new String[0];
        }
        Arrays.sort(names);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        setContentView(list);
    }
}
