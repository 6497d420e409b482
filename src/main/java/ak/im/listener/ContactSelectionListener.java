package ak.im.listener;

public interface ContactSelectionListener {
    /**
     * 选择、取消选择时，会触发此回调
     * @param o  选择或者取消选择的对象
     * @param selected 是否选择还是取消选择
     */
    void callback(Object o, boolean selected);
    void finishActivityAndClearSelectedData();
}
