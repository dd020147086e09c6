/*
 * Robolectric tests that need a logged-in MelodyService started through XmppTestSupport, plus one
 * settings test without it. SDiscovery fills its list with the server's items. DataFormActivity
 * loads an admin command form, sends the entered value and shows the reply in the same field
 * container. Preferences stores the chosen FontSize, and FormOptionAdapter sizes its drop-down
 * rows from it. Server replies arrive on other threads, so these tests poll with waitFor instead
 * of idling once. The started service is kept in melody so tearDown can stop it.
 */
package com.talreto.light.android.kmal;

import static com.talreto.light.testutil.XmppTestSupport.startService;
import static com.talreto.light.testutil.XmppTestSupport.stopService;
import static com.talreto.light.testutil.XmppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talreto.light.R;
import com.talreto.light.chat.ProfileInfo;
import com.talreto.light.ui.adapters.FormOptionAdapter;

import org.jivesoftware.smackx.FormField;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Service discovery, an ad-hoc command form, the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /**
     * Only the tests that connect set this; it stays null in the settings test, which is why
     * tearDown checks it.
     */
    private MelodyService melody;

    @After
    public void tearDown() throws Exception {
        if (melody != null) stopService(melody);
    }

    private static boolean lists(ListAdapter adapter, String name) {
        // A null adapter (the list not filled yet) counts as not listed, so this can be polled
        // safely from waitFor; each item is taken as a ProfileInfo.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (name.equals(((ProfileInfo) adapter.getItem(i)).getNickname())) return true;
        }
        return false;
    }

    @Test
    public void theDiscoveryBrowserListsTheServersItems() throws Exception {
        melody = startService("s12a");
        SDiscovery browser = Robolectric.buildActivity(SDiscovery.class).setup().get();
        ListView list = (ListView) browser.findViewById(R.id.screens_discovery_list);
        // Waits for one item first, then expects a second to be present in the same fill; the
        // browser's selection starts at the server domain.
        waitFor(() -> lists(list.getAdapter(), "vjud.chat.example"));
        assertTrue(lists(list.getAdapter(), "conference.chat.example"));
        assertEquals("chat.example", browser.selection);
        // Builds row 0 fresh from the adapter to check that it puts that item's nickname into the
        // row's name view.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(((ProfileInfo) list.getAdapter().getItem(0)).getNickname(), ((TextView) row.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void anAdminCommandFormShowsItsFieldsAndSubmitsThem() throws Exception {
        melody = startService("admin");
        Intent in = new Intent(RuntimeEnvironment.getApplication(), DataFormActivity.class);
        in.putExtra("account", MelodyService.currentJid);
        in.putExtra("comndx", true);
        in.putExtra("jid", "chat.example");
        // The title comes from this extra, a string resource id, as the assertion after setup
        // checks.
        in.putExtra("name", R.string.screens_search_title);
        in.putExtra("node", "http://jabber.org/protocol/admin#get-user-lastlogin");
        DataFormActivity form = Robolectric.buildActivity(DataFormActivity.class, in).setup().get();
        assertEquals(form.getString(R.string.screens_search_title), form.getTitle().toString());
        LinearLayout fields = (LinearLayout) form.findViewById(R.id.screens_form_fields);
        View submit = form.findViewById(R.id.screens_form_submit);
        // The submit button only becomes visible once the server's form has been turned into
        // fields, so its visibility marks the fields as ready.
        waitFor(() -> submit.getVisibility() == View.VISIBLE);
        // Fields are laid out as a label followed by its input: child 0 is the first field's label
        // and child 1 its edit box.
        assertEquals("Jabber ID", ((TextView) fields.getChildAt(0)).getText().toString());

        ((EditText) fields.getChildAt(1)).setText("s12b@chat.example");
        submit.performClick();
        // Hiding submit marks the reply as shown. The reply reuses the container, so child 1 now
        // holds the sent jid and child 2 the label of a new field.
        waitFor(() -> submit.getVisibility() == View.GONE);
        assertEquals("s12b@chat.example", ((TextView) fields.getChildAt(1)).getText().toString());
        assertEquals("Last login", ((TextView) fields.getChildAt(2)).getText().toString());
    }

    @Test
    public void theFontSizeChosenInTheSettingsSizesTheFormOptions() {
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        ListView rows = settings.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if ("FontSize".equals(((android.preference.Preference) rows.getAdapter().getItem(i)).getKey())) {
                // Clicks only the row whose key is FontSize, which opens its list of choices as an
                // alert dialog.
                rows.performItemClick(null, i, i);
            }
        }
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        // Item 5 of the size list is the entry that stores "24", as the assertion below confirms.
        shadowOf(sizes).clickOnItem(5);
        sizes.dismiss(); // the item click dismisses through the decor view, which is not attached here
        // Runs the click's posted work so the value is written before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("24", PreferenceManager.getDefaultSharedPreferences(settings).getString("FontSize", null));

        FormField.Option option = new FormField.Option("24", "x");
        FormOptionAdapter adapter = new FormOptionAdapter(settings, Arrays.asList(option).iterator());
        TextView row = (TextView) adapter.getDropDownView(0, null, rows);
        // The row is expected to use the stored 24 as sp, which applyDimension converts to pixels
        // with the display density; 0.01 allows for float rounding.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, settings.getResources().getDisplayMetrics()),
                row.getTextSize(), 0.01f);
    }
}
