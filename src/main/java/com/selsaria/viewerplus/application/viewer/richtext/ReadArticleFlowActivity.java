/*
 * Lists articles by title and opens the chosen one in the rich text activity. onCreate reads an
 * issue id, a page id and an array of article ids from the intent, looks up one article per id in
 * the current issue, and fills the list in that order, so a tapped position indexes straight into
 * the article list. When the rich text activity returns a page number, it is relayed to this
 * activity's caller and this screen closes.
 */
package com.selsaria.viewerplus.application.viewer.richtext;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;

import java.util.ArrayList;
import java.util.List;

public class ReadArticleFlowActivity extends VPActivity {

	/**
	 * Logger for this class
	 */
	private static final Logger log = LoggerFactory
			.getLogger(ReadArticleFlowActivity.class);

	public static final String EXTRA_ISSUE_ID = "issueId";
	public static final String EXTRA_PAGE_ID = "pageId";
	public static final String EXTRA_ARTICLE_IDS = "articleIds";

	private List<IArticle> articles;

	private Long issueId;
	private Long pageId;
	private ArrayList<Long> articleIDs;

	private ListView articlesListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_richtext_flow);

		//read intent arguments
		Bundle extras = getIntent().getExtras();
		issueId = extras.getLong(EXTRA_ISSUE_ID, -1);
		// The page the reader showed, passed on to the rich text activity; null when absent.
		pageId = (Long) extras.get(EXTRA_PAGE_ID);
		long[] articleIDsArr = extras.getLongArray(EXTRA_ARTICLE_IDS);
		articleIDs = new ArrayList<Long>();
		for (int i = 0; i < articleIDsArr.length; i++) {
			articleIDs.add(articleIDsArr[i]);
		}
		//retrieve article objects
		articles = new ArrayList<IArticle>();
		// One lookup per id keeps articles the same size and order as articleIDs, which the click
		// handler relies on.
		for(Long articleId : articleIDs){
			articles.add(VPApplication.getInstance().getIssueManager().getIssue().getArticleForId(issueId, articleId));
		}

		articlesListView = (ListView) findViewById(R.id.read_article_list);
		TextView layout = new TextView(this);
		articlesListView.setAdapter(new ReadArticleAdapter(this, layout.getId(), articles));
		articlesListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// This local shadows the issueId field: the rich text activity gets the id of the
				// current issue's catalog item, not the id read from the intent.
				Long issueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
				IArticle article = articles.get(position);
				Intent i = new Intent(ReadArticleFlowActivity.this, VPApplication.getInstance().getVPClassLoader().getRichTextActivityClass());
				i.putExtra("RICHTEXT_ISSUE_ID", issueId);
				i.putExtra("RICHTEXT_PAGE_ID", pageId);
				i.putExtra("RICHTEXT_ARTICLE_ID", article.getId());
				// The result of this launch arrives in onActivityResult below.
				startActivityForResult(i, 170);
			}

		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    // The request code is not checked, so any OK result that carries data ends this screen;
	    // numPage becomes -1 when the returned intent lacks it.
	    if (resultCode == RESULT_OK) {
	    	log.debug("onActivityResult requestCode: "+requestCode+", resultCode: "+resultCode);
	    	if(data != null){
	    		int numPage = data.getIntExtra("numPage",-1);
	    		Intent intent = new Intent();
	    		intent.putExtra("numPage", numPage);
	    		setResult(RESULT_OK, intent);
	            finish();
	    	}
	    }
	}
}
