/*
 * Tests DbManager against a real SQLite database in a Robolectric application. Each test stores
 * news with insertNewRow and then checks queries, changes and deletes through the same DbManager.
 * Tests share no state, because newDatabase clears the helper singleton and builds a fresh
 * DbManager before each one. Photo paths point to real files, so the tests can check that
 * DbManager deletes a photo along with the row or value that names it.
 */
package com.alreto.fibasketblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The storage that the jobs rest on: store, query, change and delete news. */
@RunWith(RobolectricTestRunner.class)
public class DbManagerTest {

    private Context context;
    private DbManager database;

    @Before
    public void newDatabase() throws ReflectiveOperationException {
        // Each test has a new application: the helper singleton opens its database there, as in
        // a new app process.
        Field helper = DbHelper.class.getDeclaredField("mInstance");
        helper.setAccessible(true);
        // Setting the static field to null makes the next DbManager build its helper against this
        // test's application.
        helper.set(null, null);
        context = RuntimeEnvironment.getApplication();
        database = new DbManager(context);
    }

    /**
     * createNewFile returns false when the file already exists, so the assertion also proves that
     * each test starts with a new file.
     */
    private File photo(String name) throws IOException {
        File photo = new File(context.getFilesDir(), name);
        assertTrue(photo.createNewFile());
        return photo;
    }

    /**
     * Reads the named column of the first row, wherever the cursor stands, so the cursor must hold
     * at least one row.
     */
    private static String first(Cursor cursor, String column) {
        cursor.moveToFirst();
        return cursor.getString(cursor.getColumnIndex(column));
    }

    @Test
    public void storesAndQueriesNewsNewestFirst() {
        // Ids 5, 2 and 3 get dates 100, 300 and 200, so date order differs from id order. A
        // newest-first query that returns "Nuova" (date 300) therefore shows the sort is by date.
        database.insertNewRow(5, "Vecchia", "Serie B", "", 100L, "http://localhost/5");
        database.insertNewRow(2, "Nuova", "Serie B", "", 300L, "http://localhost/2");
        database.insertNewRow(3, "Altra", "Serie C", "", 200L, "http://localhost/3");

        // The second argument is a row limit given as text: "1" keeps only the newer of the two
        // Serie B rows, and null, as used below, keeps all rows.
        Cursor serieB = database.getNewsByCategoryFromDb("Serie B", "1");
        assertEquals(1, serieB.getCount());
        assertEquals("Nuova", first(serieB, "Titolo"));
        assertEquals(3, database.getNumberOfRecordsInDb(null));
        assertEquals(2, database.getNumberOfRecordsInDb("Serie B"));
        assertEquals("http://localhost/3", first(database.getNewsUrl(3), "Url"));
        assertTrue(database.isIdPresentInDb(5));
        assertFalse(database.isIdPresentInDb(4));
        assertEquals(2, database.getMaxIdByCategoryFromDb("Serie B"));
        assertEquals(200, database.getMaxDateFromDb("Serie C"));
    }

    @Test
    public void changesAStoredNews() throws IOException {
        File oldPhoto = photo("old.png");
        database.insertNewRow(7, "Titolo", "Serie B", oldPhoto.getPath(), 100L, "http://localhost/7");

        assertTrue(database.modifyTitleOfNewsInDb("Nuovo titolo", 7));
        assertTrue(database.modifyPhotoOfNewsInDb("new.png", 7));
        assertFalse(oldPhoto.exists());
        assertTrue(database.modifyCategoryOfNewsInDb("Serie C", 7));
        assertTrue(database.modifyDateOfNewsInDb(500L, 7));
        // The String overload of modifyDateOfNewsInDb changes the Url column, as the last
        // assertion reads back.
        assertTrue(database.modifyDateOfNewsInDb("http://localhost/nuovo", 7));
        assertFalse(database.modifyTitleOfNewsInDb("Nessuna", 8));

        Cursor news = database.getNewsByCategoryFromDb("Serie C", null);
        assertEquals("Nuovo titolo", first(news, "Titolo"));
        assertEquals("new.png", first(news, "Photo"));
        // The date comes back as the text "500" because first reads every column with getString.
        assertEquals("500", first(news, "Data"));
        assertEquals("http://localhost/nuovo", first(news, "Url"));
    }

    @Test
    public void deletesNewsWithTheirPhotos() throws IOException {
        File photo = photo("news.png");
        database.insertNewRow(1, "Con foto", "Serie B", photo.getPath(), 1000L, "http://localhost/1");
        for (int id = 2; id <= 13; id++) {
            database.insertNewRow(id, "Notizia", "Serie C", "", (long) id, "http://localhost/" + id);
        }

        assertTrue(database.deleteARowByNewsId(1));
        assertFalse(photo.exists());
        assertFalse(database.deleteARowByNewsId(1));

        // The twelve Serie C rows have ids and dates 2 to 13. Removing the ten highest, 4 to 13,
        // leaves ids 2 and 3, and id 1 is already gone, so two rows remain.
        database.deleteLastTenNews("Serie C");
        assertEquals(2, database.getNumberOfRecordsInDb(null));
        assertTrue(database.isIdPresentInDb(2));
        assertTrue(database.isIdPresentInDb(3));

        assertTrue(database.deleteAllRows());
        assertEquals(0, database.getNumberOfRecordsInDb(null));
        assertFalse(database.deleteAllRows());
    }

    @Test
    public void deleteOldNewsKeepsTheNewest750() {
        // Dates equal ids, 1 to 760. Keeping the newest 750 drops the 10 oldest, so id 10 goes and
        // id 11 stays.
        for (int id = 1; id <= 760; id++) {
            database.insertNewRow(id, "Notizia", "Serie B", "", (long) id, "http://localhost/" + id);
        }

        database.deleteOldNews();
        assertEquals(750, database.getNumberOfRecordsInDb(null));
        assertFalse(database.isIdPresentInDb(10));
        assertTrue(database.isIdPresentInDb(11));
    }

    @Test
    public void deleteDBRemovesTheDatabase() {
        database.insertNewRow(1, "Notizia", "Serie B", "", 100L, "http://localhost/1");

        // The second call returns false because the database file no longer exists.
        assertTrue(database.deleteDB(context));
        assertFalse(database.deleteDB(context));
    }
}
