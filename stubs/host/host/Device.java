/*
 * Stand-in for what Android itself does around the app (a host, not rebuilt; Robolectric runs the
 * framework): a fresh process, starting activities as the launcher and the app ask, letting the
 * background work finish, and reading or photographing what a screen shows.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabedex.whatstat.cache.ObjectFetcher;
import com.drabedex.whatstat.database.Database;
import com.drabedex.whatstat.util.IabHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

public class Device {
    /** Drops the app's static state, as a new process would. */
    public static void newProcess() throws Exception {
        clear(ObjectFetcher.class, "instance");
        clear(Database.class, "sInstance");
        clear(Database.Contact.class, "sContacts");
        clear(Database.Contact.class, "sLoaded");
        clear(IabHelper.class, "sOwnedSkus");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        if (value instanceof Map)
            ((Map<?, ?>) value).clear();
        else if (value instanceof Collection)
            ((Collection<?>) value).clear();
        else
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
    }

    /**
     * Starts the activity of the intent, and each one that it starts while finishing in onCreate
     * (which Android then neither starts nor resumes); returns the one that stays.
     */
    public static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        while (true) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            if (!controller.get().isFinishing())
                return controller.start().postCreate(null).resume().visible();
            intent = nextStartedActivity();
            controller.destroy();
        }
    }

    public static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the main looper until it and the app's worker threads have been idle for a while. */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor workers = (ThreadPoolExecutor) com.drabedex.whatstat.cache.AsyncTask.DUAL_THREAD_EXECUTOR;
        ThreadPoolExecutor pool = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 60000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = workers.getActiveCount() > 0 || !workers.getQueue().isEmpty()
                    || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }

    /** The texts of the shown TextViews (buttons included) under view, in drawing order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
