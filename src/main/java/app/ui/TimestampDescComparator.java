/*
 * Compares a long parsed from index 2 of each string list, returning 1, 0 or -1 so larger values
 * come first; values that fail to parse count as 0.
 */
package app.ui;

import java.util.List;

//sort by the number in column 2, descending
public final class TimestampDescComparator implements java.util.Comparator
{
    public int compare(Object a, Object b) 
    {
        long ts_a = AppCore.parseLong(((List<String>)a).get(2),0);
        long ts_b = AppCore.parseLong(((List<String>)b).get(2),0); 
        if(ts_b>ts_a) return 1;
        else if(ts_b==ts_a) return 0;
        else return -1;
    }        	                  
}
