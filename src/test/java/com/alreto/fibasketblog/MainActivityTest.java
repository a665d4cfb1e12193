/*
 * Drives MainActivity under Robolectric through its drawer menu, page title, social icons and back
 * key, with every download held back so that no site is needed. The helpers choose and click act
 * as a user would, then read what the activity did: the title text, the list adapter, or the next
 * intent recorded by the activity's shadow. Two tests also build the started WebViewActivity or
 * Playgrounds from that intent to check what it shows.
 */
package com.alreto.fibasketblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The main screen's jobs that need no site: drawer, title, pages, social buttons, back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void openMainScreen() {
        // Downloads wait in this executor and never run here.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main-thread work posted during start-up, so the title and list are in place
        // before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(int itemId) {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // performIdentifierAction runs the item's handler as a tap in the drawer would. Idling
        // then delivers whatever that handler posted to the main thread.
        navigation.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.title_page)).getText().toString();
    }

    @Test
    public void opensWithLatestNewsTitleAndTheDrawerItems() {
        assertEquals("ULTIME NEWS", title());
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        assertEquals(13, navigation.getMenu().size());
    }

    @Test
    public void videoAndChiSiamoOpenTheirPagesInWebViewActivity() {
        choose(R.id.video);
        // getNextStartedActivity removes the intent it returns, so the second call below sees only
        // the intent started by the second choice.
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(MainActivity.YOUTUBE_URL, video.getStringExtra("url"));

        choose(R.id.chi_siamo);
        Intent staff = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://www.sportsnews.example/redazione/", staff.getStringExtra("url"));

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, staff).setup().get();
        // WebViewActivity sets the WebView itself as its content, so the WebView is the first and
        // only child of the content frame.
        ViewGroup content = page.findViewById(android.R.id.content);
        assertEquals("http://www.sportsnews.example/redazione/",
                shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void playgroundOpensThePlaygroundsScreen() {
        choose(R.id.playground);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Playgrounds.class.getName(), intent.getComponent().getClassName());
        Playgrounds screen = Robolectric.buildActivity(Playgrounds.class, intent).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        assertEquals("Playground", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void latestNewsAfterACategoryListsEveryCategory() {
        DbManager database = new DbManager(activity);
        // Clears the table so that the adapter count below is exactly the two rows inserted here,
        // one per category. The start-up download never runs, so it adds no rows.
        database.deleteAllRows();
        database.insertNewRow(1, "Uno", "Serie B", "", 100L, "http://localhost/1");
        database.insertNewRow(2, "Due", "Serie C", "", 200L, "http://localhost/2");

        choose(R.id.serie_c);
        assertEquals("SERIE C", title());
        choose(R.id.ultime_news);
        assertEquals("ULTIME NEWS", title());
        // Both rows being listed shows that choosing the latest news after Serie C drops the
        // category filter.
        assertEquals(2, ((ListView) activity.findViewById(R.id.mainTable)).getAdapter().getCount());
    }

    private Intent click(int buttonId) {
        activity.findViewById(buttonId).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Every social icon is expected to start an ACTION_VIEW intent whose data is the page
        // address.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    @Test
    public void socialButtonsViewTheirPages() {
        assertEquals(MainActivity.TWITTER_URL, click(R.id.twitter_icon).getDataString());
        assertEquals(MainActivity.YOUTUBE_URL, click(R.id.youtube_icon).getDataString());
        assertEquals(MainActivity.INSTAGRAM_URL, click(R.id.instagram_icon).getDataString());
    }

    @Test
    public void facebookAddressFollowsTheInstalledApp() {
        assertEquals(MainActivity.FACEBOOK_URL, click(R.id.facebook_icon).getDataString());

        // With no Facebook app installed, the icon opens the web address. Installing a package of
        // that name with version code 3002849, and then with 3002850, changes the address from the
        // page form to the facewebmodal form.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 3002849;
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        assertEquals("fb://page/" + MainActivity.FACEBOOK_PAGE_ID, click(R.id.facebook_icon).getDataString());

        facebook.versionCode = 3002850;
        // Installing again under the same package name replaces the earlier entry, so the next
        // click sees the new version code.
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        assertEquals("fb://facewebmodal/f?href=" + MainActivity.FACEBOOK_URL,
                click(R.id.facebook_icon).getDataString());
    }

    @Test
    public void backClosesTheOpenDrawerThenLeaves() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // The drawer slides closed; Robolectric draws no frame, so computeScroll moves it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back press only closes the drawer. The second, with the drawer shut, finishes
        // the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
