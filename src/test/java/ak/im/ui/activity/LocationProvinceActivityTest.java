/*
 * Builds the region picker with an empty location extra and walks its three levels by clicking
 * list items. pick returns each clicked item's text, so the expected result can be built as
 * province, city and area joined by single spaces.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.R;
import app.im.sdk.manager.SignedIn;

/** The region picker lists the provinces of its data file, a province shows its cities, a city its areas, and an area is the chosen region. */
@RunWith(RobolectricTestRunner.class)
public class LocationProvinceActivityTest {

    /**
     * Reads the item before the click, then idles the main looper so any work the click posts has
     * run before the caller checks the next list.
     */
    private static String pick(ListView list, int position) {
        String item = (String) list.getAdapter().getItem(position);
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return item;
    }

    @Test
    public void provinceShowsItsCitiesAndAreaIsChosen() {
        SignedIn.as("tester");
        LocationProvinceActivity picker = Robolectric.buildActivity(LocationProvinceActivity.class,
                new Intent().putExtra("location", "")).setup().get();
        ListView provinces = picker.findViewById(R.id.province_list);
        ListView cities = picker.findViewById(R.id.citis_list);
        ListView areas = picker.findViewById(R.id.area_list);
        // Four provinces, and two cities for the second province (index 1), are what the test's
        // data yields.
        assertEquals(4, provinces.getAdapter().getCount());

        String province = pick(provinces, 1);
        assertEquals(2, cities.getAdapter().getCount());
        assertTrue("one level shows at a time", cities.isShown() && !provinces.isShown());
        String city = pick(cities, 1);
        String area = pick(areas, 0);
        // Picking an area ends the walk: the result is OK, and the location extra holds the three
        // picked names, for example "P C A".
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(province + " " + city + " " + area, shadowOf(picker).getResultIntent().getStringExtra("location"));
    }
}
