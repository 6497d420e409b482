package app.im.module;

/**
 * Failure that carries a text for the user in des, and an error code (0 unless a server gave one).
 */
public class AKStrException extends RuntimeException {

    public String des;

    public int errorCode;

    public AKStrException(String des) {
        super(des);
        this.des = des;
    }
}
