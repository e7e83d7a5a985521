/*
 * Response whose isSuccess() always returns false, marking a failed request.
 */
package com.ry.upgrade.entity;

public class ExceptionResponse extends BaseResponse {

	@Override
	public boolean isSuccess() {
		return false;
	}

}
