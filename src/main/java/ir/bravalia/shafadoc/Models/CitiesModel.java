/*
 * City id and name; the constructor takes a plain String as the name.
 */
package ir.bravalia.shafadoc.Models;

public class CitiesModel {
    public int id;
    public CharSequence name;

    public CitiesModel() {
    }

    public CitiesModel(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
