package ir.bravalia.shafadoc.interfaces;

/**
 * Progress of a file upload: told once when sending starts, then the percentage sent.
 */
public interface UploadProgressListener {
    void onStartProgress(Boolean started);

    void onProgress(int progress);
}
