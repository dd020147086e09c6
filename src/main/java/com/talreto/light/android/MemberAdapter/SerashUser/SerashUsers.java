/*
 * Searches the server's user directory for the typed user name on a worker thread and lists each
 * match, and tapping a row opens that user's profile page. The search fetches the directory's
 * search form, answers its "user" field, and reads the "jid" and "nick" of each result row into
 * two parallel lists. Both lists are handed to the main thread together, so a row's position
 * always indexes its jid. An error, or an empty result, is reported as a toast.
 */
package com.talreto.light.android.MemberAdapter.SerashUser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.talreto.light.R;
import com.talreto.light.android.MemberAdapter.profail.PageProfailShow;
import com.talreto.light.android.kmal.MelodyService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;

/**
 * Finds registered users by user name through the server's user directory (jabber:iq:search on
 * vjud.<domain>); a found user opens in PageProfailShow.
 */
public class SerashUsers extends AppCompatActivity {

    /**
     * Jids of the listed rows, in the same order as the adapter's rows; only the main thread
     * refills it, together with the adapter.
     */
    private final List<String> jids = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private EditText searchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_search);
        setTitle(R.string.screens_search_title);
        searchText = (EditText) findViewById(R.id.screens_search_text);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.screens_search_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SerashUsers.this, PageProfailShow.class);
                // The position indexes jids directly, because jids and the adapter are refilled
                // from parallel lists in one step.
                intent.putExtra("jid", jids.get(position));
                startActivity(intent);
            }
        });
        findViewById(R.id.screens_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed before it is sent, and an empty name is still sent as a
                // search.
                search(searchText.getText().toString().trim());
            }
        });
    }

    private void search(final String user) {
        // The directory queries wait for the server's replies, so they run off the main thread.
        new Thread() {
            @Override
            public void run() {
                final List<String> found = new ArrayList<String>();
                final List<String> names = new ArrayList<String>();
                String error = null;
                try {
                    String directory = "vjud." + StringUtils.parseServer(MelodyService.currentJid);
                    // If the account has no connection, the failure lands in the catch below and
                    // is shown as a toast.
                    UserSearchManager search = new UserSearchManager(MelodyService.getInstance().getConnection(MelodyService.currentJid));
                    Form answers = search.getSearchForm(directory).createAnswerForm();
                    answers.setAnswer("user", user);
                    ReportedData result = search.getSearchResults(answers, directory);
                    for (Iterator<ReportedData.Row> rows = result.getRows(); rows.hasNext(); ) {
                        ReportedData.Row row = rows.next();
                        // A row without a jid or nick value yields "" here, not null.
                        String jid = first(row.getValues("jid"));
                        String nick = first(row.getValues("nick"));
                        found.add(jid);
                        // A row with a nick shows two lines, "nick\njid"; a row without one shows
                        // the jid alone.
                        names.add(nick.length() > 0 ? nick + "\n" + jid : jid);
                    }
                } catch (Exception e) {
                    // An exception without a message falls back to the not-connected text.
                    error = e.getMessage() != null ? e.getMessage() : getString(R.string.notconnectedtotheprogram);
                }
                // An error wins; otherwise the "none found" text is shown for an empty result, and
                // null means no toast.
                final String message = error != null ? error : found.isEmpty() ? getString(R.string.screens_search_none) : null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On error both lists end up empty, so the old results are cleared as
                        // well.
                        jids.clear();
                        jids.addAll(found);
                        adapter.clear();
                        adapter.addAll(names);
                        if (message != null) Toast.makeText(SerashUsers.this, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }.start();
    }

    /**
     * Returns the first value of a result field, or "" when the field is absent or has no values.
     */
    private static String first(Iterator<String> values) {
        return values != null && values.hasNext() ? values.next() : "";
    }
}
