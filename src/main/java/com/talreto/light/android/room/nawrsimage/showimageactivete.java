/*
 * Activity that lays out a fixed catalog of 25 priced images in a grid. It builds the ImageItem
 * array and hands it, with itself as context, to NawrsImageAdapter, which handles taps, balance
 * checks and sending.
 */
package com.talreto.light.android.room.nawrsimage;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.talreto.light.R;
import com.talreto.light.android.Chats.ImageUtils;
import com.talreto.light.android.kmal.MelodyService;

public class showimageactivete extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MelodyService.getInstance();
        PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.nawrsimage);
        // Price tiers: entries 1 to 4 cost 20000, entries 5 to 8 cost 40000, entries 9 to 11 cost
        // 100000 and entries 12 to 25 cost 200000. Each price must contain digits because the
        // adapter parses it, and the name string is the value the adapter saves after a send.
        ImageItem [] items=new ImageItem[]{
                new ImageItem("20000",R.drawable.nawrs1, "nawrs1"),
                new ImageItem("20000", R.drawable.nawrs2, "nawrs2"),
                new ImageItem("20000", R.drawable.nawrs3, "nawrs3"),
                new ImageItem("20000",R.drawable.nawrs4, "nawrs4"),
                new ImageItem("40000", R.drawable.nawrs5, "nawrs5"),
                new ImageItem("40000", R.drawable.nawrs6, "nawrs6"),
                new ImageItem("40000",R.drawable.nawrs7,"nawrs7"),
                new ImageItem("40000",R.drawable.nawrs8,"nawrs8"),
                new ImageItem("100000",R.drawable.nawrs9,"nawrs9"),
                new ImageItem("100000",R.drawable.nawrs10,"nawrs10"),
                new ImageItem("100000",R.drawable.nawrs11,"nawrs11"),
                new ImageItem("200000",R.drawable.nawrs12,"nawrs12"),
                new ImageItem("200000",R.drawable.nawrs13,"nawrs13"),
                new ImageItem("200000",R.drawable.nawrs14,"nawrs14"),
                new ImageItem("200000",R.drawable.nawrs15,"nawrs15"),
                new ImageItem("200000",R.drawable.nawrs16,"nawrs16"),
                new ImageItem("200000",R.drawable.nawrs17,"nawrs17"),
                new ImageItem("200000",R.drawable.nawrs18,"nawrs18"),
                new ImageItem("200000",R.drawable.nawrs19,"nawrs19"),
                new ImageItem("200000",R.drawable.nawrs20,"nawrs20"),
                new ImageItem("200000",R.drawable.nawrs21,"nawrs21"),
                new ImageItem("200000",R.drawable.nawrs22,"nawrs22"),
                new ImageItem("200000",R.drawable.nawrs23,"nawrs23"),
                new ImageItem("200000",R.drawable.nawrs24,"nawrs24"),
                new ImageItem("200000",R.drawable.nawrs25,"nawrs25")
        };
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        NawrsImageAdapter adapter = new NawrsImageAdapter(this, items);
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip a full
        // relayout when items change.
        recyclerView.setHasFixedSize(true);
        recyclerView.stopScroll();
        // The grid width comes from ImageUtils.getColumnCount for this activity.
        recyclerView.setLayoutManager(new GridLayoutManager(this, ImageUtils.getColumnCount(this)));
        recyclerView.setAdapter(adapter);



    }
    /**
     * Only forwards to the superclass; onResume below does the same.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }




}
