package com.talreto.light.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreto.light.R;
import com.talreto.light.android.kmal.MelodyService;
import com.talreto.light.android.kmal.SDiscovery;
import com.talreto.light.chat.ProfileInfo;
import com.talreto.light.chat.ThemeColors;

import java.util.List;

public class TextItemAdapter extends ArrayAdapter<ProfileInfo> {

    private Context c;

    public TextItemAdapter(Context context, List<ProfileInfo> l1) {
        super(context, R.id.name);
        c = context;

        MelodyService.getInstance();
        

        for (ProfileInfo item : l1) {
            add(item);
        }
    }

    @SuppressLint("InflateParams")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        // Font size from the preferences, falling back to the default
        int fontsize;

        try{
       fontsize = Integer.parseInt(prefs.getString("FontSize", c.getResources().getString(R.string.DefaultFontSize)));
        }
        catch(NumberFormatException NFE)
        {
            fontsize = Integer.parseInt(c.getResources().getString(R.string.DefaultFontSize));
        }
        

        if (convertView == null) {
                convertView = ((LayoutInflater) getContext()
                        .getSystemService(MelodyService.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.entrydico, null, false);
        }
        
        
        String h = ((SDiscovery) c).selection;

        ProfileInfo info = getItem(position);

        String photoData = info.getPhoto();
        String status = info.getStatus();
        String nickname = info.getNickname();

       LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.entry_layout);

         TextView nameView =(TextView) convertView.findViewById(R.id.name);
       nameView.setTextSize(fontsize);
       nameView.setText(nickname);
       nameView.setTextColor(ThemeColors.dividerColor);

        return convertView;
    }
}
