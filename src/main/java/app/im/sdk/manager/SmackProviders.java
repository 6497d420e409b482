/*
 * Registers, in one static pass, the parsers Smack needs to turn the app's own XMPP payloads into
 * objects: IQ providers for request and response stanzas, and extension providers for child
 * elements of messages and presences. Smack's ProviderManager keys each provider by element name
 * plus namespace. Incoming stanzas are routed by that exact pair, so an element whose pair is not
 * registered is not parsed into these types. register() keeps no state of its own. Everything it
 * does lands in ProviderManager's process-wide tables, so calling it again only re-registers the
 * same pairs with fresh provider instances.
 */
package app.im.sdk.manager;

import app.im.module.SessionDeleteElement;
import app.im.module.SingleChatDeleteElement;
import app.smack.AttentionPresenceExtension;
import app.smack.BotSubscribeExtension;
import app.smack.ChannelSubscribeExtension;
import app.smack.ChatSessionCleanUnreadPresenceExtension;
import app.smack.ClearAllMessagePresenceExtension;
import app.smack.DeleteAllMessagePresence;
import app.smack.EndSessionInfo;
import app.smack.ExtendedMucUserProvider;
import app.smack.GroupTopMessageConfirmPresenceExtension;
import app.smack.MucRoomUpdateExtension;
import app.smack.SafeDelayInformationProvider;
import app.smack.ServerReceivedReceipt;
import app.smack.SubscribedMessageExtension;
import app.smack.UnfollowBotPresence;
import app.smack.UnfollowChannelPresence;
import app.smack.UpdateBotPresence;

import org.jivesoftware.smack.provider.ProviderManager;

/**
 * The Smack providers of the app's own IQs and extension elements (each class carries its
 * provider; element and namespace as the class sends them). Registered once, before the first
 * connection.
 */
final class SmackProviders {

    /**
     * Private, so the class is only a holder for the static register(); nothing creates an
     * instance.
     */
    private SmackProviders() {
    }

    /**
     * Makes one ProviderManager call per pair, first the IQ providers and then the extension
     * providers, and each call builds a new provider object. The tables are static, so these
     * registrations serve every connection made afterwards. A pair registered a second time keeps
     * only the later provider.
     */
    static void register() {
        // Each IQ line pairs the child element name of the IQ with its namespace. Both strings
        // must equal the incoming child element exactly, case included, for that provider to parse
        // it.
        ProviderManager.addIQProvider("changedmessagesync", "http://akey.im/protocol/xmpp/iq/changedmessagesync", new app.smack.ChangedMessageSyncIQ.Provider());
        ProviderManager.addIQProvider("securityoperation", "http://akey.im/protocol/xmpp/iq/securityoperation", new app.im.module.SecurityOperationRequest.SecurityOperationProvider());
        ProviderManager.addIQProvider("activateuser", "http://akey.im/protocol/xmpp/iq/activateuser", new app.smack.ActivateUserIQ.ActivateUserProvider());
        ProviderManager.addIQProvider("addfriend", "http://akey.im/protocol/xmpp/iq/addfriend", new app.smack.AddFriendIQ.AddFriendProvider());
        ProviderManager.addIQProvider("allbotsinfosync", "http://akey.im/protocol/xmpp/iq/allbotsinfosync", new app.smack.AllBotsInfoSyncIQ.AllBotsInfoSyncProvider());
        ProviderManager.addIQProvider("allinfocheck", "http://akey.im/protocol/xmpp/iq/allinfocheck", new app.smack.AllInfoCheckIQ.AllInfoCheckProvider());
        ProviderManager.addIQProvider("allinfosync", "http://akey.im/protocol/xmpp/iq/allinfosync", new app.smack.AllInfoSyncIQ.AllInfoSyncProvider());
        ProviderManager.addIQProvider("attentionmessagemanagement", "http://akey.im/protocol/xmpp/iq/attentionmessagemanagement", new app.smack.AttentionMessageManagementIq.AttentionMessageManagementProvider());
        ProviderManager.addIQProvider("querybot", "http://akey.im/protocol/xmpp/iq/querybot", new app.smack.BotQueryIQ.BotQueryIQProvider());
        ProviderManager.addIQProvider("cancelsecurityphone", "http://akey.im/protocol/xmpp/iq/cancelsecurityphone", new app.smack.CancelSecurityPhoneIQ.CancelSecurityPhoneProvider());
        ProviderManager.addIQProvider("capacitymanagement", "http://akey.im/protocol/xmpp/iq/capacitymanagement", new app.smack.CapacityManageIQ.CapacityManageProvider());
        ProviderManager.addIQProvider("channelarticlehistory", "http://akey.im/protocol/xmpp/iq/channelarticlehistory", new app.smack.ChannelArticleHistoryIQ.ChannelArticleHistoryProvider());
        ProviderManager.addIQProvider("querychannel", "http://akey.im/protocol/xmpp/iq/querychannel", new app.smack.ChannelQueryIQ.ChannelQueryIQProvider());
        // Here the element name and the namespace fragment are spelled differently. The lookup
        // uses both strings as written, so the incoming element must be named clearallmessage
        // inside the namespace that ends in cleanallmessage.
        ProviderManager.addIQProvider("clearallmessage", "http://akey.im/protocol/xmpp/iq/cleanmessage#cleanallmessage", new app.smack.ClearAllMessageIQ.ClearAllMessageProvider());
        // The bare mucroom namespace with element create is a different key from the many mucroom#
        // namespaces below, so it does not clash with them.
        ProviderManager.addIQProvider("create", "http://akey.im/protocol/xmpp/iq/mucroom", new app.smack.CreateGroupIQ.Provider());
        // Element desktopsession appears again further down under another namespace. The two
        // registrations stay separate because their namespaces differ.
        ProviderManager.addIQProvider("desktopsession", "http://akey.im/protocol/xmpp/iq/deletedesktopsession", new app.smack.DeleteDesktopSessionIQ.Provider());
        ProviderManager.addIQProvider("session", "http://akey.im/protocol/xmpp/iq/session#delete", new app.smack.DeleteSessionIQ.DeleteSessionProvider());
        ProviderManager.addIQProvider("singlechatmessage", "http://akey.im/protocol/xmpp/iq/singlechatmessage#delete", new app.smack.DeleteSingleChatMessageIQ.Provider());
        ProviderManager.addIQProvider("roomdestroy", "http://akey.im/protocol/xmpp/iq/mucroom#roomdestroy", new app.smack.DestroyGroupIQ.DestroyGroupProvider());
        // friendkeysbundlequery, keysbundlequery and mucroomkeysbundlequery are three element
        // names with three namespaces, so the three kinds of key bundle reply never share a
        // provider.
        ProviderManager.addIQProvider("friendkeysbundlequery", "http://akey.im/protocol/xmpp/iq/friendkeysbundlequery", new app.smack.FriendKeyBundleIQ.FriendKeyBundleProvider());
        ProviderManager.addIQProvider("getfriends", "http://akey.im/protocol/xmpp/iq/getfriends", new app.smack.FriendsGetIQ.FriendsGetProvider());
        ProviderManager.addIQProvider("getchatsession", "http://akey.im/protocol/xmpp/iq/getchatsession", new app.smack.GetChatSessionIQ.Provider());
        ProviderManager.addIQProvider("sessiongroupattentionmessage", "http://akey.im/protocol/xmpp/iq/sessiongroupattentionmessage", new app.smack.GroupAttentionMessageGetIQ.GroupAttentionMessageGetIQProvider());
        ProviderManager.addIQProvider("sessiongrouptopmessageconfirm", "http://akey.im/protocol/xmpp/iq/sessiongrouptopmessageconfirm", new app.smack.GroupTopMessageConfirmIQ.GroupTopMessageConfirmProvider());
        // Many IQs in this list share the element name mucroom. Only the fragment after # in the
        // namespace (invite, request_new, kick, nickname, reply, sub, updatenew and others)
        // decides which provider parses a given element.
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#invite", new app.smack.InviteMemberIQ.InviteMemberProvider());
        ProviderManager.addIQProvider("joinallmuc", "http://akey.im/protocol/xmpp/iq/mucroom#joinall", new app.smack.JoinAllMucIQ.JoinAllMucProvider());
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#request_new", new app.smack.JoinGroupRequestIQ.JoinGroupRequestProvider());
        // Namespaces are compared as whole strings, host part included. A provider whose namespace
        // host differs from its neighbours' only receives elements sent in exactly that namespace.
        ProviderManager.addIQProvider("keysbundlequery", "http://messenger.example/protocol/xmpp/iq/keysbundlequery", new app.smack.KeysBundleQueryIQ.KeysBundleQueryProvider());
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#kick", new app.smack.KickMemberIQ.KickMemberProvider());
        // The element licensepay sits under the licenseorder namespace; element and namespace
        // segment need not share a word, because only the exact pair matters.
        ProviderManager.addIQProvider("licensepay", "http://akey.im/protocol/xmpp/iq/licenseorder", new app.smack.LicenseOrderIQ.LicenseOrderIQProvider());
        ProviderManager.addIQProvider("mcuinviterequest", "http://akey.im/protocol/xmpp/iq/mcuinviterequest", new app.smack.McuInviteIQ.McuInviteProvider());
        ProviderManager.addIQProvider("mcumemberquery", "http://akey.im/protocol/xmpp/iq/mcumemberquery", new app.smack.McuMemberQueryIQ.McuMemberQueryProvider());
        ProviderManager.addIQProvider("messagemanagement", "http://akey.im/protocol/xmpp/iq/messagemanagement", new app.smack.MessageManagementIQ.MessageManagementProvider());
        ProviderManager.addIQProvider("miyuncapacity", "http://akey.im/protocol/xmpp/iq/miyuncapacity", new app.smack.MiYunCapacityIq.MiYunCapacityProvider());
        ProviderManager.addIQProvider("miyundirectorycreate", "http://akey.im/protocol/xmpp/iq/miyundirectorycreate", new app.smack.MiyunDirectoryCreateIq.MiyunDirectoryCreateProvider());
        ProviderManager.addIQProvider("miyundirectorydelete", "http://akey.im/protocol/xmpp/iq/miyundirectorydelete", new app.smack.MiyunDirectoryDeleteIq.MiyunDirectoryDeleteProvider());
        ProviderManager.addIQProvider("miyundirectorymodify", "http://akey.im/protocol/xmpp/iq/miyundirectorymodify", new app.smack.MiyunDirectoryModifyIq.MiyunDirectoryModifyProvider());
        ProviderManager.addIQProvider("miyundirectoryquery", "http://akey.im/protocol/xmpp/iq/miyundirectoryquery", new app.smack.MiyunDirectoryQueryIq.MiyunDirectoryQueryProvider());
        ProviderManager.addIQProvider("miyunmessagedirectoryquery", "http://akey.im/protocol/xmpp/iq/miyunmessagedirectoryquery", new app.smack.MiyunMessageDirectoryQueryIq.MiyunMessageDirectoryQueryProvider());
        ProviderManager.addIQProvider("miyunmessageset", "http://akey.im/protocol/xmpp/iq/miyunmessageset", new app.smack.MiyunMessageSetIq.MiyunMessageSetProvider());
        ProviderManager.addIQProvider("muchistory", "http://akey.im/protocol/xmpp/iq/muchistory", new app.smack.MucHistoryQueryIQ.MucHistoryProvider());
        ProviderManager.addIQProvider("mucmessagestatus", "http://messenger.example/protocol/xmpp/iq/mucmessagestatus", new app.smack.MucMessageStatusIQ.MucMessageStatusProvider());
        // The mucreview entries share one element name and differ only by fragment, so close,
        // create, delete, review, list and query each reach their own provider.
        ProviderManager.addIQProvider("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#close", new app.smack.MucReviewCloseIq.MucReviewCloseProvider());
        ProviderManager.addIQProvider("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#create", new app.smack.MucReviewCreateIq.MucReviewCreateProvider());
        ProviderManager.addIQProvider("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#delete", new app.smack.MucReviewDeleteIq.MucReviewDeleteProvider());
        ProviderManager.addIQProvider("mucreview", "http://im.example/protocol/xmpp/iq/mucreview#review", new app.smack.MucReviewIQ.MucReviewProvider());
        ProviderManager.addIQProvider("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#list", new app.smack.MucReviewInfoListIQ.MucReviewInfoListProvider());
        ProviderManager.addIQProvider("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#query", new app.smack.MucReviewInfoQueryIQ.MucReviewInfoQueryProvider());
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#akeyid", new app.smack.MucRoomAkeyIdIQ.Provider());
        ProviderManager.addIQProvider("mucroomkeysbundlequery", "http://akey.im/protocol/xmpp/iq/mucroomkeysbundlequery", new app.smack.MucRoomKeysBundleQueryIQ.MucRoomKeysBundleQueryIQProvider());
        ProviderManager.addIQProvider("getmucroomlist", "http://akey.im/protocol/xmpp/iq/getmucroomlist#new", new app.smack.MucRoomListIQ.MucRoomListIQProvider());
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#nickname", new app.smack.MucRoomNicknameIQ.MucRoomNicknameIQProvider());
        // Unlike the other mucroom entries, this namespace has a separate path instead of a #
        // fragment, which still makes it a distinct key.
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroomownerchange", new app.smack.MucRoomOwnerChangeIQ.MucRoomOwnerChangeProvider());
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#reply", new app.smack.MucRoomReplyIQ.MucRoomReplyIQProvider());
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#akeyidsearchswitch", new app.smack.MucRoomSearchSwitchIQ.Provider());
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#sub", new app.smack.MucRoomSubIQ.MucRoomSubIQProvider());
        // These follow the same scheme as mucreview: element mucvote with the close, create,
        // delete, vote, list, query and optionresult fragments, seven providers in all.
        ProviderManager.addIQProvider("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#close", new app.smack.MucVoteCloseIq.MucVoteCloseProvider());
        ProviderManager.addIQProvider("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#create", new app.smack.MucVoteCreateIq.MucVoteCreateProvider());
        ProviderManager.addIQProvider("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#delete", new app.smack.MucVoteDeleteIq.MucVoteDeleteProvider());
        ProviderManager.addIQProvider("mucvote", "http://im.example/protocol/xmpp/iq/mucvote#vote", new app.smack.MucVoteIQ.MucVoteProvider());
        ProviderManager.addIQProvider("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#list", new app.smack.MucVoteInfoListIQ.MucVoteInfoListProvider());
        ProviderManager.addIQProvider("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#query", new app.smack.MucVoteInfoQueryIQ.MucVoteInfoQueryProvider());
        ProviderManager.addIQProvider("mucvote", "http://messenger.example/protocol/xmpp/iq/mucvote#optionresult", new app.smack.MucVoteOptionResultIQ.MucVoteOptionResultProvider());
        ProviderManager.addIQProvider("mucroombasic", "http://akey.im/protocol/xmpp/iq/mucroombasic", new app.smack.MucroomBasicIQ.MucroomBasicProvider());
        ProviderManager.addIQProvider("multiusersearch", "http://akey.im/protocol/xmpp/iq/multiusersearch", new app.smack.MultiUserSearchIq.MultiUserSearchProvider());
        ProviderManager.addIQProvider("desktopsession", "http://messenger.example/protocol/xmpp/iq/onlinedesktopsessions", new app.smack.OnlineSessionsIQ.OnlineSessionsProvider());
        // pushsoundswitch and pushstatus (below) both live under the userprop namespace, each with
        // its own fragment and element name.
        ProviderManager.addIQProvider("pushsoundswitch", "http://akey.im/protocol/xmpp/iq/userprop#pushsoundswitch", new app.smack.PrivacyIQ.PrivacyProvider());
        ProviderManager.addIQProvider("publicmuc", "http://messenger.example/protocol/xmpp/iq/publicmuc", new app.smack.PublicMucIQ.PublicMucProvider());
        ProviderManager.addIQProvider("publicuserdepartment", "http://akey.im/protocol/xmpp/iq/publicuserdepartment", new app.smack.PublicUserDepartmentIQ.PublicUserDepartmentIQProvider());
        ProviderManager.addIQProvider("publicuser", "http://messenger.example/protocol/xmpp/iq/publicuser", new app.smack.PublicUserIQ.PublicUserProvider());
        ProviderManager.addIQProvider("pushstatus", "http://akey.im/protocol/xmpp/iq/userprop#pushstatus", new app.smack.PushStatusIq.PushStatusProvider());
        ProviderManager.addIQProvider("queryactivationcode", "http://akey.im/protocol/xmpp/iq/queryactivationcode", new app.smack.QueryActivationCodeIq.QueryActivationCodeProvider());
        ProviderManager.addIQProvider("queryaskeydata", "http://akey.im/protocol/xmpp/iq/queryaskeydata", new app.smack.QueryAskeyDataIQ.QueryAskeyDataIQProvider());
        ProviderManager.addIQProvider("externalapplications", "http://chat.example/protocol/xmpp/iq/externalapplications", new app.smack.QueryExternalAppsIQ.Provider());
        ProviderManager.addIQProvider("queryorder", "http://messenger.example/protocol/xmpp/iq/queryorder", new app.smack.QueryOrderIQ.QueryOrderProvider());
        // Here the element is quit while the namespace carries the mucroom#quit fragment; both
        // halves of the key must match.
        ProviderManager.addIQProvider("quit", "http://akey.im/protocol/xmpp/iq/mucroom#quit", new app.smack.QuitGroupIQ.QuitGroupIQProvider());
        ProviderManager.addIQProvider("removeaskeydata", "http://akey.im/protocol/xmpp/iq/removeaskeydata", new app.smack.RemoveAskeyDataIQ.Provider());
        ProviderManager.addIQProvider("user", "http://akey.im/protocol/xmpp/iq/user#setsearchswitch", new app.smack.SearchSwitchIQ.Provider());
        ProviderManager.addIQProvider("seaweedfscapacity", "http://akey.im/protocol/xmpp/iq/seaweedfscapacity", new app.smack.SeaweedfsCapacityIQ.SeaweedfsCapacityProvider());
        ProviderManager.addIQProvider("seaweedfschunksuploadtoken", "http://akey.im/protocol/xmpp/iq/seaweedfschunksuploadtoken", new app.smack.SeaweedfsUploadTokenIQ.Provider());
        // There are two securityphone registrations. The #query namespace goes to
        // SecurityPhoneIQ's provider and the bare namespace to BindSecurityPhoneIQ's, so the two
        // replies parse into different types.
        ProviderManager.addIQProvider("securityphone", "http://akey.im/protocol/xmpp/iq/securityphone#query", new app.smack.SecurityPhoneIQ.SecurityPhoneProvider());
        ProviderManager.addIQProvider("securityphone", "http://akey.im/protocol/xmpp/iq/securityphone", new app.smack.BindSecurityPhoneIQ.SecurityPhoneProvider());
        ProviderManager.addIQProvider("sessiongrouptopmessagequery", "http://akey.im/protocol/xmpp/iq/sessiongrouptopmessagequery", new app.smack.SessionGroupTopMessageIQ.SessionGroupTopMessageProvider());
        ProviderManager.addIQProvider("sessionmessage", "http://akey.im/protocol/xmpp/iq/sessionmessage", new app.smack.SessionMessageGetIq.SessionMessageGetProvider());
        ProviderManager.addIQProvider("sessionmessagestatus", "http://akey.im/protocol/xmpp/iq/sessionmessagestatus", new app.smack.SessionMessageStatusGetIq.SessionMessageStatusGetProvider());
        ProviderManager.addIQProvider("setsecuritypasscode", "http://akey.im/protocol/xmpp/iq/setsecuritypasscode", new app.smack.SetSecurityPasscodeIQ.SetSecurityPasscodeIQProvider());
        ProviderManager.addIQProvider("setsoftshield", "http://akey.im/protocol/xmpp/iq/setsoftshield", new app.smack.SoftShieldIQ.SoftShieldProvider());
        ProviderManager.addIQProvider("subscribebot", "http://im.example/protocol/xmpp/iq/subscribebot", new app.smack.SubscribeBotIQ.SubscribeBotProvider());
        ProviderManager.addIQProvider("subscribechannel", "http://akey.im/protocol/xmpp/iq/subscribechannel", new app.smack.SubscribeChannelIQ.Provider());
        ProviderManager.addIQProvider("toparticle", "http://messenger.example/protocol/xmpp/iq/toparticle", new app.smack.TopArticleIQ.TopArticleProvider());
        ProviderManager.addIQProvider("unsubscribebot", "http://akey.im/protocol/xmpp/iq/unsubscribebot", new app.smack.UnfollowBotIQ.UnfollowBotIQProvider());
        ProviderManager.addIQProvider("unsubscribechannel", "http://akey.im/protocol/xmpp/iq/unsubscribechannel", new app.smack.UnfollowChannelIQ.UnfollowChannelIQProvider());
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#updatenew", new app.smack.UpdateGroupInfoIQ.UpdateGroupInfoIQProvider());
        ProviderManager.addIQProvider("uploadtoken", "http://akey.im/protocol/xmpp/iq/uploadtoken", new app.smack.UploadTokenIQ.Provider());
        ProviderManager.addIQProvider("userbasic", "http://akey.im/protocol/xmpp/iq/userbasic", new app.smack.UserBasicIQ.UserBasicProvider());
        // The element names userexproperties and userproperties differ from the last segments of
        // their namespaces, which end in set. The lookup uses the element name exactly as written
        // here.
        ProviderManager.addIQProvider("userexproperties", "http://akey.im/protocol/xmpp/iq/userexpropertiesset", new app.smack.UserExPropertiesIQ.UserExPropertiesIQProvider());
        ProviderManager.addIQProvider("userproperties", "http://akey.im/protocol/xmpp/iq/userpropertiesset", new app.smack.UserPropertiesIQ.UserPropertiesProvider());
        ProviderManager.addIQProvider("userpublicinfo", "http://akey.im/protocol/xmpp/iq/userpublicinfo", new app.smack.UserPublicInfoIQ.UserPublicInfoProvider());
        // query is also the element name of many standard XMPP IQs. Pairing it with these two
        // search namespaces, plain and with its fragment, routes only those replies here and
        // leaves other query IQs to their own providers.
        ProviderManager.addIQProvider("query", "http://akey.im/protocol/xmpp/iq/search", new app.smack.UserSearchIQ.UserSearchProvider());
        ProviderManager.addIQProvider("query", "http://akey.im/protocol/xmpp/iq/search#akeyid", new app.smack.AkeyIdSearchIQ.AkeyIdSearchProvider());
        ProviderManager.addIQProvider("usersbasicinfoquery", "http://akey.im/protocol/xmpp/iq/usersbasicinfoquery", new app.smack.UsersBasicInfoIQ.UsersBasicInfoProvider());
        ProviderManager.addIQProvider("voipinviterequest", "http://akey.im/protocol/xmpp/iq/voipinviterequest", new app.smack.VoipInviteIQ.VoipInviteProvider());
        ProviderManager.addIQProvider("voipreadyrequest", "http://akey.im/protocol/xmpp/iq/voipreadyrequest", new app.smack.VoipReadyIQ.VoipReadyProvider());
        // Extension providers parse child elements of messages and presences rather than whole
        // IQs. For most of them the element name and namespace come from constants of the
        // extension class, so the registration follows whatever that class declares.
        ProviderManager.addExtensionProvider(BotSubscribeExtension.elementName, BotSubscribeExtension.namespace, new BotSubscribeExtension.Provider());
        ProviderManager.addExtensionProvider(ChannelSubscribeExtension.elementName, ChannelSubscribeExtension.namespace, new ChannelSubscribeExtension.Provider());
        ProviderManager.addExtensionProvider(UnfollowBotPresence.ELEMENT_NAME, UnfollowBotPresence.NAMESPACE, new UnfollowBotPresence.UnfollowBotPresenceProvider());
        ProviderManager.addExtensionProvider(UnfollowChannelPresence.ELEMENT_NAME, UnfollowChannelPresence.NAMESPACE, new UnfollowChannelPresence.UnfollowChannelPresenceProvider());
        ProviderManager.addExtensionProvider(UpdateBotPresence.ELEMENT_NAME, UpdateBotPresence.NAMESPACE, new UpdateBotPresence.UpdateBotPresenceProvider());
        ProviderManager.addExtensionProvider(GroupTopMessageConfirmPresenceExtension.ELEMENTNAME, GroupTopMessageConfirmPresenceExtension.NAMESPACE, new GroupTopMessageConfirmPresenceExtension.GroupTopMessageConfirmPresenceProvider());
        ProviderManager.addExtensionProvider(SubscribedMessageExtension.ELEMENTNAME, SubscribedMessageExtension.NAMESPACE, new SubscribedMessageExtension.SubscribedMessageProvider());
        // These two element classes sit in the module package rather than the smack package, but
        // they register the same way, through their own elementName and namespace constants.
        ProviderManager.addExtensionProvider(SessionDeleteElement.elementName, SessionDeleteElement.namespace, new SessionDeleteElement.SessionDeleteProvider());
        ProviderManager.addExtensionProvider(SingleChatDeleteElement.elementName, SingleChatDeleteElement.namespace, new SingleChatDeleteElement.SingleChatDeleteProvider());
        ProviderManager.addExtensionProvider(EndSessionInfo.elementName, EndSessionInfo.namespace, new EndSessionInfo.EndSessionInfoProvider());
        // The server receipt is keyed by literal strings rather than class constants, so a change
        // to the element or namespace inside ServerReceivedReceipt alone would not change this
        // registration.
        ProviderManager.addExtensionProvider("received", "http://akey.im/protocol/xmpp/extend/server-receipts", new ServerReceivedReceipt.ServerReceivedReceiptProvider());
        ProviderManager.addExtensionProvider(AttentionPresenceExtension.elementName, AttentionPresenceExtension.namespace, new AttentionPresenceExtension.Provider());
        ProviderManager.addExtensionProvider(ChatSessionCleanUnreadPresenceExtension.elementName, ChatSessionCleanUnreadPresenceExtension.namespace, new ChatSessionCleanUnreadPresenceExtension.Provider());
        ProviderManager.addExtensionProvider(ClearAllMessagePresenceExtension.elementName, ClearAllMessagePresenceExtension.namespace, new ClearAllMessagePresenceExtension.Provider());
        ProviderManager.addExtensionProvider(MucRoomUpdateExtension.ELEMENT, MucRoomUpdateExtension.NAMESPACE, new MucRoomUpdateExtension.Provider());
        // the clear-all marker is looked up under both spellings of its namespace
        ProviderManager.addExtensionProvider("x", "http://akey.im/protocol/xmpp/presence/cleanmessage#cleanallmessageincludemiyun", new DeleteAllMessagePresence.Provider());
        // The second namespace gets a separate provider instance. Both parse into the same
        // DeleteAllMessagePresence type, so either spelling yields the same kind of object.
        ProviderManager.addExtensionProvider("x", "http://chat.example/protocol/xmpp/presence/cleanmessage#cleanallmessageincludemiyun", new DeleteAllMessagePresence.Provider());
        // An x element in the XEP-0045 MUC user namespace is the standard element that carries
        // room role, affiliation and status codes. Registering it here sends every such element to
        // ExtendedMucUserProvider and replaces whatever provider held this pair before.
        ProviderManager.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new ExtendedMucUserProvider());
        // Delayed-delivery stamps are parsed by SafeDelayInformationProvider in both forms: the
        // XEP-0203 delay element here, and the legacy XEP-0091 x element in jabber:x:delay on the
        // next line.
        ProviderManager.addExtensionProvider("delay", "urn:xmpp:delay", new SafeDelayInformationProvider());
        // This is the legacy form of the delay stamp, parsed by a separate instance of the same
        // provider class.
        ProviderManager.addExtensionProvider("x", "jabber:x:delay", new SafeDelayInformationProvider());
    }
}
