/*
 * Declares an activity that adds nothing to AppCompatActivity's default behavior.
 */
package ir.bravalia.shafadoc.activities;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewJoinToConsultation extends AppCompatActivity {
}
