/*
 * Inflates country_relative_view into itself and exposes its two text views, one for the current
 * country label and one for a second country label. The current label is expected to read like
 * "Name(+code)", and getCountryCode and getCountryName parse it back. When parsing throws, they
 * fall back to "86" and the china_name string.
 */
package app.im.ui.view;

import app.R;
import app.chat.utils.AppLogger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CountryRelativeLayout extends RelativeLayout {
	private TextView currentCountryText;
	private TextView countryText;
	 
	public CountryRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	 
	public CountryRelativeLayout(Context context, AttributeSet paramAttributeSet) {
		super(context, paramAttributeSet);
		initView(context);
	}
	 
	public CountryRelativeLayout(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context){
		View.inflate(context, R.layout.country_relative_view, this);
		currentCountryText = (TextView)findViewById(R.id.country_current_text);
		countryText = (TextView)findViewById(R.id.country_text);
		// Logs the parsed code at construction, which gives "86" when the inflated label has no
		// "+".
		AppLogger.d("CountryRelativeLayout"," "+ getCountryCode());
	}
	
	public void setmCountryCurrentText(String str){
		currentCountryText.setText(str);
	}
	
	public void setmCountryText(String str){
		countryText.setText(str);
	}
	
	public String getCountryCode() {
		String countrytDisplayName = currentCountryText.getText().toString();
		String countryCode;
		try {
			// Example: "France(+33)" splits on "+" into "France(" and "33)", and "33)" split on
			// ")" gives "33". With no "+", index 1 is out of bounds and the catch returns "86".
			String[] cpuinfos = countrytDisplayName.split("\\+");
			String[] countryCodeArr = cpuinfos[1].split("\\)");
			countryCode = countryCodeArr[0];
			AppLogger.d("CountryRelativeLayout"," "+ countryCode);
		} catch (Exception e) {
			e.printStackTrace();
			countryCode = "86";
		}

		return countryCode;
	}
	
	public String getCountryName() {
		String countrytDisplayName = currentCountryText.getText().toString();
		String countryName;
		try {
			// Takes the text before the first "(", or the whole label when it has none;
			// "France(+33)" gives "France".
			String[] cpuinfos = countrytDisplayName.split("\\(");
			countryName = cpuinfos[0];
			AppLogger.d("CountryRelativeLayout"," "+ countryName);
		} catch (Exception e) {
			e.printStackTrace();
			countryName = getResources().getString(R.string.china_name);
		}

		return countryName;
	}
}
