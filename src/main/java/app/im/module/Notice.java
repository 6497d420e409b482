/*
 * Holds one notice's fields as strings plus a numeric timestamp, and passes them between Android
 * components through Parcelable. writeToParcel and CREATOR.createFromParcel must handle the same
 * fields in the same order: id, type, content, status, with, time, timestamp, dispStatus,
 * readStatus, src, avatarUrl. title and addtional are not in that sequence, so they come back null
 * after a round trip through a Parcel. Sorting uses compareTo, which orders notices by the parsed
 * time string, not by the timestamp field.
 */
package app.im.module;

import app.chat.utils.TimeUtils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * This class defines the data model of notice.
 */
public class Notice implements Parcelable, Comparable<Notice> {

    /**
     * Fields are restored through the setters, so setWith drops a null and with stays "".
     */
    public static final Creator<Notice> CREATOR = new Creator<Notice>() {
        @Override
        public Notice createFromParcel(Parcel in) {
            Notice notice = new Notice();
            notice.setId(in.readString());
            notice.setType(in.readString());
            notice.setContent(in.readString());
            notice.setStatus(in.readString());
            notice.setWith(in.readString());
            notice.setTime(in.readString());
            // readLong must stay between the time and dispStatus reads to match the writeLong
            // position; moving only one side shifts every later field.
            notice.setTimestamp(in.readLong());
            notice.setDispStatus(in.readString());
            notice.setReadStatus(in.readString());
            notice.setSrc(in.readString());
            notice.setAvatarUrl(in.readString());
            return notice;
        }

        @Override
        public Notice[] newArray(int size) {
            return new Notice[size];
        }
    };
    /**
     * All of these start as null and none of them are validated.
     */
    private String id, type, title, content, status, time, dispStatus, readStatus, avatarUrl, src;
    /**
     * with starts as "" and setWith skips null, so getWith never returns null.
     */
    private String with = "", addtional;

    public String getAddtional() {
        return addtional;
    }

    public void setAddtional(String addtional) {
        this.addtional = addtional;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "Notice{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", status='" + status + '\'' +
                ", with='" + with + '\'' +
                ", time='" + time + '\'' +
                ", timestamp=" + timestamp +
                ", dispStatus='" + dispStatus + '\'' +
                ", readStatus='" + readStatus + '\'' +
                ", avatarUrl='" + avatarUrl + '\'' +
                ", src='" + src + '\'' +
                ", addtional='" + addtional + '\'' +
                '}';
    }

    /**
     * notice display status
     *
     * @return display status
     */
    public String getDispStatus() {
        return dispStatus;
    }

    public void setDispStatus(String dispStatus) {
        this.dispStatus = dispStatus;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The object JID of notice
     *
     * @return The object JID of notice, empty if not set
     */
    public String getWith() {
        return with;
    }

    public void setWith(String with) {
        if (with != null) {
            this.with = with;
        }
    }

    /**
     * notice created time
     *
     * @return notice created time
     */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * timestamp
     *
     * @return timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Defaults to 0 until it is set; it is separate from time and plays no part in compareTo.
     */
    private long timestamp;

    public String getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(String readStatus) {
        this.readStatus = readStatus;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is not used, because every field here is a String or a long.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(content);
        dest.writeString(status);
        dest.writeString(with);
        dest.writeString(time);
        dest.writeLong(timestamp);
        dest.writeString(dispStatus);
        dest.writeString(readStatus);
        dest.writeString(src);
        dest.writeString(avatarUrl);
    }

    /**
     * Orders notices by their created time; returns 0 if either time is missing.
     */
    @Override
    public int compareTo(Notice another) {
        // A null time on either side reports equality, so such a notice counts as equal to every
        // other notice.
        if (this.getTime() == null || another.getTime() == null) {
            return 0;
        }
        Date date = TimeUtils.str2Date(this.getTime());
        Date otherDate = TimeUtils.str2Date(another.getTime());
        // Checking before() in both directions makes equal instants return 0; an earlier time
        // returns -1, so an ascending sort puts the oldest notice first.
        if (date.before(otherDate)) {
            return -1;
        } else if (otherDate.before(date)) {
            return 1;
        } else {
            return 0;
        }
    }
}
