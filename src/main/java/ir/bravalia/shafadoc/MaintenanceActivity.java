/*
 * Shows a maintenance screen with a rotating gear, hides the link and second text when
 * AppController holds no header pairs, opens the links screen on a tap of the link, and cancels
 * every pending request when created.
 */
package ir.bravalia.shafadoc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;

public class MaintenanceActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);
        findViewById(R.id.gear_view).setAnimation(AnimationUtils.loadAnimation(this, R.anim.gear_rotation));
        // A null list and an empty list count alike; the listener below is still attached, but the
        // link stays hidden.
        if (AppController.getInstance().headerPairs == null || AppController.getInstance().headerPairs.isEmpty()) {
            findViewById(R.id.link_text).setVisibility(View.GONE);
            findViewById(R.id.text2).setVisibility(View.GONE);
        }
        findViewById(R.id.link_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MaintenanceActivity.this, NodesLinksActivity.class));
            }
        });
        AppController.getInstance().cancelAllRequests();
    }
}
