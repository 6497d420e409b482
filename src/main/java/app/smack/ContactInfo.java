/*
 * Plain data holder for one contact: a name, a user ID, a nickname and a friendship value, all
 * strings that start as null. The full constructor fills all four fields, the getters and setters
 * read and replace single fields, and toString joins the four into one labeled line.
 */
package app.smack;

public class ContactInfo {

    //姓名
    private String name = null;

    //用户ID
    private String asimId = null;
    //昵称
    private String nick = null;

    //friendship with this contact
    private String friend = null;

    public ContactInfo() {
    }

    public ContactInfo(String inName, String inAsim_id, String inNick, String inFriend) {
        this.name = inName;
        this.asimId = inAsim_id;
        this.nick = inNick;
        this.friend = inFriend;
    }

    public String getmName() {
        return name;
    }

    public void setmName(String name) {
        this.name = name;
    }

    public String getmAsimId() {
        return asimId;
    }

    public void setmAsimId(String asimId) {
        this.asimId = asimId;
    }

    public String getmNick() {
        return nick;
    }

    public void setmNick(String nick) {
        this.nick = nick;
    }

    public String getmFriend() {
        return friend;
    }

    public void setmFriend(String friend) {
        this.friend = friend;
    }

    @Override
    public String toString() {
        // A null field prints as the text null, for example "Name :null , Nick :null".
        return "Name :" + name + " , Nick :" + nick + " , AsimId :" + asimId + " , Friend :" + friend;
    }
}
