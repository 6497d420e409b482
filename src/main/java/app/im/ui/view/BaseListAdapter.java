/*
 * Backs an Android list view with a generic item list, using each position as the item id. The
 * constructor adopts the caller's list or starts an empty one, and update refills that same list
 * in place.
 */
package app.im.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class BaseListAdapter<T> extends BaseAdapter {
	protected Context context;
	protected ArrayList<T> items;

	public BaseListAdapter(Context context, ArrayList<T> items) {
		this.context = context;
		if (items == null) {
			this.items = new ArrayList<T>(10);
		} else {
			this.items = items;
		}
	}

	public int getCount() {
		if(items != null){
		  return items.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	public void update(List<T> dataList) {
		if (dataList == null) return;
		// Copy first, because the caller may pass the list returned by getItems, and clearing
		// items would then also empty the source.
		dataList = new ArrayList<T>(dataList);
		items.clear();
		for(T data:dataList) {
			items.add(data);
		}
		notifyDataSetChanged();
	}
	
	public ArrayList<T> getItems(){
		return items;
	}
    
	@Override
    public long getItemId(int position) {
        return position;
    }

  public View getView(int position, View convertView, ViewGroup parent){
		return null;
  }
}
