/*
 * RecyclerView adapter listing departments in two modes: viewMode 0 shows a checkbox per row with
 * single selection, and any other value shows a member count with no checkbox. Selection lives in
 * a boolean array sized by the constructor or setData, plus selectedPosition, which setSelected
 * records and getSelectedOrg reads. Clicks go to listeners supplied from outside, which find their
 * row through view tags: the row and the checkbox carry the Department, and the checkbox also
 * carries its position under the checkbox_img key, ready to pass to setSelected.
 */
package app.im.ui.view;

import app.R;
import app.im.module.Department;
import app.im.sdk.manager.OrganizationManager;
import app.chat.utils.AppLogger;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 从__组织机构树__中选择一个节点的adapter
 */
public class OrganizationSelectAdapter extends RecyclerView.Adapter<OrganizationSelectAdapter.OrganizationViewHolder> {
    private String TAG = "OrganizationSelectAdapter";
    private ArrayList<Department> orgs = new ArrayList<Department>();
    private Context context;
    private LayoutInflater inflater;
    private View.OnClickListener itemClickListener;
    private int viewMode;
    private View.OnClickListener checkBoxListener;
    /**
     * Index that setSelected last set to true; getSelectedOrg reads it.
     */
    private int selectedPosition;

    public void setmItemClickListener(View.OnClickListener mItemClickListener) {
        this.itemClickListener = mItemClickListener;
    }

    /**
     * Replaces the list and resets every selection to false at the new size; it does not notify,
     * so the caller has to call notifyDataSetChanged.
     */
    public void setData(ArrayList<Department> data) {
        orgs.clear();
        selectedStates = new boolean[data.size()];

        orgs.addAll(data);
    }
    public void setCheckBoxListener(View.OnClickListener listener){
        checkBoxListener = listener;
    }
    /**
     * The departments are copied into this adapter's own list, and the selection array is sized to
     * match, all false.
     */
    public OrganizationSelectAdapter(ArrayList<Department> orgs,Context context,int viewMode) {
        this.orgs.addAll(orgs);
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.viewMode = viewMode;
        selectedStates = new boolean[orgs.size()];
    }

    @Override
    public OrganizationSelectAdapter.OrganizationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OrganizationViewHolder(inflater.inflate(R.layout.select_org_item, parent, false));
    }
    private boolean[] selectedStates;

    /**
     * Rejects a missing array or an out-of-range p, then sets index p and clears every other
     * index, so at most one entry is true. For example, [F,T,F] with setSelected(2,true) becomes
     * [F,F,T] and selectedPosition becomes 2. The whole list is then redrawn so every checkbox
     * matches.
     */
    public void setSelected(int p,boolean selected){
        if(selectedStates == null){
            AppLogger.w(TAG,"ic_select_selected array is null");
            return;
        }
        if(p >= selectedStates.length || p<0){
            AppLogger.w(TAG,"out the length of ic_select_selected array:"+p);
            return;
        }
        for(int i=0,size = selectedStates.length;i<size;i++){
            if(i ==  p){
                selectedStates[i] = selected;
                if(selected){
                    selectedPosition = i;
                }
            }else {
                selectedStates[i] = false;
            }
        }
        notifyDataSetChanged();
    }
    /**
     * Logs and returns null when the stored position is -1 or past the end of the list.
     */
    public Department getSelectedOrg(){
        if(selectedPosition == -1 || orgs == null || orgs.size() <= selectedPosition){
            AppLogger.w(TAG,"illegal p:"+selectedPosition);
            return null;
        }
        return orgs.get(selectedPosition);
    }
    /**
     * A missing array or an out-of-range p gives false, with a warning.
     */
    public boolean isSelected(int p){
       if(selectedStates == null){
            AppLogger.w(TAG,"ic_select_selected array is null");
            return false;
        }
        if(p >= selectedStates.length || p<0){
            AppLogger.w(TAG,"out the length of ic_select_selected array:"+p);
            return false;
        }
        return selectedStates[p];
    }

    @Override
    public void onBindViewHolder(OrganizationSelectAdapter.OrganizationViewHolder holder, int position) {

        Department org = orgs.get(position);
        // Every row shares one listener, which identifies the row from the Department in its tag.
        holder.itemView.setOnClickListener(itemClickListener);
        holder.itemView.setTag(org);

        holder.nameText.setText(org.departmentName);
        holder.checkBoxImage.setTag(org);
        // The position is stored under the checkbox_img key, so it sits alongside the untyped
        // Department tag without replacing it.
        holder.checkBoxImage.setTag(R.id.checkbox_img,position);
        // Checkbox mode: the icon is set on every bind, because recycled holders keep whichever
        // icon they showed before.
        if (viewMode == 0) {
            holder.countText.setText("");
            holder.checkBoxImage.setVisibility(View.VISIBLE);
            holder.checkBoxImage.setOnClickListener(checkBoxListener);

            if(selectedStates[position]){
                holder.checkBoxImage.setImageResource(R.drawable.content_checkbox_focused);
            }else{
                holder.checkBoxImage.setImageResource(R.drawable.content_checkbox_default);
            }

            // Departments with no child departments hide the count view; INVISIBLE keeps its
            // space, so rows line up.
            if (OrganizationManager.getInstance().getChildOrgCount(org.getmId()) == 0) {
                holder.countText.setVisibility(View.INVISIBLE);
            } else {
                holder.countText.setVisibility(View.VISIBLE);
            }
        } else {
            // List mode: org.count fills the x_member format string, and the checkbox is GONE so
            // it takes no space.
            holder.countText.setText(String.format(context.getString(R.string.x_member), org.count));
            holder.checkBoxImage.setVisibility(View.GONE);
        }
    }
    @Override
    public int getItemCount() {
        // Reports zero when the list is null, which guards the size call.
        return orgs == null ? 0 : orgs.size();
    }

    /**
     * Looks up the row's name, count and checkbox views once, when the holder is created.
     */
    public static class OrganizationViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView nameText;
        TextView countText;
        ImageView checkBoxImage;

        public OrganizationViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameText = (TextView) itemView.findViewById(R.id.name);
            countText = (TextView) itemView.findViewById(R.id.count);
            checkBoxImage = (ImageView) itemView.findViewById(R.id.checkbox_img);
        }
    }
}
