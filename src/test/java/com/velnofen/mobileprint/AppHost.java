/*
 * Resolves the LAUNCHER activity of the app's own package, drives it through Robolectric's setup
 * with window focus and lets the main looper run. It then walks the decor view of the activity,
 * and of each support DialogFragment that has a dialog, printing the non-empty texts of visible
 * views.
 */
package com.velnofen.mobileprint;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's host, not a test: starts the manifest's LAUNCHER activity under Robolectric with the
 * real Application and prints what the screen shows (its texts and any dialog on top).
 * Run: mvn -o -q -B test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        // The intent is made explicit so buildActivity starts exactly the resolved class.
        launcher.setClassName(app, info.activityInfo.name);
        // asSubclass fails with a ClassCastException if the class is not an Activity.
        Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume until it is visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launcher).setup();
        // The system gives the new window the focus.
        controller.windowFocusChanged(true);
        // Work posted to the main looper during setup and the focus change runs now, before the
        // screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = controller.get();

        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Screen: " + screen.getName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "  ");
        // Only fragments of the support FragmentManager are looked at, and of those only dialog
        // fragments whose dialog exists.
        if (activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null)
                    .forEach(f -> {
                        System.out.println("Dialog: " + f.getClass().getSimpleName());
                        print(((DialogFragment) f).getDialog().getWindow().getDecorView(), "  ");
                    });
        }
    }

    /**
     * Skips INVISIBLE and GONE views along with their whole subtree, and TextView subclasses such
     * as buttons print too. The indent is passed on unchanged, so every line has the same indent.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
