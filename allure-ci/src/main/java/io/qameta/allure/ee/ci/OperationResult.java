package io.qameta.allure.ee.ci;

import java.io.IOException;
import java.util.Objects;

import retrofit2.Response;

/**
 * The outcome of one server operation: its data, or the server's error.
 */
public final class OperationResult<T> {

    private final T data;
    private final String errorMessage;

    private OperationResult(final T data, final String errorMessage) {
        this.data = data;
        this.errorMessage = errorMessage;
    }

    public static <T> OperationResult<T> success(final T data) {
        return new OperationResult<>(data, null);
    }

    public static <T> OperationResult<T> success() {
        return new OperationResult<>(null, null);
    }

    public static <T> OperationResult<T> error(final String errorMessage) {
        return new OperationResult<>(null, errorMessage);
    }

    /**
     * The message holds the HTTP status and the server's error text, for example "404 Project 7 not found".
     */
    public static <T> OperationResult<T> error(final Response<?> response) throws IOException {
        final String text = Objects.isNull(response.errorBody()) ? response.message() : response.errorBody().string();
        return error(String.format("%d %s", response.code(), text));
    }

    public boolean isUnsuccessful() {
        return Objects.nonNull(errorMessage);
    }

    public T getData() {
        return data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
