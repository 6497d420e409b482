/*
 * A directory record with id, parent id, name and count, all starting at 0 or the empty string.
 * Its setters return this so calls can be chained.
 */
package app.im.module;

public class Directory implements Comparable<Directory> {
    private long directoryId = 0;
    private long parentId = 0;
    private String name = ""; // name
    private long count = 0;

    public long getDirectoryId() {
        return directoryId;
    }

    public Directory setDirectoryId(long directoryId) {
        this.directoryId = directoryId;
        return this;
    }

    public long getParentId() {
        return parentId;
    }

    public Directory setParentId(long parentId) {
        this.parentId = parentId;
        return this;
    }

    public String getName() {
        return name;
    }

    public Directory setName(String name) {
        this.name = name;
        return this;
    }

    public long getCount() {
        return count;
    }

    public Directory setCount(long count) {
        this.count = count;
        return this;
    }

    @Override
    public String toString() {
        return "id:" + getDirectoryId() + " name:" + getName() + " count:"
                + getCount();
    }

    /**
     * Orders by directoryId alone, ascending, so ids 3 and 5 give -1. Two directories with the
     * same id compare equal whatever their names, and a null argument also yields 0.
     */
    @Override
    public int compareTo(Directory another) {
        if (another == null)
            return 0;

        if (this.getDirectoryId() > another.getDirectoryId())
            return 1;
        else if (this.getDirectoryId() < another.getDirectoryId())
            return -1;
        return 0;
    }
}
