package com.syviNia.parental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syviNia.license.EscanEncoder;
import com.syviNia.mdm.adp.R;
import com.syviNia.parentalcontrol.events.AppChangeEvent;
import com.syviNia.parentalcontrol.events.AppChangeEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ParentalLoginActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("cn_dsa", EscanEncoder.androidEncode("1234"))
                .putInt(ParentalService.MODE, ParentalService.APPLICATION).commit();
        ParentalLoginActivity.oneTimePackage = null;
    }

    /** From the block page through the pad, as a parent does: the button, then the code. */
    private ActivityController<ParentalLoginActivity> padFromBlockPage(boolean exclusion, String code) {
        Intent blocked = new Intent(app, BlockApplicationActivity.class).putExtra(ParentalService.PACKAGE_NAME, "com.example.game");
        BlockApplicationActivity page = Robolectric.buildActivity(BlockApplicationActivity.class, blocked).setup().get();
        page.findViewById(exclusion ? R.id.btnAddExclusion : R.id.btnOneTimeAccess).performClick();
        Intent login = null;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(ParentalLoginActivity.class.getName()))
                login = next;
        }
        ActivityController<ParentalLoginActivity> pad = Robolectric.buildActivity(ParentalLoginActivity.class, login).setup();
        int[] keys = {R.id.btnKey0, R.id.btnKey1, R.id.btnKey2, R.id.btnKey3, R.id.btnKey4,
                R.id.btnKey5, R.id.btnKey6, R.id.btnKey7, R.id.btnKey8, R.id.btnKey9};
        for (char c : code.toCharArray())
            pad.get().findViewById(keys[c - '0']).performClick();
        pad.get().findViewById(R.id.btnEnter).performClick();
        return pad;
    }

    @Test
    public void rightCodeLetsTheBlockedAppThroughOnceOrForGood() {
        assertTrue(padFromBlockPage(false, "1234").get().isFinishing());
        AppChangeEventListener listener = new AppChangeEventListener(app);
        listener.onEvent(new AppChangeEvent("com.example.game"));
        assertNull(shadowOf(app).getNextStartedActivity());
        // the pass ends once another app came to the front
        listener.onEvent(new AppChangeEvent("com.example.other"));
        shadowOf(app).clearNextStartedActivities();
        listener.onEvent(new AppChangeEvent("com.example.game"));
        assertEquals(BlockApplicationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        assertTrue(padFromBlockPage(true, "1234").get().isFinishing());
        assertTrue(app.getSharedPreferences(ApplicationList.APPLICATION_PREFERENCE, Context.MODE_PRIVATE).getBoolean("com.example.game", false));
    }

    @Test
    public void wrongCodeShowsTheErrorAndLeavingGoesHome() {
        ActivityController<ParentalLoginActivity> pad = padFromBlockPage(true, "9999");
        TextView error = (TextView) pad.get().findViewById(R.id.tvSecretCodeError);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(R.string.secret_Code_incorrect), error.getText().toString());
        assertEquals("", ((EditText) pad.get().findViewById(R.id.etPassword)).getText().toString());
        assertFalse(pad.get().isFinishing());
        assertFalse(app.getSharedPreferences(ApplicationList.APPLICATION_PREFERENCE, Context.MODE_PRIVATE).getBoolean("com.example.game", false));

        pad.pause();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(pad.get().isFinishing());
    }

    /** Uninstall protection: Settings coming to the front gets the pad, not again on return from it. */
    @Test
    public void settingsFromAnotherAppGetsTheCodePadOnlyOnce() {
        AppChangeEventListener listener = new AppChangeEventListener(app);
        listener.onEvent(new AppChangeEvent("com.example.allowed"));
        shadowOf(app).clearNextStartedActivities();
        listener.onEvent(new AppChangeEvent("com.android.settings"));
        Intent pad = shadowOf(app).getNextStartedActivity();
        assertEquals(UnistallProtectionLogin.class.getName(), pad.getComponent().getClassName());
        assertEquals("com.android.settings", pad.getStringExtra(ParentalService.PACKAGE_NAME));
        listener.onEvent(new AppChangeEvent(app.getPackageName()));
        listener.onEvent(new AppChangeEvent("com.android.settings"));
        listener.onEvent(new AppChangeEvent("com.android.settings"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
