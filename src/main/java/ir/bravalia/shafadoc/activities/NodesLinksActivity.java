/*
 * Lists the names held in the application-wide nodesLinks collection and opens the matching URL in
 * a Chrome Custom Tab when a name is tapped. Each entry is a Pair whose first element is the
 * display name and whose second is the URL string. The list and the click handler both read that
 * same collection, so a row position maps directly to a Pair index.
 */
package ir.bravalia.shafadoc.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.application.AppController;

import java.util.ArrayList;
import java.util.List;

public class NodesLinksActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nodes_links);
        // The window spans the full screen width while its height follows the list content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        ListView listView = findViewById(R.id.list);

        // Names are added in the same order as nodesLinks, so list position i corresponds to
        // nodesLinks.get(i). Reordering or changing the collection while the list is shown would
        // make a tap open the wrong link.
        List<String> nodesName = new ArrayList<>();
        for (Pair p : AppController.getInstance().nodesLinks) {
            nodesName.add((String) p.first);
        }
        listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, nodesName));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Pair pair = AppController.getInstance().nodesLinks.get(i);

                CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                // The toolbar and secondary toolbar take the app's primary and primary-dark
                // colours, so the tab matches the app's look.
                intentBuilder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
                intentBuilder.setShowTitle(true);
                intentBuilder.enableUrlBarHiding();
                intentBuilder.setSecondaryToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
                CustomTabsIntent customTabsIntent = intentBuilder.build();
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                customTabsIntent.launchUrl(NodesLinksActivity.this, Uri.parse((String) pair.second));
            }
        });
    }
}
