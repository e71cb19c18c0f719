/*
 * Exception carrying the details of a failed server response: decoded error code, message,
 * details, extra info and HTTP status.
 */
package com.talvario.drivewell.model.types;

public class AppServerResponseException extends Exception {
	public AppServerErrorCode errorCode;
	public String errorMessage;
	public String errorDetails;
	public AppServerErrorInfo errorInfo;
	

	/**
	 * Stays 0 until a status is assigned.
	 */
	public int httpCode = 0;

	@Override
	public String toString() {
		return "AppServerResponseException{" + "errorCode=" + errorCode
				+ ", errorMessage='" + errorMessage + '\'' + ", errorDetails='"
				+ errorDetails + '\'' + ", errorInfo='"
				+ errorInfo + '\'' + ", httpCode=" + httpCode + '}';
	}
}
