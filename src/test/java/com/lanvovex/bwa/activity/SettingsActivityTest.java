/*
 * Robolectric tests that start the app through Launcher.launch and check the settings screen
 * against the "SettingsActivity" preferences file. Each test first reaches launch, either directly
 * or through a helper, because the row, checked and click helpers all read views from the activity
 * field. Some tests seed the preferences before launch and read them back after clicks, proving
 * that each row's value is both stored and shown. The click and pick helpers drain the main
 * looper, so posted work such as dialogs, toasts and preference writes has finished before the
 * asserts run.
 */
package com.lanvovex.bwa.activity;

import static com.lanvovex.bwa.Launcher.fold;
import static com.lanvovex.bwa.Launcher.launch;
import static com.lanvovex.bwa.Launcher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanvovex.bwa.R;
import com.lanvovex.bwa.extra.Extra;
import com.nononsenseapps.filepicker.FilePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own application and
     * preferences handles.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity reads and writes this same file, so a value put here before launch is what the
     * screen opens with.
     */
    private final SharedPreferences preferences = app.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);

    /**
     * Set by launch in each test or helper; the view helpers below fail with a null activity until
     * then.
     */
    private Activity activity;

    /**
     * The row's text with whitespace folded, so a two-line row reads as "Download location
     * /some/path".
     */
    private String row(int id) {
        return text(activity.findViewById(id));
    }

    /**
     * The string resource is parsed as HTML and then folded the same way as row, so any markup it
     * holds is compared as rendered text rather than raw tags.
     */
    private String label(int id) {
        return fold(Html.fromHtml(app.getString(id)));
    }

    /**
     * Throws ClassCastException if the id is not a CheckBox, so pass the box id and not its row
     * button.
     */
    private boolean checked(int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Without this idle, work the click handler posts would not have run yet and the asserts
        // would see the old state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The folder expected when no location is saved: the app's name under the public Pictures
     * directory.
     */
    private String defaultLocation() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                app.getString(R.string.app_name)).getAbsolutePath();
    }

    @Test
    public void opensWithDefaults() throws Exception {
        // The preferences are not seeded, so every row must show its default.
        activity = launch();

        assertTrue(activity instanceof SettingsActivity);
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        // Tests only the up-arrow bit, since other display options may also be set.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Download location " + defaultLocation(), row(R.id.location_chooser));
        assertEquals(label(R.string.checkbox2_button), row(R.id.checkbox2_button));
        assertEquals(label(R.string.clear_cache), row(R.id.clear_cache));
        assertSame(Extra.getTypeFace(), ((Button) activity.findViewById(R.id.rate_button)).getTypeface());
        assertTrue(checked(R.id.checkBox2));
        assertTrue(checked(R.id.checkBox4));
        // The defaults are hide checked on, brightness on and smart mode off.
        assertFalse(checked(R.id.checkBox5));
        assertEquals(label(R.string.thumbnail_low), row(R.id.thumbnail));
        assertEquals(label(R.string.preview_medium), row(R.id.preview));
        assertEquals(label(R.string.preview_option_full_screen), row(R.id.preview_option));
        // checkBox4 is hidden even though it is checked, so its stored state and its visibility
        // are independent.
        assertEquals(View.GONE, activity.findViewById(R.id.rip11).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.checkBox4).getVisibility());
    }

    @Test
    public void reopensWithSavedValues() throws Exception {
        // commit writes synchronously, so the values are on disk before launch reads them. The
        // stored ints map as the asserts below show: thumbnail 2 is high, preview 0 is low,
        // preview_options 0 is fit center.
        preferences.edit().putString("download_location", "/sdcard/Walls").putBoolean("hide_checked", false)
                .putBoolean("brightness_checked", false).putBoolean("smart_mode", true)
                .putInt("thumbnail", 2).putInt("preview", 0).putInt("preview_options", 0).commit();
        activity = launch();

        assertEquals("Download location /sdcard/Walls", row(R.id.location_chooser));
        assertFalse(checked(R.id.checkBox2));
        assertFalse(checked(R.id.checkBox4));
        assertTrue(checked(R.id.checkBox5));
        assertEquals(label(R.string.thumbnail_high), row(R.id.thumbnail));
        assertEquals(label(R.string.preview_low), row(R.id.preview));
        assertEquals(label(R.string.preview_option_fit_center), row(R.id.preview_option));
    }

    /** Without the permission, a click on the location row asks for it and opens no picker yet. */
    private void clickLocationAndAnswer(int result) throws Exception {
        activity = launch();
        click(R.id.location_chooser);
        // Robolectric records the permission request as a started activity. getNextStartedActivity
        // removes it from that queue, which is why refusedPermissionOpensNoPicker can later expect
        // the queue to be empty.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The answer below is sent with code 20, so the activity's result handler must match on
        // that same code.
        assertEquals(20, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Delivers the answer directly, as the system would after the user responds to the dialog.
        activity.onRequestPermissionsResult(20, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void picksDownloadFolderAfterPermissionIsGranted() throws Exception {
        clickLocationAndAnswer(PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Code 50 is the code the picker's result must carry when it returns to the activity.
        assertEquals(50, started.requestCode);
        assertEquals(FilePickerActivity.MODE_DIR, started.intent.getIntExtra(FilePickerActivity.EXTRA_MODE, -1));
        assertTrue(started.intent.getBooleanExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false));
        String start = started.intent.getStringExtra(FilePickerActivity.EXTRA_START_PATH);
        assertEquals(defaultLocation(), start);
        // The folder already exists, so the activity creates the default location before it opens
        // the picker.
        assertTrue(new File(start).isDirectory());

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick stores nothing and keeps the default.
        assertNull(preferences.getString("download_location", null));

        // A real picker built from the same intent. Its OK button returns the folder it is
        // showing, here the start path.
        Activity picker = Robolectric.buildActivity(FilePickerActivity.class, started.intent).setup().get();
        picker.findViewById(com.nononsenseapps.filepicker.R.id.nnf_button_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        assertEquals(start, preferences.getString("download_location", null));
        assertEquals("Download location " + start, row(R.id.location_chooser));

        // Once held, the permission is not asked again: the picker opens at the saved folder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This time no permission request is queued, so the next started activity is the picker
        // itself.
        click(R.id.location_chooser);
        assertEquals(start, shadowOf(activity).getNextStartedActivityForResult().intent
                .getStringExtra(FilePickerActivity.EXTRA_START_PATH));
    }

    @Test
    public void refusedPermissionOpensNoPicker() throws Exception {
        clickLocationAndAnswer(PackageManager.PERMISSION_DENIED);

        // A denial shows a toast and starts nothing further.
        assertEquals(app.getString(R.string.not_enough_permission), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Both boxes default to checked, so the first click clears and the second sets. Each
     * getBoolean default is the opposite of the expected value, so a key that was never written
     * fails the assert.
     */
    private void assertToggles(int button, int box, String key) throws Exception {
        activity = launch();
        click(button);
        assertFalse(checked(box));
        assertFalse(preferences.getBoolean(key, true));
        click(button);
        assertTrue(checked(box));
        assertTrue(preferences.getBoolean(key, false));
    }

    @Test
    public void hideCheckedToggles() throws Exception {
        assertToggles(R.id.checkbox2_button, R.id.checkBox2, "hide_checked");
    }

    @Test
    public void brightnessToggles() throws Exception {
        assertToggles(R.id.checkbox4_button, R.id.checkBox4, "brightness_checked");
    }

    @Test
    public void smartModeOnShowsDialogAndOffDoesNot() throws Exception {
        activity = launch();
        click(R.id.checkbox5_button);
        assertTrue(checked(R.id.checkBox5));
        assertTrue(preferences.getBoolean("smart_mode", false));
        // Turning smart mode on shows an explanation dialog, which is closed with its positive
        // button.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.smart_mode_text), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());

        click(R.id.checkbox5_button);
        assertFalse(checked(R.id.checkBox5));
        assertFalse(preferences.getBoolean("smart_mode", true));
        // Turning it off opens no new dialog, shown by the latest dialog still being the one from
        // before.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void showsVersion() throws Exception {
        activity = launch();
        // The literal follows the app's version name and must change whenever that changes.
        assertEquals("Version v1.4.7", row(R.id.show_version));
    }

    /**
     * The click must start a chooser titled with the given resource; the intent it wraps is
     * returned for the caller to check.
     */
    private Intent chooserOf(int button, int title) {
        click(button);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void rateOpensStore() throws Exception {
        activity = launch();
        Intent intent = chooserOf(R.id.rate_button, R.string.launch_playstore);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // A market: link, so it opens in the store app rather than a browser.
        assertEquals("market://details?id=com.lanvovex.bwa", intent.getDataString());
    }

    @Test
    public void feedbackSendsEmail() throws Exception {
        activity = launch();
        Intent intent = chooserOf(R.id.feedback, R.string.send_email);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("message/rfc822", intent.getType());
        assertEquals(app.getString(R.string.my_email), intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("BWA - Feedback", intent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void recommendSharesStoreLink() throws Exception {
        activity = launch();
        Intent intent = chooserOf(R.id.recommend, R.string.recommend_to);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals("BWA", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share text is built from two resources around the fixed app name, followed by the
        // web store link and two newlines.
        assertEquals(app.getString(R.string.download_this_awesome) + "BWA app." + app.getString(R.string.you_like_it)
                        + "https://play.google.com/store/apps/details?id=com.lanvovex.bwa\n\n",
                intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Opens a row's list dialog, checks its title and rows, and clicks one row as a user does. */
    private void pick(int button, int title, int rows, int position) {
        click(button);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(title), dialog.getTitleView().getText().toString());
        // Counts the laid-out rows, so it equals the number of options only while they all fit on
        // screen.
        assertEquals(rows, dialog.getRecyclerView().getChildCount());
        dialog.getRecyclerView().getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thumbnailQualityIsStored() throws Exception {
        activity = launch();
        // Picking the third of three rows stores 2, which shows as the high label.
        pick(R.id.thumbnail, R.string.thumbnail_quality, 3, 2);
        assertEquals(2, preferences.getInt("thumbnail", 0));
        assertEquals(label(R.string.thumbnail_high), row(R.id.thumbnail));
    }

    @Test
    public void previewQualityIsStored() throws Exception {
        activity = launch();
        pick(R.id.preview, R.string.preview_quality, 3, 0);
        // The default of 1 differs from the expected 0, so the assert fails if nothing was stored.
        assertEquals(0, preferences.getInt("preview", 1));
        assertEquals(label(R.string.preview_low), row(R.id.preview));
    }

    @Test
    public void previewOptionIsStored() throws Exception {
        activity = launch();
        // This dialog has only two options; picking the first stores 0, which is fit center.
        pick(R.id.preview_option, R.string.preview_option, 2, 0);
        assertEquals(0, preferences.getInt("preview_options", 1));
        assertEquals(label(R.string.preview_option_fit_center), row(R.id.preview_option));
    }

    @Test
    public void clearCacheDeletesBothCacheFolders() throws Exception {
        activity = launch();
        File internal = activity.getCacheDir();
        File external = activity.getExternalCacheDir();
        // Only the folder "a" is created, not b.jpg, so the clear must remove nested folders and
        // not just files.
        assertTrue(new File(internal, "a/b.jpg").getParentFile().mkdirs());
        assertTrue(new File(external, "c.jpg").createNewFile());

        click(R.id.clear_cache);
        // The clearing finishes asynchronously. The loop waits at most 500 × 10 ms = 5 s for the
        // "cleared" toast, idling the looper each time so the posted toast can appear.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The cache folders themselves are deleted, not just emptied.
        assertFalse(internal.exists());
        assertFalse(external.exists());
        assertEquals(app.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesBack() throws Exception {
        activity = launch();
        // Up finishes the activity with a slide-in-left enter transition.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertEquals(android.R.anim.slide_in_left, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
    }
}
