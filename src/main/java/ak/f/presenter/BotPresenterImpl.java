/*
 * Drives a bot profile screen: it loads the bot's info and runs follow, unfollow, stick, clear
 * history, recommend and avatar actions for one bot name. Each BotManager call is an Rx stream run
 * on the io scheduler with results on the Android main thread, bracketed by a progress dialog and
 * ended with a toast. The bot field is shared state: inflateBotInfo and the server query set it,
 * and followBot, recommendToFriend, checkBotAvatar and getBot read it, so a bot must have been
 * found before those run. Changes are broadcast as BotEvent through EventBusUtils, and
 * handleAKBotEvent reacts to events for this bot's name by closing the screen or reloading the
 * info.
 */
package ak.f.presenter;

import ak.event.BotEvent;
import app.R;
import app.im.module.BotInfo;
import app.im.module.ChatMessage;
import app.im.module.ChatMessageBuilder;
import app.im.module.IQException;
import app.im.sdk.manager.BotManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.view.contract.BotChatView;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.StringUtils2;
import ak.presenter.BotView;
import ak.rx.SafeObserver;

import android.app.Activity;
import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class BotPresenterImpl extends BasePresenter implements BotView {
    private String TAG = "IBotPresenterImpl";
    private String botName;
    private BotChatView view;
    private BotInfo bot;
    /**
     * Null until recommendToFriend builds the card; getCardMessage returns it.
     */
    private ChatMessage cardMessage;
    /**
     * Used to delete the chat session and to show the no-avatar toast.
     */
    private IBaseActivity activity;

    public BotPresenterImpl(BotChatView botChatView, String botName, IBaseActivity iBaseActivity) {
        view = botChatView;
        this.botName = botName;
        activity = iBaseActivity;
    }


    @Override
    public void checkHistoryMessage() {

    }

    @Override
    public void stickBotSwitch(boolean toStick) {
        // 0 unsticks the bot; a wall-clock millisecond value sticks it.
        long stickTs = 0l;
        if (toStick) {
            stickTs = System.currentTimeMillis();
        }
        BotManager.getSingleton().stickBotWithRx(botName, stickTs)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Integer>() {
                    @Override
                    public void onNext(Integer integer) {
                        EventBusUtils.sendEvent(new BotEvent(botName, "vaASDFA"));
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void inflateBotInfo() {
        // Lookup order: a bot from getBotAnyway is shown and nothing more is fetched; a temp bot
        // is shown and the method returns; only when both are null is the server queried.
        bot = BotManager.getSingleton().getBotAnyway(botName);
        boolean alreadyInDb = true;
        boolean alreadyInLocal = true;
        if (bot == null) {
            alreadyInDb = false;
            bot = BotManager.getSingleton().getTempBotByName(botName);
            if (bot != null) {
                alreadyInLocal = false;
            }
        }
        // Called in all three cases, so the view can receive null before the server answer
        // arrives.
        view.inflateBotView(bot);
        if (!alreadyInLocal) {
            AppLogger.w(TAG, "do not need get bot info again");
            return;
        }
        if (!alreadyInDb) {
            // Reached when neither lookup found a bot: the dialog covers the server query.
            view.showPGDialog(null, StringUtils2.getStrByResId(R.string.please_wait));
            BotManager.getSingleton().queryBotFromServer(botName, Akeychat.BotQueryRequestType.BotInnerIdType)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SafeObserver<ArrayList<BotInfo>>() {
                        @Override
                        public void onNext(ArrayList<BotInfo> bots) {
                            // Only entries whose name equals botName replace bot; if none match,
                            // bot stays null and the view is not refreshed again.
                            for (BotInfo info : bots) {
                                if (info.name.equals(botName)) {
                                    bot = info;
                                    view.inflateBotView(bot);
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            view.dismissPGDialog();
                            e.printStackTrace();
                        }

                        @Override
                        public void onComplete() {
                            view.dismissPGDialog();
                        }
                    });
        }


    }

    @Override
    public String getBotName() {
        return botName;
    }

    @Override
    public BotInfo getBot() {
        return bot;
    }

    @Override
    public void unfollowBot() {
        view.showPGDialog(null, StringUtils2.getStrByResId(R.string.unfollowing));

        BotManager.getSingleton().unfollowBot(botName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Akeychat.OpBaseResult>() {
                    @Override
                    public void onComplete() {
                        view.dismissPGDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.dismissPGDialog();
                        if (e instanceof IQException) {
                            AkeyChatUtils.handleIQException((IQException) e);
                        }
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Akeychat.OpBaseResult opBaseResult) {
                        int code = opBaseResult.getReturnCode();
                        // On 0 the bot leaves the in-memory map; on 200107 it is also deleted from
                        // the database and an event is sent whose type makes handleAKBotEvent
                        // finish this bot's screen.
                        if (code == 0) {
                            BotManager.getSingleton().removeBotFromMap(botName);
                            view.showToast(StringUtils2.getStrByResId(R.string.unfollow_bot_success));
                        } else {
                            AppLogger.w(TAG, "check un-follow-r:" + opBaseResult.getDescription()
                                    + ",code:" + code);
                            if (200107 == code) {
                                BotManager.getSingleton().removeBotFromMap(botName);
                                BotManager.getSingleton().deleteABotFormDB(botName);
                                EventBusUtils.sendEvent(new BotEvent(botName, "vadfasf"));
                            }
                            view.showToast(opBaseResult.getDescription());
                        }
                    }
                });
    }

    @Override
    public void followBot() {
        view.showPGDialog(null, StringUtils2.getStrByResId(R.string.following));
        BotManager.getSingleton().followBot(botName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeObserver<Akeychat.OpBaseResult>() {
                    @Override
                    public void onComplete() {
                        view.dismissPGDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.dismissPGDialog();
                        if (e instanceof IQException) {
                            AkeyChatUtils.handleIQException((IQException) e);
                        }
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Akeychat.OpBaseResult opBaseResult) {
                        int code = opBaseResult.getReturnCode();
                        if (code == 0) {
                            // Stores the current bot field, which may be a temp bot or the server
                            // result.
                            BotManager.getSingleton().putBotIntoMap(bot);
                            view.showToast(StringUtils2.getStrByResId(R.string.follow_bot_success));
                        } else {
                            AppLogger.w(TAG, "check follow code:" + code + ",des:" + opBaseResult.getDescription()
                                    + ",bot name:" + botName);
                            view.showToast(opBaseResult.getDescription());
                        }
                    }
                });
    }

    @Override
    public void clearHistory() {
        //清空消息
        SessionManager.getInstance().deleteSession(AkeyChatUtils.getBotJid(botName), "bot", activity, true);
    }

    @Override
    public void recommendToFriend() {
        // Builds a card from the bot's avatar key, id and nick, so bot must be non-null; the view
        // is cast to Activity for the transmit step, so the view must be an Activity.
        ChatMessageBuilder builder = MessageManager.generateDefaultCardMessageBuilder(botName, null);
        builder.setCardAvatarUrl(bot.avatarKey);
        builder.setCardAKeyID(bot.botId);
        builder.setCardNickname(bot.nick);
        builder.setCardType("bot");
        cardMessage = MessageManager.generateOneCardMessage(builder);
        AkeyChatUtils.prepareTransmitMsg(cardMessage, (Activity) view);
    }

    @Override
    public void handleAKBotEvent(BotEvent event) {
        // Events with no name are dropped before any comparison.
        if (event == null || event.name == null) {
            AppLogger.w(TAG, "handel un-follow event cancel for null name");
            return;
        }
        // Only the type sent after the 200107 unfollow result closes the screen, and only for this
        // bot; two other types reload the info when the name matches.
        if (event.name.equals(botName) && "vadfasf".equals(event.type)) {
            view.finishActivity();
        } else if ("asdfasf".equals(event.type) || "VVBEQVRF".equals(event.type)) {
            if (event.name.equals(botName)) {
                inflateBotInfo();
            }
        }
    }

    @Override
    public void checkBotAvatar() {
        // An empty or null avatar key shows a toast through the activity instead of opening the
        // avatar.
        if (TextUtils.isEmpty(bot.avatarKey)) {
            activity.showToast(R.string.not_set_avatar);
            return;
        }
        view.checkBotAvatar(bot.avatarKey);
    }

    @Override
    public ChatMessage getCardMessage() {
        return cardMessage;
    }

    @Override
    public void toggleReceivePushSwitch() {

    }
}
