package app.api.model;

/**
 * A response that carries one value of type T (ApiRequestBase fills it with a blank value when a
 * call never got an answer).
 */
public class EmptyResponse<T> extends ApiResponse<T> {
    private T data;

    public EmptyResponse() {
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
