/*
 * Holds an image reference and a title for one category.
 */
package ir.bravalia.shafadoc.Models;

public class CatModel {
    public String img;
    public String title;

    public CatModel() {

    }

}
