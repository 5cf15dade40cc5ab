package app.ui;

import java.util.List;

public final class CountDescComparator implements java.util.Comparator
{
   // sort by the number in column 4, descending
	public int compare(Object a, Object b) 
   {
		// Every row must have index 4. A count that cannot be parsed sorts as 0.
		return AppCore.parseInt(((List<String>)b).get(4),0)-AppCore.parseInt(((List<String>)a).get(4),0);
   }        	            
}
