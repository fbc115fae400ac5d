package ir.bravalia.shafadoc.Models;

/** One post of the blog feed. */
public class RSSFeedModel {
    public String title;
    public String image;
    public String link;
}
