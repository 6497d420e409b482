/*
 * Lists countries with their name and number, showing a first-letter catalog header above the
 * first country of each letter. For each row, getView takes the row's first letter from
 * getSectionLetter and shows the header only when getPositionForSection returns that same row. The
 * list lives in a static field, so every instance shares the list given to the most recent
 * constructor.
 */
package app.im.ui.view;

import app.R;
import app.im.module.CountryInfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends BaseAdapter {

	/**
	 * Static, so it is shared by all instances and replaced each time an adapter is constructed.
	 */
	private static List<CountryInfo> countries = null;
	private Context context;
	
	public CountryAdapter(Context context, List<CountryInfo> countrys) {
		this.context = context;
		// A null input becomes an empty list, so getCount returns 0 instead of throwing.
		if (countrys == null) {
			countries = new ArrayList<CountryInfo>();
		}else {
			countries = countrys;
		}
	}

	@Override
	public int getCount() {
		return countries.size();
	}

	@Override
	public Object getItem(int position) {
		return countries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CountryInfo country = countries.get(position);
		CountryViewHolder holder = null;
		View view = null;
		if (convertView == null) {
			holder = new CountryViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.coogame_country_item, null);
			holder.nameText = (TextView) view.findViewById(R.id.country_name);
			holder.numberText = (TextView) view.findViewById(R.id.country_number);
			holder.catalogText = (TextView) view.findViewById(R.id.country_catalog);
			
			view.setTag(holder);
		}else {
			view = convertView;
			holder = (CountryViewHolder) view.getTag();
		}
		// Example: first letters A, A, B show the catalog at rows 0 and 2 only; the match is
		// case-sensitive.
		int section = getSectionLetter(position);
		if( position == getPositionForSection(section)) {
			holder.catalogText.setVisibility(View.VISIBLE);
			holder.catalogText.setText(country.getCountryNameFirstLetter());
		}else {
			holder.catalogText.setVisibility(View.GONE);
		}
		holder.nameText.setText(country.getCountryName());
		holder.numberText.setText(country.getCountryNumber());
		return view;
	}
	
	/**
	 * Scans linearly for the first country whose first letter's char code equals section; returns
	 * -1 when none does. Each country needs a non-empty first-letter string, or charAt(0) throws.
	 */
	public int getPositionForSection(int section) {
		for(int i=0; i<countries.size(); i++) {
			String name = countries.get(i).getCountryNameFirstLetter();
			char firstChar = name.charAt(0);
			if(firstChar == section) {
				return i;
			}
		}
		return -1;
	}
	
	
	private int getSectionLetter (int position) {
		return countries.get(position).getCountryNameFirstLetter().charAt(0);
	}
	
	public static class CountryViewHolder {
		public TextView nameText;
		public TextView numberText;
		public TextView catalogText;
	}

}
