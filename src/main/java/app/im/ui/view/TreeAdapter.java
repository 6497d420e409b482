/*
 * Base adapter that shows a tree as a flat list, indenting each row by its node's level.
 * TreeNodeUtils turns the entities into sorted nodes, and visibleNodes is recomputed from that
 * full list whenever it changes. Clicking a row toggles its node, rebuilds the visible list and
 * then notifies the optional listener. Subclasses supply each row's view through getConvertView.
 */
package app.im.ui.view;

import app.im.module.TreeNode;
import app.chat.utils.DensityUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

public abstract class TreeAdapter<T> extends BaseAdapter {
    protected Context context;
    protected LayoutInflater inflater;
    protected int sortKey;

    /**
     * 23dp converted to pixels once when the class loads; a node's indent is its level times this
     * value.
     */
    public static final int INDENT_WIDTH = DensityUtils.dip2px(23.0F);
    protected List<TreeNode> sortedNodes;
    protected List<TreeNode> visibleNodes;

    public interface OnTreeNodeClickListener {
        void onClick(TreeNode item, int position);
    }

    private OnTreeNodeClickListener treeNodeClickListener;

    public void setOnTreeNodeClickListener(OnTreeNodeClickListener treeNodeClickListener) {
        this.treeNodeClickListener = treeNodeClickListener;
    }

    public TreeAdapter(ListView listView, Context context, List<T> enities, int keyId
    ) throws IllegalArgumentException, IllegalAccessException {
        this.context = context;
        this.sortKey = keyId;
        this.sortedNodes = TreeNodeUtils.getSortedNodes(enities, sortKey, false);
        // Positions used by getView, getItem and clicks index visibleNodes, not sortedNodes.
        this.visibleNodes = TreeNodeUtils.filterVisibleNode(sortedNodes);
        inflater = LayoutInflater.from(context);

        // The listener is called after the toggle, so it sees the rebuilt visible list.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            expandOrCollapse(position);
            if (treeNodeClickListener != null) {
                treeNodeClickListener.onClick(visibleNodes.get(position), position);
            }
        });
    }

    public void expandOrCollapse(int position) {
        TreeNode n = visibleNodes.get(position);

        if (n != null) {
            // Leaf nodes are left alone and trigger no refresh.
            if (n.isLeaf()) return;

            n.setExpand(!n.isExpand());
            // Rebuilt from the full sorted list instead of being edited in place.
            visibleNodes = TreeNodeUtils.filterVisibleNode(sortedNodes);
            //重新刷新列表
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return visibleNodes.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TreeNode currentNode = visibleNodes.get(position);
        convertView = getConvertView(currentNode, position, convertView, parent);

        // Only the left padding depends on the node: level 2 gives 2 × INDENT_WIDTH, while the
        // other sides stay at 3 px.
        convertView.setPadding(currentNode.getLevel() * INDENT_WIDTH, 3, 3, 3);
        return convertView;
    }

    public void refreshData(List<T> items) {
        try {
            // Passes true where the constructor passes false. On IllegalAccessException the old
            // nodes stay in place and nothing is refreshed.
            this.sortedNodes = TreeNodeUtils.getSortedNodes(items, sortKey, true);
            this.visibleNodes = TreeNodeUtils.filterVisibleNode(sortedNodes);
            notifyDataSetChanged();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public abstract View getConvertView(TreeNode item, int position, View convertView, ViewGroup parent);
}
