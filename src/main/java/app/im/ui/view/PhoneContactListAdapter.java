/*
 * Feeds a contact list that mixes section title rows with three kinds of person rows, all held in
 * one List<User> whose getContacFriend value picks each row's type through getTypeOfUser. getView
 * inflates a fresh layout for each row, fills it by type, and passes the row's User to the
 * caller's listeners through the tag of the clickable view. The SectionIndexer methods work on the
 * character code of each user's sort letters, so getView can show a letter header only on the
 * first row of a group. deleteOneFriend and addOneFriend move one user under the matching title
 * row, creating that title if absent, and then refresh the list.
 */
package app.im.ui.view;

import app.Constants;
import app.R;
import app.im.module.User;
import app.im.sdk.manager.UserManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

//联系人适配器 [有自己的标题]
public class PhoneContactListAdapter extends BaseAdapter implements SectionIndexer {
    //布局填充器
    private LayoutInflater inflater;
    //上下文
    private Context context;
    //好友列表
    private List<User> users;
    /**
     * Attached to the invite button of type 6 rows; the clicked User is in that button's tag.
     */
    private View.OnClickListener inviteClickListener;
    /**
     * Attached to the request button of type 5 rows, whose tag holds the User.
     */
    private View.OnClickListener addClickListener;
    /**
     * Attached to the whole phone_content layout of type 7 rows, whose tag holds the User.
     */
    private View.OnClickListener haveAddedClickListener;
    //新用户名字显示格式
    private String newUserNameFormat;

    public PhoneContactListAdapter(Context context, List<User> users, View.OnClickListener inviteClick,
                               View.OnClickListener addClick, View.OnClickListener HaveAddedClick) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.users = users;

        this.inviteClickListener = inviteClick;
        this.addClickListener = addClick;
        this.haveAddedClickListener = HaveAddedClick;
        // Read once here; getView formats it with two arguments, the registered display name first
        // and the phone-book name second.
        this.newUserNameFormat = context.getResources().getString(R.string.new_user_name_string);
    }

    /**
     * Keeps the caller's list object itself and redraws; later edits by deleteOneFriend and
     * addOneFriend change that same list.
     */
    public void setUserList(List<User> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list reads as empty, but getItem, getView and the indexer methods index the list
        // directly and need it non-null.
        return null == users ? 0 : users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row index, so it changes whenever rows are inserted or removed above it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Values are 1, 2, 3, 5, 6 or 7 from getTypeOfUser, never 0 or 4.
        return getTypeOfUser(users.get(position));
    }

    /**
     * Builds every row from scratch: the first switch inflates the layout for the type and stores
     * its views in a holder tag, the second fills them. Only one holder variable is set per call.
     * Title rows 1 to 3 get their fixed text in the first switch and nothing in the second.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        User user = users.get(position);
        int Type = getItemViewType(position);
        TitleHolder titleHolder = null;
        ContactItemHolder inviteViewHolder = null;
        ContactItemHolder haveAddedViewHolder = null;
        ContactItemHolder newContactViewHolder = null;
        //获取Item对象
        View view = convertView;
        switch (Type) {
            case 6:
                inviteViewHolder = new ContactItemHolder();
                //将布局Layout转换为View
                view = this.inflater.inflate(R.layout.add_contact_item,
                        null);

                //填充View，设置Layout的具体内容
                inviteViewHolder.catalogText = (TextView) view.findViewById(R.id.catalog);
                inviteViewHolder.nameText = (TextView) view.findViewById(R.id.new_user_name_txt);
                inviteViewHolder.phoneText = (TextView) view.findViewById(R.id.new_user_phone_txt);
                inviteViewHolder.inviteButton = (Button) view.findViewById(R.id.invitation_btn);
                inviteViewHolder.haveAddedButton = (Button) view.findViewById(R.id.have_added_btn);
                inviteViewHolder.requestButton = (Button) view.findViewById(R.id.request_btn);
                inviteViewHolder.requestAddText = (TextView) view.findViewById(R.id.request_add);
                view.setTag(inviteViewHolder);
                break;

            case 5:
                newContactViewHolder = new ContactItemHolder();
                view = this.inflater.inflate(R.layout.add_contact_item,
                        null);
                //填充View，设置Layout的具体内容
                newContactViewHolder.catalogText = (TextView) view.findViewById(R.id.catalog);            //类别
                newContactViewHolder.nameText = (TextView) view.findViewById(R.id.new_user_name_txt);     //用名
                newContactViewHolder.phoneText = (TextView) view.findViewById(R.id.new_user_phone_txt);      //电话
                newContactViewHolder.inviteButton = (Button) view.findViewById(R.id.invitation_btn);            //发出邀请
                newContactViewHolder.haveAddedButton = (Button) view.findViewById(R.id.have_added_btn);        //已添加
                newContactViewHolder.requestButton = (Button) view.findViewById(R.id.request_btn);              //请求添加按钮
                newContactViewHolder.requestAddText = (TextView) view.findViewById(R.id.request_add);          //请求添加
                view.setTag(newContactViewHolder);
                break;

            case 1:
                titleHolder = new TitleHolder();
                view = this.inflater.inflate(R.layout.phone_content_title_item,
                        null);
                titleHolder.titleText = (TextView) view.findViewById(R.id.content_title);    //标题
                titleHolder.titleText.setText(context.getString(R.string.without_adding));
                //打上标签
                view.setTag(titleHolder);
                break;

            case 2:
                titleHolder = new TitleHolder();
                view = this.inflater.inflate(R.layout.phone_content_title_item, null);
                titleHolder.titleText = (TextView) view.findViewById(R.id.content_title);
                titleHolder.titleText.setText(context.getString(R.string.no_registered_users));
                view.setTag(titleHolder);
                break;
            case 3:
                titleHolder = new TitleHolder();
                view = this.inflater.inflate(R.layout.phone_content_title_item, null);
                titleHolder.titleText = (TextView) view.findViewById(R.id.content_title);

                titleHolder.titleText.setText(context.getString(R.string.has_been_added));
                view.setTag(titleHolder);
                break;

            case 7:
                haveAddedViewHolder = new ContactItemHolder();
                view = this.inflater.inflate(R.layout.add_contact_item, null);
                haveAddedViewHolder.catalogText = (TextView) view.findViewById(R.id.catalog);
                haveAddedViewHolder.nameText = (TextView) view.findViewById(R.id.new_user_name_txt);
                haveAddedViewHolder.phoneText = (TextView) view.findViewById(R.id.new_user_phone_txt);
                haveAddedViewHolder.inviteButton = (Button) view.findViewById(R.id.invitation_btn);
                haveAddedViewHolder.haveAddedButton = (Button) view.findViewById(R.id.have_added_btn);
                haveAddedViewHolder.requestButton = (Button) view.findViewById(R.id.request_btn);
                haveAddedViewHolder.requestAddText = (TextView) view.findViewById(R.id.request_add);
                // Only type 7 keeps the phone_content layout, because its click listener goes on
                // that layout instead of on a button.
                haveAddedViewHolder.phoneContentLayout = (LinearLayout) view.findViewById(R.id.phone_content);
                view.setTag(haveAddedViewHolder);
                break;
            default:
        }
        switch (Type) {
            case 6:
                //每个字母分组的第一项显示类别
                if (position == getPositionForSection(getSectionForPosition(position))) {
                    inviteViewHolder.catalogText.setVisibility(View.VISIBLE);
                    inviteViewHolder.catalogText.setText(user.getSortLetters());
                } else {
                    inviteViewHolder.catalogText.setVisibility(View.GONE);
                }
                inviteViewHolder.nameText.setText(user.getPhoneName());
                inviteViewHolder.phoneText.setText(user.getPhoneNumber());
                inviteViewHolder.inviteButton.setVisibility(View.GONE);
                inviteViewHolder.haveAddedButton.setVisibility(View.GONE);
                inviteViewHolder.requestButton.setVisibility(View.GONE);
                inviteViewHolder.requestAddText.setVisibility(View.GONE);
                inviteViewHolder.inviteButton.setTag(user);
                inviteViewHolder.inviteButton.setOnClickListener(inviteClickListener);
                break;
            case 5:
                newContactViewHolder.phoneText.setText(user.getPhoneNumber());
                newContactViewHolder.nameText.setText(String.format(newUserNameFormat, user.getDisplayName(), user.getPhoneName()));
                newContactViewHolder.haveAddedButton.setVisibility(View.GONE);
                newContactViewHolder.inviteButton.setVisibility(View.GONE);
                newContactViewHolder.requestButton.setVisibility(View.VISIBLE);
                newContactViewHolder.requestButton.setTag(user);
                newContactViewHolder.requestAddText.setVisibility(View.GONE);
                newContactViewHolder.requestButton.setOnClickListener(addClickListener);
                //已添加好友
                if (UserManager.getInstance().isAddedUser(user.getName())) {
                    newContactViewHolder.requestButton.setText(R.string.add_again);
                } else {
                    newContactViewHolder.requestButton.setText(R.string.add);
                }
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 7:
                haveAddedViewHolder.phoneText.setText(user.getPhoneNumber());
                haveAddedViewHolder.nameText.setText(String.format(newUserNameFormat, user.getDisplayName(), user.getPhoneName()));
                haveAddedViewHolder.inviteButton.setVisibility(View.GONE);
                haveAddedViewHolder.haveAddedButton.setVisibility(View.VISIBLE);
                haveAddedViewHolder.requestButton.setVisibility(View.GONE);
                // The User goes on the row layout, matching where haveAddedClickListener is
                // attached.
                haveAddedViewHolder.phoneContentLayout.setTag(user);
                haveAddedViewHolder.requestAddText.setVisibility(View.GONE);
                haveAddedViewHolder.phoneContentLayout.setOnClickListener(haveAddedClickListener);
                break;
            default:
                break;
        }
        return view;
    }
    class TitleHolder{
        TextView titleText;
    }

    class ContactItemHolder {
        TextView catalogText;                //类别
        TextView nameText;                    //用户名
        TextView phoneText;                    //电话
        TextView requestAddText;            //请求添加
        Button inviteButton;                //邀请
        Button haveAddedButton;                //已添加
        Button requestButton;                //添加
        LinearLayout phoneContentLayout;    //全部电话
    }

    @Override
    public Object[] getSections() {
        // No section objects are offered; sections are plain character codes from
        // getSectionForPosition.
        return null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // This is a linear scan. It returns the first row whose sort letters, uppercased, start
        // with the uppercased character code sectionIndex, for example 65 or 97 matching "a..." or "A...". Rows
        // with null sort letters are skipped. It returns -1 when nothing matches.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = users.get(i).getSortLetters();
            if (null != sortStr && sortStr.toUpperCase().charAt(0) == Character.toUpperCase(sectionIndex)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the character code of the first sort letter, e.g. "B..." gives 66, with no case
        // folding, unlike getPositionForSection. Sort letters must be non-empty; getView calls
        // this only for type 6 rows.
        return (int) users.get(position).getSortLetters().charAt(0);
    }

    //1、2、3 为标题，5 为未添加的已注册用户，6 为通讯录用户，7 为已添加的好友
    private static int getTypeOfUser(User u) {
        int type;
        String contacFriend = u.getContacFriend();
        if (Constants.CONTACT_USERS_TITLE.equals(contacFriend)) {
            type = 1;
        } else if (Constants.PHONE_USERS_TITLE.equals(contacFriend)) {
            type = 2;
        } else if (Constants.ADDED_USERS_TITLE.equals(contacFriend)) {
            type = 3;
        } else if (Constants.PHONE_USERS.equals(contacFriend)) {
            type = 6;
        } else if (Constants.CONTACT_USERS.equals(contacFriend)) {
            type = 5;
        } else {
            type = 7;
        }
        return type;
    }

    /**
     * Moves a user back from friends to the registered, not-added group. The given user needs a
     * non-null name, since it is the receiver of equals.
     */
    public void deleteOneFriend(User user) {
        User contact = null;
        User beDeletedFriend = null;
        // One pass both finds the CONTACT_USERS_TITLE row and removes every entry whose name
        // equals the user's; only the last removed entry is kept for reinsertion.
        for (Iterator<User> it = users.iterator(); it.hasNext(); ) {
            User u = it.next();
            if (Constants.CONTACT_USERS_TITLE.equals(u.getContacFriend())) {
                contact = u;
            }
            if (user.getName().equals(u.getName())) {
                it.remove();
                beDeletedFriend = u;
            }
        }

        if (null != contact) {
            // The index is taken after the removals, so it is the title's current place, and the
            // user lands right below it at the top of that group.
            int index = users.indexOf(contact);
            if (null != beDeletedFriend) {
                beDeletedFriend.setContacFriend(Constants.CONTACT_USERS);
                users.add(index + 1, beDeletedFriend);
            }
        } else {
            // Without that title, a new title row goes first and the user second, shifting every
            // other row down by two.
            if (null != beDeletedFriend) {
                User contactTitle = new User();
                contactTitle.setContacFriend(Constants.CONTACT_USERS_TITLE);
                users.add(0, contactTitle);
                // Only this branch rewrites the phone number: the name without its first
                // character, e.g. "x123" gives "123"; an empty name makes substring throw.
                beDeletedFriend.setPhoneNumber(beDeletedFriend.getName().substring(1));
                beDeletedFriend.setContacFriend(Constants.CONTACT_USERS);
                users.add(1, beDeletedFriend);
            }
        }
        // Redraws even when nothing matched and the list is unchanged.
        notifyDataSetChanged();
    }

    /**
     * 添加一个好友
     *
     * @param user
     */
    public void addOneFriend(User user) {
        // Mirror of deleteOneFriend for the added group: matching entries are removed and the last
        // one is reinserted under ADDED_USERS_TITLE as FRIEND_USERS, a value getTypeOfUser does
        // not test, so the row renders as type 7 unless it equals one of the five tested
        // constants.
        User contact = null;
        User beAddFriend = null;
        for (Iterator<User> it = users.iterator(); it.hasNext(); ) {
            User u = it.next();
            if (Constants.ADDED_USERS_TITLE.equals(u.getContacFriend())) {
                contact = u;
            }
            if (user.getName().equals(u.getName())) {
                it.remove();
                beAddFriend = u;
            }
        }

        if (null != contact) {
            int index = users.indexOf(contact);
            if (null != beAddFriend) {
                beAddFriend.setContacFriend(Constants.FRIEND_USERS);
                users.add(index + 1, beAddFriend);
            }
        } else {
            if (null != beAddFriend) {
                User contactTitle = new User();
                contactTitle.setContacFriend(Constants.ADDED_USERS_TITLE);
                // With no added-users title, the title and the user are appended at the end,
                // whereas deleteOneFriend inserts its new title at the top.
                users.add(contactTitle);
                beAddFriend.setPhoneNumber(beAddFriend.getName().substring(1));
                beAddFriend.setContacFriend(Constants.FRIEND_USERS);
                users.add(beAddFriend);
            }
        }
        notifyDataSetChanged();
    }
}
