/*
 * Plain holder for one image folder: its directory path, its display name, the path of its first
 * image and the number of images it holds. Each value is read and written through a getter and
 * setter pair with no checks.
 */
package app.im.module;

public class AlbumFolder {

    /**
     * 图片的文件夹路径
     */
    private String dir;

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    /**
     * 第一张图片的路径
     */
    private String firstImagePath;

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    /**
     * 文件夹的名称
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 文件夹中图片数量
     */
    private int count;

    public int getCount() {
        return count;
    }

    /**
     * Any int is accepted here, zero or negative included, and the field starts at 0 until set.
     */
    public void setCount(int count) {
        this.count = count;
    }

}
