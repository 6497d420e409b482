/*
 * Requests file upload tokens from the server over the XMPP connection, with one blocking
 * request-reply exchange per call. Each exchange registers a collector filtered on the request's
 * stanza id, sends the request, and waits up to Smack's default reply timeout. The collector is
 * cancelled in every outcome. A nonzero return code surfaces as a TokenException, while a missing
 * connection, timeout, unexpected reply type or other failure yields null. getUploadToken reduces
 * the first kind of response to its token string.
 */
package app.im.sdk.manager;

import app.im.module.TokenException;
import app.chat.utils.AppLogger;
import app.smack.SeaweedfsUploadTokenIQ;
import app.smack.UploadTokenIQ;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;

public enum TokenManager {
    Singleton;
    private String logTag = "TokenManager";
    private int retryCount = 3;
    /**
     * Seven days in milliseconds: 7*24*60*60*1000 = 604,800,000, which still fits in int
     * arithmetic before widening to long.
     */
    private final long tokenLifetime = 7*24*60*60*1000;
    public static TokenManager getSingleton(){
        return Singleton;
    }
    public Akeychat.GetUploadToketResponse getUploadTokenFromServer(String filename,
                                                                    Akeychat.ChatType chatType,
                                                                    long size){
        XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
        if(connection==null){
            AppLogger.w(logTag,"connection is null");
            return null;
        }
        String bucketName = AppConfigManager.getInstance().getFileBucketName();
        UploadTokenIQ uploadTokenIQ = new UploadTokenIQ(tokenLifetime,bucketName,filename,chatType, size);

        // The collector exists before the stanza is sent, so a reply that arrives immediately is
        // not missed.
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(uploadTokenIQ.getStanzaId()));

        try {
            connection.sendStanza(uploadTokenIQ);
            // On timeout nextResult gives null, which fails the instanceof check and falls through
            // to the final return null.
            Stanza res = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            if (res instanceof UploadTokenIQ) {
                UploadTokenIQ ur = (UploadTokenIQ) res;
                Akeychat.GetUploadToketResponse response = ur.getmResponse();
                if (response.getResult().getReturnCode() == 0) {
                    return response;
                }else{
                    throw new TokenException(response.getResult());
                }
            }
        } catch (TokenException e){
            // Caught ahead of Exception so the generic handler cannot swallow it; TokenException
            // is unchecked, and getUploadToken lets it pass to its caller unchanged.
            throw e;
        }catch (Exception e) {
            AppLogger.w(logTag, "get token failed");
            e.printStackTrace();
        } finally {
            collector.cancel();
        }
        return null;
    }
    public String getUploadToken(String filename, Akeychat.ChatType chatType , long fileSize) {

        Akeychat.GetUploadToketResponse response = getUploadTokenFromServer(filename,chatType,fileSize);
        if(response==null)return null;
        return response.getUploadToken();
    }

    /**
     * Same exchange as getUploadTokenFromServer, using a request keyed by file id; it also logs a
     * rejected code before rethrowing.
     */
    public Akeychat.GetSeaweedfsUploadTokenResponse getSeaweedUploadTokenFromServer(String fileId , long size,
                                                                                    Akeychat.ChatType chatType) {
        Akeychat.GetSeaweedfsUploadTokenResponse response = null;
        XMPPConnection connection = ConnectionManager.Companion.getInstance().getConnection();
        if(connection==null){
            AppLogger.w(logTag,"connection is null");
            return null;
        }
        SeaweedfsUploadTokenIQ uploadTokenIQ = new SeaweedfsUploadTokenIQ(fileId, size,chatType);
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(uploadTokenIQ.getStanzaId()));
        try {
            connection.sendStanza(uploadTokenIQ);
            Stanza res = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            if (res instanceof SeaweedfsUploadTokenIQ) {
                SeaweedfsUploadTokenIQ ur = (SeaweedfsUploadTokenIQ) res;
                response = ur.getmResponse();
                if (response.getResult().getReturnCode() == 0) {
                    return response;
                }else{
                    throw new TokenException(response.getResult());
                }
            }
        }catch (TokenException e){
            AppLogger.w(logTag,"token excp:" + e.getMessage());
                throw e;
        }catch (Exception e) {
            AppLogger.w(logTag, "get token failed");
            e.printStackTrace();
        } finally {
            collector.cancel();
        }
        AppLogger.w(logTag,"get null token");
        return null;
    }
}
