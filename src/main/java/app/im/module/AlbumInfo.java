package app.im.module;

/**
 * One album of the picker: its name, the path of its newest image, its image count and whether
 * it is the album shown.
 */
public class AlbumInfo {

    private String name;
    private String recent;
    private int count;
    private boolean check;

    public AlbumInfo(String name, String recent, int count, boolean check) {
        this.name = name;
        this.recent = recent;
        this.count = count;
        this.check = check;
    }

    public String getName() {
        return name;
    }

    public String getRecent() {
        return recent;
    }

    public int getCount() {
        return count;
    }

    public boolean isCheck() {
        return check;
    }
}
