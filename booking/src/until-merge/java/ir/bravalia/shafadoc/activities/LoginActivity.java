// Placeholder until the lead merges the issue that builds LoginActivity (this issue only starts it by an Intent).
package ir.bravalia.shafadoc.activities;

public class LoginActivity extends androidx.appcompat.app.AppCompatActivity {
}
