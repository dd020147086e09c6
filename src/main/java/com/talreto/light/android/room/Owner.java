/*
 * Activity for managing a room's affiliations in four tabs: owners, admins, members and blocked.
 * onCreate copies the group and account extras into static fields that AdminListFragment and
 * AffiliateAdapter read directly, resolves the room from the service's room map, then builds the
 * tabs. The add menu entry opens a dialog whose chosen label becomes a MUCAdmin set IQ for the
 * entered jid. After sending it, an UPDATE broadcast with updatex lets the open lists reload.
 */
package com.talreto.light.android.room;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.talreto.light.R;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.chat.ThemeColors;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCAdmin;

public class Owner extends android.support.v7.app.AppCompatActivity {
	private ViewPager viewPager;
	private TabLayout tabLayout;
	/**
	 * Static and shared with the fragments and adapter; each onCreate overwrites it, so the latest
	 * Owner instance's room wins.
	 */
	public static String roomJid;
	private MultiUserChat room;
	/**
	 * Paired with roomJid; both are read by the list fragments and adapter to find the room and
	 * its connection.
	 */
	public static String accountJid;
	
	
	
	/**
	 * Tab order is the order of addFragment calls, and the titles line up with it by index.
	 */
	private void setupViewPager(ViewPager viewPager) {
		TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager());
		adapter.addFragment(new OwnersFragment(), getString(R.string.ListOwner));
		adapter.addFragment(new AdminListFragment(), getString(R.string.ListAdmins));
		adapter.addFragment(new MucAdminFragment(), getString(R.string.ListMembers));
		adapter.addFragment(new OutcastsFragment(), getString(R.string.ListBlocks));
		viewPager.setAdapter(adapter);
	}

	/**
	 * Keeps two parallel lists; addFragment appends to both, so an index picks a fragment and its
	 * title together.
	 */
	class TabsAdapter extends FragmentPagerAdapter {
		private final List<android.support.v4.app.Fragment> fragments = new ArrayList<>();
		private final List<String> titles = new ArrayList<>();

		public TabsAdapter(android.support.v4.app.FragmentManager fm) {
			super(fm);
		}

		// Number of pages
		@Override
		public int getCount() {
			return fragments.size();
		}

		// Title of the page at the given position
		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

		public void addFragment(android.support.v4.app.Fragment fragment, String title) {
			fragments.add(fragment);
			titles.add(title);
		}

		// Fragment of the page at the given position
		@Override
		public android.support.v4.app.Fragment getItem(int position) {
			return fragments.get(position);
		}
	}
	
	private void showAddDialog(){
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		final View dialoglayout = inflater
				.inflate(R.layout.set_affiliate_dialog, (ViewGroup) findViewById(R.id.set_affiliate_dialog));
		final EditText jid=(EditText) dialoglayout.findViewById(R.id.jid);
		final String[] states;

		// The spinner labels, in this order, are mapped back to affiliation names in the OK
		// handler.
		states=new String[]{getString(R.string.owner),getString(R.string.admin),
			    getString(R.string.member),getString(R.string.Blocked)};
		ArrayAdapter<String> adapter;

			// Creating adapter for spinner
			adapter = new ArrayAdapter<String>(this, R.layout.spinner_textview, states);

			adapter.setDropDownViewResource(R.layout.spinner_textview);
			
			final Spinner spinner=(Spinner)dialoglayout.findViewById(R.id.spinner);
			spinner.setAdapter(adapter);

		builder.setView(dialoglayout);
		final Button okButton = (Button) dialoglayout.findViewById(R.id.positive_button);
		final Button closeButton = (Button) dialoglayout.findViewById(R.id.close_button);
		final AlertDialog dialog = builder.create();
		// Set after create so the dialog's own window uses this animation style.
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String selected= (String) spinner.getSelectedItem();
        		String type = "";
				// Maps the chosen label to an affiliation name; for example the Blocked label
				// sends "outcast".
				if (selected.equals(getString(R.string.owner)))type="owner";
				else if(selected.equals(getString(R.string.admin)))type="admin";
				else if(selected.equals(getString(R.string.member)))type="member";
				else if(selected.equals(getString(R.string.Blocked)))type="outcast";
				final MUCAdmin.Item item = new MUCAdmin.Item(type, null);
				// The jid is sent exactly as typed in the dialog's text field.
				item.setJid(jid.getText().toString());
				final MUCAdmin iq = new MUCAdmin();

				iq.setType(IQ.Type.SET);
				iq.setTo(room.getRoom());
				iq.addItem(item);
				// The dialog closes before the packet goes out.
				dialog.cancel();
				
				MelodyService.getInstance().getConnection(accountJid).sendPacket(iq);
				// Lets the tab fragments reload after the change.
				Intent in = new Intent("com.talreto.light.android.UPDATE");
				in.putExtra("updatex", true);
				sendBroadcast(in);
				
				
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
		
	}
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, because that call may recreate saved fragments that read
		// these static fields.
		roomJid = getIntent().getStringExtra("group");
		accountJid = getIntent().getStringExtra("account");
		room = MelodyService.getInstance().getMucRooms(accountJid).get(roomJid);
		super.onCreate(savedInstanceState);
		final boolean isdarktheme = ThemeColors.showAvatars;
		// Applied before setContentView so the views inflated from the layout pick up this theme.
		setTheme(R.style.AppThemeMelody);
		this.setContentView(R.layout.listmuc);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbariix);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.big_arrow_left_white);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		setupViewPager(viewPager);

		tabLayout = (TabLayout) findViewById(R.id.tabs);
		// Tab labels come from the adapter's getPageTitle.
		tabLayout.setupWithViewPager(viewPager);
		
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.muc_users, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen and add opens the dialog; both return true, and any other id is
		// passed to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.add:
				
				showAddDialog();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
