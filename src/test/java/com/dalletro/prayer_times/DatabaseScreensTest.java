/*
 * Drives each screen that reads the bundled database, using Robolectric. A test starts the home
 * screen, waits for its first-start setup, taps a button, then builds the screen from the intent
 * that tap started. It checks rows, dialogs, share intents and sound playback against the seeded
 * rows. Helpers read views back (row text, drawable resource, background colour) and query
 * AppDatabaseHelper directly to check what a tap stored. The main looper runs posted and delayed
 * work only when a test idles or advances it. Sounds get a known duration through
 * ShadowMediaPlayer before their screen opens.
 */
package com.dalletro.prayer_times;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalletro.prayer_times.database.AppDatabaseHelper;
import com.dalletro.prayer_times.models.Adkar;
import com.dalletro.prayer_times.models.Tasbih;
import com.dalletro.prayer_times.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7, 8, 10, 11 and 12 on the bundled database, each opened from the home screen after the first-start copy. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseScreensTest {
    /**
     * Application from the test runner, shared by the helpers for database access, preferences,
     * resources and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void adkarCategoriesListShareAndFavourite() throws Exception {
        Activity categories = fromHome(R.id.ibAdkar, AdkarCategoriesActivity.class);
        RecyclerView grid = categories.findViewById(R.id.rvCategories);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("أذكار الصباح", text(row(grid, 0), R.id.tvTitle));
        assertEquals("Morning remembrance", text(row(grid, 0), R.id.tvAlt));
        ImageView image = row(grid, 0).findViewById(R.id.ivImage);
        // The image is loaded after the row is bound, so the test polls with TestSupport.waitFor
        // instead of asserting at once.
        assertTrue(TestSupport.waitFor(() -> image.getDrawable() != null));

        // A row without content shares its title alone.
        new AppDatabaseHelper(app).getWritableDatabase().execSQL("UPDATE adkar SET ad_content = NULL WHERE ad_id = 2");
        // The update runs before AdkarActivity is built, so that list loads its second row with
        // null content.
        row(grid, 0).performClick();
        Activity adkar = next(categories, AdkarActivity.class);
        assertEquals("أذكار الصباح", ((TextView) adkar.findViewById(R.id.tvTitle)).getText().toString());
        RecyclerView list = adkar.findViewById(R.id.rvPosts);
        assertEquals(3, list.getAdapter().getItemCount());
        // The content arrives as a Spanned: toString gives the plain characters, and colour rides
        // on spans.
        Spanned content = (Spanned) ((TextView) row(list, 0).findViewById(R.id.tvContent)).getText();
        String plain = "اللَّهُمَّ بِكَ أَصْبَحْنَا، وَبِكَ أَمْسَيْنَا، وَبِكَ نَحْيَا، وَبِكَ نَمُوتُ، وَإِلَيْكَ النُّشُورُ";
        assertEquals(plain, content.toString());
        // Only the first foreground span is checked, and its colour must match exactly, alpha
        // included.
        ForegroundColorSpan red = content.getSpans(0, content.length(), ForegroundColorSpan.class)[0];
        assertEquals(0xFFFD0404, red.getForegroundColor());

        // The tap starts a chooser whose EXTRA_INTENT holds the share intent. Its text is a
        // heading, a colon, a newline and a space, then the content.
        row(list, 0).findViewById(R.id.ibShare).performClick();
        Intent chooser = shadowOf(adkar).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("دعاء الصباح:\n " + plain, share.getStringExtra(Intent.EXTRA_TEXT));
        row(list, 1).findViewById(R.id.ibShare).performClick();
        share = shadowOf(adkar).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With null content the text stops after the newline and space, so only the heading is
        // shared.
        assertEquals("التسبيح:\n ", share.getStringExtra(Intent.EXTRA_TEXT));

        row(list, 1).findViewById(R.id.ibFavorite).performClick();
        // The seeded favourites are 1 and 6, so adding row id 2 gives 1, 2, 6 in id order.
        assertEquals(Arrays.asList(1, 2, 6), favouriteIds());
        // Back from AdkarActivity starts the categories screen again; next checks that intent and
        // builds it.
        adkar.onBackPressed();
        Activity categoriesAgain = next(adkar, AdkarCategoriesActivity.class);
        categoriesAgain.findViewById(R.id.ibFavorite).performClick();
        Activity favourites = next(categoriesAgain, AdkarActivity.class);
        assertEquals(app.getString(R.string.favorite), ((TextView) favourites.findViewById(R.id.tvTitle)).getText().toString());
        RecyclerView favouriteList = favourites.findViewById(R.id.rvPosts);
        assertEquals(3, favouriteList.getAdapter().getItemCount());
        // The favourites list follows id order, so id 2 sits at position 1.
        assertEquals("التسبيح", text(row(favouriteList, 1), R.id.tvTitle));
    }

    @Test
    public void favouriteToggledTwiceIsBackAndAnEmptyListSaysSo() throws Exception {
        Activity categories = fromHome(R.id.ibAdkar, AdkarCategoriesActivity.class);
        categories.findViewById(R.id.ibFavorite).performClick();
        Activity favourites = next(categories, AdkarActivity.class);
        RecyclerView list = favourites.findViewById(R.id.rvPosts);
        // In the favourites list, row 0 holds id 1 and row 1 holds id 6.
        ImageView toggle = row(list, 0).findViewById(R.id.ibFavorite);

        // Unfavouriting leaves the row in the open list and only changes its icon and background.
        // That is why row 0 can be tapped again.
        toggle.performClick();
        assertEquals(Arrays.asList(6), favouriteIds());
        assertEquals(R.drawable.ic_favorite_border_black_24dp, resource(toggle));
        assertEquals(color(R.color.adkar_row_bg), background(row(list, 0)));
        toggle.performClick();
        assertEquals(Arrays.asList(1, 6), favouriteIds());
        assertEquals(R.drawable.ic_favorite_red_24dp, resource(toggle));
        assertEquals(color(R.color.adkar_row_favorite_bg), background(row(list, 0)));

        // Removes id 1 again and then id 6, which leaves the stored favourites empty.
        toggle.performClick();
        row(list, 1).findViewById(R.id.ibFavorite).performClick();
        assertEquals(new ArrayList<Integer>(), favouriteIds());
        favourites.onBackPressed();
        Activity categoriesAgain = next(favourites, AdkarCategoriesActivity.class);
        categoriesAgain.findViewById(R.id.ibFavorite).performClick();
        Activity empty = next(categoriesAgain, AdkarActivity.class);
        // Reopened with no favourites, the screen shows its alert and an adapter with zero rows.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.containerAlert).getVisibility());
        assertEquals(app.getString(R.string.list_is_empty), ((TextView) empty.findViewById(R.id.tvAlert)).getText().toString());
        assertEquals(0, ((RecyclerView) empty.findViewById(R.id.rvPosts)).getAdapter().getItemCount());
    }

    @Test
    public void tassabihCountsStoresAndTogglesVibration() throws Exception {
        Activity tassabih = fromHome(R.id.ibTassabih, TassabihActivity.class);
        RecyclerView list = tassabih.findViewById(R.id.rvTassabih);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("سُبْحَانَ اللَّهِ", text(row(list, 0), R.id.tvTasbih));
        assertEquals("SubhanAllah", text(row(list, 0), R.id.tvTasbihAlt));
        // The count shown is the row's stored rest, which starts at 33 for the first row.
        assertEquals("33", text(row(list, 0), R.id.tvInteger));

        // One tap lowers both the shown and the stored rest by one. With vibration on by default,
        // it also vibrates for 50 ms.
        row(list, 0).findViewById(R.id.ibInteger).performClick();
        assertEquals("32", text(row(list, 0), R.id.tvInteger));
        assertEquals(32, rests().get(0).intValue());
        assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        ImageView vibrate = tassabih.findViewById(R.id.ibVibrate);
        // Each tap flips the stored vibration preference and swaps the icon: white when off, black
        // when on.
        vibrate.performClick();
        assertFalse(new AppPreferences(app).isMisbahaVibrationEnabled());
        assertEquals(R.drawable.ic_vibration_white_24dp, resource(vibrate));
        vibrate.performClick();
        assertTrue(new AppPreferences(app).isMisbahaVibrationEnabled());
        assertEquals(R.drawable.ic_vibration_black_24dp, resource(vibrate));
    }

    @Test
    public void countingGoesBelowZeroWithTheInactiveColour() throws Exception {
        Activity tassabih = fromHome(R.id.ibTassabih, TassabihActivity.class);
        RecyclerView list = tassabih.findViewById(R.id.rvTassabih);
        View count = row(list, 0).findViewById(R.id.ibInteger);
        // Thirty-three taps take 33 to zero, shown two-digit padded as 00 and still in the active
        // colour.
        for (int i = 0; i < 33; i++) count.performClick();
        assertEquals("00", text(row(list, 0), R.id.tvInteger));
        assertEquals(color(R.color.tassabih_row_integer_bg), background(row(list, 0).findViewById(R.id.containerInteger)));

        // The count goes on below zero: -1 is shown as -01 in the inactive colour, with a 500 ms
        // vibration instead of 50.
        count.performClick();
        assertEquals("-01", text(row(list, 0), R.id.tvInteger));
        assertEquals(color(R.color.tassabih_row_integer_inactif_bg), background(row(list, 0).findViewById(R.id.containerInteger)));
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(-1, rests().get(0).intValue());

        // A fresh screen, built without an intent, reads the stored -1 and shows the same text and
        // colour.
        Activity reopened = Robolectric.buildActivity(TassabihActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View reopenedRow = row(reopened.findViewById(R.id.rvTassabih), 0);
        assertEquals("-01", text(reopenedRow, R.id.tvInteger));
        assertEquals(color(R.color.tassabih_row_integer_inactif_bg), background(reopenedRow.findViewById(R.id.containerInteger)));
    }

    @Test
    public void resetAsksAndRestoresEveryTotal() throws Exception {
        Activity tassabih = fromHome(R.id.ibTassabih, TassabihActivity.class);
        RecyclerView list = tassabih.findViewById(R.id.rvTassabih);
        // Rows 0 and 2 drop by one each. Since reset later gives 33, 33, 34, 100, the totals are
        // those and rows 0 and 2 start from 33 and 34.
        row(list, 0).findViewById(R.id.ibInteger).performClick();
        row(list, 2).findViewById(R.id.ibInteger).performClick();
        assertEquals(Arrays.asList(32, 33, 33, 100), rests());

        // Reset first asks through a dialog; its exit button closes it and leaves every stored
        // rest unchanged.
        tassabih.findViewById(R.id.ibReset).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.reset_tassabih), ((TextView) dialog.findViewById(R.id.tvConfirm)).getText().toString());
        dialog.findViewById(R.id.btnExit).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(32, 33, 33, 100), rests());

        tassabih.findViewById(R.id.ibReset).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        // Confirming sets each rest back to its total. Idling lets the refreshed rows rebind
        // before they are read.
        again.findViewById(R.id.btnConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isShowing());
        assertEquals(Arrays.asList(33, 33, 34, 100), rests());
        assertEquals("33", text(row(list, 0), R.id.tvInteger));
        assertEquals("34", text(row(list, 2), R.id.tvInteger));
    }

    @Test
    public void chahadaListAndRecitationWithItsText() throws Exception {
        // Registered before the screen opens, so the player it creates reports an 8000 ms
        // duration.
        registerSound(R.raw.chahada, 8000);
        Activity chahada = fromHome(R.id.ibChahada, ChahadaActivity.class);
        RecyclerView list = chahada.findViewById(R.id.rvChahada);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("English", text(row(list, 1), R.id.tvLangue));
        assertTrue(text(row(list, 1), R.id.tvChahada).startsWith("I bear witness"));

        ImageView play = chahada.findViewById(R.id.ibPlay);
        TextView note = chahada.findViewById(R.id.tvNote);
        // Starting playback swaps to the stop icon. After one second the note shows the first
        // recited line.
        play.performClick();
        assertEquals(R.drawable.ic_stop_white_24dp, resource(play));
        advance(1000);
        assertEquals("Ash-hadu an la ilaha illa Allah\nأَشْهَدُ أَنْ لَا إِلَٰهَ إِلَّا اللَّهُ", note.getText().toString());
        // A second tap stops playback and restores both the default note and the play icon.
        play.performClick();
        assertEquals(app.getString(R.string.chahada_note), note.getText().toString());
        assertEquals(R.drawable.ic_play_arrow_white_24dp, resource(play));

        play.performClick();
        // Five seconds in, the note has moved to the second part. Four more seconds pass the 8 s
        // end, and completion restores note and icon.
        advance(5000);
        assertTrue(note.getText().toString().startsWith("Wa ash-hadu anna Muhammadan"));
        advance(4000);
        assertEquals(app.getString(R.string.chahada_note), note.getText().toString());
        assertEquals(R.drawable.ic_play_arrow_white_24dp, resource(play));

        // Played to its end, then played again: the finished player is released.
        MediaPlayer finished = ReflectionHelpers.getField(chahada, "mediaPlayer");
        play.performClick();
        // Playing again releases the finished player first, leaving it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(finished).getState());
        // Rotated while playing: the sound ends with the old screen.
        ActivityController<ChahadaActivity> rotated = Robolectric.buildActivity(ChahadaActivity.class).setup();
        rotated.get().findViewById(R.id.ibPlay).performClick();
        MediaPlayer playing = ReflectionHelpers.getField(rotated.get(), "mediaPlayer");
        // recreate destroys the old activity, and that teardown releases the player it was using.
        rotated.recreate();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
    }

    @Test
    public void namesListDetailAndRecitationMarkingTheName() throws Exception {
        // The 10000 ms duration drives both the seek bar maximum and the time labels.
        registerSound(R.raw.names_of_allah, 10000);
        Activity names = fromHome(R.id.ibNames, NamesActivity.class);
        RecyclerView list = names.findViewById(R.id.rvNames);
        assertEquals(6, list.getAdapter().getItemCount());
        // Row numbers are padded to two digits.
        assertEquals("01", text(row(list, 0), R.id.tvDialing));
        assertEquals("الرَّحْمَٰنُ", text(row(list, 0), R.id.tvName));
        assertEquals("Ar Rahman", text(row(list, 0), R.id.tvAlt));

        // Tapping a row's image opens a detail dialog. Its name labels end with a colon.
        row(list, 0).findViewById(R.id.ivImage).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(detail.isShowing());
        assertEquals("الرَّحْمَٰنُ:", ((TextView) detail.findViewById(R.id.tvName)).getText().toString());
        assertEquals("كثير الرحمة، وسعت رحمته كل شيء.", ((TextView) detail.findViewById(R.id.tvTafssir)).getText().toString());
        assertEquals("Ar-Rahman:", ((TextView) detail.findViewById(R.id.tvNameAlt)).getText().toString());
        assertEquals("The One whose mercy embraces all of creation.", ((TextView) detail.findViewById(R.id.tvTafssirAlt)).getText().toString());
        // A back key press dismisses the dialog.
        detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(detail.isShowing());

        ImageView play = names.findViewById(R.id.ibPlay);
        SeekBar seekBar = names.findViewById(R.id.sbTime);
        assertEquals(View.VISIBLE, play.getVisibility());
        // Playback shows the player controls and hides the note. The duration label is 10000 ms as
        // minutes and seconds, 00:10, and the seek bar works in milliseconds.
        play.performClick();
        assertEquals(View.VISIBLE, names.findViewById(R.id.containerPlayer).getVisibility());
        assertEquals(View.GONE, names.findViewById(R.id.tvNote).getVisibility());
        assertEquals("00:10", ((TextView) names.findViewById(R.id.tvDuration)).getText().toString());
        assertEquals(10000, seekBar.getMax());
        // After 2000 ms the seek bar reads 2000. The progress label shows time left, 10000 minus
        // 2000, as 00:08, and row 1 is marked.
        advance(2000);
        assertEquals(2000, seekBar.getProgress());
        assertEquals("00:08", ((TextView) names.findViewById(R.id.tvProgress)).getText().toString());
        assertEquals(Arrays.asList(1), marked(list));

        // Setting progress and then ending the touch makes the screen seek. After 500 ms more,
        // near 6700 ms, row 4 is the marked one.
        seekBar.setProgress(6200);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        advance(500);
        assertEquals(Arrays.asList(4), marked(list));

        // Stopping hides the controls, shows the note and clears every mark.
        play.performClick();
        assertEquals(View.GONE, names.findViewById(R.id.containerPlayer).getVisibility());
        assertEquals(View.VISIBLE, names.findViewById(R.id.tvNote).getVisibility());
        assertEquals(new ArrayList<Integer>(), marked(list));

        play.performClick();
        // Advancing past the 10 s end has completion restore the idle state: controls hidden, note
        // shown, play icon, no mark.
        advance(11000);
        assertEquals(View.GONE, names.findViewById(R.id.containerPlayer).getVisibility());
        assertEquals(View.VISIBLE, names.findViewById(R.id.tvNote).getVisibility());
        assertEquals(R.drawable.ic_play_arrow_white_24dp, resource(play));
        assertEquals(new ArrayList<Integer>(), marked(list));

        // Rotated while playing: the sound ends with the old screen.
        ActivityController<NamesActivity> rotated = Robolectric.buildActivity(NamesActivity.class).setup();
        rotated.get().findViewById(R.id.ibPlay).performClick();
        MediaPlayer playing = ReflectionHelpers.getField(rotated.get(), "player");
        rotated.recreate();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
    }

    @Test
    public void quranSuraListItsAyahsAndBack() throws Exception {
        Activity quran = fromHome(R.id.ibQuranText, QuranActivity.class);
        RecyclerView list = quran.findViewById(R.id.rvQuran);
        // The first level lists suras. Each row's content gives a name and its ayah count.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("الفاتحة", text(row(list, 0), R.id.tvTitle));
        assertEquals("Al-Ikhlas (4 ayahs)", text(row(list, 1), R.id.tvContent));

        // A tap on a sura refills this same RecyclerView with that sura's ayahs. Idling lets the
        // new rows bind.
        row(list, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("قُلْ هُوَ اللَّهُ أَحَدٌ", text(row(list, 0), R.id.tvTitle));
        assertEquals("Qul huwa Allahu ahad", text(row(list, 0), R.id.tvContent));

        // The first back returns to the sura list rather than leaving. The second back finishes
        // the screen and starts MainActivity.
        quran.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("الفاتحة", text(row(list, 0), R.id.tvTitle));
        quran.onBackPressed();
        assertTrue(quran.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(quran).getNextStartedActivity().getComponent().getClassName());
    }

    // Starts the launcher screen, waits for the first-start copy, taps the button and starts the screen it asks for.
    private static <T extends Activity> T fromHome(int button, Class<T> screen) throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestSupport.waitFor(() -> home.findViewById(button).hasOnClickListeners()));
        home.findViewById(button).performClick();
        return next(home, screen);
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Takes the intent the previous screen started, checks its target class, then builds that
        // screen with the same intent so its extras arrive. Idling lets posted loading finish.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // The sound is opened as the screens open it (openRawResourceFd); its data source is named by its offset.
    private void registerSound(int raw, int durationMs) throws Exception {
        // The transform makes the data-source key depend only on the offset. The key built here
        // then matches the one built when the screen passes the same raw descriptor to its player.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        try (AssetFileDescriptor afd = app.getResources().openRawResourceFd(raw)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        }
    }

    private static void advance(long ms) {
        // Moves the paused main looper's clock forward and runs delayed tasks due in that span,
        // such as progress updates and completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static View row(RecyclerView list, int position) {
        // Only bound rows have a holder, so asserting non-null turns an unbound position into a
        // clear failure.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int resource(ImageView view) {
        // The drawable shadow records the resource id it was created from, so icons can be
        // compared by id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static int background(View view) {
        // Assumes a plain ColorDrawable background; any other kind throws ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private int color(int id) {
        return ContextCompat.getColor(app, id);
    }

    /**
     * Lists the positions whose background is the active colour. Positions without a bound holder
     * are skipped.
     */
    private List<Integer> marked(RecyclerView list) {
        List<Integer> marked = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && background(holder.itemView) == color(R.color.names_row_actif_bg)) marked.add(i);
        }
        return marked;
    }

    private List<Integer> favouriteIds() {
        List<Integer> ids = new ArrayList<>();
        // Reads favourites straight from the database, in the order the helper returns them.
        for (Adkar adkar : new AppDatabaseHelper(app).getFavoriteAdkar()) ids.add(adkar.getId());
        return ids;
    }

    private List<Integer> rests() {
        List<Integer> rests = new ArrayList<>();
        // Each entry is a row's stored rest, in the helper's row order.
        for (Tasbih tasbih : new AppDatabaseHelper(app).getTassabih()) rests.add(tasbih.getRest());
        return rests;
    }
}
