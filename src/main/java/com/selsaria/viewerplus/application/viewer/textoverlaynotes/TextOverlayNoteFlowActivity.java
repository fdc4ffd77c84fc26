/*
 * Lets the user write, read, edit or delete one text overlay note on a page or article of the
 * current issue, and reports the outcome to the caller through a result Intent before finishing.
 * onCreate wires the buttons and reads the ids and content type from the extras. initPageNotes or
 * initArticleNotes then loads notes and picks the starting mode through changeStatus, which sets
 * which buttons show and slides the dialog in. The save, edit-save and delete paths each persist
 * through the issue manager's current issue, put ACTION plus the note id into the result, and
 * finish. The status field holds the last mode and drives the back button and the saved toast.
 */
package com.selsaria.viewerplus.application.viewer.textoverlaynotes;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.viewer.textoverlaynotes.pojo.TextOverlayData;
import com.selsaria.viewerplus.core.VPActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.NoteWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.graphic.ImageTextButton;
import com.selsaria.viewerplus.graphic.UnderlinedEditText;
import com.selsaria.viewerplus.graphic.VPDialogView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TextOverlayNoteFlowActivity extends VPActivity {

	private static final Logger log = LoggerFactory.getLogger(TextOverlayNoteFlowActivity.class);

	/**
	 * Extra keys for the ids read in onCreate; OBJECT_ID is only written, into the delete result.
	 */
	public static final String OBJECT_ID = "object_id";
	public static final String PAGE_ID = "page_id";
	public static final String ARTICLE_ID = "article_id";
	public static final String ISSUE_ID = "issue_id";

	/**
	 * Used both ways: as input it names the note to open in READ mode, and as output it carries
	 * the saved or deleted note's id.
	 */
	public static final String TEXT_OVERLAY_NOTE_ID = "extraNoteId";
	public static final String TEXT_OVERLAY_NOTE_WIDTH = "note_width";
	public static final String TEXT_OVERLAY_NOTE_HEIGHT = "note_height";
	public static final String TEXT_OVERLAY_NOTE_DISPLAY_MODE = "display_mode";
	public static final String TEXT_OVERLAY_NOTE_CONTENT_TYPE = "note_content_type";
	public static final String TEXT_OVERLAY_NOTE_TYPE = "note_type";

	/**
	 * Result key; its value is one of the ACTION_ constants below, chosen by which path finished
	 * the activity.
	 */
	public static final String ACTION = "action";
	public static final String ACTION_DELETE = "delete_note";
	public static final String ACTION_DRAG_TEXT_OVERLAY_NOTE = "drag_note";
	public static final String ACTION_EDIT = "edit_note";
	public static final String ACTION_NONE = "none";

	public static final int TEXT_OVERLAY_NOTE_REQUEST_CODE = 1005;
	/**
	 * Fallback width and height for a new note's TextOverlayData when the caller passes no size
	 * extras.
	 */
	public static final float TEXT_OVERLAY_DEFAULT_SIZE = 0.1f;

	private enum Status {
		READ, WRITE, EDIT, NONE
	};

	private static final int ANIMATION_DURATION = 600;

	/**
	 * Filled from the extras in onCreate; a pageId of 0 means the note belongs to the article
	 * instead.
	 */
	Long issueId, pageId, articleId;
	/**
	 * Position of currentNote inside notes, set together with it in changeCurrentNote.
	 */
	int currentNoteIndex;

	/**
	 * Notes offered by this screen: for a page, only text overlay notes in descending natural
	 * order; for an article, the list exactly as the issue returns it.
	 */
	List<INote> notes;
	List<INote> pageNotes;
	List<INote> punctualNotes;

	ImageTextButton backButton, editButton, saveButton, deleteButton, savePunctualButton;
	LinearLayout containerCounter;
	UnderlinedEditText editText;
	VPDialogView notesDetailsDialog;
	View contentView;

	NoteContentType contentType;

	/**
	 * ARGB colours for a translucent white background and opaque black text, stored into every
	 * TextOverlayData the save button builds.
	 */
	private int mBackgroundColor = 0xb3ffffff;
	private int mFontColor = 0xff000000;

	private float mFontSize = 14f;

	/**
	 * Starts as WRITE so that the first changeStatus call, whatever its target, slides the dialog
	 * in.
	 */
	Status status = Status.WRITE;

	/**
	 * Built once in onCreate so the confirming second delete tap can cancel the same toast the
	 * first tap showed.
	 */
	private Toast removeToast;

	INote currentNote;

	/**
	 * 0 when the caller passes no note id, in which case initPageNotes selects no note.
	 */
	private int textOverlayNoteId;

	/**
	 * Applies the button and edit-field state for the target mode; it compares against the
	 * previous this.status, so the assignment at the end must stay last.
	 */
	private void changeStatus(Status status) {
		switch (status) {
		case READ:
			log.debug("READ");

			showViewFromBottom(notesDetailsDialog);
			editButton.setVisibility(View.VISIBLE);

			editText.setEnabled(false);

			saveButton.setVisibility(View.GONE);
			savePunctualButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.VISIBLE);

			break;
		case WRITE:
			log.debug("WRITE");

			// When coming from READ the dialog is already up, so it is not animated a second time.
			if (!this.status.equals(Status.READ)) {
				showViewFromBottom(notesDetailsDialog);
			}

			editText.setVisibility(View.VISIBLE);
			editText.requestFocus();
			editText.setEnabled(true);
			saveButton.setVisibility(View.VISIBLE);
			savePunctualButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);

			break;
		case EDIT:
			log.debug("EDIT");

			if (!this.status.equals(Status.READ)) {
				showViewFromBottom(notesDetailsDialog);
			}

			editButton.setVisibility(View.GONE);

			editText.requestFocus();

			editText.setEnabled(true);
			saveButton.setVisibility(View.VISIBLE);
			// Replaces the listener set in onCreate, so once EDIT has been entered the save button
			// keeps the edit path until the activity closes.
			saveButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					showTextOverlayNoteSavedToast();
					
					TextOverlayData data;

					// currentNote is null only when EDIT was reached without a selected note; a
					// fresh NoteWrapper is built with the same rules as the WRITE save.
					if (currentNote == null) {
						float width = getIntent().getFloatExtra(TEXT_OVERLAY_NOTE_WIDTH,
								TEXT_OVERLAY_DEFAULT_SIZE);
						float height = getIntent().getFloatExtra(TEXT_OVERLAY_NOTE_HEIGHT,
								TEXT_OVERLAY_DEFAULT_SIZE);

						data = new TextOverlayData(editText.getText().toString(), width, height,
								mBackgroundColor, mFontColor, mFontSize);

						// With pageId 0 and articleId 42 the note gets object id 42 and
						// NoteType.ARTICLE; with pageId 7 it gets 7 and NoteType.PAGE.
						currentNote = new NoteWrapper(
								issueId,
								pageId.longValue() == 0 ? articleId : pageId,
								VPApplication.getInstance().getVPConfiguration().getAppId(),
								pageId.longValue() == 0 ? NoteType.ARTICLE : NoteType.PAGE,
								contentType, NoteDisplayMode.TEXTOVERLAY, "");
					} else {
						// Keeps the stored size, colours and font size and replaces only the text.
						data = TextOverlayData.parseData(currentNote.getData());
						data.text = editText.getText().toString();
					}

					currentNote.setData(data.toJsonString());

					// This local shadows the field; the id that saveNote returns goes only into
					// the result.
					int textOverlayNoteId = VPApplication.getInstance().getIssueManager().getIssue()
							.saveNote(currentNote);

					Intent finishIntent = new Intent();
					finishIntent.putExtra(ACTION, ACTION_EDIT);
					finishIntent.putExtra(TEXT_OVERLAY_NOTE_ID, textOverlayNoteId);
					setResult(RESULT_OK, finishIntent);

					finish();

				}
			});
			savePunctualButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);

			break;
		case NONE:
			break;
		default:
			break;
		}

		// Recorded after the switch so each branch above could still read the previous mode.
		this.status = status;
	}

	@Override
	public void onBackPressed() {
		// Only delegates, so the system back key closes the screen without setting a result
		// whatever the mode, unlike the on-screen back button.
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_text_overlay_notes_flow);

		removeToast = VPToastUtils.getToastWithDuration(
				getString(R.string.note_flow_remove_note), Toast.LENGTH_LONG);

		containerCounter = (LinearLayout) findViewById(R.id.note_flow_counter);
		containerCounter.setVisibility(View.GONE);

		backButton = (ImageTextButton) findViewById(R.id.back_container);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				log.debug("Status: " + status);
				// READ closes; WRITE closes only when no notes were loaded; EDIT returns to READ
				// without saving the typed text.
				switch (status) {
				case READ:
					finish();
					break;
				case WRITE:
					if (notes.size() == 0) {
						finish();
					}
					break;
				case EDIT:
					changeStatus(Status.READ);
					break;
				default:
					break;

				}

			}
		});

		contentView = findViewById(R.id.textoverlay_activity_note_main_view);
		// Tapping the area outside the dialog closes the screen without setting a result.
		contentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		notesDetailsDialog = (VPDialogView) findViewById(R.id.textoverlay_note_view_edit_write);
		// The empty listener makes the dialog clickable, so taps on it are consumed there instead
		// of falling through to contentView's close handler.
		notesDetailsDialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		editText = (UnderlinedEditText) findViewById(R.id.textoverlay_note_edit_text);

		editButton = (ImageTextButton) findViewById(R.id.note_edit_button);
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeStatus(Status.EDIT);
			}
		});

		editButton.setVisibility(View.GONE);

		deleteButton = (ImageTextButton) findViewById(R.id.note_delete_button);
		deleteButton.setVisibility(View.GONE);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				// The pending confirmation timer lives in the button's tag; no tag means this is
				// the first tap.
				Object tag = deleteButton.getTag();

				CountDownTimer countdown = null;

				if (tag != null && tag instanceof CountDownTimer) {
					countdown = (CountDownTimer) tag;
				}

				// A second tap within three seconds confirms the deletion
				if (countdown == null) {

					// One 3000 ms period; onFinish clears the tag so a later tap starts the
					// confirmation over.
					countdown = new CountDownTimer(3000, 3000) {

						@Override
						public void onTick(long millisUntilFinished) {
						}

						@Override
						public void onFinish() {
							deleteButton.setTag(null);
						}
					};
					// v is deleteButton itself, so this is the tag read above.
					v.setTag(countdown);

					countdown.start();
					removeToast.show();

				} else {
					// Second tap inside the window: stop the timer and clear its tag before
					// deleting so no stale timer remains.
					countdown.cancel();
					deleteButton.setTag(null);

					removeToast.cancel();

					VPApplication.getInstance().getIssueManager().getIssue()
							.deleteNote(currentNote);

					Intent finishIntent = new Intent();
					finishIntent.putExtra(ACTION, ACTION_DELETE);
					// Id, object id and type let the caller drop the deleted note from its
					// display.
					finishIntent.putExtra(TEXT_OVERLAY_NOTE_ID, currentNote.getId());
					finishIntent.putExtra(OBJECT_ID, currentNote.getObjectId());
					finishIntent.putExtra(TEXT_OVERLAY_NOTE_TYPE, currentNote.getNoteType());
					setResult(RESULT_OK, finishIntent);
					finish();
				}

			}
		});

		saveButton = (ImageTextButton) findViewById(R.id.note_save_button);
		// Default save for WRITE mode: it always builds new TextOverlayData from the intent size
		// and the default colours and font size.
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				showTextOverlayNoteSavedToast();
				
				float width = getIntent().getFloatExtra(TEXT_OVERLAY_NOTE_WIDTH,
						TEXT_OVERLAY_DEFAULT_SIZE);
				float height = getIntent().getFloatExtra(TEXT_OVERLAY_NOTE_HEIGHT,
						TEXT_OVERLAY_DEFAULT_SIZE);

				TextOverlayData data = new TextOverlayData(editText.getText().toString(), width,
						height, mBackgroundColor, mFontColor, mFontSize);

				if (currentNote == null) {
					currentNote = new NoteWrapper(issueId,
							pageId.longValue() == 0 ? articleId : pageId, VPApplication
									.getInstance().getVPConfiguration().getAppId(),
							pageId.longValue() == 0 ? NoteType.ARTICLE : NoteType.PAGE,
							contentType, NoteDisplayMode.TEXTOVERLAY, "");
				}

				currentNote.setData(data.toJsonString());

				// Places the note at the centre of its object, also overwriting the position of a
				// note that already existed; the ACTION_DRAG result then tells the caller the note
				// can be dragged into place.
				currentNote.setXY(0.5f, 0.5f);

				int textOverlayNoteId = VPApplication.getInstance().getIssueManager().getIssue()
						.saveNote(currentNote);

				Intent finishIntent = new Intent();
				finishIntent.putExtra(ACTION, ACTION_DRAG_TEXT_OVERLAY_NOTE);
				finishIntent.putExtra(TEXT_OVERLAY_NOTE_ID, textOverlayNoteId);
				setResult(RESULT_OK, finishIntent);

				finish();

				// Still runs after finish(), which only schedules the close, so the keyboard is
				// hidden as the screen goes away.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		});
		savePunctualButton = (ImageTextButton) findViewById(R.id.note_savepunctual_button);
		savePunctualButton.setVisibility(View.GONE);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			issueId = extras.getLong(ISSUE_ID, 0);
			pageId = extras.getLong(PAGE_ID, 0);
			articleId = extras.getLong(ARTICLE_ID, 0);
			// Missing keys read as 0, so an absent issue id stops setup at the check below.
			textOverlayNoteId = extras.getInt(TEXT_OVERLAY_NOTE_ID, 0);

			contentType = (NoteContentType) extras
					.getSerializable(TextOverlayNoteFlowActivity.TEXT_OVERLAY_NOTE_CONTENT_TYPE);
		}

		// With no issue the dialog is never shown and only the outside tap or back key can close
		// the screen.
		if (issueId == 0) {
			return;
		}

		// A page id takes precedence over an article id; with neither the screen closes at once.
		if (pageId != 0) {
			initPageNotes();

		} else if (articleId != 0) {
			initArticleNotes();
		} else {
			finish();
		}
	}

	/**
	 * Selects the note at pos and shows the text parsed from its stored JSON data.
	 */
	void changeCurrentNote(int pos) {
		currentNote = notes.get(pos);
		currentNoteIndex = pos;

		setCurrentNoteText(TextOverlayData.parseData(currentNote.getData()).text);
	}

	private void setCurrentNoteText(String text) {
		editText.setText(text);
		// Puts the cursor after the last character so typing appends.
		editText.setSelection(editText.getText().length());
	}

	/**
	 * Punctual notes are loaded only to be logged; notes stays empty unless contentType is
	 * TEXTOVERLAY.
	 */
	private void initPageNotes() {
		notes = new ArrayList<INote>();
		pageNotes = VPApplication.getInstance().getIssueManager().getIssue()
				.getNotesForPageId(issueId, pageId);

		log.debug("Notes: " + pageNotes.size());
		punctualNotes = VPApplication.getInstance().getIssueManager().getIssue()
				.getPunctualNotes(issueId, pageId);
		log.debug("PunctualNotes: " + punctualNotes.size());

		switch (contentType) {
		case TEXTOVERLAY:
			for (INote note : pageNotes) {
				if (note.getNoteContentType().equals(NoteContentType.TEXTOVERLAY)) {
					notes.add(note);
				}
			}
			break;
		default:
			break;
		}

		// Sorting by natural order and then reversing yields descending order.
		Collections.sort(notes);
		Collections.reverse(notes);

		log.debug("All notes: " + notes.size());
		// If the requested id is not in the list, no mode is applied and the dialog stays hidden.
		if (textOverlayNoteId > 0) {
			for (INote n : notes) {
				if (n.getId() == textOverlayNoteId) {
					int pos = notes.indexOf(n);
					changeCurrentNote(pos);
					changeStatus(Status.READ);

					break;
				}
			}

		} else if (notes == null || notes.size() == 0) {
			// With notes present and no requested id, no mode is applied here either.
			changeStatus(Status.WRITE);
		}
	}

	/**
	 * No filtering or selection is done for articles; only an empty list opens WRITE mode.
	 */
	private void initArticleNotes() {
		notes = VPApplication.getInstance().getIssueManager().getIssue()
				.getNotesForArticleId(issueId, articleId);

		if (notes == null || notes.size() == 0) {
			changeStatus(Status.WRITE);
		}
	}

	private void showViewFromBottom(View v) {
		showViewFromBottom(v, null);
	}

	/**
	 * Slides v up from an offset of contentView's height to its laid-out position; fillAfter false
	 * leaves no transform behind once it ends.
	 */
	private void showViewFromBottom(final View v, AnimationListener animationListener) {
		TranslateAnimation animation = new TranslateAnimation(0f, 0f, contentView.getHeight(),
				0f);
		animation.setDuration(ANIMATION_DURATION);
		animation.setFillAfter(false);

		if (animationListener == null) {
			animation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

					// Visibility is posted so it changes after the animation has started, avoiding
					// a frame drawn in the final position first.
					v.post(new Runnable() {

						@Override
						public void run() {
							v.setVisibility(View.VISIBLE);
						}
					});

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
		} else {
			animation.setAnimationListener(animationListener);
		}
		v.startAnimation(animation);
	}
	
	/**
	 * Called before saving, so status still says whether a note is being added or edited; other
	 * modes show nothing.
	 */
	private void showTextOverlayNoteSavedToast(){
		switch (status) {
		case WRITE:
			VPToastUtils.showToast(getString(R.string.textoverlay_note_flow_note_added));
			break;
		case EDIT:
			VPToastUtils.showToast(getString(R.string.textoverlay_note_flow_note_edited));
			break;
		case NONE:
			break;
		case READ:
			break;
		default:
			break;
		}
	}

}
