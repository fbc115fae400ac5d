/*
 * Plain holder for an insurance id and name, filled through its public fields.
 */
package ir.bravalia.shafadoc.Models;

public class InsuranceModel {

    public int id;
    public String name;

    public InsuranceModel() {
    }
}
