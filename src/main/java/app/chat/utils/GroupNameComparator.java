package app.chat.utils;

import java.util.Comparator;

import app.im.module.Group;

/**
 * Orders groups by the pinyin of their nickname.
 */
public class GroupNameComparator implements Comparator<Group> {
    @Override
    public int compare(Group a, Group b) {
        return PinyinUtils.getPingYin(a.getNickName()).compareTo(PinyinUtils.getPingYin(b.getNickName()));
    }
}
