// Stand-in for the platform class of this name (the platform cannot be had here).
package kd.hr.hbp.business.domain.model.newhismodel;

/** Stand-in for the platform's HisResponse: the result of saving history versions. */
public class HisResponse<T> {

    private String errorMessage;
    private T data;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
