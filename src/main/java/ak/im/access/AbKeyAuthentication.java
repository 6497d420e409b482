/*
 * Runs a challenge-response handshake over the BLE protocol stack to obtain a 4-byte Kn value.
 * createImpactRequest resets state, draws a 4-byte random AN, pads it into a 32-byte block,
 * encrypts it in ECB mode with SecurityConstants.ECB_KEY and wraps it as an authentication L2
 * package. accessAuthentication sends that package, waits for the ack and the reply, and hands the
 * reply to parseKn. A reply is accepted only if it decrypts to 32 bytes whose first four equal the
 * AN; bytes 4 to 7 then become Kn and the instance is marked authenticated.
 * createAccessTokenKeyPackage then builds on that Kn.
 */
package ak.im.access;

import ak.im.blue.protocol.KeyPackage;
import ak.im.blue.protocol.L2Header;
import ak.im.blue.protocol.L2Package;
import ak.im.blue.protocol.L2Payload;
import app.im.module.BaseABKey;
import app.im.module.ConnectionDisconnectedException;
import app.im.module.SecurityConstants;
import app.im.sdk.manager.BleProtocolStack;
import app.chat.utils.AppLogger;
import app.chat.utils.ByteConvert;

import java.security.SecureRandom;
import java.util.Arrays;

public class AbKeyAuthentication {
    /**
     * Challenge carried by the current request; null until ensureAn runs, and null again after
     * invalidation.
     */
    private  byte[] randomAn;
    /**
     * Kn taken from the last accepted reply; null until a reply has been accepted.
     */
    private byte[] kn;
    private boolean isAutherticated=false;

    /**
     * 确保AN生成
     */
    private byte[] ensureAn(){
        // Created lazily, so repeated calls within one request reuse the same challenge.
        if(randomAn==null){
            randomAn = randomGenerateAN();
        }
        return randomAn;
    }

    /**
     * 鉴权结应该与randomAn生成的数相同
     * @param authenticationResults 鉴权结果
     * @return  结果是否相同
     */
    public boolean authentication(byte[] authenticationResults,byte[] knValue){
        AppLogger.e("ABKeyAuthentication",""+ ByteConvert.getHexString(authenticationResults));
        // For calls from parseKn, anBytes is never null, so when no AN is pending (randomAn null)
        // the match fails.
        if(Arrays.equals(authenticationResults,randomAn)){
            this.kn=knValue;
            isAutherticated=true;
            return true;
        }
        return false;
    }

    /**
     * 鉴权结果
     * @return Kn
     */
    public byte[] getKn(){
        return kn;
    }


    /**
     * AN生成
     * @return 返回生成AN
     */
    public static byte[] randomGenerateAN(){
        // Four bytes from a fresh SecureRandom on each call.
        byte[] an = new byte[4];
        SecureRandom random = new SecureRandom();
        random.nextBytes(an);
        return an;
    }
    public boolean isEffective() {
        return isAutherticated;
    }
    /**
     * 鉴权过程
     */
    public boolean accessAuthentication(){
        AppLogger.i("ABKeyAuthentication","accessAuthentication");
        byte[] l2Packages;
        L2Package l2Package=null;
        try {
            l2Packages = sendAuthenticationPackage();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        try {
            // Blocks until the stack acknowledges the sent bytes; without an ack no reply is read
            // and the result is false.
            boolean isSendSuccess = BleProtocolStack.getInstance().waitSendSuccess(l2Packages);
            if(!isSendSuccess){
                AppLogger.d("ABKeyAuthentication","accessAuthentication not ack!");
                return false;
            }
            // Reply is looked up by the sent bytes; if the connection drops, l2Package stays null
            // and parseKn returns false.
            l2Package = BleProtocolStack.getInstance().obtainedResults(l2Packages);
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
        }

        return parseKn(l2Package);
    }



    /**
     * 发送身份认证包
     */
    private byte[] sendAuthenticationPackage() throws Exception{

        L2Package requestPackage = createImpactRequest();

        return BleProtocolStack.getInstance().sendL2Package(requestPackage);
    }


    /**
     * 创建身份验证请求包
     * @return 返回请求包
     */
    public L2Package createImpactRequest() throws Exception{
        //重新失效
        invalidation();
        // invalidation has just cleared randomAn, so each request carries a newly drawn AN.
        byte[] encryptedChallenge = buildEncryptedChallenge();

        byte[] encrypted = EcbCipherUtils.ecbModeEncryption(encryptedChallenge,SecurityConstants.ECB_KEY);

        KeyPackage  requestKeyPackage = KeyPackage.createChallengeKeyPackage(encrypted);

        L2Payload l2Payload = new L2Payload(requestKeyPackage);


        return L2Package.createAuthenticationL2Package(l2Payload.toByteArray());
    }

    private byte[] buildEncryptedChallenge(){
        // Example: AN 0A 0B 0C 0D gives a 32-byte block starting 0A 0B 0C 0D followed by 28 zero
        // bytes, the same size parseKn requires of the reply.
        byte[] encryptedChallenge=new byte[32];
        byte[] randomAn = ensureAn();
        System.arraycopy(randomAn,0,encryptedChallenge,0,randomAn.length);
        return encryptedChallenge;
    }

    /**
     *  解析身份验证的Kn
     * @param responsePackage 返回包
     * @return Kn
     */
    public boolean parseKn(L2Package responsePackage){

        if(responsePackage==null){
            AppLogger.e("ABKeyAuthentication","parseKn l2Package is null！");
            return false;
        }

        L2Header header = responsePackage.getHeader();

        boolean authenticationL2Header = L2Header.isAuthenticationL2Header(header);

        if(!authenticationL2Header){
            AppLogger.e("ABKeyAuthentication","l2Package "+responsePackage.toByteArray());
            return false;
        }
        byte[] payload = responsePackage.getPayload();
        L2Payload l2Payload = L2Payload.parseL2Payload(payload);
        // Only the key package of type 0x02 is read; if it is absent the result is false.
        KeyPackage keyPackage = l2Payload.getKeyPackage((byte) 0x02);
        if(keyPackage==null){
            return false;
        }
        byte[] encrypt = keyPackage.getKeyValue();

        // Reply ciphertext must be exactly 32 bytes, matching the request block size.
        if(encrypt==null || encrypt.length!=32){
            return false;
        }
        try {
            byte[] decrypt = EcbCipherUtils.ecbModeDecryption(encrypt, SecurityConstants.ECB_KEY);
            if(decrypt.length!=32){
                return false;
            }
            byte[] knData = new byte[4];
            byte[] anBytes=new byte[4];
            // Bytes 0 to 3 must echo the AN and bytes 4 to 7 carry Kn; the remaining 24 bytes are
            // ignored.
            System.arraycopy(decrypt,0,anBytes,0,4);
            System.arraycopy(decrypt,4,knData,0,4);
            boolean isSuccess = authentication(anBytes, knData);

            if (isSuccess){
                AppLogger.d("ABKeyAuthentication","accessAuthentication end true");
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        AppLogger.d("ABKeyAuthentication","accessAuthentication end false");
        return false;
    }

    /**
     * 鉴权无效
     */
    public void invalidation(){
        // With randomAn cleared, any reply fails in authentication until a new request draws a
        // fresh AN.
        isAutherticated = false;
        randomAn = null;
    }

    public KeyPackage createAccessTokenKeyPackage() throws BaseABKey.NotAccessException {
        byte[] kn = getKn();
        // Kn stays null until parseKn has accepted a reply, so callers must complete
        // accessAuthentication first.
        if(kn==null){
            throw new BaseABKey.NotAccessException();
        }
        return KeyPackage.createAccessTokenKeyPackage(kn);
    }
}
