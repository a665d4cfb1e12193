package com.alreto.fibasketblog;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's start, not a test (the test command leaves it out): opens MainActivity under
 * Robolectric against the site named by the "site.url" setting, waits for its download and prints
 * what the main screen shows. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        PausedExecutorService downloads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(downloads);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        downloads.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println(((TextView) activity.findViewById(R.id.title_page)).getText());
        ListView list = activity.findViewById(R.id.mainTable);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(text(row, R.id.news_text) + " | " + text(row, R.id.category) + " | "
                    + text(row, R.id.time_from) + " | foto: "
                    + (((ImageView) row.findViewById(R.id.main_photo)).getDrawable() != null ? "sì" : "no"));
        }
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
