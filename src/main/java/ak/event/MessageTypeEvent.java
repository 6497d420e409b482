/*
 * Carries a Department, a content string and an int status. The constructor leaves status at 0,
 * and the static fields hold the values 1 and 2.
 */
package ak.event;

import app.im.module.Department;

public class MessageTypeEvent {
    public static int typeOne=1;
    public static int typeTwo=2;
    public Department info;
    public String content;
    public int status;


    public MessageTypeEvent(Department info, String content){
        this.info = info;
        this.content = content;
    }
}
