/*
 * Shows one catalog issue as a cover, a label and a status tag, with a popup menu whose entries
 * depend on the issue's state. setItem stores the item and app id, looks up the price, loads the
 * cover through the shared image loader and then calls refreshItemState. refreshItemState reads
 * the IssueState from the catalog and either removes this view from its parent or sets which menu
 * entries are visible, and then updateTag sets the tag text, its color and the progress indicator.
 * Menu choices, opened from the menu button or the cover, go to the hosting Context through
 * IIssueActions, together with the stored app id and item.
 */
package com.selsaria.viewerplus.application.newsstand.archive;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActions;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;

import java.util.List;

public class ArchiveIssueView extends LinearLayout {

	private static final Logger log = LoggerFactory
			.getLogger(ArchiveIssueView.class);

	/**
	 * Opaque ARGB tag colors: the first is used for states without a local copy, the second for
	 * DOWNLOADED, NEED_UPDATE, READABLE and INCOMPLETE.
	 */
	private static final int COLOR_NOT_DOWNLOADED = 0xFFFF0000;
	private static final int COLOR_DOWNLOADED = 0xFF39B54A;
	/**
	 * Evaluated once, when the class is first initialized, so the application instance must
	 * already exist by then.
	 */
	private static final VPApplication mApplication = VPApplication.getInstance();

	private ICatalogItem item;

	private ImageButton menuButton;
	private PopupMenu popupMenu;
	private ImageView cover;
	private TextView label;
	private TextView label2;
	private TextView issueTag;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Set by setItem from the purchase manager; updateTag shows it for NOT_PURCHASED, or a fixed
	 * zero price when it is null or empty.
	 */
	String price = null;

	private View progress;

	private String appId;

	/**
	 * The hosting Context, cast in init; it stays null when the Context does not implement
	 * IIssueActions, and then only an error is logged.
	 */
	IIssueActions mIssueActions;

	public ArchiveIssueView(Context context) {
		super(context);
		this.init(context);
	}

	public ArchiveIssueView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
	}

	public ArchiveIssueView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(context);
	}

	/**
	 * Shared by all three constructors: inflates the layout into this view, finds the child views,
	 * wires the popup menu and binds the actions to the Context.
	 */
	private void init(Context context) {

		inflate(context, R.layout.view_purchased_issue, this);

		this.label = (TextView) this.findViewById(R.id.view_purchased_issue_label);
		this.label2 = (TextView) this.findViewById(R.id.view_purchased_issue_label2);
		this.cover = (ImageView) this.findViewById(R.id.view_purchased_issue_cover);
		this.menuButton = (ImageButton) this.findViewById(R.id.view_purchased_issue_button_menu);

		// The popup is anchored to the menu button; refreshItemState later shows or hides its
		// inflated entries.
		this.popupMenu = new PopupMenu(this.getContext(), this.menuButton);
		this.popupMenu.getMenuInflater().inflate(R.menu.issue_purchased_menu,
				this.popupMenu.getMenu());
		this.popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Returns true for the four known actions so the click counts as handled,
						// and false for any other id. Each action builds a fresh listener and
						// passes menuButton as the clicked view.
						boolean result = true;

						int menuId = item.getItemId();
						if (menuId == R.id.read_action) {
							log.debug("readAction");
							getOnReadClickListener().onClick(
									ArchiveIssueView.this.menuButton);
						} else if (menuId == R.id.download_action) {
							log.debug("downloadAction");
							getOnDownloadClickListener().onClick(
									ArchiveIssueView.this.menuButton);
						} else if (menuId == R.id.summary_action) {
							log.debug("summaryAction");
							getOnSummaryClickListener().onClick(
									ArchiveIssueView.this.menuButton);
						} else if (menuId == R.id.delete_action) {
							log.debug("deleteAction");
							getOnDeleteClickListener().onClick(
									ArchiveIssueView.this.menuButton);
						} else {
							result = false;
						}

						return result;
					}
				});
		// The menu button and the cover open the same popup.
		this.menuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupMenu.show();
			}
		});
		this.cover.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupMenu.show();
			}
		});

		this.issueTag = (TextView) this.findViewById(R.id.view_purchased_issue_tag);

		this.progress = this.findViewById(R.id.cover_progress_bar);
		try {
			mIssueActions = (IIssueActions) context;
		} catch (ClassCastException ex) {
			log.error("Activity must implement IIssueActions interface!!");
		}

	}

	/**
	 * Must run before refreshItemState, which reads item and appId. The options cache the cover in
	 * memory and on disk and decode it as RGB_565, which takes two bytes per pixel instead of
	 * four.
	 */
	public void setItem(ICatalogItem item, String appId) {
		this.item = item;
		this.appId = appId;
		price = mApplication.getPurchaseManager().getPrice(item);

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		this.imageLoader.displayImage(item.getCoverSmallUrl(),
				this.cover, options);
		this.label.setText(item.getLabel());
		// The second label is always cleared here, and nothing else in this class fills it.
		this.label2.setText("");
		refreshItemState();

	}

	public ICatalogItem getItem() {
		return this.item;
	}

	/**
	 * Reads the state fresh on every call, so it can be called again after a download or a delete
	 * to update the menu and the tag. NOT_PURCHASED, MANAGED, DOWNLOADING and FREE remove the
	 * view. Every other state sets entry visibility, and menu ids other than the four actions stay
	 * visible in all of them.
	 */
	public void refreshItemState() {
		IssueState IssueState = mApplication.getCatalogManager().getCatalog()
				.getIssueState(appId, item);

		List<IArticle> arts = mApplication.getIssueManager().getIssue()
				.getArticles(item.getId());
		// The summary entry is offered only when the issue has at least one article; a null or
		// empty list hides it.
		boolean haveSummary = false;
		if (item != null && arts != null && arts.size() > 0) {
			haveSummary = true;
		}

		switch (IssueState) {
			case NOT_PURCHASED:
				autoDestroy();
				break;
			// Purchased but not stored locally: download is shown, and read and delete are hidden.
			case PURCHASED:
				for (int i = 0; i < this.popupMenu.getMenu().size(); ++i) {
					MenuItem menuItem = this.popupMenu.getMenu().getItem(i);
					int menuId = menuItem.getItemId();
					if (menuId == R.id.read_action) {
						menuItem.setVisible(false);
					} else if (menuId == R.id.download_action) {
						menuItem.setVisible(true);
					} else if (menuId == R.id.summary_action) {
						if (haveSummary) {
							menuItem.setVisible(true);
						} else {
							menuItem.setVisible(false);
						}
					} else if (menuId == R.id.delete_action) {
						menuItem.setVisible(false);
					} else {
						menuItem.setVisible(true);
					}
				}
				break;
			case MANAGED:
				autoDestroy();
				break;
			case DOWNLOADING:
                autoDestroy();
				break;
			// READABLE shows read and hides download and delete.
			case READABLE:
				for (int i = 0; i < this.popupMenu.getMenu().size(); ++i) {
					MenuItem menuItem = this.popupMenu.getMenu().getItem(i);
					int menuId = menuItem.getItemId();
					if (menuId == R.id.read_action) {
						menuItem.setVisible(true);
					} else if (menuId == R.id.download_action) {
						menuItem.setVisible(false);
					} else if (menuId == R.id.summary_action) {
						if (haveSummary) {
							menuItem.setVisible(true);
						} else {
							menuItem.setVisible(false);
						}
					} else if (menuId == R.id.delete_action) {
						menuItem.setVisible(false);
					} else {
						menuItem.setVisible(true);
					}
				}
				break;
			// A local copy exists: read and delete are shown and download is hidden.
			case DOWNLOADED:
			case NEED_UPDATE:
				for (int i = 0; i < this.popupMenu.getMenu().size(); ++i) {
					MenuItem menuItem = this.popupMenu.getMenu().getItem(i);
					int menuId = menuItem.getItemId();
					if (menuId == R.id.read_action) {
						menuItem.setVisible(true);
					} else if (menuId == R.id.download_action) {
						menuItem.setVisible(false);
					} else if (menuId == R.id.summary_action) {
						if (haveSummary) {
							menuItem.setVisible(true);
						} else {
							menuItem.setVisible(false);
						}
					} else if (menuId == R.id.delete_action) {
						menuItem.setVisible(true);
					} else {
						menuItem.setVisible(true);
					}
				}
				break;
			case FREE:
				autoDestroy();
				break;
			// While deleting, read, download and delete are all hidden.
			case DELETING:
				for (int i = 0; i < this.popupMenu.getMenu().size(); ++i) {
					MenuItem menuItem = this.popupMenu.getMenu().getItem(i);
					int menuId = menuItem.getItemId();
					if (menuId == R.id.read_action) {
						menuItem.setVisible(false);
					} else if (menuId == R.id.download_action) {
						menuItem.setVisible(false);
					} else if (menuId == R.id.summary_action) {
						if (haveSummary) {
							menuItem.setVisible(true);
						} else {
							menuItem.setVisible(false);
						}
					} else if (menuId == R.id.delete_action) {
						menuItem.setVisible(false);
					} else {
						menuItem.setVisible(true);
					}
				}
				break;
			// Handled like DOWNLOADED: read and delete are shown and download is hidden.
			case INCOMPLETE:
				for (int i = 0; i < this.popupMenu.getMenu().size(); ++i) {
					MenuItem menuItem = this.popupMenu.getMenu().getItem(i);
					int menuId = menuItem.getItemId();
					if (menuId == R.id.read_action) {
						menuItem.setVisible(true);
					} else if (menuId == R.id.download_action) {
						menuItem.setVisible(false);
					} else if (menuId == R.id.summary_action) {
						if (haveSummary) {
							menuItem.setVisible(true);
						} else {
							menuItem.setVisible(false);
						}
					} else if (menuId == R.id.delete_action) {
						menuItem.setVisible(true);
					} else {
						menuItem.setVisible(true);
					}
				}
				break;
		}
		// autoDestroyed becomes true only when a parent actually removed the view. When setItem
		// runs before the view is attached, as in ArchiveViewGroup.setItems, there is no parent
		// and nothing is removed, so the tag is still set for that state.
		if (!autoDestroyed) updateTag(IssueState);
	}

	/**
	 * Shows the progress indicator for DELETING, DOWNLOADING and READABLE and hides it for the
	 * other handled states. MANAGED has no case, so tag and progress keep their previous values.
	 */
	protected void updateTag(IssueState IssueState) {
		switch (IssueState) {
			case NOT_PURCHASED:
				if (price != null && !price.equals("")) {
					this.issueTag.setText(price);
				} else {
					this.issueTag.setText("0,00 €");
				}
				this.issueTag.setTextColor(COLOR_NOT_DOWNLOADED);

				this.progress.setVisibility(View.GONE);

				break;
			case PURCHASED:
				this.issueTag.setText(R.string.tag_issue_purchased);
				this.issueTag.setTextColor(COLOR_NOT_DOWNLOADED);

				this.progress.setVisibility(View.GONE);

				break;
			case FREE:
				this.issueTag.setText(R.string.tag_issue_free);
				this.issueTag.setTextColor(COLOR_NOT_DOWNLOADED);

				this.progress.setVisibility(View.GONE);

				break;
			case DELETING:
				this.progress.setVisibility(View.VISIBLE);

				// While the operation runs, free and paid issues get different tag texts, both in
				// the not-downloaded color.
				if (this.item.isFree()) {
					this.issueTag.setText(R.string.tag_issue_free);
					this.issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
				} else {
					this.issueTag.setText(R.string.tag_issue_purchased);
					this.issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
				}

				break;
			case DOWNLOADING:
				this.progress.setVisibility(View.VISIBLE);

				if (this.item.isFree()) {
					this.issueTag.setText(R.string.tag_issue_free);
					this.issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
				} else {
					this.issueTag.setText(R.string.tag_issue_purchased);
					this.issueTag.setTextColor(COLOR_NOT_DOWNLOADED);
				}

				break;
			case DOWNLOADED:
			case NEED_UPDATE:
				this.issueTag.setText(this.getResources().getString(
						R.string.tag_issue_downloaded));
				this.issueTag.setTextColor(COLOR_DOWNLOADED);

				this.progress.setVisibility(View.GONE);

				break;
			case READABLE:
				this.progress.setVisibility(View.VISIBLE);

				this.issueTag.setText(this.getResources().getString(
						R.string.tag_issue_downloaded));
				this.issueTag.setTextColor(COLOR_DOWNLOADED);

				break;
			case INCOMPLETE:
				this.issueTag.setText(this.getResources().getString(
						R.string.tag_issue_downloaded));
				this.issueTag.setTextColor(COLOR_DOWNLOADED);

				this.progress.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Each getter returns a new listener that calls mIssueActions with appId and item as they are
	 * at click time, not at creation.
	 */
	protected OnClickListener getOnReadClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				mIssueActions.readIssue(v, appId, item);
			}
		};
	}

	protected OnClickListener getOnDownloadClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				mIssueActions.downloadIssue(v, appId, item);
			}
		};
	}

	protected OnClickListener getOnDeleteClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				mIssueActions.deleteIssue(v, appId, item);
			}
		};
	}

	protected OnClickListener getOnSummaryClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				mIssueActions.showSummary(v, appId, item);
			}
		};
	}

	/**
	 * Once true it stays true for this instance, and refreshItemState then skips updateTag.
	 */
	private boolean autoDestroyed = false;
	private void autoDestroy() {
		// Removal happens only when the view is attached to a ViewGroup; a detached view is left
		// unchanged and the flag stays false.
		if (this.getParent() != null && this.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) this.getParent();
			parent.removeView(this);
			autoDestroyed = true;
		}
	}

}
