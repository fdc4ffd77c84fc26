/*
 * Shows the notes of one page or article in an overlay, limited to the content type passed in the
 * intent, and lets the user list, read, write, edit, delete and save them. onCreate wires every
 * button, reads the ids and content type from the extras, then loads notes through initPageNotes
 * or initArticleNotes, which pick the first status. changeStatus is the single state switch: it
 * slides the list and details dialogs in and out, toggles buttons, and records the new status last
 * so each case can compare against the previous one. The save, punctual-save and delete handlers
 * store changes through the application's issue object, broadcast page note status and set a
 * result intent carrying an ACTION extra. They then close through finish(boolean), which bypasses
 * the soft-keyboard check.
 */
package com.selsaria.viewerplus.application.viewer.notes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.NoteHyperlinkPageStatusReceiver;
import com.selsaria.viewerplus.core.data.receivers.NoteTextPageStatusReceiver;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.NoteWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.ImageTextButton;
import com.selsaria.viewerplus.graphic.TypefacedTextView;
import com.selsaria.viewerplus.graphic.UnderlinedEditText;
import com.selsaria.viewerplus.graphic.UnderlinedTextView;
import com.selsaria.viewerplus.graphic.VPDialogView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * The activity used to manage note flow
 */

public class NoteFlowActivity extends VPActivity {
	
	private static final Logger log = LoggerFactory.getLogger(NoteFlowActivity.class);
			
	public static final int NOTE_FLOW_REQUEST_CODE = 100;
	public static final String NOTE_DISPLAY_MODE = "display_mode";
	/**
	 * Extra keys read in onCreate; OBJECT_ID is only written, into the delete result.
	 */
	public static final String PAGE_ID = "page_id", ARTICLE_ID = "article_id", OBJECT_ID = "object_id", ISSUE_ID = "issue_id";
	public static final String NOTE_TYPE = "note_type";
	public static final String NOTE_CONTENT_TYPE = "note_content_type";
	/**
	 * Used both as the incoming extra that opens one note directly and as the result extra
	 * carrying the id of a deleted or punctually saved note.
	 */
	public static final String NOTE_ID = "extraNoteId";
	/**
	 * Result extra key: its value is ACTION_NONE after a plain save, ACTION_DELETE after a delete
	 * and ACTION_DRAG_PUNCTUAL_NOTE after a punctual save.
	 */
	public static final String ACTION = "action";
	public static final String ACTION_NONE = "none";
	public static final String ACTION_DELETE = "delete_note";
	public static final String ACTION_DRAG_PUNCTUAL_NOTE = "drag_note";
	
	/**
	 * String forms of the two content types, filled in onCreate.
	 */
	String contentTypeText;
	String contentTypeHyperLink;
	
	/**
	 * Milliseconds for each slide of the list and details dialogs.
	 */
	private static final int ANIMATION_DURATION = 600;
	
	// Status
	private enum Status {LIST, READ, WRITE, EDIT, NONE};
	/**
	 * Starts as NONE so the first changeStatus(LIST) can skip hiding a details dialog that was
	 * never shown.
	 */
	Status status = Status.NONE;
	
	// UI
	View contentView;
	VPDialogView notesListDialog, notesDetailsDialog;
	UnderlinedTextView hyperlinkTextView;
	UnderlinedEditText editText;
	ListView notesListView;
	ImageTextButton backButton, deleteButton, saveButton, editButton, addNoteButton, savePunctualButton;
	ImageButton prevNote, nextNote;
	TypefacedTextView noteCounterTextView;
	View noteCounter;
	
	// Data
	Long pageId, articleId, issueId;
	/**
	 * Note being read or edited; null while writing a new note, which makes both save handlers
	 * build a new NoteWrapper.
	 */
	INote currentNote;
	/**
	 * Index into notes, kept in step with currentNote by the list and the prev/next buttons.
	 */
	int currentNoteIndex;
	NoteContentType contentType;
	/**
	 * notes holds only the notes of the selected content type, in display order; noteText and
	 * noteHyperLink collect per-type notes for the broadcast checks in the delete and save
	 * handlers.
	 */
	List<INote> notes, pageNotes, articleNotes, noteText, noteHyperLink, punctualNotes;
	
	/**
	 * Built once so a second delete tap can cancel the warning it shows.
	 */
	private Toast removeToast;
	
	/**
	 * Note id from the intent; a positive value that matches a loaded note opens it straight in
	 * READ mode.
	 */
	private int noteId;
	
	/**
	 * Set by finish(boolean); when true, finish() closes even if the soft keyboard was open.
	 */
	private boolean mForced = false;

	@Override
	public void onBackPressed() {
		// When VPUtilities.hideSoftInput reports true the press is consumed, so back does not
		// leave the activity.
		if(!VPUtilities.hideSoftInput(contentView)) super.onBackPressed();
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Hide the title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// setContentView follows requestWindowFeature, which Android requires to be called before
		// the content is set.
		setContentView(R.layout.activity_notes_flow);
		
		contentTypeText = NoteContentType.TEXT.toString();
		contentTypeHyperLink = NoteContentType.HYPERLINK.toString();
		noteText = new ArrayList<INote>();
		noteHyperLink = new ArrayList<INote>();
		
		removeToast = VPToastUtils.getToastWithDuration(getString(R.string.note_flow_remove_note), Toast.LENGTH_LONG);
		
		noteCounter = findViewById(R.id.note_flow_counter);
		// Hidden until a note is shown in READ mode.
		noteCounter.setVisibility(View.GONE);
		
		// Back
		backButton = (ImageTextButton) findViewById(R.id.back_container);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log.debug("Status: "+status);
				VPUtilities.hideSoftInput(v);
				// Back steps one level out of the current status rather than closing the activity.
				switch(status) {
					
				case LIST:
					// In LIST the back button does nothing; tapping outside the dialog closes the
					// activity.
					break;
				
				// Reset and go back to list
				case READ:
					editText.setText("");
					changeStatus(Status.LIST);
					break;
					
				// If there aren't notes return to document
				case WRITE:
					// With no notes to return to, the activity is closed instead of showing an
					// empty list.
					if(notes.size() == 0) finish(true);
					changeStatus(Status.LIST);
					break;
				
				// Restore note data and go back to read
				case EDIT:
					// Discards unsaved edits by reloading the stored text before returning to
					// READ.
					editText.setText(currentNote.getData());
					changeStatus(Status.READ);
					break;
					
				default:
					break;
				}
			}
		});
		
		// Prev
		prevNote = (ImageButton) findViewById(R.id.note_flow_prev_note_button);
		prevNote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops at the first note; with notes of size 3 and index 0 the tap is ignored.
				if(currentNoteIndex==0) return;
				currentNoteIndex--;
				currentNote = notes.get(currentNoteIndex);
				setCurrentNoteText(currentNote.getData());
				// The counter is 1-based: index 1 of 3 notes passes 2 and 3 to the format string.
				noteCounterTextView.setText(getResources().getString(R.string.note_counter, currentNoteIndex+1, notes.size()));
			}
		});
		
		// Next
		nextNote = (ImageButton) findViewById(R.id.note_flow_next_note_button);
		nextNote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops at the last note; with 3 notes, index 2 ignores the tap.
				if(currentNoteIndex == notes.size()-1) return;
				currentNoteIndex++;
				currentNote = notes.get(currentNoteIndex);
				setCurrentNoteText(currentNote.getData());
				noteCounterTextView.setText(getResources().getString(R.string.note_counter, currentNoteIndex+1, notes.size()));
			}
		});
		
		// Note counter
		noteCounterTextView = (TypefacedTextView) findViewById(R.id.note_flow_notecount_textview);
		
		// Main content
		contentView = findViewById(R.id.activity_notes_flow_main_view);
		// Tapping outside the dialogs closes without forcing, so an open keyboard is hidden first.
		contentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(false);
			}
		});
		
		// Notes list dialog
		notesListDialog = (VPDialogView) findViewById(R.id.note_view_list);
		// The empty listener makes the dialog consume its own taps so they do not fall through to
		// the contentView listener that closes the activity.
		notesListDialog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
		
		// Notes list
		notesListView = (ListView) findViewById(R.id.note_flow_list);
		
		// Note details dialog
		notesDetailsDialog = (VPDialogView) findViewById(R.id.note_view_edit_write);
		notesDetailsDialog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
		
		// Edit/view note
		editText = (UnderlinedEditText) findViewById(R.id.note_flow_edit_text);

		// Hyperlink note
		hyperlinkTextView = (UnderlinedTextView) findViewById(R.id.note_flow_text_view);
		
		// Add note action
		addNoteButton = (ImageTextButton) findViewById(R.id.note_flow_add_note_button);
		addNoteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A null note tells the save handlers to create a new one.
				currentNote = null;
				changeStatus(Status.WRITE);
			}
		});
		
		// Edit note action
		editButton = (ImageTextButton) findViewById(R.id.note_edit_button);
		editButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeStatus(Status.EDIT);
			}
		});
		
		// Delete note action
		deleteButton = (ImageTextButton) findViewById(R.id.note_delete_button);
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Two-tap delete: the first tap stores a CountDownTimer in the button's tag and
				// shows a warning toast; a second tap while the tag still holds it performs the
				// delete.
				Object delete = deleteButton.getTag();
				CountDownTimer timer = null;
				if(delete != null && delete instanceof CountDownTimer) timer = (CountDownTimer) delete;
				
				if(timer != null) {
					timer.cancel();
					deleteButton.setTag(null);
					
					removeToast.cancel();
					
					/**
					 * Broadcast page note status
					 */
					
					// TEXT & HYPERLINK
					List<INote> allNotes = VPApplication.getInstance().getIssueManager().getIssue().getNotesForPageId(issueId, pageId);
					// Collects the page's notes by type before deleting, so a count of one means
					// the note being deleted is the last of its type on the page.
					for(int i=0; i<allNotes.size(); i++){
						if(allNotes.get(i).getNoteContentType() == NoteContentType.TEXT) noteText.add(allNotes.get(i));
						if(allNotes.get(i).getNoteContentType() == NoteContentType.HYPERLINK) noteHyperLink.add(allNotes.get(i));
					}
					if(currentNote.getNoteContentType() == NoteContentType.TEXT && noteText.size() == 1){
						log.debug("NOTE TEXT DELETED");
						// false tells listeners the page no longer has a note of this type.
						NoteTextPageStatusReceiver.sendBroadcast(NoteFlowActivity.this, false, pageId);
					}
					if(currentNote.getNoteContentType() == NoteContentType.HYPERLINK && noteHyperLink.size() == 1){
						log.debug("NOTE HYPERLINK DELETED");
						NoteHyperlinkPageStatusReceiver.sendBroadcast(NoteFlowActivity.this, false, pageId);
					}
					
					// The result carries the deleted note's id, object id and note type alongside
					// ACTION_DELETE.
					VPApplication.getInstance().getIssueManager().getIssue().deleteNote(currentNote);
					Intent finishIntent = new Intent();
					finishIntent.putExtra(ACTION, ACTION_DELETE);
					finishIntent.putExtra(NOTE_ID, currentNote.getId());
					finishIntent.putExtra(OBJECT_ID, currentNote.getObjectId());
					finishIntent.putExtra(NOTE_TYPE, currentNote.getNoteType());
					setResult(RESULT_OK, finishIntent);
					
					// Go back
					finish(true);
					
					// The toast is shown after finishing is requested; it does not depend on this
					// activity's views.
					VPToastUtils.showToast(getString(R.string.note_flow_note_removed));

					return;
				}
				
				// 3000 ms with its only tick at the end; onFinish clears the tag so a later tap
				// starts the confirmation over.
				timer = new CountDownTimer(3000, 3000) {
					@Override
					public void onTick(long millisUntilFinished) {}
					@Override
					public void onFinish() {
						deleteButton.setTag(null);
					}
				};
				// v is the delete button itself, the same view read through deleteButton.getTag
				// above.
				v.setTag(timer);
				timer.start();
				
				removeToast.show();
			}
		});
		
		saveButton = (ImageTextButton) findViewById(R.id.note_save_button);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// A new note is a PAGE note keyed by pageId, or, when pageId is 0, an ARTICLE note
				// keyed by articleId: pageId 0 and articleId 42 give an ARTICLE note on 42 in
				// FLOAT mode.
				if(currentNote == null) {
					currentNote = new NoteWrapper(issueId, pageId.longValue()==0?articleId:pageId, VPApplication
							.getInstance().getVPConfiguration().getAppId(), (pageId.longValue()==0)?NoteType.ARTICLE:NoteType.PAGE, contentType, NoteDisplayMode.FLOAT, "");
				}
				
				// Text that is empty after trimming is rejected with a toast and nothing is
				// stored; the untrimmed text is what gets saved.
				if(editText.getText().toString().trim().length()>0) {
					
					currentNote.setData(editText.getText().toString());
					VPApplication.getInstance().getIssueManager().getIssue().saveNote(currentNote);
					
					Intent finishIntent = new Intent();
					finishIntent.putExtra(ACTION, ACTION_NONE);
					// ACTION_NONE tells the caller no further step is needed after a plain save.
					setResult(RESULT_OK, finishIntent);
					
					/**
					 * Broadcast page note status
					 */
					
					if(currentNote.getDisplayMode() != NoteDisplayMode.PUNCTUAL){
						// TEXT & HYPERLINK
						List<INote> allNotes = VPApplication.getInstance().getIssueManager().getIssue().getNotesForPageId(issueId, pageId);
						for(int i=0; i<allNotes.size(); i++){
							if(allNotes.get(i).getNoteContentType() == NoteContentType.TEXT) noteText.add(allNotes.get(i));
							if(allNotes.get(i).getNoteContentType() == NoteContentType.HYPERLINK) noteHyperLink.add(allNotes.get(i));
						}
						// For non-punctual notes a true broadcast tells listeners the page now has
						// a note of this type.
						if(currentNote.getNoteContentType() == NoteContentType.TEXT){	
							log.debug("NOTE TEXT ADDED");
							NoteTextPageStatusReceiver.sendBroadcast(NoteFlowActivity.this, true, pageId);
						}
						if(currentNote.getNoteContentType() == NoteContentType.HYPERLINK){
							log.debug("NOTE HYPERLINK ADDED");
							NoteHyperlinkPageStatusReceiver.sendBroadcast(NoteFlowActivity.this, true, pageId);
						}
					}

					// showNoteSavedToast runs after finish is requested and still sees status as
					// WRITE or EDIT, which picks its message.
					finish(true);
					showNoteSavedToast();
				} else {
					VPToastUtils.showToast(getString(R.string.note_flow_empty));
				}

				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		});
		
		savePunctualButton = (ImageTextButton) findViewById(R.id.note_savepunctual_button);
		savePunctualButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Same construction as the plain save, but the new note starts in PUNCTUAL mode.
				if(currentNote == null) {
					currentNote = new NoteWrapper(issueId, pageId.longValue()==0?articleId:pageId, VPApplication
							.getInstance().getVPConfiguration().getAppId(), (pageId.longValue()==0)?NoteType.ARTICLE:NoteType.PAGE, contentType, NoteDisplayMode.PUNCTUAL, "");
				}
				
				// Float to Punctual
				if (currentNote.getDisplayMode() == NoteDisplayMode.FLOAT)
					currentNote.setDisplayMode (NoteDisplayMode.PUNCTUAL);
				
				// A FLOAT note converted above stays PUNCTUAL in memory even if the text is then
				// rejected as empty.
				if(editText.getText().toString().trim().length()>0) {
					
					currentNote.setData(editText.getText().toString());
					
					// Set Default position for punctual note
					currentNote.setXY(0.5f, 0.5f);
					
					// Every punctual save resets the position to the centre (0.5, 0.5); the id
					// returned by saveNote goes back to the caller with ACTION_DRAG_PUNCTUAL_NOTE.
					int noteId = VPApplication.getInstance().getIssueManager().getIssue().saveNote(currentNote);
					
					Intent finishIntent = new Intent();
					finishIntent.putExtra(ACTION, ACTION_DRAG_PUNCTUAL_NOTE);
					finishIntent.putExtra(NOTE_ID, noteId);
					setResult(RESULT_OK, finishIntent);
					
					/**
					 * Broadcast page note status
					 */
					
					if(currentNote.getNoteContentType() == NoteContentType.TEXT){	
						// After a punctual save only TEXT notes trigger a broadcast, and it sends
						// false, the same value the delete path sends.
						NoteTextPageStatusReceiver.sendBroadcast(NoteFlowActivity.this, false, pageId);
					}

					finish(true);
					showNoteSavedToast();
				} else {
					VPToastUtils.showToast(getString(R.string.note_flow_empty));
				}

				// The keyboard is hidden whether or not the save succeeded.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		});
		
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			// Missing ids default to 0, which the checks below treat as absent: a page id takes
			// priority over an article id, and with neither the activity closes.
			issueId = extras.getLong(ISSUE_ID, 0L);
			pageId = extras.getLong(PAGE_ID, 0L);
			articleId = extras.getLong(ARTICLE_ID, 0L);
			noteId = extras.getInt(NOTE_ID, 0);
			contentType = (NoteContentType) extras.getSerializable(NOTE_CONTENT_TYPE);
		}
		
		// Get issueId
		if(issueId != 0) {
			// Get pageId
			if(pageId != 0) {
				// Init page notes
				initPageNotes();
			} else {
				// Get articleId
				if(articleId != 0) {
					// Init article notes
					initArticleNotes();
				} else {
					// Kill activity, no notes.
					finish(true);
				}
			}
		}
		
		// List
		notesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// List positions match notes indexes because the adapter is built from notes.
				changeCurrentNote(pos);
				changeStatus(Status.READ);
			}
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Guards against a resume before onCreate has set up the views.
		if(status == null || editText == null) return;
		switch(status) {
		case WRITE:
		case EDIT:
			// In WRITE or EDIT the keyboard is reopened after an 800 ms delay once the activity
			// resumes.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					VPUtilities.showSoftInput(editText);
				}
			}, 800);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Method called by one ListView item to read or edit a note
	 * @param pos
	 */
	void changeCurrentNote(int pos) {
		// pos must be a valid index into notes.
		currentNote  = notes.get(pos);
		currentNoteIndex = pos;
		setCurrentNoteText(currentNote.getData());
		noteCounterTextView.setText(getResources().getString(R.string.note_counter, currentNoteIndex+1, notes.size()));
	}
	
	private void setCurrentNoteText(String text) {
		
		editText.setText(text);
		// Hyperlink notes are also rendered as HTML in the read-only text view, which READ shows
		// in place of the edit text.
		if(contentType.equals(NoteContentType.HYPERLINK)) hyperlinkTextView.setText(Html.fromHtml(text));
	}
	
	private void initPageNotes() {
		notes = new ArrayList<INote>();
		// All of the page's notes; only those matching contentType are copied into notes below.
		pageNotes = VPApplication.getInstance().getIssueManager().getIssue().getNotesForPageId(issueId, pageId);
		log.debug("Notes: " + pageNotes.size());
		
		punctualNotes = VPApplication.getInstance().getIssueManager().getIssue().getPunctualNotes(issueId, pageId);
		log.debug("PunctualNotes: " + punctualNotes.size());
		
		switch (contentType) {
		case TEXT:
			for(INote note : pageNotes) 
				if(note.getNoteContentType().equals(NoteContentType.TEXT)) notes.add(note);
			break;
		case HYPERLINK:
			for(INote note : pageNotes)
				if(note.getNoteContentType().equals(NoteContentType.HYPERLINK)) notes.add(note);
			break;
		default:
			break;
		}
		
		// Sorting by INote's natural order and then reversing gives descending order of that
		// ordering.
		Collections.sort(notes);
		Collections.reverse(notes);
		
		log.debug("All notes: "+notes.size());
		
		// A matching noteId opens that note in READ with navigation hidden; otherwise the list is
		// shown, or WRITE when there are no notes.
		if(noteId > 0) {
			for(INote n : notes) {
				if(n.getId() == noteId) {
					int pos = notes.indexOf(n);
					changeCurrentNote(pos);
					changeStatus(Status.READ);
					
					// Hide navigation bar
					hideNavigationNoteBar();
					
					return;
				}
			}
		} else {
			if(notes != null && notes.size() > 0) {
				changeStatus(Status.LIST);
			} else {
				changeStatus(Status.WRITE);
			}
		}
	}
	
	
	private void hideNavigationNoteBar() {
		// Prev, next and the counter are hidden because the note was opened directly by id rather
		// than from the list.
		nextNote.setVisibility(View.GONE);
		prevNote.setVisibility(View.GONE);
		noteCounterTextView.setVisibility(View.GONE);
	}
	
	private void initArticleNotes() {
		notes= new ArrayList<INote>();
		// Article notes are filtered like page notes but kept in the order returned, without
		// sorting.
		articleNotes = VPApplication.getInstance().getIssueManager().getIssue().getNotesForArticleId(issueId, articleId);
		
		switch (contentType) {
		case TEXT:
			for(INote note : articleNotes) 
				if(note.getNoteContentType().equals(NoteContentType.TEXT)) notes.add(note);
			break;
		case HYPERLINK:
			for(INote note : articleNotes)
				if(note.getNoteContentType().equals(NoteContentType.HYPERLINK)) notes.add(note);
			break;
		default:
			break;
		}
		
		if(notes != null && notes.size() > 0) {
			changeStatus(Status.LIST);
		} else {
			changeStatus(Status.WRITE);
		}
	}
	
	private void changeStatus(Status status) {
		
		switch(status) {
		
		// Open dialog list (show listview)
		case LIST:
			
			log.debug("LIST");
			
			// The adapter is rebuilt from notes each time LIST is entered.
			notesListView.setAdapter(new NoteItemViewAdapter(this, new TypefacedTextView(this).getId(), notes));
			// Only when a previous status exists is the details dialog on screen and slid away.
			if(!this.status.equals(Status.NONE)) hideViewToTop(notesDetailsDialog);
			showViewFromBottom(notesListDialog);
			break;
			
		// Open dialog and viewing note data
		case READ:
			
			log.debug("READ");
			
			// Hide all other as soon as possible
			notesListView.setAdapter(null);
			// The list adapter is dropped and the list slid away as the details dialog slides in.
			hideViewToTop(notesListDialog);
			showViewFromBottom(notesDetailsDialog);
			// Hyperlink notes are read through the HTML text view; text notes use the disabled
			// edit text.
			if(contentType.equals(NoteContentType.HYPERLINK)) {
				editText.setVisibility(View.GONE);
				hyperlinkTextView.setVisibility(View.VISIBLE);
			}
			editText.setEnabled(false);
			saveButton.setVisibility(View.GONE);
			savePunctualButton.setVisibility(View.GONE);
			editButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
			noteCounter.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.VISIBLE);
			break;
			
		// Open dialog for write note
		case WRITE:
			
			log.debug("WRITE");
			
			notesListView.setAdapter(null);
			
			// From READ the details dialog is already on screen, so no slide is played.
			if(!this.status.equals(Status.READ)) {
				hideViewToTop(notesListDialog);
				showViewFromBottom(notesDetailsDialog);
			}
			
			if(contentType.equals(NoteContentType.HYPERLINK)) {
				editText.setVisibility(View.VISIBLE);
				hyperlinkTextView.setVisibility(View.GONE);
			}
			editText.requestFocus();
			editText.setEnabled(true);
			// Places the cursor after any existing text.
			editText.setSelection(editText.getText().length());
			
			VPUtilities.showSoftInput(editText);
			
			/**
			 * On pages the punctual save is always shown; the plain save only if not-punctual notes are enabled in the configuration
			 */
			if(pageId != 0){
				if(VPApplication.getInstance().getVPConfiguration().getBooleanForKey("notes.enableNotPunctualNotes", false)) {
					saveButton.setVisibility(View.VISIBLE);
					// When both save buttons are shown the punctual one gets its explicit label.
					savePunctualButton.setText(R.string.save_punctual_button);
				}
				else{
					saveButton.setVisibility(View.GONE);
				}
				savePunctualButton.setVisibility(View.VISIBLE);
			}
			else {
				// Article notes can only be saved in FLOAT mode, so the punctual button is hidden.
				saveButton.setVisibility(View.VISIBLE);
				savePunctualButton.setVisibility(View.GONE);
			}
			
			editButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			noteCounter.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
			break;
			
		// Open dialog for edit note
		case EDIT:
			
			log.debug("EDIT");
			
			notesListView.setAdapter(null);
			
			if(!this.status.equals(Status.READ)) {
				hideViewToTop(notesListDialog);
				showViewFromBottom(notesDetailsDialog);
			}
			
			if(contentType.equals(NoteContentType.HYPERLINK)) {
				editText.setVisibility(View.VISIBLE);
				hyperlinkTextView.setVisibility(View.GONE);
			}
			editText.requestFocus();
			editText.setEnabled(true);
			editText.setSelection(editText.getText().length());
			
			VPUtilities.showSoftInput(editText);
			
			saveButton.setVisibility(View.VISIBLE);
			
			// With the option enabled, a FLOAT note on a page can be converted by saving it
			// punctually; with the option disabled the punctual button is hidden.
			if(VPApplication.getInstance().getVPConfiguration().getBooleanForKey("notes.enableNotPunctualNotes", false)) {
				if(pageId!=0 && currentNote.getDisplayMode() == NoteDisplayMode.FLOAT){
					savePunctualButton.setVisibility(View.VISIBLE);
					savePunctualButton.setText(R.string.save_punctual_button);
				}
			}
			else savePunctualButton.setVisibility(View.GONE);
			
			editButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			noteCounter.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
			break;
		}
		
		// Status is recorded last so the cases above can compare against the previous status.
		this.status = status;
		
	}
	
	private void hideViewToTop(View v) {
		hideViewToTop(v, null);
	}
	private void hideViewToTop(final View v, AnimationListener animationListener) {
		
		// Slides the view up by the full content height, so it leaves through the top.
		TranslateAnimation animation = new TranslateAnimation( 
            Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, 
            Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, -contentView.getHeight() ); 

		animation.setDuration(ANIMATION_DURATION); 
		// Without fill-after the view snaps back at the end; the listener then sets it GONE so it
		// stays hidden.
		animation.setFillAfter(false);
		
		if(animationListener == null) {
			animation.setAnimationListener(new AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override public void onAnimationEnd(Animation animation) {
					// The visibility change is posted to the view's queue instead of being made
					// inside the animation callback.
					v.post(new Runnable() {
						@Override
						public void run() {
							v.setVisibility(View.GONE);
						}
					});
				}
			});
		} else {
			animation.setAnimationListener(animationListener);
		}
		v.startAnimation(animation);
		
	}
	
	private void showViewFromBottom(View v) {
		showViewFromBottom(v, null);
	}
	private void showViewFromBottom(final View v, AnimationListener animationListener) {
		
		// Starts one content height below the final place and slides up into it.
		TranslateAnimation animation = new TranslateAnimation( 
            Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, 
            Animation.ABSOLUTE, contentView.getHeight(), Animation.ABSOLUTE, 0f ); 

		animation.setDuration(ANIMATION_DURATION); 
		animation.setFillAfter(false);
		
		if(animationListener == null) {
			animation.setAnimationListener(new AnimationListener() {
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override public void onAnimationEnd(Animation animation) {}
				// The view is made visible as the slide starts so it is seen moving in.
				@Override public void onAnimationStart(Animation animation) {
					v.post(new Runnable() {
						@Override
						public void run() {
							v.setVisibility(View.VISIBLE);
						}
					});
				}
			});
		} else animation.setAnimationListener(animationListener);
		
		v.startAnimation(animation);
		
	}
	
	private void finish(boolean forced) {
		// forced true makes finish() close without first trying to hide the keyboard.
		mForced = forced;
		finish();
	}
	
	@Override
	public void finish() {
		// An unforced finish that hides an open keyboard stops there; a later one closes the
		// activity.
		if(mForced || !VPUtilities.hideSoftInput(contentView)) super.finish();
	}
	
	private void showNoteSavedToast() {
		// Relies on status still being WRITE or EDIT when called after a save; in EDIT the edited
		// message is shown even when the note was converted to punctual.
		switch (status) {
		case WRITE:
			if (currentNote.getDisplayMode() == NoteDisplayMode.FLOAT)
				VPToastUtils.showToast(getString(R.string.note_flow_note_added));
			if (currentNote.getDisplayMode() == NoteDisplayMode.PUNCTUAL)
				VPToastUtils.showToast(getString(R.string.note_flow_note_added_punctual));
			break;
		case EDIT:
			VPToastUtils.showToast(getString(R.string.note_flow_note_edited));
			break;
		}
	}

}
