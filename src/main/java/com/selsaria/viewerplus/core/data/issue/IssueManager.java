/*
 * Builds IIssue objects for catalog items off the main thread and keeps the last one built as the
 * current issue. fetchIssue records the appId, then an AsyncTask copies it with the item. Its
 * doInBackground calls the overridable onCreateIssue, and onPostExecute stores the result and
 * notifies the listener. It also parses extra definitions from JSON with a lazily created Jackson
 * ObjectMapper.
 */
package com.selsaria.viewerplus.core.data.issue;

import android.content.Context;
import android.os.AsyncTask;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraDefinition;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;

import java.io.IOException;

public class IssueManager implements IIssueManager{
	
	private Context context;
	private ObjectMapper extraMapper;
	private IIssue issue;
	private String appId;

	public IssueManager(Context context) {
		super();
		this.context = context;
	}

	protected IIssue onCreateIssue(Context context, String appId,
			ICatalogItem item) {
		return new Issue(context, appId, item);
	}

	@Override
	public IIssue getIssue() {
		// When nothing is stored, a new empty Issue is built on each call and not kept, so two
		// calls before any fetch or clear return different objects.
		return (issue == null)?onCreateIssue(context, null, null):issue;
	}

	@Override
	public String getCurrentAppId() {
		return this.appId;
	}

	@Override
	public void setCurrentAppId(String appId) {
		this.appId = appId;
	}

	@Override
	public void fetchIssue(String appId, ICatalogItem item, IssueFetchCompleteListener listener) {
		// Stored before the task is created because the task copies the field when it is
		// constructed.
		this.appId = appId;
		FetchAsynchTask fetchTask = new FetchAsynchTask(item,listener);
		// The thread pool executor lets several fetches run at once; whichever finishes last
		// overwrites the current issue.
		fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    @Override
    public void clear() {
        // Stores an empty Issue instead of null, so later getIssue calls return this same object
        // until the next fetch completes.
        this.issue = new Issue(context,null,null);
    }

    @Override
	public ExtraDefinition parseExtra(IExtra extra) {
		String jsonString = extra.getDefinition();
		// Created on first use and reused for every later parse.
		if (extraMapper == null)
			extraMapper = new ObjectMapper();
		try {
			ExtraDefinition result = extraMapper.readValue(jsonString,ExtraDefinition.class);
			return result;
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Any parse, mapping or IO failure ends here after printing the stack trace, so callers
		// must handle a null result.
		return null;
	}
	
	private class FetchAsynchTask extends AsyncTask<Void,Integer,IIssue>{
		ICatalogItem item;
		IssueFetchCompleteListener listener;
		String appId;
	
    public FetchAsynchTask(ICatalogItem item, IssueFetchCompleteListener listener) {
			this.item = item;
			// Copied at construction, so a setCurrentAppId call made while the task runs does not
			// change the id it builds with.
			this.appId = IssueManager.this.appId;
        this.listener = listener;
		}
		
		@Override
		protected IIssue doInBackground(Void... params) {
            return onCreateIssue(context, appId, item);
		}
		
		@Override
        protected void onPostExecute(IIssue newIssue) {
            // AsyncTask runs onPostExecute on the main thread, so the issue field is assigned
            // there, before the listener sees the same object.
            issue = newIssue;
            if (listener != null)
                listener.onFetchComplete(newIssue);

        }
	}
}
