/*
 * A booked appointment row; its display texts are SpannableStringBuilder so they can carry
 * styling, alongside ids, type, status and a cancelable flag.
 */
package ir.bravalia.shafadoc.Models;

import android.text.SpannableStringBuilder;

public class ReservedTimesModel {
    public SpannableStringBuilder title;
    public SpannableStringBuilder node_title;
    public SpannableStringBuilder time;
    public long node_id;
    public long ft_id;
    public long res_id;
    public SpannableStringBuilder date;
    public String ft_type;
    public String res_status;
    public boolean cancelable;
    public boolean isService;
}
