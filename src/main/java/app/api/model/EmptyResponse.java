package app.api.model;

/** A response carrying one T; ApiRequestBase fills in a blank T when a call never got an answer. */
public class EmptyResponse<T> extends ApiResponse<T> {
    private T data;

    public void setData(T data) {
        this.data = data;
    }
}
