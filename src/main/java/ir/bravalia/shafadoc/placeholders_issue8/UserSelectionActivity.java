// Build placeholder of another issue's screen (its real file is activities/UserSelectionActivity.java): delete this folder when that screen compiles.
package ir.bravalia.shafadoc.activities;

import androidx.appcompat.app.AppCompatActivity;

public class UserSelectionActivity extends AppCompatActivity {
}
