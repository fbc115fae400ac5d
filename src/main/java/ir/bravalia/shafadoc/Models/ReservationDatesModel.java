/*
 * One date's entry, carrying its own times adapter and a full flag.
 */
package ir.bravalia.shafadoc.Models;

import ir.bravalia.shafadoc.Adapter.ReservationTimesAdapter;

public class ReservationDatesModel {
    public String date;
    public ReservationTimesAdapter reservationTimesAdapter;
    public boolean isFull;
}
