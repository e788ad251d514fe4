/*
 * Opens the app's bundled SQLite database and maps its tables to model objects.
 * copyDatabaseFromAssets must run first, because onCreate builds no tables: when databaseExists
 * reports the file missing, it writes the asset of the same name into the app's databases folder.
 * Each read method runs one query and walks the cursor into a new list or object. It then closes
 * the cursor and the database, so no handle stays open between calls. The two update methods each
 * write one column of a single row keyed by id and return the count of changed rows.
 */
package com.dalletro.prayer_times.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalletro.prayer_times.models.Adkar;
import com.dalletro.prayer_times.models.AdkarCategory;
import com.dalletro.prayer_times.models.AllahName;
import com.dalletro.prayer_times.models.Ayah;
import com.dalletro.prayer_times.models.Chahada;
import com.dalletro.prayer_times.models.ChahadaText;
import com.dalletro.prayer_times.models.Sura;
import com.dalletro.prayer_times.models.Tasbih;
import com.dalletro.prayer_times.support.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AppDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Static, and reset by every constructor call to the app data folder plus "/databases/".
     * databaseExists and copyDatabaseFromAssets build the file path from it, so a helper must be
     * constructed before either is used.
     */
    private static String databasePath = "";
    private final Context context;

    public AppDatabaseHelper(Context context) {
        super(context, AppConfig.DATABASE_NAME, null, AppConfig.DATABASE_VERSION);
        databasePath = context.getApplicationInfo().dataDir + "/databases/";
        this.context = context;
    }

    /**
     * No tables are made here; every query below relies on the tables already in the file that
     * copyDatabaseFromAssets puts in place.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Empty, so raising DATABASE_VERSION changes no tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public synchronized void close() {
        super.close();
    }

    /**
     * Toggles the flag rather than writing the object's value: a stored 0 becomes 1 and any other
     * value becomes 0, so an adkar with favorite 1 is written as 0. The object itself is left
     * unchanged, and the result is 0 when no row has that id.
     */
    public int updateAdkarFavorite(Adkar adkar) {
        ContentValues cv = new ContentValues();
        cv.put("ad_favorite", adkar.getFavorite() == 0 ? 1 : 0);

        // getReadableDatabase normally hands back a writable database, which is why the update can
        // run through it.
        SQLiteDatabase db = this.getReadableDatabase();
        // The id is turned into a string and bound to the placeholder.
        int updatedRows = db.update("adkar", cv, "ad_id = ?", new String[] { "" + adkar.getId() });
        db.close();
        return updatedRows;
    }

    /**
     * Writes whatever rest value the caller has already set on the object; the count is not
     * changed here.
     */
    public int updateTassabihRest(Tasbih tasbih) {
        ContentValues cv = new ContentValues();
        cv.put("ta_rest", tasbih.getRest());

        SQLiteDatabase db = this.getReadableDatabase();
        int updatedRows = db.update("tassabih", cv, "ta_id = ?", new String[] { "" + tasbih.getId() });
        db.close();
        return updatedRows;
    }
    public List<Ayah> getAyahs(int surahId) {
        List<Ayah> ayahs = new ArrayList<Ayah>();
        SQLiteDatabase db = this.getReadableDatabase();
        // The join with sura adds no field that is read; it only drops ayahs whose sura row is
        // missing. surahId is an int, so it goes into the SQL text directly, without quotes.
        Cursor cursor = db.rawQuery("SELECT * FROM aya JOIN sura ON ay_sura = su_id WHERE ay_sura = " + surahId, null);
        // moveToFirst is false on an empty result, so an unknown id yields an empty list, not
        // null.
        if (cursor.moveToFirst()) {
            do {
                Ayah ayah = new Ayah();
                // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing,
                // so a renamed column fails here instead of reading the wrong field.
                ayah.setId(cursor.getInt(cursor.getColumnIndexOrThrow("ay_id")));
                ayah.setSura(cursor.getInt(cursor.getColumnIndexOrThrow("ay_sura")));
                ayah.setContent(cursor.getString(cursor.getColumnIndexOrThrow("ay_content")));
                ayah.setTransliteration(cursor.getString(cursor.getColumnIndexOrThrow("ay_content_transliteration")));
                ayahs.add(ayah);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return ayahs;
    }

    public List<ChahadaText> getLyrics(String type) {
        List<ChahadaText> lyrics = new ArrayList<ChahadaText>();
        SQLiteDatabase db = this.getReadableDatabase();
        // The type string is bound as a parameter, so quotes in it need no escaping.
        Cursor cursor = db.rawQuery("SELECT * FROM lyrics WHERE ly_type = ?", new String[] { type });
        if (cursor.moveToFirst()) {
            do {
                ChahadaText lyric = new ChahadaText();
                lyric.setId(cursor.getInt(cursor.getColumnIndexOrThrow("ly_id")));
                lyric.setContent(cursor.getString(cursor.getColumnIndexOrThrow("ly_content")));
                lyric.setType(cursor.getString(cursor.getColumnIndexOrThrow("ly_type")));
                lyric.setStart(cursor.getInt(cursor.getColumnIndexOrThrow("ly_start")));
                lyric.setStop(cursor.getInt(cursor.getColumnIndexOrThrow("ly_stop")));
                lyrics.add(lyric);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return lyrics;
    }

    // copies the bundled database out of the assets when it is not on disk yet
    public boolean copyDatabaseFromAssets() {
        // Returns true without copying whenever a file already sits at the path, whatever that
        // file holds.
        if (!databaseExists()) {
            // Opening and closing the helper first makes SQLite create the databases folder and an
            // empty file, so the FileOutputStream below has a folder to write into. The copy then
            // overwrites that file.
            this.getReadableDatabase();
            this.close();
            try {
                InputStream input = context.getAssets().open(AppConfig.DATABASE_NAME);
                String path = databasePath + AppConfig.DATABASE_NAME;
                OutputStream out = new FileOutputStream(path);
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at the end of the stream, which ends the loop. Each pass writes
                // only the bytes actually read, so a final chunk of, say, 300 bytes is not padded
                // to 1024.
                while ((length = input.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }

                out.flush();
                out.close();
                input.close();

                return true;
            } catch (IOException ex) {
                // Any read or write failure is reported to the caller as false.
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Never returns null: with no matching row, the caller gets a new AdkarCategory with its
     * default field values.
     */
    public AdkarCategory getCategoryAdkar(int categoryId) {
        AdkarCategory category = new AdkarCategory();
        SQLiteDatabase db = this.getReadableDatabase();
        // Only the first row is read, which is enough when ca_id is unique.
        Cursor cursor = db.rawQuery("SELECT * FROM category_adkar WHERE ca_id = " + categoryId, null);
        if (cursor.moveToFirst()) {
            category.setId(cursor.getInt(cursor.getColumnIndexOrThrow("ca_id")));
            category.setOrder(cursor.getInt(cursor.getColumnIndexOrThrow("ca_order")));
            category.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("ca_title")));
            category.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("ca_description")));
            category.setImage(cursor.getString(cursor.getColumnIndexOrThrow("ca_image")));
        }

        cursor.close();
        db.close();

        return category;
    }

    /**
     * Checks only that the file exists, not its contents or version.
     */
    public boolean databaseExists() {
        File dbFile = new File(databasePath + AppConfig.DATABASE_NAME);

        if (!dbFile.exists()) {
            return false;
        }

        return true;
    }

    public List<Sura> getSuras() {
        List<Sura> suras = new ArrayList<Sura>();
        SQLiteDatabase db = this.getReadableDatabase();
        // There is no ORDER BY, so rows come back in whatever order SQLite returns them.
        Cursor cursor = db.rawQuery("SELECT * FROM sura", null);
        if (cursor.moveToFirst()) {
            do {
                Sura sura = new Sura();
                sura.setId(cursor.getInt(cursor.getColumnIndexOrThrow("su_id")));
                sura.setName(cursor.getString(cursor.getColumnIndexOrThrow("su_name")));
                sura.setBismillah(cursor.getString(cursor.getColumnIndexOrThrow("su_bismillah")));
                sura.setBismillahTransliteration(cursor.getString(cursor.getColumnIndexOrThrow("su_bismillah_transliteration")));
                sura.setTransliteration(cursor.getString(cursor.getColumnIndexOrThrow("su_transliteration")));
                sura.setType(cursor.getString(cursor.getColumnIndexOrThrow("su_type")));
                sura.setAyasCount(cursor.getInt(cursor.getColumnIndexOrThrow("su_ayas_count")));
                sura.setRevelationOrder(cursor.getInt(cursor.getColumnIndexOrThrow("su_revelation_order")));
                suras.add(sura);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return suras;
    }

    public List<Adkar> getAdkarByCategory(int categoryId) {
        List<Adkar> adkars = new ArrayList<Adkar>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Because of the inner join, an adkar whose category id has no category_adkar row is left
        // out.
        Cursor cursor = db.rawQuery("SELECT * FROM adkar JOIN category_adkar ON ad_category = ca_id WHERE ad_category = " + categoryId, null);
        if (cursor.moveToFirst()) {
            do {
                Adkar adkar = new Adkar();
                adkar.setId(cursor.getInt(cursor.getColumnIndexOrThrow("ad_id")));
                adkar.setFavorite(cursor.getInt(cursor.getColumnIndexOrThrow("ad_favorite")));
                adkar.setCategory(cursor.getInt(cursor.getColumnIndexOrThrow("ad_category")));
                adkar.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("ad_title")));
                adkar.setNote(cursor.getString(cursor.getColumnIndexOrThrow("ad_note")));
                adkar.setContent(cursor.getString(cursor.getColumnIndexOrThrow("ad_content")));
                adkars.add(adkar);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return adkars;
    }

    public List<Tasbih> getTassabih() {
        List<Tasbih> tassabihs = new ArrayList<Tasbih>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM tassabih", null);
        if (cursor.moveToFirst()) {
            do {
                Tasbih tasbih = new Tasbih();
                tasbih.setId(cursor.getInt(cursor.getColumnIndexOrThrow("ta_id")));
                tasbih.setName(cursor.getString(cursor.getColumnIndexOrThrow("ta_name")));
                tasbih.setContent(cursor.getString(cursor.getColumnIndexOrThrow("ta_content")));
                tasbih.setNote(cursor.getString(cursor.getColumnIndexOrThrow("ta_note")));
                // Both total and rest are loaded; in this class only rest is written back, through
                // updateTassabihRest.
                tasbih.setTotal(cursor.getInt(cursor.getColumnIndexOrThrow("ta_total")));
                tasbih.setRest(cursor.getInt(cursor.getColumnIndexOrThrow("ta_rest")));
                tassabihs.add(tasbih);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return tassabihs;
    }

    public List<Chahada> getChahadas() {
        List<Chahada> chahadas = new ArrayList<Chahada>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Sorted by ch_order ascending, so list order follows that column rather than the id.
        Cursor cursor = db.rawQuery("SELECT * FROM chahada ORDER BY ch_order ASC", null);
        if (cursor.moveToFirst()) {
            do {
                Chahada chahada = new Chahada();
                chahada.setId(cursor.getInt(cursor.getColumnIndexOrThrow("ch_id")));
                // The column is spelled ch_langue in the table and maps to the language field.
                chahada.setLanguage(cursor.getString(cursor.getColumnIndexOrThrow("ch_langue")));
                chahada.setChahada(cursor.getString(cursor.getColumnIndexOrThrow("ch_chahada")));
                chahada.setOrder(cursor.getInt(cursor.getColumnIndexOrThrow("ch_order")));
                chahadas.add(chahada);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return chahadas;
    }

    public List<AllahName> getAllahNames() {
        List<AllahName> allahNames = new ArrayList<AllahName>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM name", null);
        if (cursor.moveToFirst()) {
            do {
                AllahName allahName = new AllahName();
                allahName.setId(cursor.getInt(cursor.getColumnIndexOrThrow("na_id")));
                allahName.setName(cursor.getString(cursor.getColumnIndexOrThrow("na_name")));
                allahName.setTransliteration(cursor.getString(cursor.getColumnIndexOrThrow("na_transliteration")));
                allahName.setMeaning(cursor.getString(cursor.getColumnIndexOrThrow("na_meaning")));
                allahName.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("na_description")));
                allahName.setImage(cursor.getString(cursor.getColumnIndexOrThrow("na_image")));
                allahName.setTafsir(cursor.getString(cursor.getColumnIndexOrThrow("na_tafsir")));
                allahName.setAlert(cursor.getInt(cursor.getColumnIndexOrThrow("na_alert")));
                allahNames.add(allahName);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return allahNames;
    }

    public List<AdkarCategory> getCategoriesAdkar() {
        List<AdkarCategory> adkarCategories = new ArrayList<AdkarCategory>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Reads the same fields as getCategoryAdkar, but for all categories, sorted by ca_order
        // ascending.
        Cursor cursor = db.rawQuery("SELECT * FROM category_adkar ORDER BY ca_order ASC", null);
        if (cursor.moveToFirst()) {
            do {
                AdkarCategory adkarCategory = new AdkarCategory();
                adkarCategory.setId(cursor.getInt(cursor.getColumnIndexOrThrow("ca_id")));
                adkarCategory.setOrder(cursor.getInt(cursor.getColumnIndexOrThrow("ca_order")));
                adkarCategory.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("ca_title")));
                adkarCategory.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("ca_description")));
                adkarCategory.setImage(cursor.getString(cursor.getColumnIndexOrThrow("ca_image")));
                adkarCategories.add(adkarCategory);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return adkarCategories;
    }

    public List<Adkar> getFavoriteAdkar() {
        List<Adkar> adkars = new ArrayList<Adkar>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Selects rows whose ad_favorite equals 1, the value updateAdkarFavorite writes when
        // marking a favorite. The join again drops any adkar without a category row.
        Cursor cursor = db.rawQuery("SELECT * FROM adkar JOIN category_adkar ON ad_category = ca_id WHERE ad_favorite = '1'", null);
        if (cursor.moveToFirst()) {
            do {
                Adkar adkar = new Adkar();
                adkar.setId(cursor.getInt(cursor.getColumnIndexOrThrow("ad_id")));
                adkar.setFavorite(cursor.getInt(cursor.getColumnIndexOrThrow("ad_favorite")));
                adkar.setCategory(cursor.getInt(cursor.getColumnIndexOrThrow("ad_category")));
                adkar.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("ad_title")));
                adkar.setNote(cursor.getString(cursor.getColumnIndexOrThrow("ad_note")));
                adkar.setContent(cursor.getString(cursor.getColumnIndexOrThrow("ad_content")));
                adkars.add(adkar);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return adkars;
    }
}
