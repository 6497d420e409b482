/*
 * Sends one piece of content (text, image, video, audio, file or card) to a list of receivers at
 * once. Each broadcast method builds a ChatMessageBuilder and usually stamps it with the current
 * burn mode and time through decorChatMessageBuilder. It then hands the builder to
 * broadcastMessages, which makes one ChatMessage per eligible receiver and saves and sends them.
 * The builder that comes back is wrapped, with all receivers, into one broadcast record stored by
 * saveBroadcastMessageWithRx. The work runs on the io scheduler and the view callbacks run on the
 * main thread. The burn mode set through handleBurnSwitch is shared state that changes how text,
 * video, audio and file broadcasts behave.
 */
package ak.f.presenter;

import ak.presenter.ForwardMessageView;
import ak.event.ToastEvent;
import ak.rx.SafeObserver;
import app.AppContext;
import app.R;
import app.im.module.AudioMessage;
import app.im.module.Attachment;
import app.im.module.CardMessage;
import app.im.module.ChatCustomMessage;
import app.im.module.ChatMessage;
import app.im.module.ChatMessageBuilder;
import app.im.module.FileMessage;
import app.im.module.AttachFileMessage;
import app.im.module.Group;
import app.im.module.ImageMessage;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.GroupManager;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.view.contract.NoShotPreviewView;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.AppLogger;
import app.chat.utils.FileUtils;
import app.chat.utils.BlurUtils;
import app.chat.utils.EventBusUtils;
import app.chat.utils.StringUtils2;
import app.chat.utils.TimeUtils;

import android.text.TextUtils;


import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class BroadcastPresenterImpl implements ForwardMessageView {
	private NoShotPreviewView view;
	private String logTag = "IBroadcastPresenterImpl";
	/**
	 * Target names. A name with an underscore is treated as a group; other names are single users,
	 * or channel and bot names that broadcastMessages skips. Null makes the text, video, audio,
	 * file and card methods log a warning and return.
	 */
	private ArrayList<String> receivers;
	private IBaseActivity activity;

	/**
	 * Burn mode copied into builders by decorChatMessageBuilder; starts as "never_burn" and is
	 * replaced by handleBurnSwitch. "antiShot" turns text into an image preview, and video and
	 * audio drop it to "burn_after_read".
	 */
	private String burnMode = "never_burn";

	public BroadcastPresenterImpl(NoShotPreviewView view, IBaseActivity activity, ArrayList<String> names) {
		this.view = view;
		this.receivers = names;
		this.activity = activity;
	}

	/**
	 * Empty text is refused with a toast before the receivers or the burn mode are looked at.
	 */
	@Override public void broadcastText(final String text) {
		if (TextUtils.isEmpty(text)) {
			EventBusUtils.sendEvent(ToastEvent.newToastEvent(StringUtils2.getStrByResId(R.string.can_not_send_empty)));
			return;
		}
		if (receivers == null) {
			AppLogger.w(logTag, "illegal names");
			return;
		}
		// In antiShot mode the text is not broadcast. It is rendered to an image file on the io
		// thread and passed to handleImage, which opens the no-shot preview.
		if ("antiShot".equals(getCurrentBurnMode())) {
			//处理不截屏文本消息
			Observable.create(new ObservableOnSubscribe<ArrayList<String>>() {
				@Override public void subscribe(ObservableEmitter<ArrayList<String>> e) throws Exception {
					String imageFileGenerated = new BlurUtils().makeText2ImageV2(text, "broadcast", AppContext.get());
					// A one-element list is emitted because handleImage takes a list of paths.
					ArrayList<String> result = new ArrayList<String>(1);
					result.add(imageFileGenerated);
					e.onNext(result);
					e.onComplete();
				}
			}).subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<ArrayList<String>>() {
				// No progress dialog has been shown on this path, so there is none to dismiss.
				@Override public void onError(Throwable e) {
					e.printStackTrace();
				}

				@Override public void onNext(ArrayList<String> value) {
					//展示不截屏文本
					handleImage(value, text);
				}

				@Override public void onComplete() {

				}
			});
			return;
		}
		ChatMessageBuilder chatMessageBuilder = MessageManager.generateDefaultTextMessageBuilder(text);

		decorChatMessageBuilder(chatMessageBuilder);
		view.showPGDialog(null, StringUtils2.getStrByResId(R.string.broadcasting));
		// broadcastMessages emits the same builder for each result of saveAndSendMessages. That
		// builder is then wrapped with the full receiver list and stored as one broadcast record.
		broadcastMessages(chatMessageBuilder, new MessageGenerator() {
			@Override public ChatMessage generateMessage(ChatMessageBuilder data) {
				return MessageManager.generateOneTextMessage(data);
			}
		}).map(new Function<ChatMessageBuilder, ChatCustomMessage>() {
			@Override public ChatCustomMessage apply(ChatMessageBuilder builder) throws Exception {
				return new ChatCustomMessage(receivers, builder);
			}
		}).flatMap(new Function<ChatCustomMessage, Observable<Long>>() {
			@Override public Observable<Long> apply(ChatCustomMessage chatCustomMessage) throws Exception {
				return MessageManager.getInstance().saveBroadcastMessageWithRx(chatCustomMessage);
			}
		}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Long>() {
			// The progress dialog is dismissed here only on failure. On success the view is
			// refreshed on each saved id and again on completion.
			@Override public void onError(Throwable e) {
				e.printStackTrace();
				view.dismissPGDialog();
			}

			@Override public void onComplete() {
				AppLogger.w(logTag, "send msg completed");
				view.refreshUIAfterSendSuccess();
			}

			@Override public void onNext(Long value) {
				AppLogger.i(logTag, "check save result:" + value);
				view.refreshUIAfterSendSuccess();
			}
		});
	}

	/**
	 * Each path is broadcast as its own image message set. The burn mode and no-shot length come
	 * from the arguments rather than the field; they are set after decorChatMessageBuilder has
	 * applied the field's mode.
	 */
	@Override public void broadcastImage(ArrayList<String> imgPathList, String burnMode, int noShotLength) {
		view.showPGDialog(null, StringUtils2.getStrByResId(R.string.broadcasting));
		// Paths that fail checkPathValid are dropped with a toast naming the file. If every path
		// is dropped the stream just completes, and onComplete still refreshes the view.
		Observable.fromIterable(imgPathList).filter(new Predicate<String>() {
			@Override public boolean test(String uri) throws Exception {
				if (!FileUtils.checkPathValid(uri)) {
					String pn = FileUtils.getFileName(uri);
					String tips = String.format(StringUtils2.getStrByResId(R.string.media_file_gone), pn);
					EventBusUtils.sendEvent(ToastEvent.newToastEvent(tips));
					return false;
				}
				return true;
			}
		}).flatMap(new Function<String, Observable<ChatMessageBuilder>>() {
			@Override public Observable<ChatMessageBuilder> apply(String imgPath) throws Exception {
				ChatMessageBuilder chatMessageBuilder = MessageManager.generateDefaultImageMessageBuilder(imgPath);
				decorChatMessageBuilder(chatMessageBuilder);
				chatMessageBuilder.setDestroyType(burnMode);
				chatMessageBuilder.setNoShotLength(noShotLength);
				return broadcastMessages(chatMessageBuilder, new MessageGenerator() {
					@Override public ChatMessage generateMessage(ChatMessageBuilder data) {
						return MessageManager.generateOneImageMessage(data);
					}
				});
			}
		}).map(new Function<ChatMessageBuilder, ImageMessage>() {
			@Override public ImageMessage apply(ChatMessageBuilder builder) throws Exception {
				return new ImageMessage(receivers, builder);
			}
		}).flatMap(new Function<ImageMessage, Observable<Long>>() {
			@Override public Observable<Long> apply(ImageMessage imageMessage) throws Exception {
				return MessageManager.getInstance().saveBroadcastMessageWithRx(imageMessage);
			}
		}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Long>() {
			@Override public void onError(Throwable e) {
				e.printStackTrace();
				view.dismissPGDialog();
			}

			@Override public void onComplete() {
				view.refreshUIAfterSendSuccess();
			}

			@Override public void onNext(Long value) {
				AppLogger.i(logTag, "check save result:" + value);
			}
		});
	}

	/**
	 * Video cannot carry antiShot. A builder that picked it up from the field is switched to
	 * burn_after_read for this message only, and the field stays unchanged.
	 */
	@Override public void broadcastVideo(String fileUri, String thumbUri) {
		if (receivers == null) {
			AppLogger.w(logTag, "illegal names");
			return;
		}
		final ChatMessageBuilder builder = MessageManager.generateDefaultVideoMessageBuilder(fileUri, thumbUri);
		decorChatMessageBuilder(builder);
		if ("antiShot".equals(builder.getDestroy())) {
			builder.setDestroy("burn_after_read");
		}
		view.showPGDialog(null, StringUtils2.getStrByResId(R.string.broadcasting));
		broadcastMessages(builder, new MessageGenerator() {
			@Override public ChatMessage generateMessage(ChatMessageBuilder data) {
				return MessageManager.generateOneVideoMessage(data);
			}
		}).map(new Function<ChatMessageBuilder, FileMessage>() {
			@Override public FileMessage apply(ChatMessageBuilder messageBuilder) throws Exception {
				return new FileMessage(receivers, messageBuilder);
			}
		}).flatMap(new Function<FileMessage, Observable<Long>>() {
			@Override public Observable<Long> apply(FileMessage fileMessage) throws Exception {
				return MessageManager.getInstance().saveBroadcastMessageWithRx(fileMessage);
			}
		}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Long>() {
			@Override public void onError(Throwable e) {
				e.printStackTrace();
				view.dismissPGDialog();
			}

			@Override public void onComplete() {
				view.refreshUIAfterSendSuccess();
			}

			@Override public void onNext(Long value) {
				AppLogger.i(logTag, "check save result:" + value);
			}
		});
	}

	@Override public void broadcastAudio(String fileUri, int audioLength) {
		if (receivers == null) {
			AppLogger.w(logTag, "illegal names");
			return;
		}
		view.showPGDialog(null, StringUtils2.getStrByResId(R.string.broadcasting));
		ChatMessageBuilder builder = MessageManager.generateDefaultAudioMessageBuilder(fileUri, audioLength);
		decorChatMessageBuilder(builder);
		// Same downgrade as for video: antiShot becomes burn_after_read for this audio message
		// only.
		if ("antiShot".equals(builder.getDestroy())) {
			builder.setDestroy("burn_after_read");
		}

		broadcastMessages(builder, new MessageGenerator() {
			@Override public ChatMessage generateMessage(ChatMessageBuilder data) {
				return MessageManager.generateOneAudioMessage(data);
			}
		}).map(new Function<ChatMessageBuilder, AudioMessage>() {
			@Override public AudioMessage apply(ChatMessageBuilder messageBuilder) throws Exception {
				return new AudioMessage(receivers, messageBuilder);
			}
		}).flatMap(new Function<AudioMessage, Observable<Long>>() {
			@Override public Observable<Long> apply(AudioMessage audioMessage) throws Exception {
				return MessageManager.getInstance().saveBroadcastMessageWithRx(audioMessage);
			}
		}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Long>() {
			@Override public void onError(Throwable e) {
				e.printStackTrace();
				view.dismissPGDialog();
			}

			@Override public void onComplete() {
				view.refreshUIAfterSendSuccess();
			}

			@Override public void onNext(Long value) {
				AppLogger.i(logTag, "check save result:" + value);
			}
		});
	}

	/**
	 * The size check and its handling run first. Only error code 0 goes on to send; any other code
	 * is just logged.
	 */
	@Override public void broadcastFile(String fileUri) {
		int errorCode = AkeyChatUtils.judgeFileSize(fileUri);
		AkeyChatUtils.handleJudgeFileSizeResult(activity, errorCode);
		if (errorCode == 0) {
			//send message
			if (receivers == null) {
				AppLogger.w(logTag, "illegal names");
				return;
			}
			// Files are refused under either burn mode, with a toast, instead of being downgraded
			// as video and audio are.
			if ("antiShot".equals(burnMode) || "burn_after_read".equals(burnMode)) {
				view.showToast(R.string.files_not_suport_burn);
				return;
			}
			ChatMessageBuilder builder = MessageManager.generateDefaultFileMessageBuilder(fileUri, false);
			decorChatMessageBuilder(builder);
			view.showPGDialog(null, StringUtils2.getStrByResId(R.string.broadcasting));
			broadcastMessages(builder, new MessageGenerator() {
				@Override public ChatMessage generateMessage(ChatMessageBuilder data) {
					return MessageManager.generateOneFileMessage(data);
				}
			}).map(new Function<ChatMessageBuilder, AttachFileMessage>() {
				@Override public AttachFileMessage apply(ChatMessageBuilder messageBuilder) throws Exception {
					return new AttachFileMessage(receivers, messageBuilder);
				}
			}).flatMap(new Function<AttachFileMessage, Observable<Long>>() {
				@Override public Observable<Long> apply(AttachFileMessage fileMessage) throws Exception {
					return MessageManager.getInstance().saveBroadcastMessageWithRx(fileMessage);
				}
			}).subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Long>() {
				@Override public void onError(Throwable e) {
					e.printStackTrace();
					view.dismissPGDialog();
				}

				@Override public void onComplete() {
					view.refreshUIAfterSendSuccess();
				}

				@Override public void onNext(Long value) {
					AppLogger.i(logTag, "check save result:" + value);
				}
			});
		} else {
			AppLogger.i(logTag, "send file failed:" + errorCode);
		}

	}

	/**
	 * One builder is reused for every receiver. setWith and setChatType are overwritten on each
	 * pass, and each message is generated right after the builder points at its receiver.
	 */
	@Override public Observable<ChatMessageBuilder> broadcastMessages(ChatMessageBuilder builder,
																	  MessageGenerator generator) {
		final ArrayList<ChatMessage> messages = new ArrayList<>();
		for (String receiver :
				receivers) {

			String chatType;
			// group names contain an underscore
			if (receiver.contains("_")) {
				chatType = "group";
			} else if (receiver.contains("@channel.") || receiver.contains("@bot.")) {
				AppLogger.w(logTag, "ignore channel and bot in broadcast:" + receiver);
				continue;
			} else {
				chatType = "single";
			}
			AppLogger.i(logTag, "type:" + chatType);
			builder.setWith(receiver).setChatType(chatType);
			// Generated before the group rules so that its type can be checked against audio-only
			// groups.
			ChatMessage message = generator.generateMessage(builder);
			//判断为群组广播
			boolean forbidden = false;
			String username = AppConfigManager.getInstance().getUsername();
			if ("group".equals(chatType)) {
				// The group is found by the part before the first '@'. An unknown group is skipped
				// with a warning, and the other receivers are still served.
				String[] strArr = receiver.split("@");
				Group g = GroupManager.getInstance().getGroupBySimpleName(strArr[0]);
				if (g == null) {
					AppLogger.w(logTag, "group is null:" + receiver + ",some error happened");
					continue;
				}
				// Owner-only plus audio-only: non-managers are forbidden, and managers may send
				// only audio. Owner-only alone: non-managers are forbidden. Audio-only alone:
				// anyone may send only audio. Each refusal shows a toast with the group's nickname
				// and skips only this receiver.
				if (g.isOnlyOwnerVoice()) {
					if (g.isOnlyAudio()) {
						if (!g.isOwnerOrManager(username)) {
							forbidden = true;
						} else if (!"audio".equals(message.getType())) {
							String tips =
									String.format(StringUtils2.getStrByResId(R.string.only_audio_can_be_sent),
											g.getNickName());
							EventBusUtils.sendEvent(ToastEvent.newToastEvent(tips));
							continue;
						}
					} else {
						if (!g.isOwnerOrManager(username)) {
							forbidden = true;
						}
					}
				} else if (g.isOnlyAudio()) {
					//判断为全员语音
					if (!"audio".equals(message.getType())) {
						String tips =
								String.format(StringUtils2.getStrByResId(R.string.only_audio_can_be_sent),
										g.getNickName());
						EventBusUtils.sendEvent(ToastEvent.newToastEvent(tips));
						continue;
					}
				}
				if (forbidden) {
					String tips =
							String.format(StringUtils2.getStrByResId(R.string.forbidden_send_msg_for_ban),
									g.getNickName());
					EventBusUtils.sendEvent(ToastEvent.newToastEvent(tips));
					continue;
				}
			}
			messages.add(message);
		}
		// Skipped receivers are left out of the list, and an empty list is still passed on. The
		// builder is re-emitted so callers can wrap it with the full receivers list, skipped names
		// included.
		return MessageManager.saveAndSendMessages(messages).map(result -> builder);
	}

	/**
	 * Cards do not go through decorChatMessageBuilder, so the field's burn mode is not applied;
	 * only the timestamp is set.
	 */
	@Override public void broadcastCard(String contentStr, String cardType) {
		if (receivers == null) {
			AppLogger.w(logTag, "illegal names");
			return;
		}
		ChatMessageBuilder builder = MessageManager.generateDefaultCardMessageBuilder(contentStr, null);
		// Any other cardType leaves the builder's card type as generateDefaultCardMessageBuilder
		// set it.
		if ("single".equals(cardType)) {
			builder.setCardType("single");
		} else if ("group".equals(cardType)) {
			builder.setCardType("group");
		}
		view.showPGDialog(null, StringUtils2.getStrByResId(R.string.broadcasting));
		builder.setTimestamp(TimeUtils.getRightTime());
		broadcastMessages(builder, new MessageGenerator() {
			@Override public ChatMessage generateMessage(ChatMessageBuilder data) {
				return MessageManager.generateOneCardMessage(data);
			}
		}).map(new Function<ChatMessageBuilder, CardMessage>() {
			@Override public CardMessage apply(ChatMessageBuilder messageBuilder) throws Exception {
				return new CardMessage(receivers, messageBuilder);
			}
		}).flatMap(new Function<CardMessage, Observable<Long>>() {
			@Override public Observable<Long> apply(CardMessage cardMessage) throws Exception {
				return MessageManager.getInstance().saveBroadcastMessageWithRx(cardMessage);
			}
		}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread()).subscribe(new SafeObserver<Long>() {
			@Override public void onError(Throwable e) {
				e.printStackTrace();
				view.dismissPGDialog();
			}

			@Override public void onComplete() {
				view.refreshUIAfterSendSuccess();
			}

			@Override public void onNext(Long value) {
				AppLogger.i(logTag, "check save result:" + value);
			}
		});
	}

	/**
	 * Sets the destroy mode and time on the given builder and returns that same builder, so calls
	 * can chain.
	 */
	@Override public ChatMessageBuilder decorChatMessageBuilder(ChatMessageBuilder builder) {
		return builder.setDestroy(burnMode).setTimestamp(TimeUtils.getRightTime());
	}

	@Override public String getCurrentBurnMode() {
		return burnMode;
	}

	@Override public void handleBurnSwitch(String burnMode) {
		this.burnMode = burnMode;
	}

	/**
	 * In antiShot mode only one path is allowed. An unsent ChatMessage is built with a new unique
	 * id, and its attachment points at that file, is flagged antiShot and records the source text
	 * length (0 when there is no text). The message is then opened in the no-shot preview. In any
	 * other mode the paths are broadcast as images with a null burn type and a no-shot length of
	 * 0.
	 */
	@Override public void handleImage(ArrayList<String> paths, String text) {
		if ("antiShot".equals(burnMode)) {
			if (paths.size() > 1) {
				view.showToast(R.string.noshot_limit4image);
				return;
			}
			ChatMessage cm = new ChatMessage();
			cm.setUniqueId(StringUtils2.genMessageUniqueId());
			Attachment attachment = new Attachment();
			attachment.setSrcUri(paths.get(0));
			attachment.setOriginUri(paths.get(0));
			attachment.setAntiShot(1);
			if (TextUtils.isEmpty(text)) {
				attachment.setOriginTextLen(0);
			} else {
				attachment.setOriginTextLen(text.length());
			}
			cm.setAttachment(attachment);
			view.intentToNoShotPreview(cm);
		} else {
			broadcastImage(paths, null, 0);
		}
	}
}
