/*
 * Sorts mixed organisation nodes in one list by pulling a sort number and a pinyin name from each
 * known type. compare first orders by sort number unless byNameOnly is set, and falls back to the
 * names only on a tie.
 */
package app.chat.utils;

import java.util.Comparator;

import app.im.module.ContactEntry;
import app.im.module.Department;
import app.im.module.GroupUser;
import app.im.module.User;

/**
 * Orders organisation nodes (departments, contact entries, users, group members): by sort
 * number, lowest first, then by the pinyin of the name. byNameOnly orders by the name alone.
 */
public class OrgNodeComparator implements Comparator<Object> {

    private final boolean byNameOnly;

    public OrgNodeComparator() {
        this(false);
    }

    public OrgNodeComparator(boolean byNameOnly) {
        this.byNameOnly = byNameOnly;
    }

    /**
     * A contact entry that wraps a user takes the user's sort number, else its own priority; any
     * other object gives 0, so it ties with other zeros and is ordered by name.
     */
    private static double sortNumber(Object o) {
        if (o instanceof ContactEntry) {
            ContactEntry e = (ContactEntry) o;
            return e.getmUser() != null ? e.getmUser().getmSortNumber() : e.getmPriority();
        }
        if (o instanceof Department) {
            return ((Department) o).getmPriority();
        }
        if (o instanceof GroupUser) {
            return ((GroupUser) o).getmSortNumber();
        }
        if (o instanceof User) {
            return ((User) o).getmSortNumber();
        }
        return 0;
    }

    /**
     * Null names are possible here; compare treats them as "".
     */
    private static String name(Object o) {
        if (o instanceof ContactEntry) {
            ContactEntry e = (ContactEntry) o;
            return e.getmUser() != null ? e.getmUser().getNamepy() : PinyinUtils.getPingYin(e.getmName());
        }
        if (o instanceof Department) {
            return ((Department) o).getPinYin();
        }
        if (o instanceof GroupUser) {
            return ((GroupUser) o).getNamepy();
        }
        if (o instanceof User) {
            return ((User) o).getNamepy();
        }
        // Unknown objects use the pinyin of their toString.
        return o == null ? "" : PinyinUtils.getPingYin(o.toString());
    }

    @Override
    public int compare(Object a, Object b) {
        if (!byNameOnly) {
            // E.g. a department of priority 2 comes before a user of sort number 5; with equal
            // numbers the pinyin names decide.
            int bySort = Double.compare(sortNumber(a), sortNumber(b));
            if (bySort != 0) {
                return bySort;
            }
        }
        String na = name(a), nb = name(b);
        return (na == null ? "" : na).compareTo(nb == null ? "" : nb);
    }
}
