package com.alreto.fibasketblog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Downloads a JSON array, e.g. the posts of the site's WordPress REST API. When the site can't be
 * reached or doesn't answer an array, the array is empty, so the caller stores nothing.
 */
public class JSONDownloader {

    public JSONArray getJSONFromUrl(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();
            return new JSONArray(body.toString());
        } catch (IOException | JSONException e) {
            System.out.println("Problema durante il download delle news: " + e);
            return new JSONArray();
        }
    }
}
