/*
 * Lets the user pick a message color, checks a points balance and tells the chat server about the
 * change. onCreate binds the buttons that buyClick compares by identity; the clicked one sets
 * selectedColor and routes to the basic or the rainbow check. When the balance in
 * MessagePacketListener.fundsInfo meets the threshold, a chat message with a fixed body goes over
 * the current account's connection, and the color is saved with a date one month ahead; otherwise
 * a dialog offers to open the service activity. MelodyService is the shared singleton for both the
 * connection and the preference store.
 */
package com.talreto.light.android.kmal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talreto.light.R;
import com.talreto.light.xmpp.listeners.MessagePacketListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class GoogleAdscolor extends android.support.v7.app.AppCompatActivity {

	private MelodyService melodyService;
	/**
	 * Set by buyClick just before a purchase check and read when saving the preference. It keeps
	 * its last value between clicks.
	 */
	private String selectedColor;

	private Button redButton;
	private Button blueButton;
	private Button greenButton;
	private Button orangeButton;
	private Button grayButton;
	private Button pinkButton;
	private Button amberButton;
	private Button starColorButton;
	private Button starButton;
	private Button blackButton;
	private Button goldenButton;
	
	private Button rainbowButton;
	


	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	private void sendColorChangeMessage() {
		// date one month from today, stored with the chosen color
		Date today=new Date();
		// The deprecated Date constructor takes years since 1900 and a zero-based month, and it
		// normalizes overflow. Month index 11 plus one becomes index 0 of the next year, and day
		// 31 followed by a 30-day month rolls one day into the month after.
		Date d2 = new Date(today.getYear(), today.getMonth()+1, today.getDate());
		SimpleDateFormat sdf = new SimpleDateFormat("MM:dd:yyyy", Locale.US);  
		String date = sdf.format(d2);
		
		// A null connection ends the method silently with no toast. A connection whose getUser()
		// is null shows the retry toast instead.
		XMPPConnection connection = melodyService.getConnection(MelodyService.currentJid);
		Message pubMessage = new Message("chat.example", Message.Type.chat);
		if (connection != null) {
			pubMessage.setBody("changecolor");
			if (connection != null && connection.getUser() != null) {
				connection.sendPacket(pubMessage);
				showToast(getString(R.string.Colorchangedsuccessfully));
				// The stored value looks like "Amber/" followed by the MM:dd:yyyy date. It is
				// saved only after the packet has been sent.
				melodyService.savePreference("msgcolornew", (Object) (selectedColor + "/" + date));
			} else {
				showToast(getString(R.string.Tryagainlater));
			}
		} 
		
	}
	
	private void sendRainbowChangeMessage() {
		// date one month from today, stored with the chosen color
		Date today=new Date();
		Date d2 = new Date(today.getYear(), today.getMonth()+1, today.getDate());
		SimpleDateFormat sdf = new SimpleDateFormat("MM:dd:yyyy", Locale.US);  
		String date = sdf.format(d2);
		
		XMPPConnection connection = melodyService.getConnection(MelodyService.currentJid);
		Message pubMessage = new Message("chat.example", Message.Type.chat);
		if (connection != null) {
			// Same flow as the basic change except for the body. The saved color is "rainbow"
			// because buyClick sets it before calling this.
			pubMessage.setBody("changecolorrainbow");
			if (connection != null && connection.getUser() != null) {
				connection.sendPacket(pubMessage);
				showToast(getString(R.string.Colorchangedsuccessfully));
				melodyService.savePreference("msgcolornew", (Object) (selectedColor + "/" + date));
			} else {
				showToast(getString(R.string.Tryagainlater));
			}
		} 
		
	}

	private void confirmBasicPurchase() {
		// fundsInfo is parsed as a decimal int, and Integer.valueOf throws NumberFormatException
		// for null or non-numeric text. Any balance of zero or more sends the change at once.
		int balance = Integer.valueOf(MessagePacketListener.fundsInfo);
		if (balance >= 0) {
			sendColorChangeMessage();
		} else {
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_send_cancel_dnd)
			.setTitle(getString(R.string.Lowcredit))
			.setMessage(getString(R.string.reditpointsPleasebuypointstocontinue))
			.setPositiveButton(getString(R.string.Buypoints), null)
			.setNegativeButton(getString(R.string.cancel_a), null)
			.setPositiveButton(getString(R.string.Buypoints), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					// Request code 11 tags the result coming back from the service activity.
					startActivityForResult(new Intent(GoogleAdscolor.this, service.class), 11);
					}
				})
			.setNegativeButton(getString(R.string.cancel_a), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
				})
			.show();

		}
	}
	
	private void confirmRainbowPurchase() {
		int balance = Integer.valueOf(MessagePacketListener.fundsInfo);
		// Rainbow needs a balance of at least 200000; for example, 199999 opens the low-credit
		// dialog instead.
		if (balance >= 200000) {
			sendRainbowChangeMessage();
		} else {
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_send_cancel_dnd)
			.setTitle(getString(R.string.Lowcredit))
			.setMessage(getString(R.string.reditpointsPleasebuypointstocontinue))
			.setPositiveButton(getString(R.string.Buypoints), null)
			.setNegativeButton(getString(R.string.cancel_a), null)
			.setPositiveButton(getString(R.string.Buypoints), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					startActivityForResult(new Intent(GoogleAdscolor.this, service.class), 11);
					}
				})
			.setNegativeButton(getString(R.string.cancel_a), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
				})
			.show();

		}
	}

	public void buyClick(View view) {
		
		// Views are matched by reference against the fields set in onCreate. A view matched by
		// none leaves selectedColor unchanged and still runs the basic check.
		if (view == rainbowButton)
			  {
				selectedColor = "rainbow";
				confirmRainbowPurchase();
			  }else{
		
		if (view == redButton)
			selectedColor = "GREY";
		if (view == blueButton)
			selectedColor = "Deep_purple";
		if (view == greenButton)
			selectedColor = "BLUE";
		if (view == orangeButton)
			selectedColor = "GREEN";
		if (view == grayButton)
			selectedColor = "PURPLE";
		if (view == pinkButton)
			selectedColor = "Pink";
		if (view == goldenButton)
			selectedColor = "Golden";
		if (view == starColorButton)
			selectedColor = "Dark_Red";
		if (view == amberButton)
			selectedColor = "Amber";
		if (view == starButton)
			selectedColor = "Star";
		if (view == blackButton)
			selectedColor = "Black";
		
		confirmBasicPurchase();
			  }
	}

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The singleton is fetched before any click can happen, since both send methods use it for
		// the connection and the preference.
		melodyService = MelodyService.getInstance();
		setContentView(R.layout.activity_creditsz);

		LinearLayout redLayout = (LinearLayout) findViewById(R.id.color_red);
		LinearLayout blueLayout = (LinearLayout) findViewById(R.id.color_blue);
		LinearLayout greenLayout = (LinearLayout) findViewById(R.id.color_green);
		LinearLayout orangeLayout = (LinearLayout) findViewById(R.id.color_orang);
		LinearLayout grayLayout = (LinearLayout) findViewById(R.id.color_gray);
		LinearLayout zhrLayout = (LinearLayout) findViewById(R.id.color_zhr);
		
		redButton = (Button) findViewById(R.id.color_id_red);
		rainbowButton = (Button) findViewById(R.id.color_id_rainbow);
		blueButton = (Button) findViewById(R.id.color_id_blue);
		greenButton = (Button) findViewById(R.id.color_id_green);
		orangeButton = (Button) findViewById(R.id.color_id_orang);
		grayButton = (Button) findViewById(R.id.color_id_gray);
		pinkButton = (Button) findViewById(R.id.color_id_zhr);
		starColorButton = (Button) findViewById(R.id.color_id_star);
		amberButton = (Button) findViewById(R.id.color_id_x);
		starButton = (Button) findViewById(R.id.color_id_n);
		blackButton = (Button) findViewById(R.id.color_id_b);
		goldenButton = (Button) findViewById(R.id.color_id_wrdy);
		
		
	}

	
}
