// Placeholder until the lead merges the issue that builds OnlineConsultationActivity (this issue only starts it by an Intent).
package ir.bravalia.shafadoc.activities;

public class OnlineConsultationActivity extends androidx.appcompat.app.AppCompatActivity {
}
