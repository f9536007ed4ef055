/*
 * Orders records by lastVisited. With RECENTLY_VISITED the order is newest first; with any other
 * mode it is oldest first.
 */
package myservice.android.utilities;

import java.util.Comparator;

public class PersonComparator implements Comparator<Record> {
    public static final int RECENTLY_NOT_VISITED = 1;
    public static final int RECENTLY_VISITED = 2;
    private int mode = 0;

    public PersonComparator(int mode_selected) {
        mode = mode_selected;
    }

    @Override
    public int compare(Record arg0, Record arg1) {
        int order = 0;

        Long p0_last = arg0.lastVisited;
        Long p1_last = arg1.lastVisited;

        if(p0_last < p1_last) {
            order = -1;
        } else if(p0_last > p1_last) {
            order = 1;
        } else {
            order = 0;
        }

        // For example, lastVisited 100 against 200 gives -1, and 1 in RECENTLY_VISITED mode.
        if(mode == RECENTLY_VISITED)
            order = order * -1;

        return order;
    }
}
