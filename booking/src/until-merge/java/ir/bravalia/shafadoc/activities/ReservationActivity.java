// Placeholder until the lead merges the issue that builds ReservationActivity (this issue only starts it by an Intent).
package ir.bravalia.shafadoc.activities;

public class ReservationActivity extends androidx.appcompat.app.AppCompatActivity {
}
