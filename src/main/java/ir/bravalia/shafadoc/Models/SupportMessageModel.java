/*
 * One support message with its direction flag and read state.
 */
package ir.bravalia.shafadoc.Models;

public class SupportMessageModel {
    public long id;
    public boolean fromClient;
    public String message;
    public boolean isRead;


    public SupportMessageModel() {
    }

}
