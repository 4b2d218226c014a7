package app.api.callback;

/**
 * Progress and outcome of an upload. onBytesSent gets a byte count: the offset a segment
 * started at, or (ApiClient.upload) each file's size once sent.
 */
public interface UploadCallback<T, E> {
    void onBytesSent(long bytes);

    void onError(E error);

    void onUploadFinished(T result);
}
