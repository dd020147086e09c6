/*
 * Implements the profile screen for the signed-in account. onCreate binds the views, fills a
 * five-entry status spinner and starts ProfileLoadTask, which loads the account's vCard on a
 * background thread. Its onPostExecute then fills the card fields, the avatar, the status text,
 * the private-message switch and the spinner position. Row taps in buyClick open dialogs that
 * change only the on-screen text, and a picked image goes through setAvatarFromBytes and
 * compressAvatar into avatarBytes. The R.id.statuszx menu item sends presence, stores status
 * preferences, copies the views into the loaded vCard on a new thread, saves it and finishes the
 * activity. The views, vCard and avatarBytes are shared across these steps, so saving a card
 * depends on the earlier load having set vCard.
 */
package com.talreto.light.android.MemberAdapter.profail;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.talreto.light.R;
import com.talreto.light.android.Chats.ChatEntry;
import com.talreto.light.android.Chats.ImageUtils;
import com.talreto.light.android.kmal.DataFormActivity;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.kmal.SpinnerItemAdapter;
import com.talreto.light.android.kmal.StatusItem;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.android.talk.MeloDyTalkApp;
import com.talreto.light.android.vrvbnm.img;
import com.talreto.light.chat.StoragePaths;
import com.talreto.light.ui.adapters.ChatSelectAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.VCard;

public class ProfailActivitynew extends AppCompatActivity {

    /**
     * Default preferences, read by ProfileLoadTask for the status text, the "nutmsgz" switch state
     * and the spinner position.
     */
    SharedPreferences prefs;
    /**
     * Static, so it holds the block preferences of whichever instance ran onCreate last.
     * showBlockedList removes "jid_"-prefixed keys from it.
     */
    public static SharedPreferences blockPrefs;
    private MelodyService service;
    Switch allowPmSwitch;
    private LinearLayout statusRow;
    private LinearLayout countryRow;
    private LinearLayout genderRow;
    private LinearLayout nameRow;
    private LinearLayout birthdayRow;
    private LinearLayout passwordRow;
    private LinearLayout blockedRow;
    private LinearLayout mailRow;
    Spinner statusSpinner;
    TextView usernameView;
    TextView nameView;
    /**
     * Replaced by doInBackground and read by the save thread, so it is touched from two threads.
     * It is null after a failed load.
     */
    private VCard vCard;
    TextView statusMessageView;
    TextView genderView;
    TextView mailView;
    /**
     * Static so that the static DatePickerFragment can write the chosen date into it. It points at
     * the view of the most recently created activity.
     */
    static TextView birthdayView;
    TextView countryView;
    img profilePicture;
    /**
     * Raw bytes of the avatar as loaded from the card or read from a picked image. They are used
     * only for decoding and display.
     */
    private byte[] imageBytes = null;
    /**
     * Compressed JPEG built by compressAvatar. Only these bytes are ever written to the card on
     * save.
     */
    private byte[] avatarBytes = null;
    SpinnerItemAdapter statusAdapter;
    /**
     * Static dialog created in onPreExecute and dismissed in onPostExecute of the load task.
     */
    private static ProgressDialog progressDialog;
    ImageView avatarButton;
    /**
     * Shown when the birthday row is tapped. Its onDateSet writes into the static birthdayView.
     */
    DialogFragment datePickerDialog = new DatePickerFragment();

    /**
     * Stores the switch's new checked state under "nutmsgz", the same key the load task reads from
     * prefs to set the switch.
     */
    View.OnClickListener allowPmListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == allowPmSwitch) {
                if (!allowPmSwitch.isChecked()) {
                    service.putPreference("nutmsgz", false);
                } else {
                    service.putPreference("nutmsgz", true);
                }
            }
        }
    };

    /**
     * Decodes picked image bytes, fits them to the screen, shows them, caches the raw bytes and
     * builds avatarBytes. Unlike showScaledAvatar, it calls compressAvatar even when decoding
     * fails, which then sets avatarBytes to null.
     */
    private void setAvatarFromBytes(byte[] avatarBytes) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills only options.outWidth and outHeight and returns no bitmap, so the
        // full image is not held in memory just to measure it.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length,
                options);

        // The sample size comes from ImageUtils.calculateInSampleSize using the measured bounds
        // and the screen size. The second decode then reads the image at that reduced size.
        options.inSampleSize = ImageUtils.calculateInSampleSize(options, screenWidth, screenHeight);
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeByteArray(avatarBytes, 0,
                avatarBytes.length, options);
        // decodeByteArray returns null for bytes it cannot decode, in which case nothing is shown
        // or cached.
        if (bitmap != null) {
            int size = bitmap.getWidth();
            // Images wider than the screen shrink to screenWidth wide, keeping their
            // shape. Narrower ones are enlarged by display density, e.g. 200x300 at density
            // 2.0 becomes 400x600.
            if (size > screenWidth) {
                // Multiplying before dividing keeps integer precision. For example, a 1440x960
                // bitmap on a 1080-wide screen gives 960*1080/1440 = 720, so the result is
                // 1080x720.
                bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth,
                        bitmap.getHeight() * screenWidth / size, true);
            } else {
                bitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        (int) (bitmap.getWidth() * getResources()
                                .getDisplayMetrics().density),
                        (int) (bitmap.getHeight() * getResources()
                                .getDisplayMetrics().density), true);
            }

            try {
                // A NullPointerException here, for example when the picture view was not found, is
                // printed and the cache write still runs.
                profilePicture.setImageBitmap(bitmap);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                // The cache directory is created if it is missing, and the open below runs whether
                // or not mkdirs succeeds.
                new File(StoragePaths.imageCacheDir).mkdirs();

                // The file is named by the current JID and overwritten on every call. It holds the
                // original bytes, not the scaled bitmap, and any write failure is silently
                // dropped.
                FileOutputStream fos = new FileOutputStream(
                        StoragePaths.imageCacheDir + "/"
                                + MelodyService.currentJid);
                fos.write(avatarBytes);
                fos.close();
            } catch (Exception err) {
            }
        }

        compressAvatar(bitmap);
    }

    /**
     * Shows the avatar bytes loaded from the card through the same two-pass decode and screen fit
     * as setAvatarFromBytes. If decoding fails, it leaves the view and avatarBytes as they were.
     */
    private void showScaledAvatar(byte[] avatarBytes) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length,
                options);

        options.inSampleSize = ImageUtils.calculateInSampleSize(
                options, screenWidth, screenHeight);
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeByteArray(avatarBytes, 0,
                avatarBytes.length, options);
        if (bitmap != null) {
            int size = bitmap.getWidth();
            if (size > screenWidth) {
                bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth,
                        bitmap.getHeight() * screenWidth / size, true);
            } else {
                bitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        (int) (bitmap.getWidth() * getResources()
                                .getDisplayMetrics().density),
                        (int) (bitmap.getHeight() * getResources()
                                .getDisplayMetrics().density), true);
            }


            // Unlike setAvatarFromBytes, this call is not guarded, so a missing picture view
            // throws out of onPostExecute.
            profilePicture.setImageBitmap(bitmap);
            try {
                new File(StoragePaths.imageCacheDir).mkdirs();

                FileOutputStream fos = new FileOutputStream(
                        StoragePaths.imageCacheDir + "/"
                                + MelodyService.currentJid);
                fos.write(avatarBytes);
                fos.close();
            } catch (Exception err) {
            }

            // Because this runs after every successful load, avatarBytes holds a re-encoded
            // 170-pixel crop of the loaded avatar. A later save writes that crop to the card even
            // when no new image was picked.
            compressAvatar(bitmap);
        }
    }

    /**
     * Loads the current account's vCard off the main thread, then fills the views on it. A failed
     * load leaves vCard null, so onPostExecute fills no card fields and a save sends no card.
     */
    private class ProfileLoadTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {

            // A fresh card replaces any previous one before loading, so fields from an earlier
            // load never carry over.
            vCard = new VCard();
            try {
                // Uses the service's connection for the current JID, and any exception, including
                // a missing connection, ends in the catch below.
                vCard.load(service.getConnection(MelodyService.currentJid),
                        MelodyService.currentJid);
            } catch (Exception e) {
                vCard = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The preference-backed views are filled whether or not the card loaded.
            statusMessageView.setText(prefs.getString("currentStatus", ""));
            if (prefs.getBoolean("nutmsgz", false)) {
                allowPmSwitch.setChecked(true);
            } else {
                allowPmSwitch.setChecked(false);
            }
            // "currentSelection" is written by the save branch of onOptionsItemSelected. The
            // default 0 selects the first spinner entry.
            int statusSelection = prefs.getInt("currentSelection", 0);

            statusSpinner.setSelection(statusSelection);

            if (vCard != null) {
                nameView.setText(vCard.getNickName());
                // The birthday shows whatever text the card holds. Dates picked on this screen are
                // stored as day:month:year.
                birthdayView.setText(vCard.getField("BDAY"));
                // The gender view shows the card's organization field, and save writes the gender
                // text back to that same field.
                genderView.setText(vCard.getOrganization());
                mailView.setText(vCard.getEmailHome());
                countryView.setText(vCard.getAddressFieldHome("CTRY"));
                // This is null when the card has no avatar, and the picture view then keeps its
                // layout default.
                imageBytes = vCard.getAvatar();
                if (imageBytes != null) {
                    showScaledAvatar(imageBytes);
                }

            }
            // Dismissed on both the loaded and the failed path, since vCard being null skips only
            // the card block.
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is stored in the static field so onPostExecute can dismiss it.
            progressDialog = new ProgressDialog(ProfailActivitynew.this, R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.Loading));
            progressDialog.show();
        }
    }

    /**
     * Maps a spinner position to the presence mode string. The result is passed to
     * setPresenceForAll and stored under "currentMode" and "lastStatus" plus the mode. The spinner
     * holds five entries, so it supplies positions 0 to 4. Any value not matched below, such as -1
     * when nothing is selected, returns null.
     */
    private static String statusToMode(int status) {
        String mode = null;
        switch (status) {
            case 0:
                mode = "available";
                break;
            case 1:
                mode = "away";
                break;
            case 2:
                mode = "xa";
                break;
            case 3:
                mode = "dnd";
                break;
            case 4:
                mode = "chat";
                break;
            case 5:
                mode = "unavailable";
                break;
            default:

        }
        return mode;
    }

    /**
     * Turns the decoded picture into the upload copy in avatarBytes. It scales the shorter side
     * to 170, crops the centre square, and encodes as JPEG at quality 90. ratio is the
     * longer side over the shorter, e.g. 300x200 gives 1.5 and 500x200 gives 2.5.
     */
    public void compressAvatar(Bitmap bitmap) {
        if (bitmap != null) {
            int srcWidth = bitmap.getWidth();
            int srcHeight = bitmap.getHeight();
            int smallerDimension = Math.min(srcWidth, srcHeight);
            final int MAX_AVATAR_SIZE = 170;
            // ratio is used only to detect a square source, for which it is exactly 1.0.
            double ratio = Math.max(srcWidth, srcHeight) / (double) smallerDimension;
            int destWidth = 0;
            int destHeight = 0;
            // Both sides keep their proportion with the shorter one at 170: 300x200 gives 255x170
            // and 200x500 gives 170x425.
            destWidth = (int) Math.ceil(MAX_AVATAR_SIZE * srcWidth / (double) smallerDimension);
            destHeight = (int) Math.ceil(MAX_AVATAR_SIZE * srcHeight / (double) smallerDimension);
            // With filter set to false, the scaled copy skips bilinear filtering.
            bitmap = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight,
                    false);

            // no crop when the picture is already square
            if (bitmap != null && ratio != 1.0d) {
                // Crop a MAX_AVATAR_SIZE x MAX_AVATAR_SIZE portion of the scaled picture
                int scaledWidth = bitmap.getWidth();
                // Because the shorter side is exactly 170 after scaling, the width and height
                // below both come out as 170.
                int scaledHeight = bitmap.getHeight();
                // Worked case: the 255x170 bitmap gives x = 42 and y = 0, and the centred 170x170
                // crop starts there.
                int x = MAX_AVATAR_SIZE < scaledWidth ? (int) (scaledWidth - MAX_AVATAR_SIZE)
                        / 2 : 0;
                // For the 170x425 case, x = 0 and y = (425 - 170) / 2 = 127.
                int y = MAX_AVATAR_SIZE < scaledHeight ? (int) (scaledHeight - MAX_AVATAR_SIZE)
                        / 2 : 0;
                int width = MAX_AVATAR_SIZE < scaledWidth ? MAX_AVATAR_SIZE
                        : scaledWidth;
                int height = MAX_AVATAR_SIZE < scaledHeight ? MAX_AVATAR_SIZE
                        : scaledHeight;
                bitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
            }
        }

        // A null bitmap or a failed compress leaves jpegBytes null, so avatarBytes becomes null and
        // the save then skips setAvatar.
        ByteArrayOutputStream bos = null;
        byte[] jpegBytes = null;
        if (bitmap != null) {
            bos = new ByteArrayOutputStream();
            // compress returns false when encoding fails, in which case jpegBytes stays null.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos)) {
                jpegBytes = bos.toByteArray();
            }
            try {
                bos.close();
            } catch (Throwable t) {
                // Ignore
            }
        }

        // This overwrites any earlier avatarBytes, including the crop made from the loaded avatar.
        avatarBytes = jpegBytes;
    }

    /**
     * Handles taps on the profile rows and the avatar button by comparing the tapped view with the
     * stored fields. The edit dialogs change only the text views, and nothing is sent until the
     * statuszx menu item is chosen.
     */
    public void buyClick(View c) {
        if (c == statusRow) {
            AlertDialog.Builder alertDialogBuilder =
                    new AlertDialog.Builder(this);

            final View formElementsView = getLayoutInflater().inflate(R.layout.custom_dialog, null);

            alertDialogBuilder.setView(formElementsView);

            final EditText editText =
                    (EditText) formElementsView.findViewById(R.id.edit1);

            alertDialogBuilder.setTitle(R.string.Status_text);

            alertDialogBuilder.setPositiveButton(getString(R.string.ok_a),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The text is taken as typed. Save skips any field whose text has one
                            // character or fewer, so such text never reaches the card.
                            statusMessageView.setText(editText.getText().toString());
                        }

                    });
            // The negative button only closes the dialog, leaving the view unchanged.
            alertDialogBuilder.setNegativeButton(getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialogBuilder.create().show();
        }
        if (c == nameRow) {
            AlertDialog.Builder alertDialogBuilder =
                    new AlertDialog.Builder(this);

            final View formElementsView = getLayoutInflater().inflate(R.layout.custom_dialog, null);

            alertDialogBuilder.setView(formElementsView);

            final EditText editText =
                    (EditText) formElementsView.findViewById(R.id.edit1);

            alertDialogBuilder.setTitle(R.string.name);

            alertDialogBuilder.setPositiveButton(getString(R.string.ok_a),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            nameView.setText(editText.getText().toString());
                        }

                    });
            alertDialogBuilder.setNegativeButton(getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialogBuilder.create().show();
        }
        if (c == birthdayRow) {
            // Opens the date picker, whose onDateSet writes the chosen date into birthdayView.
            datePickerDialog.show(getFragmentManager(), "Theme 3");
        }
        if (c == genderRow) {
            final AlertDialog.Builder alertDialogBuilder =
                    new AlertDialog.Builder(this);
            final AlertDialog alertDialog;

            View view = getLayoutInflater().inflate(R.layout.changecolor,
                    (ViewGroup) this.findViewById(R.id.bookmarks_dialog_linear));
            alertDialogBuilder.setView(view);
            final RadioButton maleButton = (RadioButton) view
                    .findViewById(R.id.z1);
            final RadioButton femaleButton = (RadioButton) view
                    .findViewById(R.id.z2);

            // The dialog is built before the radio listeners are attached so they can capture and
            // dismiss it. It has no buttons and closes on a pick.
            alertDialog = alertDialogBuilder.create();

            maleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Stores the localized label, which save writes into the card's organization
                    // field.
                    genderView.setText(R.string.Male);
                    alertDialog.dismiss();

                }
            });

            femaleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    genderView.setText(R.string.female);
                    alertDialog.dismiss();

                }
            });
            alertDialog.show();
        }
        if (c == countryRow) {
            AlertDialog.Builder alertDialogBuilder =
                    new AlertDialog.Builder(this);

            final View formElementsView = getLayoutInflater().inflate(R.layout.custom_dialog, null);

            alertDialogBuilder.setView(formElementsView);

            final EditText editText =
                    (EditText) formElementsView.findViewById(R.id.edit1);

            alertDialogBuilder.setTitle(R.string.Country);

            alertDialogBuilder.setPositiveButton(getString(R.string.ok_a),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            countryView.setText(editText.getText().toString());
                        }

                    });
            alertDialogBuilder.setNegativeButton(getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialogBuilder.create().show();

        }
        // onCreate hides this row with View.GONE, so this branch runs only if the row is made
        // visible again. The "name" extra is passed as an int resource id.
        if (c == passwordRow) {
            Intent intent = new Intent(this, DataFormActivity.class);
            intent.putExtra("account", MelodyService.currentJid);
            intent.putExtra("comndx", true);
            intent.putExtra("jid", "chat.example");
            intent.putExtra("name", R.string.change_Password);
            intent.putExtra("node", "http://jabber.org/protocol/admin#repassword");
            startActivity(intent);
        }
        // Request code 65 is the one onActivityResult checks for before reading the picked image.
        if (c == avatarButton) {
            Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
            imageIntent.setType("image/*");
            startActivityForResult(Intent.createChooser(imageIntent, null),
                    65);
        }
        // Opens the dialog that removes selected entries from the block preferences and the chat
        // controller.
        if (c == blockedRow) {
            showBlockedList();
        }
        if (c == mailRow) {
            AlertDialog.Builder alertDialogBuilder =
                    new AlertDialog.Builder(this);

            final View formElementsView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
            alertDialogBuilder.setView(formElementsView);

            final EditText editText =
                    (EditText) formElementsView.findViewById(R.id.edit1);

            alertDialogBuilder.setTitle(R.string.email_text);

            alertDialogBuilder.setPositiveButton(getString(R.string.ok_a),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mailView.setText(editText.getText().toString());
                        }

                    });
            alertDialogBuilder.setNegativeButton(getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialogBuilder.create().show();

        }
    }

    /**
     * Lists chats through ChatSelectAdapter and, on the positive button, removes every selected
     * entry from blockPrefs and the chat controller. Selection is read from each entry's
     * isSelected(), which this method never sets.
     */
    public void showBlockedList() {
        final ChatSelectAdapter chatSelectAdapter = new ChatSelectAdapter(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.list_blocke);
        builder.setSingleChoiceItems(chatSelectAdapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setAdapter(chatSelectAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.setPositiveButton(getString(R.string.Removeselected), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Walking from the end keeps the unvisited lower indices in place if removal
                // shortens ordered.
                for (int i = AppRegistry.chatController.ordered.size() - 1; i >= 0; i--) {
                    if (AppRegistry.chatController.ordered.get(i).isSelected()) {
                        // The loop variable is not used, so every pass removes the same "jid_"
                        // key. When blockPrefs is empty, the body never runs and no key is
                        // removed.
                        for (String jids : blockPrefs.getAll().keySet()) {
                            SharedPreferences.Editor editor = blockPrefs.edit();
                            editor.remove("jid_" + AppRegistry.chatController.ordered.get(i).key);
                            editor.apply();
                        }
                        // The entry is looked up again by key before being removed from the
                        // controller.
                        ChatEntry chat = AppRegistry.chatController.getByKey(
                                AppRegistry.chatController.ordered.get(i).key);
                        AppRegistry.chatController.remove(chat);
                    }
                }
            }
        });
        builder.create().show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked, so any return with data and a URI is processed.
        if (requestCode == 65 && data != null) {
            if (data.getData() != null) {
                Uri uri = data.getData();
                // The file path from the URI goes to ImageUtils.compressImage before the bytes are
                // read from the URI itself.
                String imagepath = ImageUtils.getPathFromUri(this, uri);
                ImageUtils.compressImage(imagepath, this);
                try {

                    // A provider that cannot open the URI throws FileNotFoundException, which is
                    // an IOException caught below, and the avatar stays unchanged.
                    FileInputStream iStream = getContentResolver()
                            .openAssetFileDescriptor(uri, "r")
                            .createInputStream();

                    // Read to the end: available() and a single read give only what is ready
                    // now, less than the picture for a pipe or network-backed provider. An empty
                    // stream leaves imageBytes empty and the displayed avatar unchanged.
                    ByteArrayOutputStream picked = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = iStream.read(buffer)) != -1) {
                        picked.write(buffer, 0, count);
                    }
                    imageBytes = picked.toByteArray();

                    if (imageBytes.length > 0) {
                        setAvatarFromBytes(imageBytes);
                    }
                    // Closed only when reading completes. An IOException skips straight to the
                    // catch.
                    iStream.close();
                } catch (IOException err) {
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Block entries live in their own private preferences file, separate from the default
        // prefs.
        blockPrefs = getSharedPreferences("com.MeloDyTalk.block", Context.MODE_PRIVATE);
        service = MelodyService.getInstance();

        setContentView(R.layout.activity_my_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setTitle(MeloDyTalkApp.getStringRes(R.string.Edit_profile));

        profilePicture = (img) findViewById(R.id.profile_picture_view);
        avatarButton = (ImageView) findViewById(R.id.avatar_change_button);
        usernameView = (TextView) findViewById(R.id.profile_settings_username);
        nameView = (TextView) findViewById(R.id.profile_settings_name_value);
        countryView = (TextView) findViewById(R.id.profile_settings_country_value);
        birthdayView = (TextView) findViewById(R.id.profile_settings_birthday_value);
        statusMessageView = (TextView) findViewById(R.id.profile_settings_status_message_value);
        genderView = (TextView) findViewById(R.id.profile_settings_gender_value);
        mailView = (TextView) findViewById(R.id.profile_settings_mail_value);
        allowPmSwitch = (Switch) findViewById(R.id.profile_settings_allow_pm_switch);
        statusRow = (LinearLayout) findViewById(R.id.profile_settings_status_row);
        countryRow = (LinearLayout) findViewById(R.id.profile_settings_country_row);
        blockedRow = (LinearLayout) findViewById(R.id.profile_settings_showblockedd);
        mailRow = (LinearLayout) findViewById(R.id.profile_settings_mail);
        passwordRow = (LinearLayout) findViewById(R.id.profile_settings_password_row);
        // The password row starts hidden, so its branch in buyClick needs the row shown again to
        // run.
        passwordRow.setVisibility(View.GONE);
        genderRow = (LinearLayout) findViewById(R.id.profile_settings_gender_row);
        LinearLayout allowBackgroundRow = (LinearLayout) findViewById(R.id.profile_settings_allow_background);
        nameRow = (LinearLayout) findViewById(R.id.profile_settings_name_row);
        birthdayRow = (LinearLayout) findViewById(R.id.profile_settings_birthday_row);
        statusSpinner = (Spinner) findViewById(R.id.statuss);

        statusSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {

                        // The returned string is discarded. The spinner position matters only when
                        // the statuszx menu item reads it.
                        statusStringRes(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
        allowPmSwitch.setOnClickListener(allowPmListener);
        // The username is the part before '@'. A JID without '@' is shown whole, since split then
        // returns a single element.
        String[] jidParts = MelodyService.currentJid.split("\\@");
        usernameView.setText(jidParts[0]);
        // The order here must match statusToMode: positions 0 to 4 map to available, away, xa, dnd
        // and chat.
        final ArrayList<StatusItem> statusItems = new ArrayList<StatusItem>();
        statusItems.add(new StatusItem(getString(R.string.online), android.R.drawable.presence_online));
        statusItems.add(new StatusItem(getString(R.string.away), android.R.drawable.presence_away));
        statusItems.add(new StatusItem(getString(R.string.not_available), R.drawable.ic_status_xa_18dp));
        statusItems.add(new StatusItem(getString(R.string.do_not_disturb), android.R.drawable.presence_busy));
        statusItems.add(new StatusItem(getString(R.string.Available), R.drawable.ic_status_chat_18dp));

        statusAdapter = new SpinnerItemAdapter(getApplicationContext(), statusItems);
        statusSpinner.setDrawingCacheBackgroundColor(Color.WHITE);
        statusSpinner.setAdapter(statusAdapter);


        // The load starts last so the views and the adapter exist before onPostExecute sets their
        // contents and the spinner selection.
        new ProfileLoadTask().execute(new String[]{});
    }

    /**
     * Returns the resource id number as decimal text, not the localized string. Positions outside
     * 0 to 5 give null.
     */
    private static String statusStringRes(int status) {
        String result = null;
        switch (status) {
            case 0:
                result = String.valueOf(R.string.online);
                break;
            case 1:
                result = String.valueOf(R.string.away);
                break;
            case 2:
                result = String.valueOf(R.string.not_available);
                break;
            case 3:
                result = String.valueOf(R.string.do_not_disturb);
                break;
            case 4:
                result = String.valueOf(R.string.Available);
                break;
            case 5:
                result = String.valueOf(R.string.ofline);
                break;
            default:
                result = null;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.backz, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Home only breaks out of the switch, so the activity finishes without saving.
            case R.id.home:
                break;
            case R.id.statuszx:
                String statusMsg = statusMessageView.getText().toString();
                int currentSelection = statusSpinner.getSelectedItemPosition();
                // mode may be null when no spinner entry is selected, and it is then stored and
                // sent as null.
                String mode = statusToMode(currentSelection);
                service.setPresenceForAll(
                        MelodyService.currentJid, statusMsg, mode, 0);
                service.putPreference("currentSelection", currentSelection);
                service.putPreference("currentMode", mode);
                service.putPreference("currentStatus", statusMsg);
                // The key combines the prefix with the mode, for example "lastStatusaway" for
                // position 1.
                service.putPreference("lastStatus" + mode, statusMsg);
                // The card is saved on a separate thread so the network call stays off the main
                // thread. finish() runs right away without waiting, so this thread reads the views
                // of a finishing activity.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            try {
                                // Text of one character or fewer is not written, so the value from
                                // the load stays in the card.
                                if (nameView.getText().length() > 1) {
                                    vCard.setNickName(nameView.getText().toString());
                                }
                                if (birthdayView.getText().length() > 1) {
                                    vCard.setField("BDAY", birthdayView.getText().toString());
                                }
                                if (genderView.getText().length() > 1) {
                                    vCard.setOrganization(genderView.getText().toString());
                                }
                                if (mailView.getText().length() > 1) {
                                    vCard.setEmailHome(mailView.getText().toString());
                                }
                                if (countryView.getText().length() > 1) {
                                    vCard.setAddressFieldHome("CTRY", countryView.getText().toString());
                                }
                                // avatarBytes is set either by a picked image or by the crop of
                                // the loaded avatar.
                                if (avatarBytes != null) {
                                    vCard.setAvatar(avatarBytes);
                                }
                                // The vCard object filled by the load is sent back as a SET.
                                // Fields not edited on this screen go out as they were loaded.
                                // After a failed load vCard is null: the first call on it throws
                                // the NullPointerException caught below, and no card is sent.
                                vCard.setType(IQ.Type.SET);
                                vCard.save(service.getConnection(MelodyService.currentJid));
                            } catch (XMPPException e) {
                                e.printStackTrace();
                            } catch (NullPointerException x) {
                                x.printStackTrace();
                            }

                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                break;
            default:
                // Unhandled items return false and leave the activity open.
                return false;

        }
        // Reached only by home and statuszx. It closes the screen while the save thread may still
        // be running.
        finish();
        return true;
    }

    /**
     * Static nested fragment that shows a date picker and writes the chosen date through the
     * static birthdayView.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The picker opens on today's date, not on the birthday already shown.
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT, this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Calendar months start at 0, hence the +1, and nothing is zero-padded. For example, 5
            // March 2001 gives "5:3:2001", which save writes to BDAY.
            birthdayView.setText(day + ":" + (month + 1) + ":" + year);
        }
    }

}
