// Stand-in for the host platform's OpenAPI result wrapper.
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {
    private final boolean status;
    private final T data;

    private CustomApiResult(boolean status, T data) {
        this.status = status;
        this.data = data;
    }

    public static <T> CustomApiResult<T> success(T data) {
        return new CustomApiResult<>(true, data);
    }

    public boolean getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }
}
