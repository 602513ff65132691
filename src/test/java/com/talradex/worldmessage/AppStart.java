/*
 * Runs the app's startup path in one JVM under Robolectric. main hands control to JUnit, which
 * runs showScreen through RobolectricTestRunner. showScreen calls start, which resolves the
 * launcher activity and then walks the chain of activities each screen opens. Texts and a rendered
 * image are then taken from the decor view of the last activity.
 */
package com.talradex.worldmessage;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host: the manifest's Application and launcher activity,
 * then each activity that one starts; prints the texts on the last screen and saves it as a PNG.
 * The backend replacement (stubs/backend) is started first.
 * Run: mvn -B -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        // The replacement of the app's servers (stubs/backend) comes up before the app.
        backend.BackendProcess.start();
        // Running through JUnitCore applies the class's RunWith and GraphicsMode annotations, so
        // the Android environment exists only inside the test, not in main.
        org.junit.runner.Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The process exits with 0 only when every test passed, so a caller can check the status.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The activity that the manifest's launcher entry opens (an activity-alias names its target). */
    static Intent launcherIntent() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // queryIntentActivities may return several matches; only the first is used, and an empty
        // list makes get(0) throw.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        String name = found.get(0).activityInfo.targetActivity != null
                ? found.get(0).activityInfo.targetActivity : found.get(0).activityInfo.name;
        // Copying main keeps its action and category, while setClassName makes the intent
        // explicit, because start() reads its component to pick a class.
        return new Intent(main).setClassName(RuntimeEnvironment.getApplication(), name);
    }

    /** Starts the launcher activity and follows the activities it starts; returns the one on top. */
    static Activity start() throws ClassNotFoundException {
        Intent intent = launcherIntent();
        Activity top = null;
        // Each pass builds and fully sets up the activity named by intent, then moves to the first
        // explicit intent that activity started; the loop ends when one starts none.
        while (intent != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            // Idling runs tasks already queued on the main looper, so a startActivity call posted
            // during setup is recorded before the shadow is asked for it.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            top = controller.get();
            intent = shadowOf(top).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) {
                // An implicit intent (such as the permission request) opens no screen of the app.
                intent = shadowOf(top).getNextStartedActivity();
            }
        }
        return top;
    }

    static void collectTexts(View view, StringBuilder out) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Non-empty text wins over the hint: an empty field with hint Name adds "[Name]", and an
        // empty one without a hint adds nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            out.append('[').append(((TextView) view).getHint()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void showScreen() throws Exception {
        Activity top = start();
        View root = top.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Screen: " + top.getClass().getSimpleName());
        System.out.print(texts);
        // This needs a laid-out decor view, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
