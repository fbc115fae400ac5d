/*
 * One bookable time slot with start, finish, type, capacity and description.
 */
package ir.bravalia.shafadoc.Models;

public class ReservationTimesModel {
    public long id;
    public String starttime;
    public String finishtime;
    public String ft_type;
    public int capacity;
    public String description;
}
