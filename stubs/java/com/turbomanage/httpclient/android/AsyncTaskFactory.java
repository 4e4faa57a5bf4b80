// Stands in for com.turbomanage.httpclient.android.AsyncTaskFactory of basic-http-client's Android module
// (http-client-android 0.89), which no registry serves. It hands each asynchronous request of an
// AsyncHttpClient to the project's AsyncTask, unnamed.HttpRequestTask.
package com.turbomanage.httpclient.android;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.AsyncRequestExecutor;
import com.turbomanage.httpclient.AsyncRequestExecutorFactory;

import unnamed.HttpRequestTask;

public class AsyncTaskFactory implements AsyncRequestExecutorFactory {

	@Override
	public AsyncRequestExecutor getAsyncRequestExecutor(AsyncHttpClient client, AsyncCallback callback) {
		return new HttpRequestTask(client, callback);
	}
}
