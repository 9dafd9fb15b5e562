package com.syviNia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.mdm.ManagementServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start command, not a test (its name is outside surefire's test patterns, so only -Dtest runs it):
 * <pre>mvn -B -q test -Dtest=StartApp [-Dsteps="click:Accept;type:Mobile number=5550100"]
 *     [-Drobolectric.graphicsMode=NATIVE -Dscreenshot=/tmp/screen.png]</pre>
 * It starts the app in its host as a user does: the launcher activity the manifest names, under
 * Robolectric. It prints what the screen shows (texts, [buttons], &lt;fields&gt;, the open dialog
 * and the last toast), taps "Allow" when the app asks for permissions, then runs the steps: "click:LABEL"
 * taps the view with that text, "type:HINT=TEXT" fills the field with that hint, "back" presses
 * Back. When a step starts another screen of the app, that screen is started and becomes current.
 * "{standin}" in the steps starts the management-server stand-in on 127.0.0.1 on a folder of its own,
 * where the device with mobile number 5550100 is enrolled (devices.txt), and stands for its admin
 * port, e.g. "type:Port={standin}" on the enrolment form with server 127.0.0.1; its licence link
 * refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private Activity current;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        open(launch);
        follow();
        show();
        String steps = System.getProperty("steps", "");
        if (steps.contains("{standin}")) {
            File folder = Files.createTempDirectory("mdm").toFile();
            Files.write(new File(folder, "devices.txt").toPath(), "5550100 1\n".getBytes());
            ManagementServer standIn = new ManagementServer(folder, "127.0.0.1", 0, -1, -1);
            standIn.start();
            System.out.println("management-server stand-in on 127.0.0.1:" + standIn.getAdminPort() + ", folder " + folder);
            steps = steps.replace("{standin}", String.valueOf(standIn.getAdminPort()));
        }
        for (String step : steps.split(";")) {
            if (step.trim().isEmpty()) continue;
            System.out.println("step: " + step.trim());
            perform(step.trim());
            settle();
            follow();
            show();
        }
        String screenshot = System.getProperty("screenshot");
        if (screenshot != null && !screenshot.isEmpty()) {
            View root = current.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(screenshot);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("screenshot: " + screenshot);
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        current = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        allowPermissions();
    }

    /** Taps "Allow" on the system permission prompt, as a user does. */
    private void allowPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
        if (request == null) return;
        System.out.println("permissions asked: " + Arrays.toString(request.requestedPermissions) + " -> Allow");
        shadowOf(current.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        shadowOf(current).getNextStartedActivity();
        current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        settle();
    }

    private void perform(String step) {
        if (step.equals("back")) {
            current.onBackPressed();
        } else if (step.startsWith("click:")) {
            View view = find(step.substring(6), false);
            if (view == null) throw new IllegalArgumentException("nothing labelled " + step.substring(6));
            view.performClick();
        } else if (step.startsWith("type:")) {
            String[] hintAndText = step.substring(5).split("=", 2);
            View view = find(hintAndText[0], true);
            if (view == null) throw new IllegalArgumentException("no field " + hintAndText[0]);
            ((EditText) view).setText(hintAndText[1]);
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private View find(String label, boolean byHint) {
        for (View root : roots()) {
            for (View v : views(root)) {
                if (!(v instanceof TextView) || !v.isShown()) continue;
                CharSequence s = byHint ? ((TextView) v).getHint() : ((TextView) v).getText();
                if (s != null && s.toString().trim().equalsIgnoreCase(label.trim())) return v;
            }
        }
        return null;
    }

    /** Starts the screens of this app that the current one (or the app) asked for, in turn. */
    private void follow() throws Exception {
        Intent next;
        while ((next = shadowOf(current).getNextStartedActivity()) != null
                || (next = shadowOf(current.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null
                    && next.getComponent().getPackageName().equals(current.getPackageName())) {
                System.out.println("started: " + next.getComponent().getClassName());
                show();
                open(next);
            } else {
                System.out.println("started outside the app: " + next);
            }
        }
    }

    /** Runs the main looper until the screen shows no spinner for two seconds (at most 90 s). */
    private void settle() {
        long end = System.currentTimeMillis() + 90000;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 20) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy() ? 0 : quiet + 1;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean busy() {
        for (View root : roots()) {
            for (View v : views(root)) {
                if (v instanceof ProgressBar && v.isShown()) return true;
            }
        }
        return false;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<View>();
        roots.add(current.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        return roots;
    }

    private static List<View> views(View v) {
        List<View> all = new ArrayList<View>();
        all.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.addAll(views(((ViewGroup) v).getChildAt(i)));
        }
        return all;
    }

    private void show() {
        System.out.println("=== " + current.getClass().getName() + (current.isFinishing() ? " (finishing)" : "") + " ===");
        List<View> roots = roots();
        for (int r = 0; r < roots.size(); r++) {
            if (r > 0) System.out.println("--- dialog ---");
            for (View v : views(roots.get(r))) {
                if (!(v instanceof TextView) || !v.isShown()) continue;
                TextView t = (TextView) v;
                String text = t.getText().toString().trim();
                if (v instanceof EditText) {
                    System.out.println("<" + (text.isEmpty() ? t.getHint() : text) + ">");
                } else if (v instanceof Button) {
                    System.out.println("[" + text + "]" + (v.isEnabled() ? "" : " (disabled)"));
                } else if (!text.isEmpty()) {
                    System.out.println(text);
                }
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
