/*
 * Search-result ad entry; nodeId and docId are boxed Longs, so either can be null when absent.
 */
package ir.bravalia.shafadoc.Models;

import android.graphics.drawable.Drawable;

public class SearchAdModel {
    public String nodeTitle;
    public Long nodeId;
    public String nodeType;
    public String imageUrl;
    public String desc;
    public Drawable drawable;
    public int index;
    public String url;
    public Long docId;
    public int page;
}
