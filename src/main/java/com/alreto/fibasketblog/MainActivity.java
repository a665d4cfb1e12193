/*
 * Shows stored basketball news in a list, with a navigation drawer of categories and buttons that
 * open the site's social pages. The selected category is kept in filter and the row cap in
 * limitOfRowsToDisplay, and both feed every database query made by loadInTable and loadMoreRows.
 * Picking a category compares the stored count with a per-category minimum, then either starts a
 * NewsDownloader, whose completion calls loadInTable, or reloads the list directly. Scrolling to
 * the bottom raises the cap and swaps in a larger cursor, and tapping a row looks up its link by
 * id and opens it in WebViewActivity.
 */
package com.alreto.fibasketblog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Web address of the page, used as the fallback link and inside the deep link that
     * getFacebookPageURL builds for newer app versions.
     */
    public static String FACEBOOK_URL = "https://www.facebook.com/examplesportspage";
    /**
     * Page identifier, used only by the deep link built for older installed app versions.
     */
    public static String FACEBOOK_PAGE_ID = "examplesportspage";
    /**
     * Deep-link URIs handed to ACTION_VIEW, so they open only through an installed app that
     * handles their scheme.
     */
    public static String TWITTER_URL = "twitter://user?screen_name=ExampleSportsNews";
    public static String INSTAGRAM_URL = "instagram://user?username=examplesportsnews";
    public static String YOUTUBE_URL = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"; //only a web URL
    private TextView titlePage;
    private Button facebookBtn, twitterBtn, youtubeBtn, instagramBtn;
    /**
     * Selected category name; null means all categories, with the heading "ULTIME NEWS". Non-null
     * values must match the keys of numberOfMinimumNewsInEachCategory and the names NewsDownloader
     * turns into request parameters.
     */
    private String filter = null;
    private CursorAdapter adapter;
    private DbManager database = null; //Database manager
    /**
     * One dialog shared by every NewsDownloader this activity starts; each download shows it first
     * and dismisses it when it finishes.
     */
    private ProgressDialog progressDialog;
    private ListView newsTable = null;
    private NewsDownloader newsDownloader;
    /**
     * Row cap passed as a string to every list query. It starts at 10, grows by 5 each time the
     * list is scrolled to its end, and is not reset when the category changes.
     */
    private int limitOfRowsToDisplay= 10;
    //qua carico i minimi richiesti per ogni categoria
    private HashMap<String, Integer> numberOfMinimumNewsInEachCategory = new HashMap<String, Integer>();

    /**
     * Sets up the toolbar and drawer, fills the category minimums, then starts a first download of
     * 20 posts with a null filter. The downloader's completion calls loadInTable, so database and
     * newsTable must be assigned before execute is called.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        titlePage = (TextView) findViewById(R.id.title_page); //carico il TextView con il titolo della pagina
        setTitlePage();

        //carico i minimi map
        numberOfMinimumNewsInEachCategory.put("Serie B",50);
        numberOfMinimumNewsInEachCategory.put("Serie C",35);
        numberOfMinimumNewsInEachCategory.put("Giovanili",10);
        numberOfMinimumNewsInEachCategory.put("All Star Game",5);
        numberOfMinimumNewsInEachCategory.put("An American View",5);
        numberOfMinimumNewsInEachCategory.put("Femminile",20);
        numberOfMinimumNewsInEachCategory.put("Basket Mercato",10);
        numberOfMinimumNewsInEachCategory.put("Antisportivo",5);
        numberOfMinimumNewsInEachCategory.put("Altre notizie",10);


                database = new DbManager(this); //Create the database object
                newsTable = (ListView) findViewById(R.id.mainTable); //Get the object for news table
                progressDialog = new ProgressDialog(this);

                newsDownloader = new NewsDownloader(this, progressDialog); //task for download news;
                //Run the task for download the news
                newsDownloader.execute(filter,"20"); //Here filter is null when the app start
                // The listener reads newsTable through the field each time scrolling changes
                // state.
                newsTable.setOnScrollListener(onScrollListener()); //Add a listener on scroll
            }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The social buttons are looked up in the activity layout once the menu is inflated, and
        // their listeners are attached again each time the options menu is created.
        facebookBtn = (Button) findViewById(R.id.facebook_icon);
        facebookBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                // The link is resolved at click time, so it matches whichever app version is
                // installed at that moment.
                String facebookUrl = getFacebookPageURL(view.getContext());
                facebookIntent.setData(Uri.parse(facebookUrl));
                startActivity(facebookIntent);
            }
        });
        twitterBtn = (Button) findViewById(R.id.twitter_icon);
        twitterBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent twitterIntent = new Intent(Intent.ACTION_VIEW);

                twitterIntent.setData(Uri.parse(TWITTER_URL));
                startActivity(twitterIntent);
            }
        });
        youtubeBtn = (Button) findViewById(R.id.youtube_icon);
        youtubeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent youtubeIntent = new Intent(Intent.ACTION_VIEW);

                youtubeIntent.setData(Uri.parse(YOUTUBE_URL));
                startActivity(youtubeIntent);
            }
        });
        instagramBtn = (Button) findViewById(R.id.instagram_icon);
        instagramBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent instagramIntent = new Intent(Intent.ACTION_VIEW);

                instagramIntent.setData(Uri.parse(INSTAGRAM_URL));
                startActivity(instagramIntent);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item acts as a refresh: a new downloader fetches 20 posts for the
            // current filter and reloads the list when it finishes.
            NewsDownloader task = new NewsDownloader(this, progressDialog);
            task.execute(filter,"20");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();



        // Latest news shows whatever is already stored, with no minimum check and no download.
        if (id == R.id.ultime_news) {
            filter = null;
            loadInTable();
            item.setChecked(true);
            setTitlePage();

        } else if (id == R.id.serie_b) {
            filter = "Serie B";
            // filter is set before the check because
            // verifyIfTheNumberOfNewsStoredAreMoreThanMinimun reads the field. The title updates
            // at once, while the list may change only after a download finishes.
            verifyIfTheNumberOfNewsStoredAreMoreThanMinimun();
            item.setChecked(true);
            setTitlePage();

        } else if (id == R.id.serie_c) {
            filter = "Serie C";
            verifyIfTheNumberOfNewsStoredAreMoreThanMinimun();
            item.setChecked(true);
            setTitlePage();

        } else if (id == R.id.giovanili) {
            filter = "Giovanili";
            verifyIfTheNumberOfNewsStoredAreMoreThanMinimun();
            setTitlePage();

        } else if (id == R.id.all_star_game) {
            filter = "All Star Game";
            verifyIfTheNumberOfNewsStoredAreMoreThanMinimun();
            setTitlePage();

        } else if (id == R.id.an_american_view) {
            filter = "An American View";
            verifyIfTheNumberOfNewsStoredAreMoreThanMinimun();
            setTitlePage();

        } else if (id == R.id.femminile) {
            filter = "Femminile";
            verifyIfTheNumberOfNewsStoredAreMoreThanMinimun();
            setTitlePage();

        } else if (id == R.id.antisportivo) {
            filter = "Antisportivo";
            verifyIfTheNumberOfNewsStoredAreMoreThanMinimun();
            setTitlePage();

        } else if (id == R.id.mercato) {
            filter = "Basket Mercato";
            verifyIfTheNumberOfNewsStoredAreMoreThanMinimun();
            setTitlePage();

        } else if (id == R.id.altre_notizie) {
            filter = "Altre notizie";
            verifyIfTheNumberOfNewsStoredAreMoreThanMinimun();
            setTitlePage();

        }else if (id == R.id.video) { //carico i video
            // The video and about items open a page in WebViewActivity through the "url" extra;
            // filter and the list stay as they were.
            Intent myIntent = new Intent(getApplicationContext(), WebViewActivity.class);
            String url = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID";

            myIntent.putExtra("url", url);
            startActivity(myIntent);
            setTitlePage();

        }else if (id == R.id.playground) { //carico le playgrounds
            Intent myIntent = new Intent(getApplicationContext(), Playgrounds.class);
            startActivity(myIntent);

        }else if (id == R.id.chi_siamo) { //carico la pagina chi siamo
            Intent myIntent = new Intent(getApplicationContext(), WebViewActivity.class);
            String url = "http://www.sportsnews.example/redazione/";

            myIntent.putExtra("url", url);
            startActivity(myIntent);
            setTitlePage();


        }

        // The drawer closes after every selection, including an id that matches no branch.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;

    }

    /**
     * Counts the stored rows for filter and downloads the category's minimum when fewer are
     * stored. For example, Serie B with 30 rows stored and a minimum of 50 requests 50 posts;
     * otherwise the list is reloaded from the database. filter must be a key of the map, because
     * get returns null for any other value and unboxing it throws NullPointerException.
     */
    private void verifyIfTheNumberOfNewsStoredAreMoreThanMinimun(){
        DbManager manager = new DbManager(this);
        System.out.println(manager.getNumberOfRecordsInDb(filter));
        //Se i record nel db sono meno del minimo che chiedo li vado a cercare
        if(manager.getNumberOfRecordsInDb(filter)<numberOfMinimumNewsInEachCategory.get(filter)) {
            NewsDownloader task = new NewsDownloader(this, progressDialog);
            task.execute(filter, numberOfMinimumNewsInEachCategory.get(filter).toString());
        }else{
            loadInTable();
        }

    }
    /**
     * Shows the category in upper case, or the fixed heading when filter is null.
     */
    private void setTitlePage(){
        if(filter!=null)
            this.titlePage.setText(filter.toUpperCase());
        else
            this.titlePage.setText("ULTIME NEWS");

    }

    private AbsListView.OnScrollListener onScrollListener(){
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Count minus one is the last row's index. When scrolling stops with that row
                // visible, the cap grows and the list is queried again: with 10 rows and a last
                // visible index of 9, the cap goes from 10 to 15.
                int pos = newsTable.getCount();
                if((scrollState == SCROLL_STATE_IDLE) && (newsTable.getLastVisiblePosition() >= --pos))
                {
                    limitOfRowsToDisplay+=5;
                    loadMoreRows();
                }

            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {}
        };

    }

    public String getFilter(){
        return this.filter;
    }
    /**
     * Only stores the value; the title and the list stay unchanged until setTitlePage or
     * loadInTable runs.
     */
    public void setFilter(String filter){
        this.filter = filter;
    }

    /**
     * Replaces the list's adapter with one over a fresh query for filter and the current cap.
     * NewsDownloader.onPostExecute calls it after each download, and category selections call it
     * when enough news is stored.
     */
    public void loadInTable() {
        Cursor c = database.getNewsByCategoryFromDb(filter, String.valueOf(limitOfRowsToDisplay));
        // The outgoing adapter's cursor is closed before the field is overwritten, because nothing
        // would close it once the reference is lost.
        if (adapter != null) adapter.changeCursor(null); //closes the cursor of the adapter being replaced
        adapter = new CursorAdapter(this, c, 0) {
            @Override
            public View newView(Context context, Cursor cur, ViewGroup parent) {
                return getLayoutInflater().inflate(R.layout.table_row, null);
            }

            @Override
            public void bindView(View view, Context context, Cursor cur) {
                ImageView cover = (ImageView) view.findViewById(R.id.main_photo);
                // The Photo column holds a file path written by the downloader. An empty or
                // unreadable path gives a null bitmap, which leaves the image view empty.
                Bitmap myBitmap = loadImageFromStorage(cur.getString(cur.getColumnIndex("Photo")));
                cover.setImageBitmap(myBitmap);
                String news = cur.getString(cur.getColumnIndex("Titolo"));
                String category = cur.getString(cur.getColumnIndex("Categoria"));
                // Data holds epoch seconds, which differenceFromNow turns into a relative label.
                Long date = cur.getLong((cur.getColumnIndex("Data")));


                TextView newsText = (TextView) view.findViewById(R.id.news_text);
                newsText.setText(news);
                TextView categoryText = (TextView) view.findViewById(R.id.category);
                categoryText.setText(category);
                TextView timeFrom = (TextView) view.findViewById(R.id.time_from);
                timeFrom.setText(differenceFromNow(date));

                // All rows share one listener, which works out the row's position from the tapped
                // view itself.
                view.setOnClickListener(clickListener);
            }

            //Returns the id of the news at the given position, read from the "Id" column of the cursor
            @Override
            public long getItemId(int position) {
                // Moves the adapter's current cursor to the position and reads its Id, which the
                // click listener uses to look up the link.
                Cursor c = adapter.getCursor(); //get the Cursor from the adapter
                c.moveToPosition(position);
                return c.getLong(c.getColumnIndex("Id"));
            }
        };

        newsTable.setAdapter(adapter); // set the adapter
    }

    /**
     * Function that run only when need to load more row when scroll to the bottom
     */
    public void loadMoreRows() {
        // Needs loadInTable to have run first, because adapter is used here without a null check.
        // changeCursor closes the cursor it replaces.
        Cursor c = database.getNewsByCategoryFromDb(filter, String.valueOf(limitOfRowsToDisplay)); //query to the database
        adapter.changeCursor(c); // swap the new cursor
    }

    /**
    * Function for load the image from storage
    */
    private Bitmap loadImageFromStorage(String path)

    {

        // Decodes the stored image file. A missing file or an empty path raises an IOException,
        // which is printed and leads to a null return; decodeStream also returns null for data it
        // cannot decode.
        try {
            File f = new File(path);
            FileInputStream stream = new FileInputStream(f);
            Bitmap b = BitmapFactory.decodeStream(stream);
            stream.close();
            return b;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;

    }

    //view listener for open the webview when click
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {

            // Maps the tapped view to its list position, then to the news id through
            // adapter.getItemId, narrowed to int for getNewsUrl. The cursor is read at its first
            // row for Url and closed before the activity starts.
            int position = newsTable.getPositionForView(v);
            Cursor c = database.getNewsUrl((int) adapter.getItemId(position));
            c.moveToFirst();

            Intent myIntent = new Intent(getApplicationContext(), WebViewActivity.class); //Prepare the intent for the webview
            //Insert the extra for the webview
            myIntent.putExtra(
                    "url",
                    c.getString(c.getColumnIndex("Url"))
            );
            c.close();
            startActivity(myIntent); //Open the activity
        }
    };

    private String differenceFromNow(Long date) {

        // Takes the time between now and publication and splits it into whole days, hours and
        // minutes. For example, 93,900 seconds gives 1 day, 2 hours and 5 minutes, shown as "1
        // giorno fa"; 7,500 seconds gives 0 days and 2 hours, shown as "2 ore fa"; 150 seconds
        // gives "2 min fa". Days take priority over hours and hours over minutes, with singular
        // words used for exactly 1.
        Calendar cal = Calendar.getInstance();
        DateTimeZone.forID("Europe/Rome");
        DateTime now = new DateTime(cal.getTime());
        // The stored value is in seconds, so it is multiplied to milliseconds.
        DateTime publicationDay = new DateTime(date*1000l);

        long timesecondsFrom = (now.getMillis()-publicationDay.getMillis())/1000l; //calculate in second minus now - publication time

        int giorni = (int) (timesecondsFrom/86400l);
        int ore= (int) ((timesecondsFrom-(86400*giorni))/3600l);
        int minuti= (int) ((timesecondsFrom-(86400*giorni)-(3600*ore))/60l);
        String daHorOrMin;
        if(giorni>0 && giorni<2)
            daHorOrMin = String.valueOf(giorni) + " giorno fa";
        else if(giorni>=2)
            daHorOrMin = String.valueOf(giorni) + " giorni fa";
        else if(ore>0 && ore<2)
            daHorOrMin = String.valueOf(ore) + " ora fa";
        else if(ore>=2)
            daHorOrMin = String.valueOf(ore) + " ore fa";
        else
            daHorOrMin = String.valueOf(minuti) + " min fa";


        return daHorOrMin;
    }
    /**
     * Checks whether the page's app package is installed. At or above the version-code threshold
     * it returns the facewebmodal link wrapping FACEBOOK_URL, below it the page-id link, and
     * without the package the plain web address.
     */
    private String getFacebookPageURL(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else { //older versions of fb app
                return "fb://page/" + FACEBOOK_PAGE_ID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return FACEBOOK_URL; //normal web url
        }
    }
}
