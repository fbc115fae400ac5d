package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** The device settings guide: dialog, battery warning and SettingGuideActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingGuideTest extends AppTestBase {

    private static String lines(Context context, int array) {
        StringBuilder text = new StringBuilder();
        for (String line : context.getResources().getStringArray(array)) text.append(line).append('\n');
        return text.toString();
    }

    @Test
    public void guideDialogLeadsToBrandAndModelGuides() {
        MainActivity main = startMain();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        assertTrue(((TextView) guide.findViewById(R.id.txt_message)).getText().length() > 0);

        guide.findViewById(R.id.layout_device_settings).performClick();
        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        guide.findViewById(R.id.btn_setting_guide).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        SettingGuideActivity activity = Robolectric.buildActivity(SettingGuideActivity.class, open).setup().get();
        idle();
        Spinner brands = activity.findViewById(R.id.spin1);
        Spinner models = activity.findViewById(R.id.spin2);
        TextView text = activity.findViewById(R.id.txt12);
        assertEquals(12, brands.getAdapter().getCount());
        assertEquals(lines(activity, R.array.samsung), text.getText().toString());

        brands.setSelection(4); // شیائومی
        idle();
        assertEquals(2, models.getAdapter().getCount());
        assertEquals(lines(activity, R.array.xiaomi), text.getText().toString());
        models.setSelection(1);
        idle();
        assertEquals("miui", models.getSelectedItem());
        assertEquals(lines(activity, R.array.xiaomi_miui), text.getText().toString());
    }

    @Test
    public void batteryWarningFollowsExemptionAndVendor() {
        PowerManager power = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        assertEquals(View.VISIBLE, startMain().findViewById(R.id.img_battery_warning).getVisibility());

        shadowOf(power).setIgnoringBatteryOptimizations(app().getPackageName(), true);
        MainActivity exempt = startMain();
        assertEquals(View.GONE, exempt.findViewById(R.id.img_battery_warning).getVisibility());

        ShadowBuild.setManufacturer("Xiaomi");
        MainActivity xiaomi = startMain();
        assertEquals(View.VISIBLE, xiaomi.findViewById(R.id.img_battery_warning).getVisibility());
        xiaomi.findViewById(R.id.img_battery_warning).performClick();
        assertEquals(SettingGuideActivity.class.getName(), shadowOf(xiaomi).getNextStartedActivity().getComponent().getClassName());
    }
}
