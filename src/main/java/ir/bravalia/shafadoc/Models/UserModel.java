/*
 * User profile fields; the strings start as empty text, so they are never null until a caller
 * assigns null.
 */
package ir.bravalia.shafadoc.Models;

public class UserModel {
    public long id;
    public String name = "";
    public String family = "";
    public String codemeli = "";
    public String father = "";
    public boolean sex;
    public String mobile = "";
    public String birthdate = "";
    public String insurNum = "";
    public int insurance;
    public int insuranceBox;

}
