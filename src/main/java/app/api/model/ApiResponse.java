package app.api.model;

import java.io.Serializable;

/**
 * Fields every private API answer has. T names what the answer carries; ApiRequestBase uses it
 * to build the parameterized type the response Gson fills.
 */
public class ApiResponse<T> implements Serializable {
    private String status;

    /** "ok" or "fail"; null on a default (never answered) response. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
