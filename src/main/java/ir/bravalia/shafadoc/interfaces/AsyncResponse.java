package ir.bravalia.shafadoc.interfaces;

/** The answer of a server call: the body as it came, or a message to show the user. */
public interface AsyncResponse<T> {
    void onResponse(T response);

    void onErrorResponse(String error);
}
