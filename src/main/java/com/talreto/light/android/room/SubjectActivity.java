/*
 * Shows and edits the subject of a joined room. onCreate resolves the room from the service's room
 * map using the account and jid extras, and finishes the activity if the room is unknown or not
 * joined. onClick switches between two modes: the view mode shows the subject and the edit button,
 * and the edit mode shows the editor, emoji button, OK and cancel. OK sends the new subject with
 * changeSubject and restores the old text if that fails. The emoji panel is built last in onCreate
 * and attached to the editor.
 */
package com.talreto.light.android.room;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talreto.light.R;
import com.talreto.light.android.emoji.EmojiEditText;
import com.talreto.light.android.emoji.EmojiKeyboard;
import com.talreto.light.android.emoji.EmojiTextView;
import com.talreto.light.android.emoji.listeners.CloseListener;
import com.talreto.light.android.emoji.listeners.EmojiSelectListener;
import com.talreto.light.android.emoji.listeners.KeyboardShownListener;
import com.talreto.light.android.emoji.listeners.PanelDismissListener;
import com.talreto.light.android.emoji.listeners.PanelShownListener;
import com.talreto.light.android.emoji.listeners.ViewClickListener;
import com.talreto.light.android.emoji.model.EmojiItem;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.chat.ThemeColors;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class SubjectActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
    

    /**
     * Display of the current subject, visible only in view mode.
     */
    EmojiTextView subjectView;
    /**
     * Editor for a new subject, visible only in edit mode.
     */
    EmojiEditText subjectEdit;
    Button okButton;
    private ViewGroup emojiContainer;
    private ImageView smileImage;
    Button editButton;
    Button cancelButton;
    String jid;
    String account;
    /**
     * Looked up in onCreate only when the service lists it for this account.
     */
    MultiUserChat room;
    /**
     * Holds the text last sent or loaded; after a failed change it is set back to the displayed
     * text.
     */
    String subject;
    /**
     * Built by initEmojiPopup at the end of onCreate; the cancel, OK and smile button handlers all
     * use it.
     */
    private EmojiKeyboard emojiPopup;



    /**
     * The panel is rooted at the same linear layout as the rest of the screen; its shown and
     * dismissed listeners swap the smile button's icon between keyboard and emoji.
     */
    private void initEmojiPopup(){
        EmojiKeyboard.Builder builder = EmojiKeyboard.Builder.forRoot(emojiContainer);
        builder.setViewClickListener(new ViewClickListener() {

            @Override
            public void onViewClicked(View view) {
            }
        });
        builder.setEmojiSelectListener(new EmojiSelectListener() {

            @Override
            public void onEmojiSelected(EmojiItem emojicon) {
            }
        });
        builder.setPanelShownListener(new PanelShownListener() {

            @Override
            public void onPanelShown() {
                // While the panel is open, the button shows a keyboard icon so the next tap
                // switches back to typing.
                smileImage.setImageResource(R.drawable.ic_keyboard_grey_500_36dp);
            }
        });
        builder.setKeyboardShownListener(new KeyboardShownListener() {

            @Override
            public void onKeyboardShown(int softKeyboardHeight) {
            }
        });
        builder.setPanelDismissListener(new PanelDismissListener() {

            @Override
            public void onPanelDismissed() {
                // Once the panel closes, the button shows the emoji icon again.
                smileImage.setImageResource(R.drawable.emoji_people);
            }
        });
        builder.setCloseListener(new CloseListener() {

            @Override
            public void onClose() {
                emojiPopup.dismiss();
            }
        });

        // Bound to subjectEdit, so picked emoji go into the editor.
        emojiPopup = builder.build(subjectEdit);
    }

    @Override
    public void onClick(View v) {
        // Editing always starts from the displayed text, not from the subject field.
        if (v == editButton) {
            subjectEdit.setText(subjectView.getText().toString());
            subjectView.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            smileImage.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            subjectEdit.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);
        } else if (v == cancelButton) {
            subjectView.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            subjectEdit.setText(subjectView.getText().toString());
            subjectEdit.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            smileImage.setVisibility(View.GONE);
            emojiPopup.dismiss();
        } else if (v == okButton) {
            // Read before the call so the displayed text can be updated whether or not the server
            // accepts it.
            subject = subjectEdit.getText().toString();
            try {
                room.changeSubject(subject);
            } catch (XMPPException e) {
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                // On failure the shown subject stays as it was, for example "Old" remains after an
                // attempt to set "New" throws.
                subject = subjectView.getText().toString();
            }
            subjectView.setText(subject);
            subjectView.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            subjectEdit.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
            smileImage.setVisibility(View.GONE);
            emojiPopup.dismiss();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean isdarktheme = ThemeColors.showAvatars;
        setTheme(R.style.AppThemeMelody);
        setContentView(R.layout.subject);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbariix);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.big_arrow_left_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final LinearLayout linearlayout = (LinearLayout) findViewById(R.id.linear);
        linearlayout.setBackgroundColor(ThemeColors.white);
        subjectEdit = (EmojiEditText) findViewById(R.id.subject_edit);
        subjectEdit.setVisibility(View.GONE);
        subjectView = (EmojiTextView) findViewById(R.id.subject_view);
        subjectView.setVisibility(View.VISIBLE);
        // The default size from resources is applied first; a FontSize preference that is not a
        // number throws and leaves that default.
        subjectView.setTextSize(Integer.parseInt(getResources().getString(R.string.DefaultFontSize)));
        subjectView.setTextColor(0xffed9b02);
        try {
            subjectView.setTextSize(Integer.parseInt(pref.getString("FontSize", this.getResources().getString(R.string.DefaultFontSize))));
        } catch (NumberFormatException e) {
        }
        okButton = (Button) findViewById(R.id.ok);
        okButton.setVisibility(View.GONE);
        okButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(this);
        editButton = (Button) findViewById(R.id.edit);
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(this);

        smileImage=(ImageView)findViewById(R.id.smileImage);
        // Uses the same layout as linearlayout above, which serves as the emoji panel's root.
        emojiContainer=(ViewGroup)findViewById(R.id.linear);
        smileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emojiPopup.toggle();
            }
        });
        smileImage.setVisibility(View.GONE);

        MelodyService service = MelodyService.getInstance();
        account = getIntent().getStringExtra("account");
        jid = getIntent().getStringExtra("jid");
        // Rooms are looked up in the service's map for this account, so the jid must match a key
        // exactly.
        if (service.getMucRooms(this.account).containsKey(jid)) {
            room = service.getMucRooms(this.account).get(jid);
            if (room.isJoined()) {
                subject = room.getSubject();
                // A room with no subject yet shows an empty string.
                if (subject == null) {
                    subject = "";
                }
                subjectEdit.setText(subject);
                subjectView.setText(subject);
            } else {
                // finish only schedules the close; onCreate still goes on to build the emoji
                // panel.
                finish();
            }
        } else {
            finish();
        }
        // Runs after the views exist, since the builder needs both emojiContainer and subjectEdit.
        initEmojiPopup();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Back in the toolbar is also handled by the navigation listener set in onCreate.
            case R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
