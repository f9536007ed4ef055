/*
 * List entry data: RecordAdapter draws it, and PersonComparator sorts it by lastVisited.
 */
package myservice.android.utilities;

public class Record {
    public long id;
    public int status;
    public int completed = 0;
    public int archived = 0;
    public String firstLine;
    public String secondLine;
    public long lastVisited = 0;

}
