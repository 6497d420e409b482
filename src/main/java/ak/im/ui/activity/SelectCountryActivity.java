/*
 * Shows a country list that the user picks a calling code from, and returns the choice to the
 * caller. Entries come from a string array of name*number items. Each entry gets the
 * PinyinUtils.getPingYin form of its name and an upper-case first letter, and PinYinComparator
 * sorts the list before the adapter is refreshed. The side bar jumps the list to a letter, and
 * tapping a row finishes with RESULT_OK and the extras countryName and countryNumber.
 */
package ak.im.ui.activity;

import app.R;
import app.im.module.CountryInfo;
import app.im.sdk.manager.AKeyManager;
import app.im.ui.view.CountryAdapter;
import app.im.ui.view.SideBar;
import app.chat.utils.AppLogger;
import app.chat.utils.PinyinUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectCountryActivity extends SwipeBackActivity {
    private PinYinComparator countryComparator;
    private List<CountryInfo> countryList;
    private ListView countryListView;
    private SideBar sideBar;
    private CountryAdapter countryAdapter;
    private TextView alphabeticText;
    private TextView backButton;
    private View headLayout;

    /**
     * Puts "@" entries first and "#" entries last, and otherwise orders by the pinyin string. The
     * first branch wins when both rules apply, so two "@" entries compare as -1 in either order.
     */
    public class PinYinComparator implements Comparator<CountryInfo> {
        @Override
        public int compare(CountryInfo eng_str, CountryInfo chi_str) {
            if ("@".equals(eng_str.getCountryNameFirstLetter()) || "#".equals(chi_str.getCountryNameFirstLetter())) {
                return -1;
            } else if ("#".equals(eng_str.getCountryNameFirstLetter()) || "@".equals(chi_str.getCountryNameFirstLetter())) {
                return 1;
            } else {
                return eng_str.getCountryNamePinYin().compareTo(chi_str.getCountryNamePinYin());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.country_selector_activity);
        countryListView = (ListView) findViewById(R.id.country_list);
        sideBar = (SideBar) findViewById(R.id.sidebar_view);
        //border show text
        alphabeticText = (TextView) findViewById(R.id.alphabetic_txt);
        sideBar.setTextView(alphabeticText);
        backButton = (TextView) findViewById(R.id.title_back_btn_for_selector_country_code);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headLayout = findViewById(R.id.main_head_select_country);
        // 存放国家中英文名和区号的List，用于构建数据源
        countryList = new ArrayList<CountryInfo>();
        countryComparator = new PinYinComparator();
        // 适配器
        countryAdapter = new CountryAdapter(context, countryList);
        countryListView.setAdapter(countryAdapter);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // A position of -1 leaves the list where it is.
                int position = countryAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    countryListView.setSelection(position);
                }
            }
        });
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are read from countryList by the clicked position.
                String countryNumber = countryList.get(position).getCountryNumber();
                String countryName = countryList.get(position).getCountryName();
                AppLogger.d("SelectCountryActivity", "countryName :" + countryName + " countryNumber :" + countryNumber);
                Intent intent = new Intent();
                intent.putExtra("countryName", countryName);
                // countryNumber is added only when the name has more than one character, and it
                // drops the number's first character; e.g. "+44" becomes "44".
                if (countryName.length() > 1) {
                    intent.putExtra("countryNumber", countryNumber.substring(1));
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        applyTitleStyle();
        loadCountries();
    }

    /*
    * create and load the country list
    * */
    private void loadCountries() {
        String[] countryArray = getResources().getStringArray(R.array.country_code_list);
        for (String aCountryArray : countryArray) {
            // Each item splits on "*": the part before is the name and the part after is the
            // number. An item without "*" throws at country[1].
            String[] country = aCountryArray.split("\\*");
            String countryName = country[0];
            String countryNumber = country[1];
            CountryInfo countryInfo = new CountryInfo(countryName, countryNumber);
            countryInfo.setCountryNamePinYin(PinyinUtils.getPingYin(countryName));
            String firstLetter = countryInfo.getCountryNamePinYin();
            // A null pinyin gives the first letter "#", which the comparator sorts to the end.
            if (firstLetter != null) {
                firstLetter = firstLetter.substring(0, 1).toUpperCase();
                countryInfo.setCountryNameFirstLetter(firstLetter);
            } else {
                countryInfo.setCountryNameFirstLetter("#");
            }
            countryList.add(countryInfo);
        }
        // 根据a-z进行排序
        Collections.sort(countryList, countryComparator);
        countryAdapter.notifyDataSetChanged();
    }

    private void applyTitleStyle() {
        // The title bar and back button use the sec colour and selector when
        // AKeyManager.isSecurity() is true, and the unsec ones otherwise.
        if (AKeyManager.isSecurity()) {
            headLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }
}
