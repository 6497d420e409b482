/*
 * Turns a list of arbitrary objects into display-ordered TreeNode trees. It reads each object's
 * annotated id, parent id, name and extra fields by reflection. getSortedNodes builds the nodes,
 * links parents to children, picks the roots, and flattens each root depth-first, marking nodes
 * expanded up to a given depth. filterVisibleNode then picks the rows to show. Nodes are cached by
 * id in a static map, so later calls reuse and reset the same node objects instead of creating new
 * ones.
 */
package app.im.ui.view;

import app.R;
import app.im.module.TreeNode;
import ak.annotation.NodeExtraAnnotation;
import ak.annotation.NodeIdAnnotation;
import ak.annotation.NodeNameAnnotation;
import ak.annotation.ParentIdAnnotation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TreeNodeUtils {
    /**
     * Created on the first buildNodes call and shared by every later call. Entries are never
     * removed here.
     */
    public static ConcurrentHashMap<String, TreeNode> nodeMap;

    /**
     * 对外公开方法，将数据列表转换为有序的TreeNode列表
     * @param data 数据列表
     */
    public static <T> List<TreeNode> getSortedNodes(List<T> data, int defaultExpandLevel, boolean expandAllNodes)
            throws IllegalArgumentException, IllegalAccessException {
        List<TreeNode> result = new ArrayList<>();
        List<TreeNode> nodes = buildNodes(data);
        // 根node
        List<TreeNode> rootNodes = getRootNodes(nodes);
        // 寻找结点并排序
        for(TreeNode node : rootNodes) {
            // Roots are at depth 1. Passing Integer.MAX_VALUE when expanding everything makes the
            // depth check always pass. With a level of 1 only roots expand, and with 0 none do.
            addNodesRecursive(result, node, expandAllNodes ? Integer.MAX_VALUE : defaultExpandLevel, 1);
        }
        return result;
    }

    /**
     * 过滤出可见的node
     */
    public static List<TreeNode> filterVisibleNode(List<TreeNode> nodes) {
        List<TreeNode> result = new ArrayList<>();
        for(TreeNode node : nodes) {
            if(node.isRoot() || node.isParentExpand()) { // 如果是根结点或者上级结点属于展开状态，则本级结点应该显示
                // The icon is recomputed because expand state may have changed since the nodes
                // were built.
                updateIcon(node);
                result.add(node);
            }
        }
        return result;
    }

    /**
     * 将数据列表转换为TreeNode列表并建立父子关系
     * @param data 数据列表
     */
    private static <T> List<TreeNode> buildNodes(List<T> data) throws IllegalArgumentException, IllegalAccessException {
        List<TreeNode> nodes = new ArrayList<>();

        // 第一步，将列表中的数据转为TreeNode
        for(T t : data) {
            // An object with no annotated id or parent-id field keeps "-1" for that value.
            String id = "-1", pId = "-1", name = null;
            Object extra = null;
            // 遍历该类的所有字段进行检索
            Field[] fields = t.getClass().getDeclaredFields();
            // 对所有带了指定注解的Field进行抽取
            for(Field field : fields) {
                NodeIdAnnotation nodeIdAnnotation = field.getAnnotation(NodeIdAnnotation.class);
                if(nodeIdAnnotation != null) {
                    field.setAccessible(true); // 通过反射必须要提升到当前可访问途径
                    // Annotated id, parent-id and name fields must hold Strings, or this cast
                    // throws ClassCastException.
                    id = (String) field.get(t);
                }
                ParentIdAnnotation parentIdAnnotation = field.getAnnotation(ParentIdAnnotation.class);
                if(parentIdAnnotation != null) {
                    field.setAccessible(true); // 通过反射必须要提升到当前可访问途径
                    pId = (String) field.get(t);
                }
                NodeNameAnnotation nodeNameAnnotation = field.getAnnotation(NodeNameAnnotation.class);
                if(nodeNameAnnotation != null) {
                    field.setAccessible(true); // 通过反射必须要提升到当前可访问途径
                    name = (String) field.get(t);
                }
                NodeExtraAnnotation nodeExtraAnnotation = field.getAnnotation(NodeExtraAnnotation.class);
                if(nodeExtraAnnotation != null) {
                    field.setAccessible(true); // 通过反射必须要提升到当前可访问途径
                    extra = field.get(t);
                }
                // id、pId、name和extra都已取到时，提前结束
                if((!"-1".equals(id) && !"-1".equals(pId)) && name != null && extra != null){
                    break;
                }
            }
            // 如果有id为0或为null的数据，则过滤掉
            if("0".equals(id) || id == null) {
                continue;
            }
            // 如果已经存在该节点，则直接重用
            if(nodeMap == null) {
                // The initial capacity comes from the size of the first data list seen.
                nodeMap = new ConcurrentHashMap<String, TreeNode>(data.size()); // 如果是第一次访问，则初始化map
            }
            TreeNode node = nodeMap.get(id);
            if(node == null) {
                TreeNode n = new TreeNode(id, pId, name);
                nodeMap.put(id, n);
                node = n;
            } else {
                // A reused node gets fresh values. Its children are cleared so that step two
                // rebuilds the links without duplicates.
                node.setId(id);
                node.setpId(pId);
                node.setName(name);
                node.getChildren().clear();
            }
            // Overwritten on every call, so it can become null if the object has no extra field.
            node.extra = extra;
            nodes.add(node);
        }

        // 第二步，加入层次关系
        for (int i=0;i<nodes.size();i++) {
            TreeNode n = nodes.get(i);
            for(int j=i+1;j<nodes.size();j++) {
                TreeNode m = nodes.get(j);
                // 首先加入父子联系
                if(n.getId().equals(m.getpId())) { // 如果n是m的父节点，则将m添加为n的孩子
                    n.getChildren().add(m);
                    m.setParent(n);
                } else if(m.getId().equals(n.getpId())) { // 如果m是n的父节点，则将n添加为m的孩子
                    m.getChildren().add(n);
                    n.setParent(m);
                }
            }
        }

        // 最后一步，封装Node的图标
        for(TreeNode node : nodes) {
            // Icons here reflect expand state before addNodesRecursive runs. filterVisibleNode
            // recomputes them.
            updateIcon(node);
        }

        return nodes;
    }

    /**
     * 过滤出所有的根结点(root node)
     */
    private static List<TreeNode> getRootNodes(List<TreeNode> nodes) {
        List<TreeNode> rootNodes = new ArrayList<>();
        for(TreeNode node : nodes) {
            if(node.isRoot()){
                rootNodes.add(node);
            }
        }
        return rootNodes;
    }

    /**
     * 添加到有序列表
     * 通过递归遍历一颗树
     */
    private static void addNodesRecursive(List<TreeNode> result, TreeNode node, int defaultExpandLevel, int currentLevel) { // 一个node后紧跟该node的子结点
        // 首先添加当前结点
        result.add(node);
        // 设置展开属性
        if(defaultExpandLevel >= currentLevel) {
            // Expansion is only ever switched on here, never off.
            node.setExpand(true);

        }
        // 如果是叶子结点，说明不能再继续递归了
        if(node.isLeaf()) {
            return;
        }
        // 递归添加子结点
        for(int i=0;i<node.getChildren().size();i++) {
            // Gives preorder output, with each node followed by its whole subtree. For example, A
            // with children B and C, where B has child D, yields A, B, D, C.
            addNodesRecursive(result, node.getChildren().get(i), defaultExpandLevel, currentLevel+1);
        }
    }

    private static void updateIcon(TreeNode node){
        // A down arrow means expanded with children, a right arrow means collapsed with children,
        // and -1 means the node has no children.
        if(node.getChildren().size() > 0 && node.isExpand()){
            node.setIcon(R.drawable.arrow_down);
        }else if(node.getChildren().size() > 0 && !node.isExpand()){
            node.setIcon(R.drawable.arrow_right);
        }else
            node.setIcon(-1);
    }
}
