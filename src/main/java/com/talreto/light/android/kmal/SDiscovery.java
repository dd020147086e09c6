/*
 * Browses XMPP service discovery for the current account, starting at its server. Each browse runs
 * on a background thread: it fetches the entity's info and, if an identity marks it as an ad-hoc
 * command, opens DataFormActivity; otherwise it fetches the entity's items and hands them to
 * showItems on the UI thread. A tap pushes the current selection onto history before browsing, and
 * back pops it to browse that selection again. A failed browse or an opened command pops the tap's
 * entry, because neither replaces the list on screen.
 */
package com.talreto.light.android.kmal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talreto.light.R;
import com.talreto.light.chat.ProfileInfo;
import com.talreto.light.ui.adapters.TextItemAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;

/**
 * Service discovery browser: lists the items of the server, then of the item tapped; an item
 * that is an ad-hoc command opens it in DataFormActivity. Back returns to the previous list.
 */
public class SDiscovery extends AppCompatActivity {

    // the entity (and node) whose items are listed
    public String selection;
    /**
     * Null when the listed entity was browsed without a node, as the starting server is.
     */
    private String selectionNode;
    /**
     * Each entry is {jid, node} of a list that a tap left behind; the top is what back restores.
     */
    private final Stack<String[]> history = new Stack<String[]>();
    /**
     * Holds the items on screen in adapter order, refilled only by showItems on the UI thread.
     */
    private final List<DiscoverItems.Item> items = new ArrayList<DiscoverItems.Item>();
    private ListView listView;
    private TextView selectionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_discovery);
        setTitle(R.string.screens_discovery_title);
        selectionView = (TextView) findViewById(R.id.screens_discovery_selection);
        listView = (ListView) findViewById(R.id.screens_discovery_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A list position indexes items directly, because showItems adds each item and its
                // row in the same loop.
                DiscoverItems.Item item = items.get(position);
                // The entry is pushed before the browse starts and is popped again on failure or
                // when the target is a command.
                history.push(new String[]{selection, selectionNode});
                browse(item.getEntityID(), item.getNode());
            }
        });
        // The first list is the domain part of the account JID with no node, and nothing is
        // pushed, so back from here leaves the screen.
        browse(StringUtils.parseServer(MelodyService.currentJid), null);
    }

    @Override
    public void onBackPressed() {
        if (history.isEmpty()) {
            super.onBackPressed();
        } else {
            String[] previous = history.pop();
            browse(previous[0], previous[1]);
        }
    }

    // lists the items of jid/node, or opens the command form when jid/node is an ad-hoc command
    private void browse(final String jid, final String node) {
        // Discovery waits on network replies, so it cannot run on the UI thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    XMPPConnection connection = MelodyService.getInstance().getConnection(MelodyService.currentJid);
                    ServiceDiscoveryManager discovery = ServiceDiscoveryManager.getInstanceFor(connection);
                    // The info is fetched before the items so that a command node opens its form
                    // instead of being listed.
                    DiscoverInfo info = discovery.discoverInfo(jid, node);
                    for (Iterator<DiscoverInfo.Identity> it = info.getIdentities(); it.hasNext(); ) {
                        DiscoverInfo.Identity identity = it.next();
                        if ("automation".equals(identity.getCategory()) && "command-node".equals(identity.getType())) {
                            openCommand(jid, node, identity.getName());
                            // Returning here skips item discovery; the list on screen stays as it
                            // was.
                            return;
                        }
                    }
                    final DiscoverItems result = discovery.discoverItems(jid, node);
                    // Views and items are only touched on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showItems(jid, node, result);
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The guard is needed because the first browse and back browses push
                            // nothing.
                            if (!history.isEmpty()) history.pop();
                            Toast.makeText(SDiscovery.this, e.getMessage() != null ? e.getMessage()
                                    : getString(R.string.notconnectedtotheprogram), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }.start();
    }

    private void openCommand(final String jid, final String node, final String name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list on screen is unchanged, so the entry pushed by the tap is dropped to
                // keep history matching it.
                history.pop();
                Intent in = new Intent(SDiscovery.this, DataFormActivity.class);
                in.putExtra("account", MelodyService.currentJid);
                in.putExtra("comndx", true);
                in.putExtra("jid", jid);
                // The form title falls back to the node when the command identity has no name.
                in.putExtra("name", name != null ? name : node);
                in.putExtra("node", node);
                startActivity(in);
            }
        });
    }

    private void showItems(String jid, String node, DiscoverItems result) {
        // The selection changes only on success, so a failed browse leaves the previous list and
        // selection in place.
        selection = jid;
        selectionNode = node;
        selectionView.setText(node == null ? jid : jid + " / " + node);
        items.clear();
        List<ProfileInfo> infos = new ArrayList<ProfileInfo>();
        for (Iterator<DiscoverItems.Item> it = result.getItems(); it.hasNext(); ) {
            DiscoverItems.Item item = it.next();
            items.add(item);
            ProfileInfo info = new ProfileInfo();
            // The row title is the item name or, lacking one, its entity id; the second line
            // always shows the entity id.
            info.setNickname(item.getName() != null ? item.getName() : item.getEntityID());
            info.setStatus(item.getEntityID());
            infos.add(info);
        }
        listView.setAdapter(new TextItemAdapter(this, infos));
    }
}
