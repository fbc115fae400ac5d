// Placeholder of another issue's screen, only so the screens of this branch that start it compile; the lead drops it at merge.
package ir.bravalia.shafadoc.activities;

import androidx.appcompat.app.AppCompatActivity;

public class ProfileActivity extends AppCompatActivity {}
