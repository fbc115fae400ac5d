/*
 * Fills a profile screen from the starting Intent's extras and wires its buttons. Each text extra
 * that is non-empty is written into its own TextView and made visible; a missing or empty one
 * leaves that view as the layout set it. The reserve button depends on node_id and on whether a
 * type extra is present. With node_id 0 it is disabled and greyed. With type, it opens
 * ReserveDatesActivity for logged-in users and LoginActivity otherwise. Without type, it opens
 * NodeActivity. The avatar is sized to a square from the display width, and the map button opens
 * MapActivity for the same node.
 */
package ir.bravalia.shafadoc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

public class NodeImageActivity extends android.support.v7.a.f {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_node_image);
        final Intent parentIntent = getIntent();
        CircleImageView imageView = (CircleImageView) findViewById(R.id.avatar);
        Button reserve = (Button) findViewById(R.id.image_reserve_button);
        // getExtras() returns null when the Intent carries no extras, so this screen must always
        // be started with at least one extra, or the getString calls throw.
        Bundle extras = parentIntent.getExtras();
        String board_certifaction = extras.getString("board_certifaction", "");
        if (!board_certifaction.isEmpty()){
            ((TextView)findViewById(R.id.board_certifaction)).setText(board_certifaction.replace(":",""));
            findViewById(R.id.board_certifaction).setVisibility(View.VISIBLE);
        }
        String fellowship = extras.getString("fellowship", "");
        if (!fellowship.isEmpty()){
            ((TextView)findViewById(R.id.fellowship)).setText(fellowship.replace(":",""));
            findViewById(R.id.fellowship).setVisibility(View.VISIBLE);
        }
        String title = extras.getString("title", "");
        if (!title.isEmpty()){
            ((TextView)findViewById(R.id.title)).setText(title);
            findViewById(R.id.title).setVisibility(View.VISIBLE);
        }
        String hoze= extras.getString("hoze", "");
        if (!hoze.isEmpty()){
            ((TextView)findViewById(R.id.hoze)).setText(hoze);
            findViewById(R.id.hoze).setVisibility(View.VISIBLE);
        }
        String title2 = extras.getString("title2", "");
        if (!title2.isEmpty()){
            ((TextView)findViewById(R.id.title2)).setText(title2);
            findViewById(R.id.title2).setVisibility(View.VISIBLE);
        }
        String address = extras.getString("address", "");
        if (!address.isEmpty()){
            ((TextView)findViewById(R.id.address)).setText(address);
            findViewById(R.id.address).setVisibility(View.VISIBLE);
        }
        String attribute = extras.getString("attribute", "");
        if (!attribute.isEmpty()){
            ((TextView)findViewById(R.id.attribute)).setText(attribute.replace(":",""));
            findViewById(R.id.attribute).setVisibility(View.VISIBLE);
        }
        String degree = extras.getString("degree", "");
        if (!degree.isEmpty()){
            ((TextView)findViewById(R.id.degree)).setText(degree.replace(":",""));
            findViewById(R.id.degree).setVisibility(View.VISIBLE);
        }
        final String doc_hospital = extras.getString("doc_hospital", "");
        if (!doc_hospital.isEmpty()){
            ((TextView)findViewById(R.id.doc_hospital)).setText(doc_hospital.replace(":",""));
            findViewById(R.id.doc_hospital).setVisibility(View.VISIBLE);
        }
        final String nodeName = extras.getString("node_name", "");
        // A node_id of 0, which is also the value used when the extra is missing, means there is
        // no node to reserve or open.
        final long nodeId = extras.getLong("node_id",0);
        if (nodeId!=0) {
            // Only the presence of type is tested here. Its value is read at click time, with a
            // default of 0.
            if (parentIntent.hasExtra("type")) {
                reserve.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Login state is read on each click, so a user who logs in and comes back
                        // gets the reservation path on the next tap.
                        SharedPreferences sp = getSharedPreferences("account", MODE_PRIVATE);
                        boolean islogin = sp.getBoolean("login", false);
                        if (islogin) {
                            Intent reserveDateIntent = new Intent(NodeImageActivity.this, ReserveDatesActivity.class);
                            reserveDateIntent.putExtra("node_id", nodeId);
                            // doc_id and type are copied from the starting Intent, each defaulting
                            // to 0 when absent.
                            reserveDateIntent.putExtra("doc_id", parentIntent.getLongExtra("doc_id", 0));
                            reserveDateIntent.putExtra("type", parentIntent.getIntExtra("type", 0));
                            startActivity(reserveDateIntent);
                        } else {
                            Intent loginIntent = new Intent(NodeImageActivity.this, LoginActivity.class);
                            startActivity(loginIntent);
                        }
                    }
                });
            } else {
                reserve.setText("ادامه");
                reserve.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent nodeIntent = new Intent(NodeImageActivity.this,NodeActivity.class);
                        // NodeActivity receives the title extra under the node_name key, not the
                        // node_name extra read above.
                        nodeIntent.putExtra("node_name",parentIntent.getStringExtra("title"));
                        nodeIntent.putExtra("node_id",nodeId);
                        startActivity(nodeIntent);
                    }
                });
            }
        }else {
            reserve.setEnabled(false);
            reserve.setBackgroundColor(getResources().getColor(R.color.light_gray));
        }

        com.b.a.t.a(this).a(parentIntent.getStringExtra("avatar")).a(imageView);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Both sides are 65% of the display width, truncated to int; for example, a width of 1080
        // gives 702 × 702. The new params replace any the layout gave the view.
        imageView.setLayoutParams(new LinearLayout.LayoutParams((int)(size.x*0.65),(int)(size.x*0.65)));

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Branches on API 21 (Lollipop): a_() is called on 21 and above, finish() below
                // it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    a_();
                }else {
                    finish();
                }
            }
        });

        findViewById(R.id.image_map_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mapIntent = new Intent(NodeImageActivity.this, MapActivity.class);
                // This button is wired whatever nodeId is, so MapActivity can receive 0 together
                // with an empty name.
                mapIntent.putExtra("node_id",nodeId);
                mapIntent.putExtra("node_name",nodeName);
                startActivity(mapIntent);
            }
        });
    }
}
