/*
 * Feeds a list of StatusItem rows to a spinner or list, showing each item's title and icon in a
 * custom row layout, which it reuses whenever the adapter view passes a recycled row back.
 */
package com.talreto.light.android.kmal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talreto.light.R;

import java.util.ArrayList;

public class SpinnerItemAdapter extends BaseAdapter {



    ArrayList<StatusItem> items;
    Context context;

    public SpinnerItemAdapter(Context ctx, ArrayList<StatusItem> list){
        context=ctx;
        items=list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter view requests no rows.
        return items==null?0:items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // Inflation happens only when there is no recycled row; attachToRoot is false because the
        // adapter view adds the returned row itself.
        if (convertView==null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.custom_spinner_item, viewGroup, false);
        }
        StatusItem item = items.get(position);
        TextView title = (TextView) convertView.findViewById(R.id.txtTitle);
        ImageView image = (ImageView) convertView.findViewById(R.id.imageView);
        title.setText(item.getTitle());
        image.setImageResource(item.getIcon());
        return convertView;
    }
}
