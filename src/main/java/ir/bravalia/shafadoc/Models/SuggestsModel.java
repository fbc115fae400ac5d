/*
 * Suggestion entry with ids, title, slug, avatar, description and a numeric type.
 */
package ir.bravalia.shafadoc.Models;

public class SuggestsModel {
    public long id;
    public String title;
    public String slug;
    public String avatar;
    public long docId;
    public String desc;
    public int type;
}
