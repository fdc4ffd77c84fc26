package com.selsaria.viewerplus.ui.summary;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 
 * Adapter supplies views for list.
 */
public class SummaryAdapter extends BaseAdapter {
    
    private static final Logger log = LoggerFactory.getLogger(SummaryAdapter.class);
    
    /**
     * Insertion-ordered map, so iterating its keys keeps the section order of the issue, which
     * flat positions depend on.
     */
    private Map<ISection, ArticleAdapter> contentAdapter;
    private HeaderAdapter headerAdapter;
    private ICatalogItem item;
    /**
     * Flattened row count: one header row per section plus that section's articles. For example,
     * sections with 2 and 3 articles give 1+2+1+3 = 7.
     */
    private int count = 0;
    private Context context;
    
    /**
     * Creates new SummaryAdapter.
     * @param context Context used to create the views.
     * @param item The issue whose sections and articles are listed.
     */
    public SummaryAdapter(Context context, ICatalogItem item) {
        this.item = item;    
        this.context = context;
        populateContent();
    }

    /**
     * 
     * Generates a List of {@link ISection} and a List of {@link IArticle}.
     */
    private void populateContent() {
        contentAdapter = new LinkedHashMap<ISection, SummaryAdapter.ArticleAdapter>();
        item.getLabel();
        IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        List<ISection> sections = issueManager.getIssue().getSections(item.getId());
        // The TextView id is only a placeholder resource id; both adapters override getView and
        // never use it.
        headerAdapter = new HeaderAdapter(context, new TextView(context).getId(), sections);
        
        // Identify articles in section
        for(ISection s: sections) {
            // Article lists are fetched per section at construction time; later changes to the
            // issue are not reflected until a new adapter is built.
            List<IArticle> arts = issueManager.getIssue().getArticlesForSectionId(item.getId(), s.getSectionId());
            /** add one for the section header and the number of articles. */
            count++; 
            contentAdapter.put(s, new ArticleAdapter(context, new TextView(context).getId(), arts));
            count += arts.size();
        }
        log.info("Summary Populated");
        log.info("Total count: " + count);
    }
    
    /**
     * Return the total count of articles and sections.
     */
    @Override
    public int getCount() {
        return count;
    }

    /**
     * 
     * Returns the element at this position.
     * Either an {@link ISection} if position is section position
     * or a {@link IArticle}.
     * 
     * @param position The position if you want to get the element.
     * @return Either {@link ISection} or {@link IArticle}.
     */
    @Override
    public Object getItem(int position) {
        // Walks sections in order. Offset 0 within a block is the header and offsets 1..n are
        // articles. For example, with blocks of size 3 and 4, position 4 becomes 1 in the second
        // block, which is its first article.
        int sectionnum = 0;
        for(ISection section: contentAdapter.keySet()) {
            ArticleAdapter adapter = contentAdapter.get(section);
            /** needs to +1 , because we have to add 1 for the section header.*/
            int size = adapter.getCount() + 1;
            if(position==0) {
                return headerAdapter.getItem(sectionnum);
            }
            if(position < size) {
                /** if position < size, we know that it is the right section. */
                return adapter.getItem(position-1);
            }
            position -= size;
            sectionnum++;
        }
        // Reached only for a position at or beyond count.
        return null;
    }

    /**
     * 
     * @param position Position to identify the element.
     * @return position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns view according to position.
     * @param position Position to identify element.
     * Global position counts {@link ISection} and {@link IArticle}.
     * @param convertView View
     * @param parent ViewGroup
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Uses the same position mapping as getItem. Header and article rows share one convertView
        // pool, so each inner adapter clears the recycled container and adds a new row view.
        int sectionnum = 0;
        for(ISection section: contentAdapter.keySet()) {
            ArticleAdapter adapter = contentAdapter.get(section);
            int size = adapter.getCount() + 1;
            
            /** First Item --> section. */
            if(position==0) {
                return headerAdapter.getView(sectionnum, convertView, parent);
            }
            
            if(position < size) {
                return adapter.getView(position-1, convertView, parent);
            }
            
            /**
             * New status for position, it has lowered by the count 
             * of ArticleAdapter size + section.
             */
            position -= size;
            sectionnum++;
        }
        // Returning null here would break ListView, so position must stay below getCount().
        return null;
    }

    private class HeaderView extends LinearLayout implements IIsHeaderView {
        private Context context;

        public HeaderView(Context context, ISection section) {
            super(context);
            this.context = context;
            inflate();
            this.setmSection(section);
        }

        public void setmSection(ISection mSection) {
            if(mSection != null) {
                log.debug("mSection is not null");
                TextView tView = (TextView) this.findViewById(R.id.summary_section);
                if(tView != null) {
                    log.debug("set section title " + mSection.getTitle());
                    tView.setText(mSection.getTitle());
                }
            }
        }

        private void inflate() {
            // The section layout is inflated through a ViewStub added as this view's child, so
            // findViewById below can locate its title view.
            ViewStub stub = new ViewStub(this.context, R.layout.activity_summary_section);
            addView(stub);
            stub.inflate();
        }

        @Override
        public boolean isHeaderView() {
            return true;
        }
    }

    private class ArticleView extends LinearLayout implements IIsHeaderView {
        private Context context;

        public ArticleView(Context context, IArticle article) {
            super(context);
            this.context = context;
            inflate();
            if(article != null) {
                log.debug("create article view for article " + article.getId());
                setmArticle(article);
            }
        }

        public void setmArticle(IArticle mArticle) {
            if(mArticle != null) {
                TextView title = (TextView) this.findViewById(R.id.summary_article_title);
                if(title != null) {
                    title.setText(mArticle.getTitle());
                }
                TextView teaser = (TextView) this.findViewById(R.id.summary_article_teaser);
                if(teaser != null) {
                    teaser.setText(mArticle.getTeaser());
                }
            }
        }

        private void inflate() {
            ViewStub stub = new ViewStub(this.context, R.layout.activity_summary_article);
            addView(stub);
            stub.inflate();
        }

        @Override
        public boolean isHeaderView() {
            return false;
        }
    }

    /**
     * Supplies the article rows of one section.
     */
    public class ArticleAdapter extends ArrayAdapter<IArticle> {

        public ArticleAdapter(Context context, int textViewResourceId, List<IArticle> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout layout = null;
            // The outer LinearLayout is the recyclable row; its child is always recreated, so a
            // recycled header container can safely show an article.
            if(convertView == null) {
                layout = new LinearLayout(context);
                layout.addView(new ArticleView(context, getItem(position)));
            }
            else {
                layout = (LinearLayout) convertView;
                layout.removeAllViews();
                layout.addView(new ArticleView(context, getItem(position)));
            }
            return layout;
        }
    }

    public class HeaderAdapter extends ArrayAdapter<ISection> {
        public HeaderAdapter(Context context, int textViewResourceId,  List<ISection> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout layout = null;
            if(convertView == null) {
                layout = new LinearLayout(context);
                layout.addView(new HeaderView(context, getItem(position)));
            }
            else {
                layout = (LinearLayout) convertView;
                layout.removeAllViews();
                layout.addView(new HeaderView(context, getItem(position)));
            }
            return layout;
        }
    }

    /**
     * Lets a row report whether it is a section header or an article.
     */
    private interface IIsHeaderView {
        public boolean isHeaderView();
    }
}
