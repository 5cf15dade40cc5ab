package app.ui;

//sort by the text after the first space, ignoring case
public final class NameSortComparator implements java.util.Comparator
{
    public int compare(Object o1, Object o2) 
    {
        String a,b;
        a=((String)o1);
        // A space at the start or end is ignored: "Mr Smith" compares as "Smith", " Smith" stays
        // unchanged.
        if (a.indexOf(" ")>0 && a.indexOf(" ")<a.length()-1) a=a.substring(a.indexOf(" ")+1).trim();
        b=((String)o2);
        if (b.indexOf(" ")>0 && b.indexOf(" ")<b.length()-1) b=b.substring(b.indexOf(" ")+1).trim();
        return a.compareToIgnoreCase(b);
    }
}
