/*
 * Shows application records in a RecyclerView. Each row has the request time and day, a localized
 * status, the applicant and a reason line. The adapter keeps the list given to its constructor.
 * refresh empties that same list object and copies the new records in, so the caller's list
 * changes as well.
 */
package app.im.ui.view;

import app.R;
import app.im.module.ApplyInfo;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class ApplyInfoAdapter extends RecyclerView.Adapter<ApplyInfoAdapter.ApplyInfoViewHolder> {

    private String tag = "ApplyInfoAdapter";

    private ArrayList<ApplyInfo> applyInfos;

    private Context context;
    private LayoutInflater inflater;

    public ApplyInfoAdapter(Context context, ArrayList<ApplyInfo> applyInfos) {
        this.context = context;
        this.applyInfos = applyInfos;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public ApplyInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ApplyInfoViewHolder(inflater.inflate(R.layout.apply_info_item, parent, false));
    }

    public void refresh(ArrayList<ApplyInfo> applyInfos) {
        // A null list is ignored and the current rows stay.
        if (applyInfos == null) {
            return;
        }
        this.applyInfos.clear();
        this.applyInfos.addAll(applyInfos);
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ApplyInfoViewHolder holder, int position) {
        ApplyInfo applyInfo = applyInfos.get(position);
        holder.timeText.setText(TimeUtils.getHM(applyInfo.getRequestTimestamp()));
        holder.dateText.setText(TimeUtils.getDay(applyInfo.getRequestTimestamp()));

        // Only "applying", "passed" and "rejected" are known. Any other status, null included,
        // leaves the status line blank because the literal's equals is null-safe.
        if ("applying".equals(applyInfo.getStatus())) {
            holder.statusText.setText(String.format(StringUtils2.getStrByResId(R.string.apply_status_x), StringUtils2
                    .getStrByResId(R.string.applying)));
        } else if ("passed".equals(applyInfo.getStatus())) {
            holder.statusText.setText(String.format(StringUtils2.getStrByResId(R.string.apply_status_x), StringUtils2
                    .getStrByResId(R.string.assed)));
        } else if ("rejected".equals(applyInfo.getStatus())) {
            holder.statusText.setText(String.format(StringUtils2.getStrByResId(R.string.apply_status_x), StringUtils2
                    .getStrByResId(R.string.ejected)));
        } else {
            holder.statusText.setText("");
        }

        holder.applicantText.setText(String.format(StringUtils2.getStrByResId(R.string.applicant_x), applyInfo.getName()));

        // The reason line is filled for every status, not only for rejected ones.
        holder.descriptionText.setText(String.format(StringUtils2.getStrByResId(R.string.failure_reason_x), applyInfo.getSuggest()));
    }

    @Override
    public int getItemCount() {
        return applyInfos == null ? 0 : applyInfos.size();
    }

    /**
     * Holds the five text views that onBindViewHolder fills.
     */
    public static class ApplyInfoViewHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        TextView dateText;
        TextView statusText;
        TextView applicantText;
        TextView descriptionText;
        View rootView;

        public ApplyInfoViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
            dateText = (TextView) itemView.findViewById(R.id.tv_date);
            statusText = (TextView) itemView.findViewById(R.id.tv_status);
            applicantText = (TextView) itemView.findViewById(R.id.tv_applicant);
            descriptionText = (TextView) itemView.findViewById(R.id.tv_des);
        }
    }
}
