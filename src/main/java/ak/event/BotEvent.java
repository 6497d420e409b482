package ak.event;

/**
 * A bot was followed, unfollowed or updated. name is the bot, type the change ("vadfasf" for
 * unfollowed). Its readers also know the change as action or flag, and the name as channelName.
 */
public class BotEvent {
    public String name;
    public String type;
    public String action;
    public String flag;
    public String channelName;

    public BotEvent(String name, String type) {
        this.name = name;
        this.type = type;
        this.action = type;
        this.flag = type;
        this.channelName = name;
    }
}
