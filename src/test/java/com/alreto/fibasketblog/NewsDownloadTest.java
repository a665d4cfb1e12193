/*
 * Runs MainActivity's downloads against a local SiteStub server and checks what ends up stored in
 * the database and listed on screen. The server reads a tab-separated file that startSite writes
 * before each test. startSite writes 26 posts with known ages and categories, starts the server on
 * a free port and points the "site.url" property at it, and stopSite stops the server and clears
 * the property. Downloads wait in a paused executor, so each test decides when they run.
 * finishDownloads runs the queued background work and then the main-thread work it posts.
 */
package com.alreto.fibasketblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.SiteStub;

/** The jobs that download from the site, run against the stand-in site in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class NewsDownloadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Path posts;
    private HttpServer site;
    private PausedExecutorService downloads;
    private MainActivity activity;
    private DbManager database;

    /** A post of the stand-in's data file, published the given minutes ago. */
    private String post(int id, long minutesAgo, int category) {
        String date = LocalDateTime.now().minusMinutes(minutesAgo).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        // Builds one line of the data file in the field order SiteStub splits on: id, date,
        // category ids, title and image file. The fixed-width date pattern makes SiteStub's string
        // sort of dates a time sort too.
        return id + "\t" + date + "\t" + category + "\tNotizia " + id + "\tphoto.png\n";
    }

    @Before
    public void startSite() throws Exception {
        // The 20 newest: 5 min, 1 hour, 2 hours, 1 day and 3 days old first, then older; of
        // category 730, 37, 946 and 6 in turn. Six older posts of category 1274 (All Star Game).
        StringBuilder data = new StringBuilder();
        long[] ages = {5, 65, 125, 1500, 4400};
        int[] categories = {730, 37, 946, 6};
        for (int i = 0; i < 20; i++) {
            // From i = 5 on, a post's age is 4400 + 60 * i minutes, e.g. 4700 for i = 5 and 5540
            // for i = 19. All of these are below the 20000 minutes and more of the category 1274
            // posts, so ids 100 to 119 are the 20 newest.
            data.append(post(100 + i, i < ages.length ? ages[i] : 4400 + 60 * i, categories[i % 4]));
        }
        for (int i = 0; i < 6; i++) {
            data.append(post(200 + i, 20000 + 60 * i, 1274));
        }
        posts = folder.newFile("posts.tsv").toPath();
        Files.write(posts, data.toString().getBytes(StandardCharsets.UTF_8));
        // SiteStub serves images from the data file's folder, so the photo must sit beside
        // posts.tsv.
        Files.copy(Paths.get("stubs/photo.png"), posts.resolveSibling("photo.png"));
        site = SiteStub.start(posts, 0);
        System.setProperty("site.url", "http://localhost:" + site.getAddress().getPort());

        database = new DbManager(RuntimeEnvironment.getApplication());
        // Clears any rows an earlier test may have left, since every count below assumes an empty
        // table.
        database.deleteAllRows();
        downloads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(downloads);
    }

    @After
    public void stopSite() {
        site.stop(0);
        System.clearProperty("site.url");
    }

    /** Opens the main screen and lets its start-up download finish. */
    private ListView open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishDownloads();
        return activity.findViewById(R.id.mainTable);
    }

    private void finishDownloads() {
        // Background work runs first and the main looper second, because results reach the screen
        // only through work posted to the main thread.
        downloads.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(int itemId) {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(itemId, 0);
        finishDownloads();
    }

    private static String text(ListView list, int row, int viewId) {
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }

    @Test
    public void startUpStoresTheNewest20WithPhotosAndListsThem() {
        ListView list = open();

        assertEquals(20, database.getNumberOfRecordsInDb(null));
        Cursor stored = database.getNewsByCategoryFromDb(null, null);
        while (stored.moveToNext()) {
            File photo = new File(stored.getString(stored.getColumnIndex("Photo")));
            assertTrue(photo.getPath(), photo.length() > 0);
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Notizia 100", text(list, 0, R.id.news_text));
        assertEquals("Serie B", text(list, 0, R.id.category));
        String[] ages = {"5 min fa", "1 ora fa", "2 ore fa", "1 giorno fa", "3 giorni fa"};
        for (int row = 0; row < ages.length; row++) {
            // Ages of 5, 65, 125, 1500 and 4400 minutes read as 5 min, 1 hour, 2 hours, 1 day (25
            // hours) and 3 days (about 73 hours).
            assertEquals(ages[row], text(list, row, R.id.time_from));
        }
    }

    @Test
    public void postsWithTwoCategoriesNoImageOrASlashInTheTitleAreStored() throws Exception {
        // Turns post 301's category field into two ids. The tab on each side keeps the replacement
        // from touching any other field.
        String twoCategories = post(301, 1, 37).replace("\t37\t", "\t37,6\t");
        String noImage = post(302, 2, 730).replace("photo.png", "").replace("Notizia 302", "Stagione 2025/26");
        Files.write(posts, (twoCategories + noImage).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        ListView list = open();

        // The two new posts, 1 and 2 minutes old, are the newest, so the count stays 20 and they
        // take rows 0 and 1. This shows that a post with an empty image field (for which SiteStub
        // sends no og:image) and a title with a slash are still stored.
        assertEquals(20, database.getNumberOfRecordsInDb(null));
        assertEquals("Serie C", text(list, 0, R.id.category));
        assertEquals("Stagione 2025/26", text(list, 1, R.id.news_text));
    }

    @Test
    public void unreachableSiteKeepsTheStoredNews() {
        database.insertNewRow(1, "Notizia 1", "Serie B", "", 0L, "link");
        // With the server stopped, the start-up download gets nothing, and the row inserted
        // beforehand must still be stored and listed.
        site.stop(0);
        ListView list = open();

        assertEquals(1, database.getNumberOfRecordsInDb(null));
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void categoryBelowItsMinimumDownloadsThatManyThenOnlyReloads() {
        ListView list = open();

        choose(R.id.all_star_game);
        assertEquals("ALL STAR GAME", ((TextView) activity.findViewById(R.id.title_page)).getText().toString());
        // The server holds six posts of category 1274, yet only 5 are stored and listed.
        assertEquals(5, database.getNumberOfRecordsInDb("All Star Game"));
        list = activity.findViewById(R.id.mainTable);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("All Star Game", text(list, 4, R.id.category));

        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // The item is chosen again without finishDownloads: no download is queued, and the list
        // keeps its 5 rows.
        navigation.getMenu().performIdentifierAction(R.id.all_star_game, 0);
        assertFalse(downloads.hasQueuedTasks());
        assertEquals(5, list.getAdapter().getCount());
    }

    @Test
    public void altreNotizieListsItsNews() {
        open();

        choose(R.id.altre_notizie);
        ListView list = activity.findViewById(R.id.mainTable);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Altre notizie", text(list, 0, R.id.category));
    }

    @Test
    public void refreshDownloadsTheNewestAgain() throws Exception {
        ListView list = open();
        // Appends a post 1 minute old, newer than all the others, so it must head the list after
        // the refresh.
        Files.write(posts, post(300, 1, 730).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        finishDownloads();
        assertEquals("Notizia 300", text(list, 0, R.id.news_text));
    }

    @Test
    public void scrollingToTheLastRowShowsFiveMore() {
        ListView list = open();
        // Selects the last of the 10 rows. The test then calls the list's scroll listener itself
        // with the idle state, which adds 5 rows.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(15, list.getAdapter().getCount());
    }

    @Test
    public void tappingARowOpensItsLinkInWebViewActivity() {
        ListView list = open();

        list.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // SiteStub builds each link from the server address plus /?p= and the post id, and post
        // 100, the newest, is row 0.
        assertEquals(System.getProperty("site.url") + "/?p=100", intent.getStringExtra("url"));
    }
}
