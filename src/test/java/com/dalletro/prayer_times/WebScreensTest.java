/*
 * Drives the app's network-backed screens under Robolectric against a LocalWebServer started
 * before each case and stopped after it, and checks their lists, dialogs, started intents and
 * media state. setUp empties the static lists the screens fill, since those lists survive between
 * cases in one process. A case that needs a different document calls serve, which copies the
 * default documents into a temporary folder and restarts the server there. Every wait goes through
 * TestSupport.waitFor, so Volley answers and their main-thread callbacks both get to run.
 * turnedBeforeTheAnswer holds the shared RequestQueue so a screen can be recreated while its first
 * request is still pending.
 */
package com.dalletro.prayer_times;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.dalletro.prayer_times.application.MainApplication;
import com.dalletro.prayer_times.support.AppConfig;
import com.dalletro.prayer_times.utils.LocaleHelper;
import com.google.android.youtube.player.YouTubePlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help, About, Policy, Images, Live, Quran audio and Feedback against the local stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebScreensTest {
    /**
     * Fresh for each case, so documents changed by serve never carry over to the next case.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by serve when a case needs changed documents; tearDown stops whichever server is
     * current.
     */
    private LocalWebServer server;

    @Before
    public void setUp() throws Exception {
        // The screens keep what they fetched in static lists for the whole process.
        HelpActivity.helpItems.clear();
        HelpActivity.categories.clear();
        PolicyActivity.policies.clear();
        // images is private, so it is reached by reflection; the cast assumes the field holds a
        // List.
        Field images = ImageActivity.class.getDeclaredField("images");
        images.setAccessible(true);
        ((List<?>) images.get(null)).clear();
        server = LocalWebServer.startDefault();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void helpListsCategoriesAndItemsInTheAppLanguageAndOpensAboutAndPolicy() throws Exception {
        // Turned before the first answer comes: the lists are filled once.
        ActivityController<HelpActivity> turned = turnedBeforeTheAnswer(HelpActivity.class);
        RecyclerView english = turned.get().findViewById(R.id.rvCategories);
        // The categories come in document order and appear once, although two screen instances
        // received an answer.
        assertTrue(TestSupport.waitFor(() -> english.getChildCount() > 0));
        assertEquals("[New, Prayer times, Location, Alarms, Qibla, Settings]", titles(english).toString());

        // After a change of language the help is fetched again in the new one.
        LocaleHelper.setLanguage(app, "ar");
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        RecyclerView categories = help.findViewById(R.id.rvCategories);
        RecyclerView items = help.findViewById(R.id.rvHelp);
        assertTrue(TestSupport.waitFor(() -> items.getChildCount() > 0
                && titles(categories).toString().equals("[جديد, مواقيت الصلاة, الموقع, المنبه, القبلة, الإعدادات]")));
        // Counts all adapter items, not only the rows laid out on screen.
        assertEquals(8, items.getAdapter().getItemCount());

        // A second tap before the list is laid out again is ignored.
        click(categories, "الموقع");
        click(categories, "القبلة");
        // The result is not asserted; if the count never reaches 2, the next line fails and shows
        // the titles actually present.
        TestSupport.waitFor(() -> items.getAdapter().getItemCount() == 2);
        assertEquals("[لماذا لا يحدد موقعي؟, كيف أختار مدينتي يدويا؟]", titles(items).toString());

        help.findViewById(R.id.ibAbout).performClick();
        // The About and Policy buttons each start their screen directly.
        assertEquals(AboutActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        help.findViewById(R.id.ibPolicy).performClick();
        assertEquals(PolicyActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpAndPolicyShowTheCachedCopyWhenTheServerIsDown() throws Exception {
        // The first run fetches from the live server; waitFor's result is not asserted here.
        Robolectric.buildActivity(HelpActivity.class).setup();
        Robolectric.buildActivity(PolicyActivity.class).setup();
        TestSupport.waitFor(() -> HelpActivity.helpItems.size() > 0 && PolicyActivity.policies.size() > 0);
        // The lists are emptied and the server stopped, so the next screens can only show what
        // they kept from the first fetch.
        HelpActivity.helpItems.clear();
        HelpActivity.categories.clear();
        PolicyActivity.policies.clear();
        server.stop();

        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        RecyclerView items = help.findViewById(R.id.rvHelp);
        assertTrue(TestSupport.waitFor(() -> items.getChildCount() > 0));
        // The "new" tab shows the first ten of the twelve items.
        assertEquals(10, items.getAdapter().getItemCount());
        // The use_old_db toast shows the screen fell back to its earlier copy.
        assertEquals(help.getString(R.string.use_old_db), ShadowToast.getTextOfLatestToast());

        Activity policy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        RecyclerView policies = policy.findViewById(R.id.rvPolicy);
        assertTrue(TestSupport.waitFor(() -> policies.getChildCount() > 0));
        assertEquals("[Data we collect, Ads]", titles(policies).toString());
        assertEquals(policy.getString(R.string.use_old_db), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheVersionAndANewerCodeOffersTheStoreLink() throws Exception {
        // Registers a handler for the store URL so the VIEW intent resolves; the started intent is
        // checked after the button tap.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.APP_STORE_URL));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, resolveInfo("store"));
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version text comes from the built app.
        assertEquals("Version 1.1.3", ((TextView) about.findViewById(R.id.tvAppVersion)).getText().toString());
        // The dialog only appears once the version answer has arrived, hence the wait.
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.tvConfirm)).getText().toString().contains("1.1"));

        dialog.findViewById(R.id.btnConfirm).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(AppConfig.APP_STORE_URL, next.getDataString());
    }

    @Test
    public void aboutOffersNoUpdateForACodeThatIsNotNewer() throws Exception {
        // Version code 14 with the app's own name, which the test treats as not newer.
        serve("json/json/info.json", "{\"last_version_code\": 14, \"last_version_name\": \"1.1.3\"}");
        boolean[] answered = new boolean[1];
        // Marks when any request finishes, so the missing dialog is checked after the answer and
        // not before it.
        MainApplication.getInstance().getRequestQueue().addRequestFinishedListener(request -> answered[0] = true);
        Robolectric.buildActivity(AboutActivity.class).setup();
        assertTrue(TestSupport.waitFor(() -> answered[0]));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void policyListsTheItemsInTheAppLanguage() throws Exception {
        Activity policy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        RecyclerView policies = policy.findViewById(R.id.rvPolicy);
        assertTrue(TestSupport.waitFor(() -> policies.getChildCount() > 0));
        assertEquals("[Data we collect, Ads]", titles(policies).toString());
    }

    @Test
    public void itemsWithAMissingOrEmptyFieldAreDropped() throws Exception {
        // Only the first help item has all three fields set: the second has an empty category and
        // the third has none.
        serve("json/help_en.json", "[{\"title\": \"T\", \"content\": \"C\", \"category\": \"A\"},"
                + " {\"title\": \"T2\", \"content\": \"C2\", \"category\": \"\"}, {\"title\": \"T3\", \"content\": \"C3\"}]");
        // Only P2 has both fields set: P has empty content and P3 has no content.
        serve("json/privacy_policy_en.json", "[{\"title\": \"P\", \"content\": \"\"}, {\"title\": \"P2\", \"content\": \"C\"}, {\"title\": \"P3\"}]");
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        Activity policy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        RecyclerView items = help.findViewById(R.id.rvHelp);
        RecyclerView policies = policy.findViewById(R.id.rvPolicy);
        assertTrue(TestSupport.waitFor(() -> items.getChildCount() > 0 && policies.getChildCount() > 0));
        assertEquals("[T]", titles(items).toString());
        // The categories come only from kept items and follow the New tab.
        assertEquals("[New, A]", titles(help.findViewById(R.id.rvCategories)).toString());
        assertEquals("[P2]", titles(policies).toString());
    }

    @Test
    public void imagesListTheGalleryShareASavedImageAndLeaveWithoutStorage() throws Exception {
        // Write access is held at first; it is taken away later to check the exit path.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Turned before the list comes: it is filled once.
        ActivityController<ImageActivity> controller = turnedBeforeTheAnswer(ImageActivity.class);
        Activity images = controller.get();
        RecyclerView rows = images.findViewById(R.id.rvImages);
        assertTrue(TestSupport.waitFor(() -> rows.getChildCount() > 0));
        // The third image of the document has an empty title.
        assertEquals(2, rows.getAdapter().getItemCount());

        // Sharing the first row saves it as 1.png in the external cache and starts a chooser
        // around ACTION_SEND.
        rows.getChildAt(0).findViewById(R.id.ibShare).performClick();
        Intent[] chooser = new Intent[1];
        // getNextStartedActivity removes what it returns, so the first non-null intent is stored
        // inside the lambda.
        assertTrue(TestSupport.waitFor(() -> (chooser[0] = shadowOf(images).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File saved = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(images.getExternalCacheDir(), "1.png"), saved);
        assertTrue(saved.length() > 0);

        // With the permission withdrawn, a pause and resume must finish the screen and start
        // MainActivity.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller.pause().resume();
        assertTrue(images.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(images).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void liveCuesAndPlaysTheStreamOfTheLiveDocument() throws Exception {
        Activity live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        YouTubePlayerView.RecordingPlayer player = ((YouTubePlayerView) live.findViewById(R.id.frameYoutube)).getPlayer();
        assertTrue(TestSupport.waitFor(player::isPlaying));
        // The cued id must match the stream named in the default live document.
        assertEquals("mk1live2020", player.getCuedVideoId());
    }

    @Test
    public void liveShowsTheErrorTextForABadDocument() throws Exception {
        // A live document without a stream field; the screen must show error_load_db and play
        // nothing.
        serve("json/live.json", "{\"title\": \"Live\", \"alt\": \"Live\"}");
        Activity live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        TextView title = live.findViewById(R.id.tvTitle);
        assertTrue(TestSupport.waitFor(() -> title.getText().length() > 0));
        assertEquals(live.getString(R.string.error_load_db), title.getText().toString());
        assertFalse(((YouTubePlayerView) live.findViewById(R.id.frameYoutube)).getPlayer().isPlaying());
    }

    @Test
    public void quranAudioPlaysATappedTrackAndStopsWhenLeft() throws Exception {
        String url = server.baseUrl() + "/audio/112.wav";
        // ShadowMediaPlayer needs media info for the exact data source before it can prepare: 3000
        // ms long, 10 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 10));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer the screen creates, so the test can check that exactly one
        // exists.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<AudioActivity> screen = Robolectric.buildActivity(AudioActivity.class).setup();
        Activity audio = screen.get();
        RecyclerView tracks = audio.findViewById(R.id.rvAudio);
        assertTrue(TestSupport.waitFor(() -> tracks.getChildCount() > 0));
        assertEquals("[Al-Fatiha, Al-Ikhlas]", titles(tracks).toString());

        click(tracks, "Al-Ikhlas");
        assertTrue(TestSupport.waitFor(() -> players.size() == 1 && players.get(0).isPlaying()));
        assertEquals(DataSource.toDataSource(url), shadowOf(players.get(0)).getDataSource());

        // Back must finish the screen; the lifecycle is then driven to destroy, after which the
        // player must be in the END state.
        audio.onBackPressed();
        assertTrue(audio.isFinishing());
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void feedbackOpensAMailAppWithTheMessage() {
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // Registers a mail handler so the SENDTO intent resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, resolveInfo("mail"));
        Activity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.etMessage)).setText("Salam, thanks");
        feedback.findViewById(R.id.btnSend).performClick();
        Intent sent = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:", sent.getDataString());
        assertEquals("Salam, thanks", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(feedback.getString(R.string.app_name), sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** Serves the default documents with one replaced, from a temporary copy. */
    private void serve(String path, String document) throws Exception {
        // The first call copies the whole default tree and restarts the server on the copy, and
        // later calls only overwrite one file; an existing json folder shows the copy was already
        // made.
        File root = folder.getRoot();
        if (!new File(root, "json").exists()) {
            copy(new File("stubs/server/documents"), root);
            server.stop();
            server = new LocalWebServer(root);
            server.start();
            server.pointAppConfig();
        }
        // Overwrites the document in the copy, which the restarted server now serves.
        Files.write(new File(root, path).toPath(), document.getBytes(StandardCharsets.UTF_8));
    }

    private static void copy(File from, File to) throws Exception {
        // Recursive copy; Files.copy without options throws if a target already exists, which the
        // fresh temporary folder avoids.
        for (File file : from.listFiles()) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                target.mkdirs();
                copy(file, target);
            } else {
                Files.copy(file.toPath(), target.toPath());
            }
        }
    }

    private static ResolveInfo resolveInfo(String name) {
        // A minimal ResolveInfo, so the package manager reports one handler for the registered
        // intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "test." + name;
        info.activityInfo.name = "test." + name + ".Main";
        return info;
    }

    /** The texts of the rows' tvTitle views on screen. */
    // Opens the screen and turns it while its request waits in the held queue, then lets both requests finish.
    private static <T extends Activity> ActivityController<T> turnedBeforeTheAnswer(Class<T> screen) throws Exception {
        RequestQueue queue = MainApplication.getInstance().getRequestQueue();
        int[] finished = new int[1];
        queue.addRequestFinishedListener(request -> finished[0]++);
        // With the queue stopped, the first instance's request waits; after recreate, both
        // instances have one request queued.
        queue.stop();
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        controller.recreate();
        queue.start();
        // Two finished requests: one from the first instance and one from the recreated one.
        assertTrue(TestSupport.waitFor(() -> finished[0] == 2));
        return controller;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads only the rows currently laid out as children, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
        }
        return titles;
    }

    private static void click(RecyclerView list, String title) {
        // Clicks every laid-out row whose title matches; a title not on screen does nothing.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.tvTitle);
            if (((TextView) row).getText().toString().equals(title)) row.performClick();
        }
    }
}
