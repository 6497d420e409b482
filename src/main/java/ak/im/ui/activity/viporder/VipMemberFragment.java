/*
 * A fragment that lays out the VipModelManager function list in a grid, using the same layout as
 * OrdinaryMemberFragment. It passes true as the FunctionShowAdapter flag, and that flag is the
 * only difference in code between the two fragments. Each grid click is throttled and then opens
 * FunctionShowActivity with the chosen Functions object.
 */
package ak.im.ui.activity.viporder;

import app.R;
import app.im.sdk.manager.VipModelManager;
import app.im.ui.view.FunctionShowAdapter;
import ak.im.ui.activity.BaseFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.jakewharton.rxbinding2.widget.RxAdapterView;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class VipMemberFragment extends BaseFragment {
    private View rootView;
    private FunctionShowAdapter adapter;
    private List<VipModelManager.Functions> functions;
    private Context context;
    private Activity activity;
    private GridView gridView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activity = getActivity();
        context = getActivity();
        rootView = inflater.inflate(R.layout.vip_member_fragment, container, false);
        initView(rootView);
        return rootView;
    }

    private void initView(View view) {
        this.gridView = (GridView) view.findViewById(R.id.function_gridview);
        // Each time the view is created, the list is fetched from VipModelManager again and given
        // to a new adapter.
        functions = VipModelManager.getInstance().initData();
        adapter = new FunctionShowAdapter(context, true, functions);
        gridView.setAdapter(adapter);
        // Colour 0 is fully transparent, which turns off the default pressed highlight on grid
        // items.
        gridView.setSelector(new ColorDrawable(0));
        RxAdapterView.itemClicks(gridView)
                .throttleFirst(100, TimeUnit.MILLISECONDS)
                .subscribe(integer ->
                {
                    // The emitted value is the item's position in the adapter, and it is used to
                    // get the Functions object back.
                    VipModelManager.Functions function = (VipModelManager.Functions) adapter.getItem(integer);
                    Intent intent = new Intent();
                    intent.setClass(context, FunctionShowActivity.class);
                    // The extra key "function" must match the key FunctionShowActivity reads the
                    // object back with.
                    intent.putExtra("function", function);
                    startActivity(intent);
                });
    }
}
