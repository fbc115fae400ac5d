package ir.bravalia.shafadoc.Models.Chat;

/** A chat user the socket reports online (or offline): the user's id and socket id. */
public class OnlineUsers {
    private int id;
    private String socket;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSocket() {
        return socket;
    }

    public void setSocket(String socket) {
        this.socket = socket;
    }
}
