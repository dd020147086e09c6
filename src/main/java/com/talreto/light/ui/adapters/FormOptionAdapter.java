package com.talreto.light.ui.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.talreto.light.R;

import java.util.Iterator;

import org.jivesoftware.smackx.FormField;

public class FormOptionAdapter extends ArrayAdapter<FormField.Option> {
	private Context context;

	public FormOptionAdapter(Context context, Iterator<FormField.Option> options) {
		super(context, R.id.name);
		this.context = context;

		while (options.hasNext()) add(options.next());
	}
	
	private String getItemText(int position) {
		FormField.Option opt = getItem(position);
		
		if (opt.getLabel() != null && !opt.getLabel().equals("")) {
			return opt.getLabel();
		}
		else return opt.getValue();
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	    // Font size from the preferences, falling back to the default
	    int fontsize = Integer.parseInt(context.getResources().getString(R.string.DefaultFontSize));
	    
	    try{
	    	fontsize = Integer.parseInt(prefs.getString("FontSize", context.getResources().getString(R.string.DefaultFontSize)));
	    }
	    catch(NumberFormatException NFE){
	    	
	    }
	    LayoutInflater i = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    CheckedTextView r = (CheckedTextView)i.inflate(android.R.layout.simple_spinner_dropdown_item, null);
	    r.setPadding(10, 16, 10, 16);
	    r.setTextSize(fontsize);
	    r.setText(getItemText(position));
	    return r;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater i = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView r = (TextView)i.inflate(R.layout.spinner_textview, null);
        r.setText(getItemText(position));
        
        return r;
	}
}
