/*
 * Carries one download's state to DownloadFileHandler: the current and total amounts, the row
 * position, and the uniId that the handler matches against its own. what, progress and note are
 * public fields set locally after construction. note is left out of toString.
 */
package app.im.module;

/**
 * 下载信息
 */
public class DownloadInfo {
    /**
     * Has no setter, so outside this package it is set only through the constructor.
     */
    long currentProgerss;

    long total;

    int  pos; //处于项目中的位置

    public String getUniID() {
        return uniId;
    }

    String uniId;

    public long getCurrentProgerss() {
        return currentProgerss;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public DownloadInfo(long current,long total,int pos,String uniId){
        this.currentProgerss = current;
        this.total = total;
        this.pos = pos;
        this.uniId = uniId;
    }


    //本地设置属性
    public int what;

    public int progress;

    public String note;

    @Override
    public String toString() {
        return "DownloadInfo{" +
                "currentProgerss=" + currentProgerss +
                ", total=" + total +
                ", pos=" + pos +
                ", what=" + what +
                ", progress=" + progress +
                ", uniID='" + uniId + '\'' +
                '}';
    }
}
