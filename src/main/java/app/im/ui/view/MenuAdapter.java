/*
 * Shows operation menu entries as text rows, and each row's tag holds its entry. The first row
 * gets an 8dp top margin and the last row an 8dp bottom margin.
 */
package app.im.ui.view;

import app.R;
import app.im.module.OperationContent;
import app.chat.utils.DensityUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

//菜单项适配器
public class MenuAdapter extends BaseAdapter {
	private ArrayList<OperationContent> menus;
	private LayoutInflater inflater;
	private Context context;

	public MenuAdapter(Context context, ArrayList<OperationContent> menus) {
		this.menus = menus;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}

	public int getCount() {
		return menus.size();
	}

	public OperationContent getItem(int position) {
		return menus.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
        OperationContent operationContent = getItem(position);
        // A new row is inflated on every call instead of reusing convertView, so the margin
        // changes below never carry over to rows that are not first or last.
        View view = this.inflater.inflate(R.layout.text_item, null,false);
        TextView tv = (TextView) view.findViewById(R.id.tv_op_item);
        if (position == 0){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
            params.setMargins(params.leftMargin, DensityUtils.dip2px(8), params.rightMargin, params.bottomMargin);
        }

        // With a single entry, both margin changes apply to the same row.
        if (position == menus.size() - 1){
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
            params.setMargins(params.leftMargin,params.topMargin,params.rightMargin, DensityUtils.dip2px(8));
        }

        tv.setText(operationContent.getContent());
		view.setTag(operationContent);
		return view;
	}
	
	/**
	 * Appends to the same list that was passed to the constructor, then redraws.
	 */
	public void addMenu(ArrayList<OperationContent> operationContents){
		menus.addAll(operationContents);
		this.notifyDataSetChanged();
	}
}
