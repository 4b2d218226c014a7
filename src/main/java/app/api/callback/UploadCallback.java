package app.api.callback;

/**
 * Progress and outcome of an upload. onBytesEncoded gets the bytes sent since the last call.
 */
public interface UploadCallback<T, E> {
    void onBytesEncoded(long bytes);

    void onError(E error);

    void onUploadFinished(T result);
}
