// TEMPORARY stand-in (issue 6's branch only; drop at merge): another issue writes this screen.
package ir.bravalia.shafadoc.activities;

public class ReservedTimesActivity extends androidx.appcompat.app.AppCompatActivity {
}
