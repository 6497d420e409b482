/*
 * Purchase-record adapter: setData copies a list of AsimOrder into the adapter's own list and
 * redraws, and getView binds one order to each recycled row. The order type picks the image,
 * description text and whether the row reacts to clicks. The pay type picks between an amount and
 * a code label. Both listeners are attached while rows bind, so one set later takes effect as rows
 * are bound again.
 */
package app.im.ui.view;

import app.R;
import app.im.module.AsimOrder;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 购买记录列表adapter
 */
public class OrderListAdapter extends BaseAdapter{
    /**
     * Holder of the row bound last; getView overwrites it on every call.
     */
    OrderViewHolder viewHolder;
    private final String TAG = "OrderListAdapter";
    private List<AsimOrder> orders;
    private Context context;
    private LayoutInflater inflater;

    /**
     * Entries are copied into the adapter's own ArrayList, so a later change to the caller's list
     * does not reach the adapter until setData runs again.
     */
    public void setData(List<AsimOrder> data) {
        orders.clear();
        orders.addAll(data);
        notifyDataSetChanged();
    }

    public OrderListAdapter(Context context) {
        this.context = context;
        orders = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }
    private View.OnClickListener buyAgainListener;
    public void setBuyAgainButtonListener(View.OnClickListener listener){
        buyAgainListener = listener;
    }
    private View.OnClickListener orderClickListener;
    public void setOrderClickListener(View.OnClickListener orderClickListener) {
        this.orderClickListener = orderClickListener;
    }

    private class OrderViewHolder{
        View itemView;
        Button buyAgainButton;
        TextView titleTimeText;
        ImageView contentImage;
        TextView contentDescText;
        TextView numberText;
        TextView payText;
    }
    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AsimOrder order = (AsimOrder) getItem(position);
        if (convertView==null){

            viewHolder = new OrderViewHolder();
            convertView = inflater.inflate(R.layout.order_item,parent,false);
            viewHolder.itemView = convertView.findViewById(R.id.order_item_view);
            viewHolder.buyAgainButton = (Button) convertView.findViewById(R.id.order_item_buy_again);
            viewHolder.titleTimeText = (TextView) convertView.findViewById(R.id.order_item_title_time);
            viewHolder.contentImage = (ImageView) convertView.findViewById(R.id.order_item_content_img);
            viewHolder.contentDescText = (TextView)convertView.findViewById(R.id.order_item_content_desc);
            viewHolder.numberText = (TextView)convertView.findViewById(R.id.order_item_number);
            viewHolder.payText = (TextView) convertView.findViewById(R.id.order_item_pay);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (OrderViewHolder) convertView.getTag();
        }
        // The order is stored under the content-image id, so orderClickListener can read it back
        // from the clicked view with getTag(R.id.order_item_content_img).
        viewHolder.itemView.setTag(R.id.order_item_content_img, order);
        // Buy-code orders get the order click listener; charge-VIP orders clear it, because a
        // recycled row may still carry the listener from a buy-code order.
        if("order_type_buy_code".equals(order.getOrderType())){
            viewHolder.contentImage.setBackgroundResource(R.drawable.vip_order_code);
            viewHolder.contentDescText.setText(context.getString(R.string.order_list_buy_vip_code));
            if(orderClickListener != null){
                viewHolder.itemView.setOnClickListener(orderClickListener);
            }
        }else if("order_type_charge_vip".equals(order.getOrderType())){
            viewHolder.contentImage.setBackgroundResource(R.drawable.vip_order_member);
            viewHolder.contentDescText.setText(context.getString(R.string.order_list_charge_vip));
            viewHolder.itemView.setOnClickListener(null);
        }

        // The button carries the order type, so the shared buyAgainListener can tell which kind of
        // purchase to repeat.
        viewHolder.buyAgainButton.setTag(order.getOrderType());
        viewHolder.titleTimeText.setText(TimeUtils.getDay(order.getFinishTime()));
        // The row shows the count between a leading label and a unit string, both localized.
        viewHolder.numberText.setText(context.getString(R.string.order_item_pay_count_total)+order.getCount()+context.getString(R.string.order_item_pay_count_unit));

        // Cash orders show payAmount, passed through StringUtils2.fromFenToYuan and followed by
        // the currency unit; any other pay type shows the active_code string instead of an amount.
        if("pay_type_cash".equals(order.getPayType())){
            viewHolder.payText.setText(StringUtils2.fromFenToYuan(order.getPayAmount())+context.getString(R.string.order_item_pay_amount_monetary_unit));
        }else{
            viewHolder.payText.setText(context.getString(R.string.active_code));
        }

        if(buyAgainListener!=null){
            viewHolder.buyAgainButton.setOnClickListener(buyAgainListener);
        }
        return convertView;
    }
}
