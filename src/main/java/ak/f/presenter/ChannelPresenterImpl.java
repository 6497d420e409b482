/*
 * Drives a channel detail screen. It loads the channel from local stores or the server, and it
 * handles pinning, follow, unfollow, clearing history and sharing the channel as a card.
 * ChannelManager observables are observed on the main thread, and their results update the
 * ChannelChatView. Channel changes are passed between listeners as LabelPair events labelled with
 * the channel name. The channel field is filled by inflateChannelInfo and dereferenced by
 * checkChannelAvatar and recommendToFriend, so inflateChannelInfo must run first.
 */
package ak.f.presenter;

import ak.presenter.ChannelView;
import ak.event.LabelPair;
import ak.rx.SafeObserver;
import app.R;
import app.im.module.ChannelInfo;
import app.im.module.ChatMessage;
import app.im.module.ChatMessageBuilder;
import app.im.module.IQException;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.view.contract.ChannelChatView;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.StringUtils2;

import android.app.Activity;
import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class ChannelPresenterImpl extends BasePresenter implements ChannelView {
	private ChannelChatView view;
	private String channelName;
	private String logTag = "IChannelPresenterImpl";
	/**
	 * Current channel data. It is replaced whenever a server query returns a matching entry.
	 */
	private ChannelInfo channel;
	private ChatMessage cardMessage;
	private IBaseActivity activity;

	public ChannelPresenterImpl(ChannelChatView view, String channelName, IBaseActivity activity) {
		this.view = view;
		this.channelName = channelName;
		this.activity = activity;
	}

	@Override public void checkHistoryMessage() {

	}

	/**
	 * Pinning stores the current time and unpinning stores 0. On success an event labelled with
	 * the channel name is posted.
	 */
	@Override public void stickChannelSwitch(boolean isOpen) {
		long rightNow = isOpen ? System.currentTimeMillis() : 0;
		ChannelManager.getSingleton().stickChannelWithRx(channelName, rightNow).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Integer>() {
			@Override public void onError(Throwable e) {
				e.printStackTrace();
			}

			@Override public void onNext(Integer value) {
				EventBusUtils.sendEvent(new LabelPair(channelName, "vaASDFA"));
			}

			@Override public void onComplete() {

			}
		});
	}

	/**
	 * Lookup order: getChannelAnyway first, which counts as cached; if that is absent, a temp
	 * channel by name, and then the server is not queried. A cached channel is refreshed from the
	 * server with no dialog. When both lookups fail, the server query runs behind a progress
	 * dialog.
	 */
	@Override public void inflateChannelInfo() {
		channel = ChannelManager.getSingleton().getChannelAnyway(channelName);
		boolean needGetChannelInfoAgain = true;
		final boolean isFromCache;
		if (channel == null) {
			channel = ChannelManager.getSingleton().getTempChannelByName(channelName);
			isFromCache = false;
			if (channel != null) needGetChannelInfoAgain = false;
		} else isFromCache = true;
		// Called even with a null channel, before any server result arrives.
		view.inflateChannelView(channel);
		if (!needGetChannelInfoAgain) {
			AppLogger.w(logTag, "do not need get channel info again");
			return;
		}

		if (!isFromCache) view.showPGDialog(null, StringUtils2.getStrByResId(R.string.please_wait));
		ChannelManager.getSingleton().queryChannelFromServer(channelName, Akeychat.ChannelQueryRequestType.ChannelInnerIdType)
				.subscribeOn(Schedulers.io()).map(new Function<List<ChannelInfo>, ChannelInfo>() {
			// Picks the entry whose name equals channelName and writes it back through
			// ChannelManager.update on the io thread.
			@Override public ChannelInfo apply(List<ChannelInfo> chatChannelInfos) throws Exception {
				if (chatChannelInfos != null) {
					for (ChannelInfo ci : chatChannelInfos) {
						if (ci.name.equals(channelName)) {
							ChannelManager.getSingleton().update(ci);
							return ci;
						}
					}
				}
				return null;
			}
		}).observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<ChannelInfo>() {
			@Override public void onComplete() {
				AppLogger.i(logTag, "query channel is complete");
				if (!isFromCache) view.dismissPGDialog();
			}

			// The screen is closed only on the uncached path, and only when no channel was found
			// at all.
			@Override public void onError(Throwable e) {
				e.printStackTrace();
				if (!isFromCache) {
					view.dismissPGDialog();
					if (channel == null) view.finishActivity();
				}
			}

			@Override public void onNext(ChannelInfo value) {
				if (value != null) {
					channel = value;
					view.inflateChannelView(value);
				}
			}
		});
	}

	@Override public void checkChannelAvatar() {
		// Reads channel, so inflateChannelInfo must have filled it. An empty avatar key only shows
		// a toast.
		if (TextUtils.isEmpty(channel.avatarKey)) {
			activity.showToast(R.string.not_set_avatar);
			return;
		}
		view.checkChannelAvatar(channel.avatarKey);
	}

	@Override public void toggleReceivePushSwitch() {

	}

	@Override public String getChannelName() {
		return channelName;
	}

	@Override public void unfollowChannel() {
		view.showPGDialog(null, StringUtils2.getStrByResId(R.string.unfollowing));
		ChannelManager.getSingleton().unfollowChannel(channelName).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Akeychat.OpBaseResult>() {
			@Override public void onComplete() {
				view.dismissPGDialog();
			}

			@Override public void onError(Throwable e) {
				view.dismissPGDialog();
				if (e instanceof IQException) {
					AkeyChatUtils.handleIQException((IQException) e);
				}
				e.printStackTrace();
			}

			// Code 0 removes the channel from the in-memory map. Code 200107 also deletes it from
			// the database and posts the event that handleAKChannelEvent answers by closing the
			// screen. Any non-zero code shows the server's description.
			@Override public void onNext(Akeychat.OpBaseResult value) {
				int errorCode = value.getReturnCode();
				if (errorCode == 0) {
					ChannelManager.getSingleton().removeChannelFromMap(channelName);
					view.showToast(StringUtils2.getStrByResId(R.string.unfollow_channel_success));
				} else {
					AppLogger.w(logTag, "check un-follow-r:" + value.getDescription() + ",code:" + errorCode);
					if (200107 == errorCode) {
						ChannelManager.getSingleton().removeChannelFromMap(channelName);
						ChannelManager.getSingleton().deleteAChannelFormDB(channelName);
						EventBusUtils.sendEvent(new LabelPair(channelName, "vadfasf"));
					}
					view.showToast(value.getDescription());
				}
			}
		});
	}

	@Override public void followChannel() {
		view.showPGDialog(null, StringUtils2.getStrByResId(R.string.following));
		ChannelManager.getSingleton().followChannel(channelName).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Akeychat.OpBaseResult>() {
			@Override public void onComplete() {
				view.dismissPGDialog();
			}

			@Override public void onError(Throwable e) {
				view.dismissPGDialog();
				if (e instanceof IQException) {
					AkeyChatUtils.handleIQException((IQException) e);
				}
				e.printStackTrace();
			}

			@Override public void onNext(Akeychat.OpBaseResult value) {
				int code = value.getReturnCode();
				if (code == 0) {
					// Puts in the channel object loaded by inflateChannelInfo, not a fresh server
					// copy.
					ChannelManager.getSingleton().putChannelIntoMap(channel);
					view.showToast(StringUtils2.getStrByResId(R.string.follow_channel_success));
				} else {
					AppLogger.w(logTag, "check follow code:" + code + ",des:" + value.getDescription() + ",channel name:" + channelName);
					view.showToast(value.getDescription());
				}
			}
		});
	}

	@Override public void clearHistory() {
		SessionManager.getInstance().deleteSession(AkeyChatUtils.getChannelJid(channelName), "channel",
				activity, true);
	}

	@Override public void recommendToFriend() {
		// Builds a channel card from the loaded channel and keeps it in cardMessage for
		// getCardMessage. The view is cast to Activity for the forward step, so it must be one.
		ChatMessageBuilder builder = MessageManager.generateDefaultCardMessageBuilder(channelName, null);
		builder.setCardAvatarUrl(channel.avatarKey);
		builder.setCardAKeyID(channel.channelId);
		builder.setCardNickname(channel.nick);
		builder.setCardType("channel");
		cardMessage = MessageManager.generateOneCardMessage(builder);
		AkeyChatUtils.prepareTransmitMsg(cardMessage, (Activity) view);
	}

	@Override public ChatMessage getCardMessage() {
		return cardMessage;
	}

	/**
	 * Only events labelled with this channel matter: one value closes the screen, as posted after
	 * unfollow code 200107, and another reloads the channel info. Null events or labels are logged
	 * and ignored.
	 */
	@Override public void handleAKChannelEvent(LabelPair userEvent) {
		if (userEvent == null || userEvent.label == null) {
			AppLogger.w(logTag, "handel un-follow event cancel for null name");
			return;
		}
		if (userEvent.label.equals(channelName) && "vadfasf".equals(userEvent.value)) {
			view.finishActivity();
		} else if ("asdfasf".equals(userEvent.value) && userEvent.label
				.equals(channelName)) {
			inflateChannelInfo();
		}
	}
}
