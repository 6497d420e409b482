/*
 * Feeds a list-style widget with one row per VipModelManager.Functions entry, each showing an
 * icon, a name and a line on how the function differs. In VIP mode the row shows the entry's VIP
 * text in red. Otherwise it shows the ordinary text: red for the entry with id 0, and grey with
 * the part after the first colon in red when the text holds a colon. Rows are reused through a
 * holder kept in the view's tag.
 */
package app.im.ui.view;

import app.R;
import app.chat.utils.AppLogger;
import app.im.sdk.manager.VipModelManager;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FunctionShowAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<VipModelManager.Functions> functionList;
    // VIP模式不需要显示普通用户和VIP用户的不同
    private boolean vipMode;
    private Context context;


    /**
     * A null list is replaced by an empty one, so getCount always has a list to size.
     */
    public FunctionShowAdapter(Context context, boolean vipMode, List<VipModelManager.Functions> functionList) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.vipMode = vipMode;
        if (functionList == null) {
            this.functionList = new ArrayList<VipModelManager.Functions>();
        } else {
            this.functionList = functionList;
        }
    }

    @Override
    public int getCount() {
        return functionList.size();
    }

    @Override
    public Object getItem(int i) {
        return functionList == null ? null : functionList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        FunctionViewHolder holder = null;

        // A new row is inflated and its views looked up once; a reused row gets its holder back
        // from the tag set here.
        if (view == null) {
            view = inflater.inflate(R.layout.function_show_item, null);
            holder = new FunctionViewHolder();
            holder.icon = view.findViewById(R.id.function_img);
            holder.nameText = view.findViewById(R.id.function_name);
            holder.diffText = view.findViewById(R.id.function_diff);
            view.setTag(holder);
        } else {
            holder = (FunctionViewHolder) view.getTag();
        }

        Object object = getItem(i);
        if (object == null) {
            AppLogger.w("FunctionShowAdapter", "item is null");
            return view;
        }
        VipModelManager.Functions func = (VipModelManager.Functions) object;
        holder.icon.setImageResource(func.getImageid());
        holder.nameText.setText(func.getName());
        // Every branch sets both the text and its color, so a reused row does not keep the color
        // of its previous item.
        if (vipMode) {
            holder.diffText.setText(func.getVip());
            holder.diffText.setTextColor(context.getResources().getColor(R.color.red));
        } else {
            String diff = func.getOrdinary();
            holder.diffText.setText(diff);
            if (func.getId() == 0) {
                holder.diffText.setTextColor(context.getResources().getColor(R.color.red));
            } else if (diff.contains(":")) {
                SpannableStringBuilder builder = new SpannableStringBuilder(diff);
                int colorIndexStart = diff.indexOf(":");
                int colorIndexEnd = diff.length();
                ForegroundColorSpan span = new ForegroundColorSpan(context.getResources().getColor(R.color.red));
                builder.setSpan(span, colorIndexStart + 1, colorIndexEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                holder.diffText.setTextColor(context.getResources().getColor(R.color.gray));
                holder.diffText.setText(builder);
            } else {
                holder.diffText.setTextColor(context.getResources().getColor(R.color.gray));
            }
        }
        return view;
    }

    /**
     * Keeps the looked-up views of one row so getView does not search for them again on reuse.
     */
    class FunctionViewHolder {
        ImageView icon;
        TextView nameText;
        TextView diffText;
    }
}
