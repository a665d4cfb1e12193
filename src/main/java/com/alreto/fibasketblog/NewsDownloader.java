package com.alreto.fibasketblog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads posts from the site's WordPress REST API off the UI thread, stores new ones with their
 * images, and reloads the list when done. params[0] is the category filter or null; params[1] is
 * the number of posts as a decimal string. The activity must be a MainActivity, because
 * onPostExecute casts it.
 */
public class NewsDownloader extends AsyncTask<String,Void,Boolean> {

    private ProgressDialog progressDialog;
    private Activity activity;
    private DbManager database = null;
    private JSONDownloader jsonDownloader;

    public NewsDownloader(Activity activity, ProgressDialog progressDialog) {
        super();
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The database object is created here on the UI thread, before doInBackground uses it.
        database = new DbManager(activity);
        progressDialog.setTitle("Attendere");
        progressDialog.setMessage("Download delle news in corso...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(String... params) {

        jsonDownloader = new JSONDownloader();
        // params[1] must parse as an int; "20" gives per_page=20.
        String jsonUrl = jsonUrlRequest(params[0],Integer.parseInt(params[1])); //get the url for the request
        JSONArray json = jsonDownloader.getJSONFromUrl(jsonUrl); //Get the json for a specific category of news
        parseJsonResponse(json); //Add data to database
        // After the first pass adds unseen ids, the category rows are trimmed and the same array
        // is parsed again. Ids still present are skipped in both passes, so the second pass can
        // insert only rows the trim removed. An empty array (site not reached) trims nothing.
        if(json.length()>0) database.deleteLastTenNews(params[0]);
        parseJsonResponse(json);
        database.deleteOldNews(); //Delete old news in the database


        return true;

    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread. The dialog is dismissed before the list reloads.
        progressDialog.dismiss();
        ((MainActivity) activity).loadInTable(); //Load news in the table
    }

    /**
     * Take the response in json call and parse it for add it to the database
     * @param json
     */
    private void parseJsonResponse(JSONArray json){
        // A JSONException on one post stops the loop, and posts already inserted stay.
        try {
            for(int i=0; i<json.length();i++) { //Fetch the response and add to the database if haven't been already added
                JSONObject newsDetails = json.getJSONObject(i); //Get object of a single news
                // The id comes as a string and must be all digits. A NumberFormatException is not
                // caught by the JSONException handler.
                Integer id = Integer.parseInt(newsDetails.getString("id")); //Get the id of the news
                if(!database.isIdPresentInDb(id)) { //If the id isn't present in the db correctly insert it
                    String title = StringEscapeUtils.unescapeHtml3(newsDetails.getString("title")); //Get the title of the news and remove html characters
                    // Drops the first 13 and the last 2 characters of the unescaped title, then the
                    // JSON escapes of its text (\/ and \"). A title shorter than 15 characters makes
                    // substring throw.
                    title = StringEscapeUtils.unescapeJson(title.substring(13,title.length()-2)); //Strip the JSON wrapper around the rendered title
                    String link = newsDetails.getString("link"); //Get the link for the website
                    String yoastHead = newsDetails.getString("yoast_head"); //take the yoast head
                    // 35 is the length of the searched meta prefix, so the cut starts right after
                    // content=". Without the tag or its closing marker the link is empty, and the
                    // post is stored with an empty photo, as when a download fails.
                    int imageStart = yoastHead.indexOf("<meta property=\"og:image\" content=\"");
                    String imagePath = imageStart<0 ? "" : yoastHead.substring(imageStart+35); //Take remaining string after the <meta ... content string
                    String imageLink = imagePath.indexOf("\" />")<0 ? "" : imagePath.substring(0,imagePath.indexOf("\" />")); //Takes only the relevant link for the photo
                    String categories = newsDetails.getString("categories");  //Get the category of the news
                    // "categories" arrives as array text, e.g. "[730]", and dropping the brackets
                    // leaves "730". A post with several categories, e.g. "[37,6]", takes the first.
                    categories = categories.substring(1,categories.length()-1).split(",")[0];
                    int categoriesInt = Integer.parseInt(categories);
                    String category = "";
                    // These ids mirror those in jsonUrlRequest. An id not listed leaves the
                    // category empty.
                    switch (categoriesInt) { //Numbers will be replace with caterogory names
                        case 37:
                            category = "Serie C";
                            break;
                        case 730:
                            category = "Serie B";
                            break;
                        case 6:
                            category = "Giovanili";
                            break;
                        case 247:
                            category = "Femminile";
                            break;
                        case 1274:
                            category = "All Star Game";
                            break;
                        case 71:
                            category = "Antisportivo";
                            break;
                        case 1319:
                            category = "Basket Mercato";
                            break;
                        case 946:
                            category = "Altre notizie";
                            break;
                        case 2586:
                            category = "An American View";
                            break;
                    }
                    System.out.println(category);
                    String date = newsDetails.getString("date");
                    // Turns the API form "date T time" into the space-separated form that
                    // dateToTimestamp parses.
                    date = date.replace("T"," ");
                    System.out.println(date);
                    Long timeStamp = dateToTimestamp(date); //Convert the date in timestamp
                    System.out.println(imageLink);
                    // A null bitmap from a failed download makes compress fail inside the save
                    // method's catch. A path is still returned, to an empty file.
                    Bitmap image = downloadImage(imageLink); //Download the image
                    database.insertNewRow(id, title, category, saveImageAndGetThePath(image), timeStamp, link); //Insert in the database new news

                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This method generates the url for request new news from the wordpress api
     * @param filter
     * @return The url for request news from wordpress api
     */
    private String jsonUrlRequest(String filter, int lastNewsReq){
        // With a null or unknown filter no category parameter is added, so all posts are
        // requested, e.g. "posts?&per_page=20". "Serie B" with 50 gives
        // "posts?categories=730&per_page=50".
        String requestParameters = ""; //Here I set the parameters for request
        if(filter!=null){
            switch (filter){
                case "Serie C":
                    requestParameters = "categories=37"; //Adding the category value
                    break;
                case "Serie B":
                    requestParameters = "categories=730"; //Adding the category value
                    break;
                case "Giovanili":
                    requestParameters = "categories=6"; //Adding the category value
                    break;
                case "Femminile":
                    requestParameters = "categories=247"; //Adding the category value
                    break;
                case "Antisportivo":
                    requestParameters = "categories=71"; //Adding the category value
                    break;
                case "Basket Mercato":
                    requestParameters = "categories=1319"; //Adding the category value
                    break;
                case "All Star Game":
                    requestParameters = "categories=1274"; //Adding the category value
                    break;
                case "An American View":
                    requestParameters = "categories=2586"; //Adding the category value
                    break;
                case "Altre notizie":
                    requestParameters = "categories=946"; //Adding the category value
                    break;

            }
        }
        // The site address is the "site.url" setting, the real site by default.
        String requestUrl = System.getProperty("site.url", "https://www.sportsnews.example")+"/wp-json/wp/v2/posts?"+requestParameters+"&per_page="+Integer.toString(lastNewsReq);  // post type of the news
        return requestUrl;
    }

    /**
     * Take the photo and create a bitmap
     * @param url = url of the photo that will be downloaded
     * @return a bitmap of the photo
     */
    public Bitmap downloadImage(String url) {
        Bitmap bm = null;
        try { //if something goes wrong to save the image catch the error and retrun null bitmap
            URL aURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = false;
            // Decodes at half width and half height, so a quarter of the pixels.
            bmOptions.inSampleSize = 2; //2 si riferisce al livello della scala di riduzione
            bm = BitmapFactory.decodeStream(is, null, bmOptions);
            is.close();
        } catch (IOException e) {
            System.out.println("Problema durante il download di un immagine");
        }
        return bm;
    }

    /**
     * Save the photo downloaded on the phone when is necessary and returns the correct path for retriving it
     * @param image = the bitmap of the photo that will be saved
     * @return the path where the photo is stored
     */
    private String saveImageAndGetThePath(Bitmap image) {
        ContextWrapper cw = new ContextWrapper(activity.getApplicationContext()); //Creates the object for saving the photo
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        // Names range over Image-0.png to Image-9999.png. A name already taken by another news'
        // photo is drawn again.
        String imageName = "Image-"+new Random().nextInt(10000)+".png"; //Creates a random string for the image URI
        File path = new File(directory,imageName); //Creates the string of the image path
        while(path.exists()){ //draw another name if already taken
            path = new File(directory,"Image-"+new Random().nextInt(10000)+".png");
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            image.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String imageLocation = path.getAbsolutePath(); //Return the absolute path to the photo
        return imageLocation;
    }

    /**
     * This function turn a string in format YYYY-MM-DD HH:MM:SS in an epoch timestamp
     * @param date
     * @return the long timestamp from the date
     */
    private long dateToTimestamp(String date){
        // No zone is set, so the date is read in the device default time zone.
        DateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long timestamp = 0l;
        try {
            Date dateConv = f.parse(date);
            // Milliseconds to seconds. On a parse failure 0 is returned, which is the epoch
            // itself.
            timestamp = dateConv.getTime()/1000; //Convert from Date to Timestamp
        } catch (ParseException e) {
            System.out.println("Problema durante la conversione da data a timestamp");
            e.printStackTrace();
        }
        return timestamp;
    }
}
