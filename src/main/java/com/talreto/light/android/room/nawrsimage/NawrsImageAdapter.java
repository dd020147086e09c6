/*
 * Shows an array of ImageItem entries as RecyclerView rows and, when a row is tapped, compares the
 * user's point balance with that item's price. With enough points it sends a chat Message over the
 * current account's XMPP connection, with the price as subject, and saves the item name as a
 * preference. Without enough points it shows a dialog offering to buy points. The context passed
 * to the constructor is kept in a static field and used for toasts, dialogs and intents.
 */
package com.talreto.light.android.room.nawrsimage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talreto.light.R;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.kmal.service;
import com.talreto.light.xmpp.listeners.MessagePacketListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class NawrsImageAdapter extends RecyclerView.Adapter<NawrsImageAdapter.ImageViewHolder> {
    private ImageItem[] items;

    /**
     * Static, so every adapter instance uses the context passed to the most recently constructed
     * adapter.
     */
    private static Context context;
    public NawrsImageAdapter(Context context, ImageItem[] items) {
        this.items = items;
        this.context = context;
        // Fetched once here; sendImageMessage calls getConnection and savePreference on it.
        melodyService = MelodyService.getInstance();
    }
    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView title;
        public LinearLayout parentLayout;

        public ImageViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            parentLayout = (LinearLayout) view.findViewById(R.id.lyt_parentz);
        }
    }

    private MelodyService melodyService;
    @Override
    public NawrsImageAdapter.ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_nawrsimage, parent, false);
        return new ImageViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ImageViewHolder holder, final int position) {
        // A new listener is set on every bind, so a recycled holder always sends the item it
        // currently shows.
        final ImageItem item = items[position];

        // The title is the price followed by " / " and a fixed suffix, for example "20000 / " plus
        // that suffix.
        holder.title.setText(items[position].getPrice()+" / "+"نقطة");
        holder.image.setImageResource(items[position].getImageRes());
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendImageMessage(item.getName(),item.getPrice());
            }
        });
    }

    private void sendImageMessage(String shaarName, String shaarPrice) {
        // Non-digits are stripped before parsing, so "20,000" gives 20000; a price with no digits
        // at all throws NumberFormatException.
        int price2 = Integer.parseInt(shaarPrice.replaceAll("\\D+",""));
        // The send goes ahead only when the balance in MessagePacketListener.fundsInfo is at least
        // the price; an equal balance is enough.
        if (Integer.valueOf(MessagePacketListener.fundsInfo) >= price2) {

            Date nowDate = new Date();
            // Date normalises the month+1 overflow, so a date in December rolls into January of
            // the next year.
            Date newDate = new Date(nowDate.getYear(), nowDate.getMonth() + 1, nowDate.getDate());
            SimpleDateFormat sdf = new SimpleDateFormat("MM:dd:yyyy", Locale.US);
            String expDate = sdf.format(newDate);
            // Connection for MelodyService.currentJid; when it is null, nothing is sent and no
            // toast or dialog appears.
            XMPPConnection connection = melodyService.getConnection(MelodyService.currentJid);
            Message message = new Message("chat.example", Message.Type.chat);
            if (connection != null) {
                message.setSubject(shaarPrice);
                message.setBody("nawrsimage");
                // getUser() is non-null only once the connection has logged in; otherwise the user
                // sees the try-again toast and no preference is written.
                if (connection != null && connection.getUser() != null) {
                    connection.sendPacket(message);
                    Toast.makeText(context, "\u062a\u0645 \u0627\u0636\u0627\u0641\u0629 \u0627\u0644\u0634\u0639\u0627\u0631 \u0627\u0644\u0649 \u062d\u0633\u0627\u0628\u0643", Toast.LENGTH_LONG).show();
                    // Written only after sendPacket returns, under the key "nawrsimage", so the
                    // stored name is always that of an item that was sent.
                    melodyService.savePreference("nawrsimage", (Object) shaarName);
                } else
                    Toast.makeText(context, R.string.Tryagainlater, Toast.LENGTH_LONG).show();

            }

        } else {

            // The positive button starts the service activity with the stored context; the
            // negative button only closes the dialog.
            new AlertDialog.Builder(context).setIcon(R.drawable.ic_send_cancel_dnd).setTitle(context.getString(R.string.Lowcredit)).setMessage(context.getString(R.string.reditpointsPleasebuypointstocontinue))
                    .setPositiveButton(context.getString(R.string.Buypoints), null)
                    .setNegativeButton(context.getString(R.string.cancel_a), null)
                    .setPositiveButton(context.getString(R.string.Buypoints), new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(context, service.class);
                            context.startActivity(intent);
                        }
                    })
                    .setNegativeButton(context.getString(R.string.cancel_a), new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })

                    .show();

        }

    }



    @Override
    public int getItemCount() {
        // One row per array entry; the array is never changed after construction.
        return items.length;


    }
}
