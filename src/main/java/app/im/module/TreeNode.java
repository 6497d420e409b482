/*
 * A node in an expandable tree that links to its children through a list and to its parent through
 * a reference. The two links are set separately, so callers must keep them consistent. Depth, root
 * status and parent expansion are derived from the parent chain, while leaf status and leaf counts
 * come from the children.
 */
package app.im.module;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
	/**
	 * 节点id
	 */
	private String id;
	/**
	 * 父节点id
	 */
	private String pId = "0";

	/**
	 * 树节点展示名称
	 */
	private String name;
	/**
	 * 是否展开
	 */
	private boolean expand = false;
	/**
	 * 图标
	 */
	private int icon;

	/**
	 * 一个树节点的子节点的集合
	 */
	private List<TreeNode> children = new ArrayList<>();
	/**
	 * 用户树节点记录上一层节点信息
	 */
	private TreeNode parent;
	/**
	 * 预留扩展字段
	 */
	public Object extra;

	public TreeNode() {
		
	}
	public TreeNode(String id, String pId, String name) {
		this.id = id;
		this.pId = pId;
		this.name = name;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getpId() {
		return pId;
	}

	public void setpId(String pId) {
		this.pId = pId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isExpand() {
		return expand;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	public TreeNode getParent() {
		return parent;
	}

	public void setParent(TreeNode parent) {
		this.parent = parent;
	}

	/**
	 * 是否为根节点
	 */
	public boolean isRoot() {
		return parent == null;
	}

	/**
	 * 父节点是否展开，没有父节点时返回false
	 */
	public boolean isParentExpand() {
		if (this.parent == null) {
			return false;
		} else {
			return parent.isExpand();
		}
	}

	/**
	 * 是否为叶子节点
	 */
	public boolean isLeaf() {
		return children.size() == 0 ? true : false;
	}

	/**
	 * 返回树中的节点深度
	 */
	public int getLevel() {
		// Recurses up the parent chain: a root is 0, its child 1 and a grandchild 2.
		return parent == null ? 0 : parent.getLevel() + 1;
	}

	/**
	 * 设置关闭时所有子树节点都关闭状态
	 */
	public void setExpand(boolean expand) {
		this.expand = expand;
		// Collapsing cascades to every descendant, while expanding affects only this node.
		if (!expand) {
			for (TreeNode node : children) {
				node.setExpand(expand);
			}
		}
	}

	/**
	 * 获取当前节点下所有叶子节点的数量
	 */
	public long getAllChildCount() {
		long count = 0;
		for (TreeNode tmp : children) {
			if (tmp.isLeaf()) {
				count++;
			} else {
				// Only leaves are counted. A node whose children are one leaf and one node with
				// two leaf children returns 1 + 2 = 3.
				count += tmp.getAllChildCount();
			}
		}
		return count;
	}

}
