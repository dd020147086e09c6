/*
 * Shows a dialog where the user types a room name. The positive button validates the name, closes
 * the dialog, and registers the room in AppRegistry.roomManager and, if it is absent, as a
 * room-type contact in AppRegistry.contactRoster. It then dispatches an event carrying the room's
 * full address. The address is the trimmed name plus a fixed conference suffix, and that one
 * string serves as room key, contact id and event payload. A name that already has a room entry
 * only produces a toast.
 */
package com.talreto.light.android.kmal;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talreto.light.R;
import com.talreto.light.android.talk.AppRegistry;
import com.talreto.light.roster.Contact;

public class RoomDialogs {
    static {
        // Loading the class calls MelodyService.getInstance() once, so that singleton exists
        // before any dialog here is built.
        MelodyService.getInstance();
    }

    public static void showAddRoomDialog(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater li = activity.getLayoutInflater();
        View dialog = li.inflate(R.layout.add_room_dialog, (ViewGroup) activity.findViewById(R.id.bookmarks_dialog_linear));

        final EditText roomName = (EditText) dialog.findViewById(R.id.room_name);

        // Names are capped at 100 characters while typing; the cap counts raw input, before
        // trimming.
        roomName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        roomName.setLineSpacing(2.0f, 1f);

        builder.setView(dialog);
        final Button positive = (Button) dialog.findViewById(R.id.positive_button);
        final Button close = (Button) dialog.findViewById(R.id.close_button);

        final AlertDialog d = builder.create();
        // The window animation is set on the created dialog before show(), so it applies when the
        // dialog first appears.
        d.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        positive.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Whitespace-only input trims to length 0 and is
                                            // rejected with an inline error; the return keeps the
                                            // dialog open so the user can correct it.
                                            if (roomName.getText().toString().trim().length() < 1) {
                                                roomName.setError("رجاء اضف اسم الغرفة");
                                                roomName.setHintTextColor(Color.parseColor("#110F10"));
                                                return;
                                            }
                                            // An '@' is rejected because the suffix is appended
                                            // after the name; for example 'a@b' would give a key
                                            // with two '@' signs.
                                            if (roomName.getText().toString().contains("@")) {
                                                roomName.setError("اسم غرفة خاطئ");
                                                roomName.setHintTextColor(Color.parseColor("#110F10"));
                                                return;
                                            }
                                            // The dialog closes before the room is saved, so the
                                            // duplicate case below can only report through a
                                            // toast, not an inline error.
                                            d.cancel();


                                            String name = roomName.getText().toString().trim();
                                            // Always true here, since the first check already
                                            // rejected empty trimmed names.
                                            if (name.length() > 0) {
                                                // A room entry is created only when none exists
                                                // under this key; its title is the bare name while
                                                // its key is the full address.
                                                if (AppRegistry.roomManager.getEntry(name + "@conference.chat.example") == null) {
                                                    com.talreto.light.android.room.Entry roomEntry = new com.talreto.light.android.room.Entry();
                                                    roomEntry.key = name + "@conference.chat.example";
                                                    roomEntry.title = name ;
                                                    AppRegistry.roomManager.addEntry(roomEntry);


                                                    // The roster is checked separately, so an existing
                                                    // contact with this address is kept rather than
                                                    // duplicated; a new one shows the full address as
                                                    // its display name.
                                                    if (AppRegistry.contactRoster.getContact(name + "@conference.chat.example") == null) {
                                                        Contact c = new Contact();
                                                        c.jid = name + "@conference.chat.example";
                                                        c.type = Contact.ContactType.room;
                                                        c.displayName = name + "@conference.chat.example";
                                                        AppRegistry.contactRoster.addContact(c);

                                                    }
                                                    Bundle p = new Bundle();
                                                    p.putString("jid", name + "@conference.chat.example");

                                                    // Listeners receive the full address under the key
                                                    // 'jid'; this event goes out only after a new room
                                                    // entry was added.
                                                    AppRegistry.listenerRegistry.dispatch(924, "CONTACT_REMOVED", p, null);
                                                } else {
                                                    Toast.makeText(activity, "هذه الغرفة موجودة مسبقا", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    }
        );
        close.

                setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View view) {
                                           // Close only cancels the dialog; nothing is saved.
                                           d.cancel();
                                       }
                                   }

                );


        d.

                show();

    }
}
