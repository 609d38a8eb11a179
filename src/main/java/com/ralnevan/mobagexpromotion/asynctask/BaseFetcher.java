/*
 * Abstract base for HTTP GET requests: each subclass supplies the address through getUrl and a
 * content conversion through getContentBean. execute sends the request on the instance's own
 * AsyncHttpClient; the what value stays -1 until setWhat is called.
 */
package com.ralnevan.mobagexpromotion.asynctask;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

public abstract class BaseFetcher {
	protected Context context = null;
	protected int what = -1;
	protected AsyncHttpClient client = new AsyncHttpClient();
	abstract protected String getUrl();
	
	public BaseFetcher(Context context) {
		this.context = context;
	}
	
	public void execute() {
		// 10*1000 milliseconds gives a ten-second timeout, set again before every request.
		client.setTimeout(10*1000);
		client.get(this.getUrl(), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
			}
			
			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}
	
	abstract protected Object getContentBean(Object content);
	protected int getWhat(){return what;}
	public void setWhat(int what){this.what = what;}
	
}
