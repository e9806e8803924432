/*
 * Performs a WSD subscribe for one address, port, user token and password on whatever thread runs
 * it. Right after the call it reads the identifier and destination token from WsdRegisterExecute's
 * static getters. It then hands the outcome, the address, the identifier and the token to the
 * registered callback.
 */
package com.velnofen.mobileprint.scanner;

import android.os.Handler;

/**
 * Runs WsdRegisterExecute.subscribe and reports the result to the callback.
 */
class CallbackTask implements Runnable {
	/** Propagates subscribe completion with registration metadata */
	public interface ResultCallback {
		void onResult(boolean isSuccess, String address, String id, String destinationToken);
	}
	private final Handler uiHandler = new Handler();
	private final String address;
	private final int port;
	private final String userToken;
	private final String password;
	private ResultCallback callback;

	public CallbackTask(String _address, int _port, String _userToken, String _password) {
		address = _address;
		port = _port;
		userToken = _userToken;
		password = _password;
	}

	public void setCallback(ResultCallback _callback) {
		callback = _callback;
	}

	@Override
	public void run() {
		// Invoke the subscribe API
		final boolean result = WsdRegisterExecute.subscribe(address, port, userToken, password);

		// With no callback set, the result is dropped; onResult runs directly on the thread that
		// called run.
		if (callback != null) {
			callback.onResult(result,
					address,
					WsdRegisterExecute.getIdentifier(),
					WsdRegisterExecute.getDestinationToken());
		}
	}
}
