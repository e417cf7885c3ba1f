/*
 * ArrayList with helpers that join its elements or hand over its contents while emptying the list.
 */
package plus.lex;

import java.util.ArrayList;

public final class LexArray<E> extends ArrayList<E> {
    /**
     * Joins elements with sep between them, so ["a","b"] with "[", ",", "]" gives "[a,b]" and an
     * empty list gives "[]".
     */
    public String mkString(String start, String sep, String end) {
        StringBuilder sb = new StringBuilder(start);
        for (Object x : this) sb.append(x).append(sep);
        if (!isEmpty()) sb.setLength(sb.length() - sep.length());
        return sb.append(end).toString();
    }

    /**
     * Every element must be a String or the cast fails; the list is left empty.
     */
    public String[] moveArray() {
        String[] arr = new String[super.size()];
        for (int i = 0; super.size() > i; i++) arr[i] = (String) get(i);
        super.clear();
        return arr;
    }

    /**
     * Returns a shallow copy of the contents and empties this list.
     */
    public LexArray<E> moveList() {
        LexArray<E> arr = cloneList();
        super.clear();
        return arr;
    }

    public LexArray<E> cloneList() {
        //noinspection unchecked
        return (LexArray<E>) this.clone();
    }
}
