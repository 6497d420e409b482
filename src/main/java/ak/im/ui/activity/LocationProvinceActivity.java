/*
 * Lets the user set a location string, either by typing it or by drilling down province, city and
 * area lists built from a JSON asset, and returns it under the "location" extra with RESULT_OK
 * only when it differs from the one passed in. onCreate loads and parses the asset into the
 * provinces array and the cities and areas maps before initViews builds the lists. One shared
 * adapter field is swapped as the user moves between levels. The selected names are kept in fields
 * so later clicks and goBack can rebuild the level above. The back button and back key both step
 * up one level via goBack, finishing only from the province level.
 */
package ak.im.ui.activity;

import app.R;
import app.im.sdk.manager.AKeyManager;
import app.im.ui.view.ClearEditText;
import app.im.ui.view.LocationAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;


import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationProvinceActivity extends SwipeBackActivity {
    private ListView provinceList;
    private ListView cityList;
    private ListView areaList;
    private LinearLayout provinceLayout;
    private LocationAdapter adapter;
    private ClearEditText locationInput = null;
    /**
     * The incoming "location" extra, which may be null; each way of finishing compares against it
     * and sets no result when the new value is equal.
     */
    private String originalLocation = null;

    /**
     * Holds the parsed asset only between loadCityData and parseCityList, which clears it.
     */
    private JSONObject cityData;
    private TextView titleBack = null;

    private String selectedProvince = null;
    private String selectedCity = null;
    private String selectedArea = null;
    /**
     * Province name to its city names; a province whose JSON has no "c" array gets no entry here.
     */
    private Map<String, String[]> cities = new HashMap<String, String[]>();
    /**
     * Keyed by city name alone, so two cities with the same name in different provinces share one
     * entry, and the later one parsed wins; a city with no "a" array has no entry, which the city
     * click uses to end the selection at two levels.
     */
    private Map<String, String[]> areas = new HashMap<String, String[]>();

    /**
     * Province names in asset order, used as the data of the top-level list.
     */
    private String[] provinces;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_province);

        // Order matters: parseCityList reads cityData set here, and initViews needs the provinces
        // array it fills.
        loadCityData();
        parseCityList();

        initViews();
    }

    private void initViews() {
        originalLocation = getIntent().getStringExtra("location");
        provinceLayout = (LinearLayout) findViewById(R.id.province_ll);
        provinceList = (ListView) findViewById(R.id.province_list);
        cityList = (ListView) findViewById(R.id.citis_list);
        areaList = (ListView) findViewById(R.id.area_list);
        locationInput = (ClearEditText) findViewById(R.id.location_input);
        locationInput.setText(originalLocation);
        // Puts the cursor after the last character, e.g. a 5-character location leaves the cursor
        // at 5; skipped for null because length() would throw.
        if (originalLocation != null) {
            locationInput.setSelection(originalLocation.length());
        }
        titleBack = (TextView) findViewById(R.id.title_back_btn);
        titleBack.setOnClickListener(view -> {
            goBack();
        });
        findViewById(R.id.location_cfm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                String newLocation = locationInput.getText().toString().trim();
                // The trimmed text is compared to the original; equal text finishes without a
                // result. If the original is null, any text, even an empty one, counts as changed
                // and is returned.
                if (!newLocation.equals(originalLocation)) {
                    // 验证地址长度
                    if (newLocation.length() > 20) {
                        Toast.makeText(context,
                                getString(R.string.location_invalid),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    data.putExtra("location", newLocation);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    finish();
                }
            }
        });




        provinceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                selectedProvince = (String) adapterView.getItemAtPosition(i);
                String[] citysStrings = cities.get(selectedProvince);

                // Hides the whole province layout, not just the list, so goBack restores it when
                // returning from the city level.
                provinceLayout.setVisibility(View.GONE);
                // A new adapter replaces the shared field each time the level changes.
                adapter = new LocationAdapter(context, citysStrings);
                cityList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                cityList.setVisibility(View.VISIBLE);
            }
        });

        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedCity = (String) adapterView.getItemAtPosition(i);
                String[] areasStrings = areas.get(selectedCity);
                // With areas the user goes one level deeper; without them the result is "province
                // city", e.g. "P C".
                if (null != areasStrings) {
                    cityList.setVisibility(View.GONE);
                    adapter = new LocationAdapter(context, areasStrings);
                    areaList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    areaList.setVisibility(View.VISIBLE);
                } else {
                    Intent data = new Intent();
                    String newLocation = selectedProvince + " " + selectedCity;
                    if (!newLocation.equals(originalLocation)) {
                        data.putExtra("location", newLocation);
                        setResult(RESULT_OK, data);
                        finish();
                    } else {
                        finish();
                    }
                }
            }
        });

        areaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedArea = (String) adapterView.getItemAtPosition(i);

                Intent data = new Intent();
                // Names are joined with single spaces, e.g. "P C A"; this path, like the city
                // path, applies no length limit.
                String newLocation = selectedProvince + " " + selectedCity + " " + selectedArea;
                if (!newLocation.equals(originalLocation)) {
                    data.putExtra("location", newLocation);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    finish();
                }
            }
        });
        adapter = new LocationAdapter(this,provinces);
        provinceList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();

        applyTitleStyle();
    }

    /**
     * Reads only the first line of the "city" asset as UTF-8, so the whole JSON must sit on one
     * line; an I/O or JSON error is printed and leaves cityData unset.
     */
    private void loadCityData() {
        BufferedReader reader = null;
        InputStream input = null;

        try {
            input = getAssets().open("city");
            reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            String line = reader.readLine();

            cityData = new JSONObject(line);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects {"citylist":[{"p":name,"c":[{"n":name,"a":[{"s":name}]}]}]}. Every province name is
     * kept, even if its cities fail; a JSON error stops parsing at that point and keeps what was
     * filled so far.
     */
    private void parseCityList() {
        try {
            JSONArray pArray = cityData.getJSONArray("citylist");
            provinces = new String[pArray.length()];
            for (int i = 0; i < pArray.length(); ++i) {
                JSONObject jp = pArray.getJSONObject(i);
                String pName = jp.getString("p");
                provinces[i] = pName;
                JSONArray cArray;
                try {
                    cArray = jp.getJSONArray("c");
                } catch (Exception e) {
                    // A province without "c" keeps its slot in provinces but skips the cities.put
                    // below.
                    continue;
                }

                String[] cNames = new String[cArray.length()];
                for (int k = 0; k < cArray.length(); ++k) {
                    JSONObject jc = cArray.getJSONObject(k);
                    String cName = jc.getString("n");
                    cNames[k] = cName;

                    JSONArray aArray;
                    try {
                        aArray = jc.getJSONArray("a");
                    } catch (Exception e) {
                        // A city without "a" keeps its name in cNames but gets no areas entry.
                        continue;
                    }

                    String[] aNames = new String[aArray.length()];
                    for (int j = 0; j < aArray.length(); ++j) {
                        JSONObject ja = aArray.getJSONObject(j);
                        String aName = ja.getString("s");
                        aNames[j] = aName;
                    }

                    areas.put(cName, aNames);
                }
                cities.put(pName, cNames);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The tree is no longer needed once copied into the arrays and maps.
        cityData = null;
    }

    /**
     * Runs from onResume so the header follows the security mode each time the screen returns to
     * the front.
     */
    private void applyTitleStyle() {
        View title = findViewById(R.id.main_head);
        if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
            title.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBack.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            title.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBack.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled by goBack instead of super, so it moves up one level rather than always
        // closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return false;
        } else {
            return super.onKeyDown(keyCode,event);
        }
    }

    /**
     * The area level returns to the cities of selectedProvince, the city level returns to the
     * provinces and shows the province layout again, and the province level finishes.
     */
    private void goBack() {
        if (areaList.getVisibility() == View.VISIBLE) {
            String[] citysStrings = cities.get(selectedProvince);
            areaList.setVisibility(View.GONE);
            adapter = new LocationAdapter(context, citysStrings);
            cityList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            cityList.setVisibility(View.VISIBLE);
        } else if (cityList.getVisibility() == View.VISIBLE) {
            cityList.setVisibility(View.GONE);
            adapter = new LocationAdapter(context, provinces);
            provinceList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            provinceLayout.setVisibility(View.VISIBLE);
        } else {
            finish();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // On a touch down inside the province list's vertical band the keyboard is hidden; the
        // event still goes to super so the list receives it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (isTouchInside(provinceList,ev)) {
                if (view != null) {
                    hideKeyboard(view.getWindowToken());
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Checks only the vertical range. getLocationInWindow overwrites the left and top seeds, and
     * the window top is compared with the screen rawY. Bounds are strict, e.g. top 200 and height
     * 600 accept 200 < rawY < 800.
     */
    private boolean isTouchInside(View view, MotionEvent event) {
        if (view != null) {
            int left = view.getLeft();
            int top = view.getTop();
            int[] location = {left,top};
            view.getLocationInWindow(location);
            top = location[1];
            int bottom = top + view.getHeight();
            float rawY = event.getRawY();
            return rawY > top && rawY < bottom;

        } else {
            return false;
        }
    }

    /**
     * HIDE_NOT_ALWAYS does not close a keyboard the user opened explicitly; a null token is
     * ignored.
     */
    private void hideKeyboard(IBinder binder) {
        if (binder != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
