/*
 * Stand-in for the Amazon in-app purchasing SDK v1 (no registry serves it): the answer to a user id
 * request.
 */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {

    public enum GetUserIdRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final GetUserIdRequestStatus status;
    private final String userId;

    GetUserIdResponse(GetUserIdRequestStatus status, String userId) {
        this.status = status;
        this.userId = userId;
    }

    public GetUserIdRequestStatus getUserIdRequestStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }
}
