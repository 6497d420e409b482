/*
 * Department record filled by Gson from the JSON names on the annotated fields, also used as a
 * node in a tree. Callers set childIds, level and expanded as tree state. Display text joins
 * departmentName and groupName with " - ". getPinYin builds a pinyin key from the same two names
 * through refreshPinYin on first need and caches it in pinYin.
 */
package app.im.module;

import android.text.TextUtils;

import app.chat.utils.PinyinUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Department {

    @SerializedName("department_id")
    public String departmentId;

    @SerializedName("name")
    public String departmentName;

    @SerializedName("parent_department_id")
    public String parentDepartmentId;

    @SerializedName("count")
    public long count;

    @SerializedName("priority")
    private long priority;

    @SerializedName("is_virtual")
    private boolean virtual;

    private int level;

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public long getmPriority() {
        return priority;
    }

    public void setmPriority(long mPriority) {
        this.priority = mPriority;
    }

    /**
     * 获取部门名称
     * @return 部门名称
     */
    public String getDisplayName(){
        // Examples: department "Sales" with group "East" gives "Sales - East"; only group "East"
        // gives "East"; both empty gives "".
        StringBuilder displayName = new StringBuilder();
        String departmentDisplayName = getmDepartmentDisplayName();
        if(!TextUtils.isEmpty(departmentDisplayName)){
            displayName.append(departmentDisplayName);
        }

        if( !TextUtils.isEmpty(groupName)){
            if( !TextUtils.isEmpty(departmentDisplayName)){
                displayName.append( " - ");
            }
            displayName.append(groupName);
        }
        return displayName.toString();
    }

    /**
     * 获取部门名称
     */
    public String getmDepartmentDisplayName() {
        // Returns departmentName, or "" when it is null or empty, so callers never get null.
        String display = "";
        StringBuilder displayName = new StringBuilder();
        if (!TextUtils.isEmpty(departmentName)) {
            displayName.append(departmentName);
        }
        display = displayName.toString();
        return display;
    }

    @Override
    public String toString() {
        return "OrganizationBean{" +
                "mId='" + departmentId + '\'' +
                ", mParentId='" + parentDepartmentId + '\'' +
                ", mDepartment='" + departmentName + '\'' +
                ", mGroup='" + groupName + '\'' +
                ", mCount=" + count +
                ", mPriority='" + priority + '\'' +
                ", isVirtual=" + virtual +
                '}';
    }

    public String groupName = "";

    //拥有的子Id
    public ArrayList<String> childIds = new ArrayList<>();

    //拼音
    private String pinYin = "";

    /**
     * Expansion state for the tree view; it starts collapsed and is not part of the JSON mapping
     * names above.
     */
    private boolean expanded = false;//是否是展开的


    /**
     * Always false, so department rows can never be chosen.
     */
    public boolean isAllowChoose(){//返回该项是否允许被选中
        return false;
    }

    /**
     * 获取拼音
     * @return 拼音
     */
    public String getPinYin() {
        // An empty cache counts as unset. If both names are empty nothing is computed and "" is
        // returned.
        if(!TextUtils.isEmpty(pinYin)){
            return pinYin;
        } else if (!TextUtils.isEmpty(departmentName) || !TextUtils.isEmpty(groupName)){
            //获取拼音
            refreshPinYin();
            return pinYin;
        }else {
            return pinYin;
        }
    }

    /**
     * 刷新拼音字段
     */
    public void refreshPinYin() { //拼音
        // Only this branch clears pinYin before converting. When departmentName is empty, the
        // earlier value is kept and the group pinyin is appended to it.
        if(!TextUtils.isEmpty(departmentName)){
            pinYin = "";
            pinYin = PinyinUtils.getPingYin(departmentName);
        }

        if(!TextUtils.isEmpty(groupName)){
            // The group pinyin is appended after the department pinyin, so the key sorts by
            // department first and then by group.
            pinYin += PinyinUtils.getPingYin(groupName);
        }
    }

    /**
     * 获取子节点Id数组
     * @return 子节点Id数组
     */
    public ArrayList<String> getChildIds() {
        // Returns the live list, so changes made through it change this node.
        return childIds;
    }

    /**
     * 添加子节点Id
     * @param childId 子节点Id
     */
    public void addChildId(String childId){
        // No duplicate check; adding the same id twice stores it twice.
        childIds.add(childId);
    }

    public String getmParentId() {
        return parentDepartmentId;
    }

    public String getmId() {
        return departmentId;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
