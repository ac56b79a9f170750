/*
 * Runs a settings screen backed by one private preferences file. onCreate reads each saved value
 * to set a button label or checkbox. Each click handler then writes the new value with apply() and
 * updates its label or checkbox on the spot. The download folder is chosen in steps: a storage
 * permission check, then a directory picker, then onActivityResult saves the picked path and
 * rebuilds the label. Other buttons send intents to rate, share or email about the app, and one
 * clears the app's cache in a task run through TaskRunner.
 */
package com.lanvovex.bwa.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanvovex.bwa.R;
import com.lanvovex.bwa.app.BaseTask;
import com.lanvovex.bwa.app.TaskRunner;
import com.lanvovex.bwa.extra.Extra;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

import java.io.File;

/**
 * Every control is built and given its listener in onCreate. The dialogs, the picker and the
 * permission prompt report back through callbacks that write to the same preferences file and
 * refresh the label they belong to.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions for the storage permission;
     * onRequestPermissionsResult only acts when it gets this code back.
     */
    private static final int EXTERNAL_STORAGE_ACCESS_SETTINGS = 20;
    /**
     * Request code for the folder picker; onActivityResult only reads a result that carries this
     * code and RESULT_OK.
     */
    private static final int FILE_CODE = 50;
    /**
     * Kept as a field because onActivityResult rewrites its label after a folder is picked.
     */
    Button location_chooser;
    private SharedPreferences sharedPreferences;
    /**
     * checkBox2, checkBox4 and checkBox5 show the saved hide_checked, brightness_checked and
     * smart_mode flags; their toggle handlers read the checkbox to decide the new value.
     */
    private CheckBox checkBox, checkBox2, checkBox3, checkBox4, checkBox5;
    /**
     * thumbnail, preview and preview_options are fields because the dialog callbacks rewrite their
     * labels after a choice.
     */
    private Button autoChange, thumbnail, preview, preview_options;
    private Button clearCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // From API 23 on, the rip11 view and the checkBox4 view are hidden. The brightness
        // button's listener is still set up below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            findViewById(R.id.rip11).setVisibility(View.GONE);
            findViewById(R.id.checkBox4).setVisibility(View.GONE);
        }

        setSupportActionBar(findViewById(R.id.toolbar_settings));

        // The same typeface is applied to every button on this screen.
        Typeface typeface = Extra.getTypeFace();
        // The file is private to the app. All settings on this screen live in this preferences file.
        sharedPreferences = getSharedPreferences("SettingsActivity", MODE_PRIVATE);


        location_chooser = findViewById(R.id.location_chooser);
        location_chooser.setTypeface(typeface);
        // Clearing the transformation removes any text transform the theme applies, such as
        // all-caps, so the HTML labels keep their case.
        location_chooser.setTransformationMethod(null);


        String toSetText = getString(R.string.location_chooser);
        // Null means no folder was ever picked, and then the default folder is shown.
        String dwnLocation = sharedPreferences.getString("download_location", null);
        // Default folder: the app name as a subfolder of public Pictures. locationChooser and
        // onActivityResult build the same default, so a change here must be made in all three.
        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getResources().getString(R.string.app_name));

        // The location_chooser string holds the marker SET_LOCATION, which is swapped for the
        // path. For example, after picking /storage/x/Photos the label shows that path in place of
        // the marker.
        if(dwnLocation == null)
            toSetText = toSetText.replace("SET_LOCATION", mediaStorageDir.getAbsolutePath());
        else
            toSetText = toSetText.replace("SET_LOCATION", dwnLocation);


        // The label strings carry HTML markup (see the version label below), so fromHtml turns
        // them into styled text.
        location_chooser.setText(Html.fromHtml(toSetText));

        location_chooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The permission is checked at every click. If it is granted the picker opens at
                // once; if not, the request goes out and the flow goes on in
                // onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(SettingsActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            EXTERNAL_STORAGE_ACCESS_SETTINGS);

                } else {
                    locationChooser();
                }
            }
        });

        Button hideChecked = findViewById(R.id.checkbox2_button);
        hideChecked.setTypeface(typeface);
        hideChecked.setTransformationMethod(null);
        hideChecked.setText(Html.fromHtml(getString(R.string.checkbox2_button)));
        checkBox2 = findViewById(R.id.checkBox2);
        hideChecked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox decides the toggle: if it is checked, false is stored and the box
                // is cleared, and the reverse if not. The box must already match the saved flag,
                // which the end of onCreate ensures.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (checkBox2.isChecked()) {
                    editor.putBoolean("hide_checked", false);
                    checkBox2.setChecked(false);

                } else {
                    editor.putBoolean("hide_checked", true);
                    checkBox2.setChecked(true);

                }

                // apply() updates the in-memory values at once and writes to disk later, so a read
                // right after sees the new value.
                editor.apply();
            }
        });


        Button brightnessButton = findViewById(R.id.checkbox4_button);
        brightnessButton.setTypeface(typeface);
        brightnessButton.setTransformationMethod(null);
        brightnessButton.setText(Html.fromHtml(getString(R.string.checkbox4_button)));
        checkBox4 = findViewById(R.id.checkBox4);
        brightnessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (checkBox4.isChecked()) {
                    editor.putBoolean("brightness_checked", false);
                    checkBox4.setChecked(false);

                } else {
                    editor.putBoolean("brightness_checked", true);
                    checkBox4.setChecked(true);

                }

                editor.apply();
            }
        });


        Button smartModeButton = findViewById(R.id.checkbox5_button);
        smartModeButton.setTypeface(typeface);
        smartModeButton.setTransformationMethod(null);
        smartModeButton.setText(Html.fromHtml(getString(R.string.checkbox5_button)));
        checkBox5 = findViewById(R.id.checkBox5);
        smartModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Same toggle pattern as above. The only difference is an info dialog, shown when
                // smart mode is turned on and never when it is turned off.
                if (checkBox5.isChecked()) {
                    editor.putBoolean("smart_mode", false);
                    checkBox5.setChecked(false);

                } else {
                    editor.putBoolean("smart_mode", true);
                    checkBox5.setChecked(true);

                    // The dialog's only button just dismisses it; the flag is already saved by
                    // apply() below either way.
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(SettingsActivity.this);
                    builder.content(R.string.smart_mode_text);
                    builder.positiveText("OK");
                    builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    });

                    builder.show();
                }

                editor.apply();
            }
        });

        Button about = findViewById(R.id.show_version);
        about.setTypeface(typeface);
        about.setTransformationMethod(null);
        about.setText(Html.fromHtml("Version <br><small>v1.4.7</small>"));

        Button rate_button = findViewById(R.id.rate_button);
        rate_button.setTypeface(typeface);
        rate_button.setTransformationMethod(null);
        rate_button.setText(Html.fromHtml(getString(R.string.rate)));
        rate_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A market: URI built from this app's package name opens the app's store listing.
                // The chooser lets the user pick which installed app handles it.
                String url = "market://details?id=" + getApplication().getPackageName();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                Intent chooser = Intent.createChooser(i, getString(R.string.launch_playstore));
                startActivity(chooser);
            }
        });


        // The up arrow added here is handled in onOptionsItemSelected as android.R.id.home.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        thumbnail = findViewById(R.id.thumbnail);
        thumbnail.setTypeface(typeface);
        thumbnail.setTransformationMethod(null);

        preview = findViewById(R.id.preview);
        preview.setTypeface(typeface);
        preview.setTransformationMethod(null);

        Button feedback = findViewById(R.id.feedback);
        feedback.setTypeface(typeface);
        feedback.setTransformationMethod(null);

        Button recommend = findViewById(R.id.recommend);
        recommend.setTypeface(typeface);
        recommend.setTransformationMethod(null);

        feedback.setText(Html.fromHtml(getString(R.string.feedback)));
        recommend.setText(Html.fromHtml(getString(R.string.recommend)));

        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The recipient comes from a string resource, and the subject is the app name
                // followed by " - Feedback". The message/rfc822 type asks the chooser to list mail
                // apps.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.my_email)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + "Feedback");
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));

            }
        });

        recommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception while building or starting the share intent is caught and printed,
                // so a failed share leaves the screen open.
                try {
                    String url = "https://play.google.com/store/apps/details?id=" + getApplication().getPackageName();
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    // The share text is the resource strings joined around the app name, then the
                    // store web link, then two line breaks.
                    String r = getString(R.string.download_this_awesome)
                            + getString(R.string.app_name) + " app."
                            + getString(R.string.you_like_it);
                    i.putExtra(Intent.EXTRA_TEXT, r + url + "\n\n");

                    startActivity(Intent.createChooser(i, getString(R.string.recommend_to)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // Defaults used when nothing is saved: preview 1 (medium) and thumbnail 0 (low).
        int preview_ = sharedPreferences.getInt("preview", 1);
        int thumbnail_ = sharedPreferences.getInt("thumbnail", 0);


        // 0 maps to low and 1 to medium; any other value, such as 2 from the dialog, maps to high.
        // showPreview and showThumbnail store these same numbers.
        if (preview_ == 0)
            preview.setText(Html.fromHtml(getString(R.string.preview_low)));
        else if (preview_ == 1)
            preview.setText(Html.fromHtml(getString(R.string.preview_medium)));
        else preview.setText(Html.fromHtml(getString(R.string.preview_high)));

        if (thumbnail_ == 0)
            thumbnail.setText(Html.fromHtml(getString(R.string.thumbnail_low)));
        else if (thumbnail_ == 1)
            thumbnail.setText(Html.fromHtml(getString(R.string.thumbnail_medium)));
        else thumbnail.setText(Html.fromHtml(getString(R.string.thumbnail_high)));

        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showThumbnail();
            }
        });


        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreview();
            }
        });

        preview_options = findViewById(R.id.preview_option);
        preview_options.setTypeface(typeface);
        preview_options.setTransformationMethod(null);


        // The default 1 gives full screen; only 0 gives fit center.
        int poption = sharedPreferences.getInt("preview_options", 1);
        if (poption == 0)
            preview_options.setText(Html.fromHtml(getString(R.string.preview_option_fit_center)));
        else
            preview_options.setText(Html.fromHtml(getString(R.string.preview_option_full_screen)));

        preview_options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowPreviewOptions();
            }
        });

        // Sets each checkbox from its saved flag before any click can happen, so the toggle
        // handlers start from the stored value. Defaults: hide_checked true, brightness_checked
        // true, smart_mode false.
        if (sharedPreferences.getBoolean("hide_checked", true))
            checkBox2.setChecked(true);
        else checkBox2.setChecked(false);


        if (sharedPreferences.getBoolean("brightness_checked", true))
            checkBox4.setChecked(true);
        else checkBox4.setChecked(false);


        if (sharedPreferences.getBoolean("smart_mode", false))
            checkBox5.setChecked(true);
        else checkBox5.setChecked(false);

            // Clearing the cache needs no permission check here; it only touches the app's own
            // cache folders.
            clearCache = findViewById(R.id.clear_cache);
        clearCache.setText(Html.fromHtml(getString(R.string.clear_cache)));
        clearCache.setTypeface(typeface);
        clearCache.setTransformationMethod(null);
        clearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCache(SettingsActivity.this);
            }
        });

    }

    /**
     * The work runs inside the task handed to TaskRunner. The internal cache folder is removed
     * first, then the external one.
     */
    public void deleteCache(final Context context) {
        new TaskRunner().executeAsync(new BaseTask<Object>() {
            @Override
            public Object call() {


                try {
                    File dir = context.getCacheDir();
                    File dir2 = context.getExternalCacheDir();


                    // Because of &&, the external folder is only tried if the internal delete
                    // succeeded. The toast appears only when both return true; a null external
                    // cache dir returns false, so no toast is shown.
                    if (deleteDir(dir) && deleteDir(dir2)) {

                        // The toast is posted with runOnUiThread so it is shown on the main
                        // thread, whichever thread TaskRunner uses for call().
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.cache_cleared, Toast.LENGTH_SHORT).show();
                            }
                        });

                    }

                } catch (Exception e) {

                }
                // An exception in the block above ends up here with no message, and the task
                // yields null either way.
                return null;
            }
        });
    }

    /**
     * Deletes depth first, because File.delete fails on a folder that still has entries. For
     * example, with dir holding file a and folder b that holds c, the order is a, c, b, then dir.
     * The first failure stops the walk and returns false, leaving the rest in place. A null path,
     * or one that is neither a file nor a folder, returns false.
     */
    public boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Opens the picker in folder mode with one selection and new-folder creation allowed. It
     * starts at the saved folder, or at the default Pictures subfolder when none is saved.
     */
    private void locationChooser() {
        Intent i = new Intent(getApplicationContext(), FilePickerActivity.class);
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true);
        i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);

        String l = sharedPreferences.getString("download_location", null);
        File mediaStorageDir = null;
        if (l == null) {
            mediaStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getResources().getString(R.string.app_name));
        } else {
            mediaStorageDir = new File(l);
        }

        // Creates the start folder if it is missing so the picker can open there; the result of
        // mkdirs is not checked.
        mediaStorageDir.mkdirs();
        i.putExtra(FilePickerActivity.EXTRA_START_PATH, mediaStorageDir.getAbsolutePath());
        // The chosen folder comes back in onActivityResult under FILE_CODE.
        startActivityForResult(i, FILE_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case EXTERNAL_STORAGE_ACCESS_SETTINGS: {
                // An empty result array, as when the prompt is dismissed, counts as a denial and
                // shows the toast.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    locationChooser();

                } else {
                    Toast.makeText(getApplicationContext(), R.string.not_enough_permission, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * List positions 0, 1 and 2 (low, medium, high) are stored as-is under "preview", the same
     * numbers onCreate maps back to labels.
     */
    private void showPreview() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(SettingsActivity.this);
        builder.title(R.string.preview_quality);
        builder.titleColorRes(R.color.rippleColor);
        builder.itemsColorRes(R.color.dialogContentColor);
        builder.items(getString(R.string.low), getString(R.string.medium), getString(R.string.high));
        builder.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {

                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (position == 0) {
                    editor.putInt("preview", position);
                    preview.setText(Html.fromHtml(getString(R.string.preview_low)));
                } else if (position == 1) {
                    editor.putInt("preview", position);
                    preview.setText(Html.fromHtml(getString(R.string.preview_medium)));
                } else {
                    editor.putInt("preview", position);
                    preview.setText(Html.fromHtml(getString(R.string.preview_high)));
                }


                editor.apply();
            }
        });

        builder.show();
    }


    /**
     * Position 0 (fit screen) and 1 (full screen) are stored under "preview_options", matching the
     * check in onCreate, where only 0 means fit center.
     */
    private void ShowPreviewOptions() {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(SettingsActivity.this);
        builder.title(R.string.preview_option);
        builder.titleColorRes(R.color.rippleColor);
        builder.itemsColorRes(R.color.dialogContentColor);
        builder.items(getString(R.string.fit_screen), getString(R.string.full_screen));
        builder.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {

                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (position == 0) {
                    preview_options.setText(Html.fromHtml(getString(R.string.preview_option_fit_center)));
                    editor.putInt("preview_options", position);
                } else {
                    preview_options.setText(Html.fromHtml(getString(R.string.preview_option_full_screen)));
                    editor.putInt("preview_options", position);
                }


                editor.apply();
            }
        });


        builder.show();

    }


    /**
     * Same pattern as showPreview, but the position is stored under "thumbnail" and the thumbnail
     * label is rewritten.
     */
    private void showThumbnail() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(SettingsActivity.this);
        builder.title(R.string.thumbnail_quality);
        builder.titleColorRes(R.color.rippleColor);
        builder.itemsColorRes(R.color.dialogContentColor);
        builder.items(getString(R.string.low), getString(R.string.medium), getString(R.string.high));
        builder.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {

                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (position == 0) {
                    editor.putInt("thumbnail", position);
                    thumbnail.setText(Html.fromHtml(getString(R.string.thumbnail_low)));
                } else if (position == 1) {
                    editor.putInt("thumbnail", position);
                    thumbnail.setText(Html.fromHtml(getString(R.string.thumbnail_medium)));
                } else {
                    editor.putInt("thumbnail", position);
                    thumbnail.setText(Html.fromHtml(getString(R.string.thumbnail_high)));
                }

                editor.apply();
            }
        });

        builder.show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow goes through onBackPressed so it gets the same slide animation as the back
        // button. The method returns true for every item, so no item is passed on.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a confirmed pick from the folder picker is handled; a cancel or any other request
        // code changes nothing.
        if (requestCode == FILE_CODE && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The picker hands back a content Uri, so the folder it names is stored as a plain file
            // path. The location label in onCreate and the picker's start path read it back.
            editor.putString("download_location", Utils.getFileForUri(uri).getAbsolutePath());
            editor.apply();
            String toSetText = getString(R.string.location_chooser);
            // Because apply() has already updated the in-memory value, this read returns the path
            // just saved. The label is then rebuilt the same way as in onCreate.
            String dwnLocation = sharedPreferences.getString("download_location", null);
            File mediaStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getResources().getString(R.string.app_name));

            if (dwnLocation == null)
                toSetText = toSetText.replace("SET_LOCATION", mediaStorageDir.getAbsolutePath());
            else
                toSetText = toSetText.replace("SET_LOCATION", dwnLocation);


            location_chooser.setText(Html.fromHtml(toSetText));

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set right after finishing so the closing screen slides out to the right while the
        // previous one slides in from the left.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

}
