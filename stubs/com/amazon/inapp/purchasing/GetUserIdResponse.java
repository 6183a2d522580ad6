// Amazon purchasing client stand-in: the answer to a user id request.
package com.amazon.inapp.purchasing;

public record GetUserIdResponse(String getRequestId, GetUserIdResponse.GetUserIdRequestStatus getUserIdRequestStatus, String getUserId) {

	public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }
}
