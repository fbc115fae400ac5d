/*
 * Shows a maintenance screen with a rotating gear and cancels all pending requests once created.
 * The link to NodesLinksActivity stays visible only when AppController holds node links.
 */
package ir.bravalia.shafadoc.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;

import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.application.AppController;

public class MaintenanceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);

        View gear_view = findViewById(R.id.gear_view);
        gear_view.setAnimation(AnimationUtils.loadAnimation(this, R.anim.gear_rotation));

        // A null or empty nodesLinks hides both the link and its companion text, so the click
        // listener below is never reached.
        if (AppController.getInstance().nodesLinks == null || AppController.getInstance().nodesLinks.isEmpty()) {
            findViewById(R.id.link_text).setVisibility(View.GONE);
            findViewById(R.id.text2).setVisibility(View.GONE);
        }

        findViewById(R.id.link_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MaintenanceActivity.this, NodesLinksActivity.class));
            }
        });

        AppController.getInstance().removeAllRequests();
    }
}
