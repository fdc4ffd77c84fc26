/*
 * Lets the user list, record, play and delete the audio notes of one issue page or article.
 * onCreate reads the issue, page, article and note ids from the intent, wires every button, then
 * loads the notes and enters LIST, PLAY or BEFORE_RECORDING through changeStatus. changeStatus
 * toggles button and container visibility and slides the list panel and the record/play panel in
 * and out, keeping the previous state in status. Recording writes a timestamp-named mp4 through
 * MediaRecorder, limited by a three-minute countdown, while a background thread polls the
 * microphone amplitude to size the circle view. Playback reuses one MediaPlayer whose position is
 * copied to the seekbar every 500 ms, and save or delete update the issue's notes, set a result
 * intent and finish.
 */
package com.selsaria.viewerplus.application.viewer.vocalnotes;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.NoteAudioPageStatusReceiver;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.NoteWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.graphic.ImageTextButton;
import com.selsaria.viewerplus.graphic.VPDialogView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Single screen whose mode is held in status plus a set of sticky boolean flags that the back,
 * cancel and outside-tap handlers read.
 */
public class VocalNoteFlowActivity extends VPActivity {
	private static final Logger log = LoggerFactory.getLogger(VocalNoteFlowActivity.class);

	private static final int ANIMATION_DURATION = 600;

	/**
	 * Every note of the page returned by the issue, before filtering to audio.
	 */
	private List<INote> pageVocalNotes;
	private List<INote> articlelVocalNotes;
	/**
	 * Filled by the delete handler with the page's audio notes; a count of exactly one there
	 * triggers the page status broadcast.
	 */
	List<INote> noteAudio;

	/**
	 * Audio notes shown in the list, in reverse natural order; list positions index straight into
	 * it.
	 */
	private List<INote> vocalnotes;

	/**
	 * Loaded for the page in initPageVocalNotes; its size is logged.
	 */
	private List<INote> punctualVocalNotes;

	/**
	 * Created on the main thread, so updater runs there even though the runner thread posts it.
	 */
	private Handler customHandler = new Handler();
	/**
	 * Read from intent extras in onCreate with 0 when the extra is absent; a pageId of 0 switches
	 * to article mode.
	 */
	Long issueId;
	Long pageId;
	Long articleId;
	NoteContentType contentType;
	String contentTypeAudio;
	/**
	 * When greater than 0, initPageVocalNotes opens this note directly in PLAY instead of showing
	 * the list.
	 */
	private int vocalnoteId;

	private View contentView;

	private VPDialogView vocalnotesListDialog;
	private ListView vocalnotesListView;
	private File folderVocalNotes;

	private VPDialogView vocalnotesRecordPlayDialog;
	/**
	 * selectedFile shows the path being played.
	 */
	private TextView recordingTxt, timeTxt, selectedFile = null;
	private VocalNoteCircleView circleView;
	private LinearLayout containerListenRepeatButton;
	private LinearLayout containerPlayer;
	private LinearLayout containerMic;
	private MediaRecorder recorder = null;
	/**
	 * Posted about every 50 ms by runner to resize the circle from the recorder's amplitude.
	 */
	final Runnable updater = new Runnable() {
		public void run() {
			updateCircle();
		}
	};

	/**
	 * Recording limit in milliseconds: 180000 ms is three minutes, counted down one second at a
	 * time.
	 */
	private long mInitialTime = 180000;
	private CountDownTimer mCountDownTimer;

	private ImageTextButton backButton;
	private ImageTextButton addVocalNoteButton;
	private ImageTextButton deleteButton;
	private ImageTextButton saveButton;
	private ImageTextButton savePunctualButton;
	private ImageTextButton recordButton;
	private ImageTextButton stopButton;
	private ImageTextButton cancelButton;
	private ImageTextButton repeatAfterRecButton;
	private INote currentVocalNote;
	/**
	 * Data path of the note picked from the list; used only when currentFile is empty.
	 */
	private String pathVocalNoteFromList;
	private SeekBar seekbar = null;
	private MediaPlayer player = null;
	private ImageButton playButton = null;
	/**
	 * True once startPlay has loaded a source, so the play button resumes rather than reloading;
	 * stopPlay clears it.
	 */
	private boolean isStarted = false;
	/**
	 * True only while the user drags the seekbar, so the progress set by updatePosition does not
	 * seek the player.
	 */
	private boolean isMovingSeekBar = false;
	/**
	 * Path of the file being recorded; every choice of file to play or delete prefers it over
	 * pathVocalNoteFromList.
	 */
	private String currentFile = "";
	private final Handler handler = new Handler();
	private final Runnable updatePositionRunnable = new Runnable() {
		public void run() {
			updatePosition();
		}
	};

	/**
	 * Timestamp chosen by getFilename; both save handlers rebuild the note's file path from it.
	 */
	long timeMillis;
	/**
	 * Set by the add button so BEFORE_RECORDING still slides the panels when the previous state
	 * was PLAY; cleared on RECORDING.
	 */
	private boolean isAddVocalNote = false;

	/**
	 * Stays true after leaving AFTER_RECORDING until a handler clears it; cancel, outside tap,
	 * back and delete check it.
	 */
	private boolean statusAfterRecording = false;

	private boolean statusList = false;
	private boolean statusRecording = false;

	/**
	 * The close flags mark the states in which a tap outside the panels finishes the activity.
	 */
	private boolean closeList = false;
	private boolean closePlay = false;
	private boolean closeBeforeRecording = false;

	private static final String AUDIO_RECORDER_FILE_EXT_MP4 = ".mp4";
	private static final int UPDATE_FREQUENCY = 500;

	/**
	 * Previous state; changeStatus compares against it before overwriting it at the end.
	 */
	private Status status = Status.NONE;

	/**
	 * Prompt shown on the first press of the delete button to ask for a second press.
	 */
	private Toast removeToast;

	/**
	 * Overlay shown while playback runs and hidden when it pauses or stops.
	 */
	private View semitrasparent;

	/**
	 * Sets the flags and visibility for the requested state; LIST and PLAY start the panel
	 * animations, and PLAY also starts playback. Example: tapping a list item gives LIST to PLAY,
	 * which hides the list panel, shows the record/play panel and plays the chosen note.
	 */
	private void changeStatus(Status status) {
		switch (status) {
			case AFTER_RECORDING:
				log.debug("changeStatus: AFTER_RECORDING");
				this.statusAfterRecording = true;
				this.closeList = false;
				this.closeBeforeRecording = false;
				this.closePlay = false;
				// Every state except LIST clears the adapter; LIST rebuilds it from vocalnotes.
				vocalnotesListView.setAdapter(null);
				savePunctualButton.setVisibility(View.VISIBLE);
				saveButton.setVisibility(View.VISIBLE);
				deleteButton.setVisibility(View.GONE);
				recordButton.setVisibility(View.GONE);
				stopButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.GONE);

				recordingTxt.setVisibility(View.GONE);
				seekbar.setVisibility(View.INVISIBLE);
				containerListenRepeatButton.setVisibility(View.VISIBLE);
				containerPlayer.setVisibility(View.VISIBLE);
				containerMic.setVisibility(View.GONE);
				semitrasparent.setVisibility(View.GONE);
				break;
			case RECORDING:
				log.debug("changeStatus: RECORDING");
				this.statusRecording = true;
				this.closeList = false;
				this.closeBeforeRecording = false;
				this.closePlay = false;
				vocalnotesListView.setAdapter(null);
				savePunctualButton.setVisibility(View.GONE);
				saveButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
				recordButton.setVisibility(View.GONE);
				stopButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.GONE);

				recordingTxt.setVisibility(View.VISIBLE);
				seekbar.setVisibility(View.GONE);
				containerListenRepeatButton.setVisibility(View.INVISIBLE);
				containerPlayer.setVisibility(View.GONE);
				containerMic.setVisibility(View.VISIBLE);
				semitrasparent.setVisibility(View.GONE);
				isAddVocalNote = false;
				break;
			case BEFORE_RECORDING:
				log.debug("changeStatus: BEFORE_RECORDING");
				this.closeBeforeRecording = true;
				this.closeList = false;
				this.closePlay = false;
				vocalnotesListView.setAdapter(null);
				// Coming from PLAY the record/play panel is already visible, so it slides only
				// when the add button asked for a new note.
				if (!this.status.equals(Status.PLAY) || isAddVocalNote) {
					hideViewToTop(vocalnotesListDialog);
					showViewFromBottom(vocalnotesRecordPlayDialog);
				}
				savePunctualButton.setVisibility(View.GONE);
				saveButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
				recordButton.setVisibility(View.VISIBLE);
				stopButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.GONE);

				recordingTxt.setVisibility(View.GONE);
				seekbar.setVisibility(View.GONE);
				containerListenRepeatButton.setVisibility(View.INVISIBLE);
				containerPlayer.setVisibility(View.GONE);
				containerMic.setVisibility(View.VISIBLE);
				semitrasparent.setVisibility(View.GONE);
				break;
			case LIST:
				log.debug("changeStatus: LIST");
				this.closeList = true;
				this.statusList = true;
				this.closeBeforeRecording = false;
				vocalnotesListView.setAdapter(new VocalNoteItemViewAdapter(this, new TextView(this).getId(), vocalnotes));
				// On first entry from NONE there is no record/play panel on screen to slide away.
				if (!this.status.equals(Status.NONE)) {
					hideViewToTop(vocalnotesRecordPlayDialog);
				}
				showViewFromBottom(vocalnotesListDialog);
				break;
			case PLAY:
				log.debug("changeStatus: PLAY");
				this.closeList = false;
				this.closeBeforeRecording = false;
				this.closePlay = true;
				vocalnotesListView.setAdapter(null);

				hideViewToTop(vocalnotesListDialog);
				showViewFromBottom(vocalnotesRecordPlayDialog);
				savePunctualButton.setVisibility(View.GONE);
				saveButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.VISIBLE);
				recordButton.setVisibility(View.GONE);
				stopButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				backButton.setVisibility(View.VISIBLE);

				recordingTxt.setVisibility(View.GONE);
				seekbar.setVisibility(View.VISIBLE);
				containerListenRepeatButton.setVisibility(View.INVISIBLE);
				containerPlayer.setVisibility(View.VISIBLE);
				containerMic.setVisibility(View.GONE);
				semitrasparent.setVisibility(View.GONE);

				// A fresh recording wins over the note picked from the list; with both empty
				// nothing is played.
				String fileToPlay = null;
				if (currentFile != null && currentFile.length() > 0) {
					fileToPlay = currentFile;
				} else if (pathVocalNoteFromList != null && pathVocalNoteFromList.length() > 0) {
					fileToPlay = pathVocalNoteFromList;
				}
				if (fileToPlay != null && fileToPlay.length() > 0) {
					startPlay(fileToPlay);
				}
				break;
			default:
				break;
		}
		// Assigned last so each case above still sees the state being left.
		this.status = status;
	}

	public Status getStatus() {
		return this.status;
	}

	@Override
	public void onBackPressed() {
		// Il tasto back di sistema viene ignorato: si esce solo con i pulsanti
		// della schermata.
	}

	/**
	 * Extras must be read before the folder lookup that uses issueId, and all views must be found
	 * before the init methods run, because changeStatus touches them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_vocalnotes_flow);

		contentTypeAudio = NoteContentType.AUDIO.toString();
		noteAudio = new ArrayList<INote>();

		Bundle b = getIntent().getExtras();
		if (b != null) {
			// Each id defaults to 0 when its extra is missing.
			issueId = b.getLong("issue_id", 0);
			pageId = b.getLong("page_id", 0);
			articleId = b.getLong("article_id", 0);
			vocalnoteId = b.getInt("extraNoteId", 0);
			contentType = (NoteContentType) b.getSerializable("note_content_type");
		}

		removeToast = VPToastUtils.getToastWithDuration(getString(R.string.note_flow_remove_note), Toast.LENGTH_LONG);

		// The save handlers prefix this folder to the timestamp file name.
		folderVocalNotes = VPApplication.getInstance().getFileManager().getVocalNotesDir(issueId);

		semitrasparent = findViewById(R.id.semitransparent_view);

		// Throws away the take just recorded and returns to BEFORE_RECORDING; when the delete
		// fails the state does not change.
		repeatAfterRecButton = (ImageTextButton) findViewById(R.id.vocalnote_after_recording_repeat_button);
		repeatAfterRecButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String fileToDelete = null;
				if (currentFile != null && currentFile.length() > 0) {
					fileToDelete = currentFile;
				} else if (pathVocalNoteFromList != null && pathVocalNoteFromList.length() > 0) {
					fileToDelete = pathVocalNoteFromList;
				}
				if (fileToDelete != null && fileToDelete.length() > 0) {
					if (deleteSelectedFile(fileToDelete)) {
						changeStatus(Status.BEFORE_RECORDING);
					}
				}
			}
		});

		containerListenRepeatButton = (LinearLayout) findViewById(R.id.vocalnote_container_listen_repeat_buttons);
		containerPlayer = (LinearLayout) findViewById(R.id.container_player);
		containerMic = (LinearLayout) findViewById(R.id.container_mic);

		contentView = findViewById(R.id.activity_vocalnotes_flow_main_view);
		// Taps on the background outside both panels close the screen.
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Se siamo in fase di salvataggio della voce o registrazione --> cancelliamo il file
				// dal disco fisso e usciamo (come se avessimo premuto"cancel')
				if (statusAfterRecording || statusRecording) {
					stopRecording();
					// Recording and its countdown stop before the file is deleted so the recorder
					// no longer writes to it.
					mCountDownTimer.cancel();
					String fileToDelete = null;
					if (currentFile != null && currentFile.length() > 0) {
						fileToDelete = currentFile;
					} else if (pathVocalNoteFromList != null && pathVocalNoteFromList.length() > 0) {
						fileToDelete = pathVocalNoteFromList;
					}
					if (fileToDelete != null && fileToDelete.length() > 0) {
						if (deleteSelectedFile(fileToDelete)) {
							finish();
							statusAfterRecording = false;
							statusRecording = false;
						}
					}
				}
				// In the list, pre-recording and play states a tap outside just finishes, with
				// nothing deleted.
				if (closeList || closeBeforeRecording || closePlay) {
					finish();
				}
			}
		});

		vocalnotesListDialog = (VPDialogView) findViewById(R.id.vocalnote_view_list);
		// The panel listeners consume taps so they do not reach contentView's close handler.
		vocalnotesListDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// non serve a nulla ma è come se fosse un bottone
			}
		});
		vocalnotesRecordPlayDialog = (VPDialogView) findViewById(R.id.vocalnote_view_record_play);
		vocalnotesRecordPlayDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// non serve a nulla ma è come se fosse un bottone
			}
		});

		addVocalNoteButton = (ImageTextButton) findViewById(R.id.vocalnote_flow_add_vocalnote_button);
		addVocalNoteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no current note, the save handlers build a new NoteWrapper instead of
				// updating one.
				currentVocalNote = null;
				isAddVocalNote = true;
				changeStatus(Status.BEFORE_RECORDING);
			}
		});

		deleteButton = (ImageTextButton) findViewById(R.id.vocalnote_delete_button);
		// Two-press confirmation: the first press stores a three-second CountDownTimer in the
		// button tag and shows the toast; a second press while the tag still holds that timer
		// deletes. The timer's onFinish clears the tag, so a later press starts over.
		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Object tagVerifyRemove = deleteButton.getTag();
				CountDownTimer tagTimer = null;
				if (tagVerifyRemove != null && tagVerifyRemove instanceof CountDownTimer) {
					tagTimer = (CountDownTimer) tagVerifyRemove;
				}
				// Seconda pressione prima dello scadere del timer: conferma la cancellazione
				if (tagTimer != null) {
					tagTimer.cancel();
					deleteButton.setTag(null);
					removeToast.cancel();
					String fileToDelete = null;
					if (currentFile != null && currentFile.length() > 0) {
						fileToDelete = currentFile;
					} else if (pathVocalNoteFromList != null && pathVocalNoteFromList.length() > 0) {
						fileToDelete = pathVocalNoteFromList;
					}
					if (fileToDelete != null && fileToDelete.length() > 0) {

						// Counts the page's audio notes; when exactly one exists the receiver is
						// sent false for this page.
						List<INote> audioNotesList = VPApplication.getInstance().getIssueManager().getIssue().getNotesForPageId(issueId, pageId);
						for (int j = 0; j < audioNotesList.size(); j++) {
							if (audioNotesList.get(j).getNoteContentType() == NoteContentType.AUDIO) {
								noteAudio.add(audioNotesList.get(j));
							}
						}
						if (noteAudio.size() == 1) {
							log.debug("NOTE AUDIO DELETED");
							NoteAudioPageStatusReceiver.sendBroadcast(VocalNoteFlowActivity.this, false, pageId);
						}

						// The stored note is removed and the result set only after the file itself
						// is deleted.
						if (deleteSelectedFile(fileToDelete)) {
							// l'if di sotto si attiva solo quando si cancella una nota dopo averla ricreata
							if (statusAfterRecording) {
								VPToastUtils.showToast("Nota vocale eliminata");
								statusAfterRecording = false;
								finish();
							} else {
								// Removes the note from the issue and returns action delete_note
								// with its id, object id and type in the result.
								VPApplication.getInstance().getIssueManager().getIssue().deleteNote(currentVocalNote);
								Intent i = new Intent();
								i.putExtra("action", "delete_note");
								i.putExtra("extraNoteId", currentVocalNote.getId());
								i.putExtra("object_id", currentVocalNote.getObjectId());
								i.putExtra("note_type", currentVocalNote.getNoteType());
								setResult(Activity.RESULT_OK, i);
								VPToastUtils.showToast("Nota vocale eliminata");
								statusList = false;
								finish();
							}
						}
					}

				}
				CountDownTimer deleteTimer = new CountDownTimer(3000, 3000) {

					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						deleteButton.setTag(null);
					}
				};
				v.setTag(deleteTimer);
				deleteTimer.start();
				removeToast.show();
			}
		});

		saveButton = (ImageTextButton) findViewById(R.id.vocalnote_save_button);
		// Creates a FLOAT audio note when none is selected; with pageId 0 it becomes an ARTICLE
		// note keyed by articleId, otherwise a PAGE note keyed by pageId. An existing note keeps
		// its identity and only gets the new path.
		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (currentVocalNote == null) {

					currentVocalNote = new NoteWrapper(issueId, pageId == 0 ? articleId : pageId, VPApplication.getInstance().getVPConfiguration().getAppId(), pageId == 0 ? NoteType.ARTICLE : NoteType.PAGE, NoteContentType.AUDIO, NoteDisplayMode.FLOAT,
							"");
				}
				// The path is rebuilt from the folder and timeMillis rather than taken from
				// currentFile, so a timestamp of 1000 gives folder path plus "/1000.mp4".
				currentVocalNote.setData(folderVocalNotes.getAbsolutePath() + "/" + timeMillis + AUDIO_RECORDER_FILE_EXT_MP4);
				VPApplication.getInstance().getIssueManager().getIssue().saveNote(currentVocalNote);
				Intent i = new Intent();
				i.putExtra("action", "none");
				setResult(Activity.RESULT_OK, i);
				VPToastUtils.showToast("Nota vocale salvata");
				// Sends true for the page after saving.
				NoteAudioPageStatusReceiver.sendBroadcast(VocalNoteFlowActivity.this, true, pageId);
				finish();

			}
		});

		savePunctualButton = (ImageTextButton) findViewById(R.id.vocalnote_savepunctual_button);
		// Same as save but with PUNCTUAL display mode, placed at the centre (0.5, 0.5), and the id
		// returned by saveNote goes back with action drag_note.
		savePunctualButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (currentVocalNote == null) {

					currentVocalNote = new NoteWrapper(issueId, pageId == 0 ? articleId : pageId, VPApplication.getInstance().getVPConfiguration().getAppId(), pageId == 0 ? NoteType.ARTICLE : NoteType.PAGE, NoteContentType.AUDIO, NoteDisplayMode.PUNCTUAL,
							"");
				}
				currentVocalNote.setData(folderVocalNotes.getAbsolutePath() + "/" + timeMillis + AUDIO_RECORDER_FILE_EXT_MP4);
				currentVocalNote.setXY(0.5f, 0.5f);
				int id = VPApplication.getInstance().getIssueManager().getIssue().saveNote(currentVocalNote);
				Intent i = new Intent();
				i.putExtra("action", "drag_note");
				i.putExtra("extraNoteId", id);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		});

		recordButton = (ImageTextButton) findViewById(R.id.vocalnote_record_button);
		// Switches the UI first, then starts the countdown and the recorder; enableButtons(true)
		// disables record and enables stop.
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeStatus(Status.RECORDING);
				enableButtons(true);
				timeTxt.setVisibility(View.VISIBLE);
				SystemClock.uptimeMillis();
				mCountDownTimer.start();
				startRecording();
			}
		});

		stopButton = (ImageTextButton) findViewById(R.id.vocalnote_stop_button);
		// Switches the UI to AFTER_RECORDING, then stops the recorder and its countdown.
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				changeStatus(Status.AFTER_RECORDING);
				enableButtons(false);
				stopRecording();
				mCountDownTimer.cancel();
				timeTxt.setVisibility(View.INVISIBLE);
			}
		});

		recordingTxt = (TextView) findViewById(R.id.recording_label);
		timeTxt = (TextView) findViewById(R.id.time_counter);
		circleView = (VocalNoteCircleView) findViewById(R.id.circle);

		// Record enabled, stop disabled until a recording starts.
		enableButtons(false);
		// The loop runs while runner is non-null and onDestroy nulls it to end the thread. Between
		// recordings getAmplitude returns 0, so the circle is sized to 0.
		if (runner == null) {
			this.runner = new Thread() {
				public void run() {
					while (runner != null) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
						customHandler.post(updater);
					}
				}
			};
			runner.start();
		}

		backButton = (ImageTextButton) findViewById(R.id.vocalnote_back_button);
		// Back is visible only in PLAY: it returns to AFTER_RECORDING or LIST according to the
		// sticky flags, otherwise it closes the screen.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (statusAfterRecording) {
					statusAfterRecording = false;
					changeStatus(Status.AFTER_RECORDING);
				} else if (statusList) {
					statusList = false;
					changeStatus(Status.LIST);
				} else {
					finish();
				}
			}
		});

		cancelButton = (ImageTextButton) findViewById(R.id.vocalnote_cancel_button);
		// Cancel is visible in BEFORE_RECORDING, RECORDING and AFTER_RECORDING.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log.debug("entering in cancelButton clickListener");
				// Durante o dopo la registrazione --> cancelliamo il file dal disco fisso e usciamo
				if (statusAfterRecording || statusRecording) {
					stopRecording();
					mCountDownTimer.cancel();
					String fileToDelete = null;
					if (currentFile != null && currentFile.length() > 0) {
						fileToDelete = currentFile;
					} else if (pathVocalNoteFromList != null && pathVocalNoteFromList.length() > 0) {
						fileToDelete = pathVocalNoteFromList;
					}
					if (fileToDelete != null && fileToDelete.length() > 0) {
						if (deleteSelectedFile(fileToDelete)) {
							finish();
							statusAfterRecording = false;
							statusRecording = false;
						}
					}
				}
				// Before a recording nothing is on disk, so cancel only closes the screen.
				if (closeBeforeRecording) {
					finish();
				}
			}
		});

		vocalnotesListView = (ListView) findViewById(R.id.vocalnote_flow_list);
		// Selection sets currentVocalNote and its path; PLAY then starts playback.
		vocalnotesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				changeCurrentVocalNote(position);
				changeStatus(Status.PLAY);
			}
		});

		selectedFile = (TextView) findViewById(R.id.selectedfile);

		seekbar = (SeekBar) findViewById(R.id.seekbar);

		// One player serves every playback: startPlay resets it before each new source and
		// onDestroy releases it.
		player = new MediaPlayer();

		player.setOnCompletionListener(onCompletion);
		player.setOnErrorListener(onError);

		seekbar.setOnSeekBarChangeListener(seekBarChanged);

		playButton = (ImageButton) findViewById(R.id.vocalnote_play);
		// The play button gets its listener only when this MediaStore query returns a non-null
		// cursor.
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();

			playButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Toggles: playing pauses, a loaded but paused source resumes, otherwise the
					// chosen file is loaded and started.
					if (!seekbar.isShown()) {
						seekbar.setVisibility(View.VISIBLE);
					}

					if (player.isPlaying()) {
						log.debug("player.isPlaying()");
						handler.removeCallbacks(updatePositionRunnable);
						player.pause();
						playButton.setImageResource(R.drawable.icon_vocalnotes_player_play);
						semitrasparent.setVisibility(View.GONE);
					} else {
						if (isStarted) {
							log.debug("isStarted");
							player.start();
							playButton.setImageResource(R.drawable.icon_vocalnotes_player_pause);
							semitrasparent.setVisibility(View.VISIBLE);
							updatePosition();
						} else {
							String fileToPlay = null;
							if (currentFile != null && currentFile.length() > 0) {
								fileToPlay = currentFile;
							} else if (pathVocalNoteFromList != null && pathVocalNoteFromList.length() > 0) {
								fileToPlay = pathVocalNoteFromList;
							}
							if (fileToPlay != null && fileToPlay.length() > 0) {
								log.debug("startPlay(fileToPlay)");
								startPlay(fileToPlay);
							}
						}
					}
				}
			});

		}

		// Counts down from mInitialTime in one-second ticks showing the time left; onFinish shows
		// zero and stops the recorder.
		mCountDownTimer = new CountDownTimer(mInitialTime, 1000) {

			StringBuilder time = new StringBuilder();

			@Override
			public void onFinish() {
				timeTxt.setText(DateUtils.formatElapsedTime(0));
				stopRecording();
			}

			@Override
			public void onTick(long millisUntilFinished) {

				// The builder is reused on each tick, so it is emptied first.
				time.setLength(0);
				// Use days if appropriate
				if (millisUntilFinished > DateUtils.DAY_IN_MILLIS) {
					long days = millisUntilFinished / DateUtils.DAY_IN_MILLIS;
					if (days > 1) {
						time.append(days).append(" days ");
					} else {
						time.append(days).append(" day ");
					}
					millisUntilFinished %= DateUtils.DAY_IN_MILLIS;
				}
				// Rounds to the nearest second: 179600 ms gives 179.6, rounded to 180 s, shown as
				// 03:00.
				time.append(DateUtils.formatElapsedTime(Math.round(millisUntilFinished / 1000.0)));
				timeTxt.setText(time.toString());
			}
		};

		// A non-zero pageId selects page mode, else a non-zero articleId selects article mode,
		// else the screen closes; with issueId 0 no notes are loaded and status stays NONE.
		if (issueId != 0) {
			if (pageId != 0) {
				initPageVocalNotes();
			} else if (articleId != 0) {
				initArticleVocalNotes();
			} else {
				finish();
			}
		}
	}

	/**
	 * position indexes vocalnotes, so it must be called after vocalnotes is built and in the same
	 * order as the list adapter.
	 */
	void changeCurrentVocalNote(int position) {
		this.currentVocalNote = vocalnotes.get(position);
		this.pathVocalNoteFromList = currentVocalNote.getData();
		log.debug("changeCurrentVocalNote: pathVocalNoteFromList= " + pathVocalNoteFromList);
	}

	/**
	 * Keeps only AUDIO notes of the page, orders them in reverse natural order, then opens the
	 * requested note or chooses LIST or BEFORE_RECORDING. If vocalnoteId matches no note, no state
	 * is entered.
	 */
	private void initPageVocalNotes() {
		this.vocalnotes = new ArrayList<INote>();
		List<INote> pageVoiceNotes = new ArrayList<INote>();

		// Recupero le vocal notes della pagina
		this.pageVocalNotes = VPApplication.getInstance().getIssueManager().getIssue().getNotesForPageId(issueId, pageId);
		log.debug("Notes: " + pageVocalNotes.size());
		for (INote n : pageVocalNotes) {
			if (n.getNoteContentType().equals(NoteContentType.AUDIO)) {
				pageVoiceNotes.add(n);
			}
		}
		this.punctualVocalNotes = VPApplication.getInstance().getIssueManager().getIssue().getPunctualNotes(issueId, pageId);
		log.debug("PunctualNotes: " + punctualVocalNotes.size());

		vocalnotes.addAll(pageVoiceNotes);
		Collections.sort(vocalnotes);
		Collections.reverse(vocalnotes);
		log.debug("All notes: " + vocalnotes.size());
		if (vocalnoteId > 0) {
			for (INote v : vocalnotes) {
				if (v.getId() == vocalnoteId) {
					// indexOf returns the position of the first element equal to the match.
					int position = vocalnotes.indexOf(v);
					changeCurrentVocalNote(position);
					changeStatus(Status.PLAY);
					return;
				}
			}
		} else {
			if (vocalnotes != null && vocalnotes.size() > 0) {
				changeStatus(Status.LIST);
			} else {
				changeStatus(Status.BEFORE_RECORDING);
			}
		}
	}

	private void initArticleVocalNotes() {
		log.debug("initArticleVocalNotes()");
		this.articlelVocalNotes = VPApplication.getInstance().getIssueManager().getIssue().getNotesForArticleId(issueId, articleId);
			switch (contentType) {
			case HYPERLINK:
				for (INote v : articlelVocalNotes) {
					if (v.getNoteContentType().equals(NoteContentType.AUDIO)) {
						articlelVocalNotes.add(v);
					}
				}
				break;
			default:
				break;
			}

		vocalnotes = new ArrayList<INote>();
		List<INote> pageVoiceNotes = new ArrayList<INote>();

		// Filters the article's notes to AUDIO, then picks LIST when any remain, otherwise
		// BEFORE_RECORDING.
		for (INote n : articlelVocalNotes) {
			if (n.getNoteContentType().equals(NoteContentType.AUDIO)) {
				pageVoiceNotes.add(n);
			}
		}

		vocalnotes.addAll(pageVoiceNotes);
		Collections.sort(vocalnotes);
		Collections.reverse(vocalnotes);
		if (vocalnotes != null && vocalnotes.size() > 0) {
			changeStatus(Status.LIST);
		} else {
			changeStatus(Status.BEFORE_RECORDING);
		}
	}

	/**
	 * Slides the view up by the content height over 600 ms.
	 */
	private void hideViewToTop(final View v) {
		hideViewToTop(v, null);
	}

	private void hideViewToTop(final View v, AnimationListener animationListener) {
		// contentView.getHeight() is 0 before layout, in which case the view does not move.
		TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -contentView.getHeight());
		translateAnimation.setDuration(ANIMATION_DURATION);
		// With fillAfter false the view returns to its place when the animation ends, which is why
		// the default listener then sets it GONE.
		translateAnimation.setFillAfter(false);

		// A caller's listener replaces the default one, and the view is then not hidden
		// automatically.
		if (animationListener == null) {
			translateAnimation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					v.post(new Runnable() {

						@Override
						public void run() {
							v.setVisibility(View.GONE);
						}
					});
				}
			});
		} else {
			translateAnimation.setAnimationListener(animationListener);
		}

		v.startAnimation(translateAnimation);
	}

	private void showViewFromBottom(final View v) {
		showViewFromBottom(v, null);
	}

	/**
	 * Slides the view up from one content height below into place; the default listener makes it
	 * VISIBLE as soon as the animation starts.
	 */
	private void showViewFromBottom(final View v, AnimationListener animationListener) {
		TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, contentView.getHeight(), 0.0f);
		translateAnimation.setDuration(ANIMATION_DURATION);
		translateAnimation.setFillAfter(false);
		if (animationListener == null) {
			translateAnimation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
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
			translateAnimation.setAnimationListener(animationListener);
		}

		v.startAnimation(translateAnimation);
	}

	/**
	 * true means recording: record is disabled and stop enabled; false the reverse.
	 */
	private void enableButtons(boolean isRecording) {
		recordButton.setEnabled(!isRecording);
		stopButton.setEnabled(isRecording);
	}

	/**
	 * Also stores timeMillis, which the save handlers use to rebuild the path, so it runs at the
	 * start of each recording.
	 */
	private String getFilename() {
		timeMillis = System.currentTimeMillis();
		return VPApplication.getInstance().getFileManager().getVocalNoteFile(issueId, timeMillis + AUDIO_RECORDER_FILE_EXT_MP4).getAbsolutePath();
	}

	/**
	 * Returns File.delete's result, false when the file is missing or not removed; callers act
	 * only on true.
	 */
	private boolean deleteSelectedFile(String selectedFilePath) {
		log.debug("deleteSelectedFile: " + selectedFilePath);
		File file = new File(selectedFilePath);
		boolean result = file.delete();
		return result;
	}

	/**
	 * MediaRecorder requires the audio source before the output format, and the encoder and output
	 * file after the format but before prepare. A failure in prepare or start is only printed, and
	 * recorder stays set.
	 */
	private void startRecording() {
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setAudioEncodingBitRate(16000);
		currentFile = getFilename();
		log.debug("startRecording - currentFile: " + currentFile);
		recorder.setOutputFile(currentFile);

		recorder.setOnErrorListener(errorListener);
		recorder.setOnInfoListener(infoListener);

		try {
			recorder.prepare();
			recorder.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing without a recorder, so cancel, an outside tap, the countdown end and onDestroy
	 * can all call it. stop throws a RuntimeException when no valid data was recorded; it is
	 * caught so reset and release still run.
	 */
	private void stopRecording() {
		if (null != recorder) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			recorder.reset();
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Each resume puts the buttons back to record enabled, stop disabled.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		enableButtons(false);
	}

	private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
		@Override
		public void onError(MediaRecorder mr, int what, int extra) {
		}
	};

	private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
		@Override
		public void onInfo(MediaRecorder mr, int what, int extra) {
		}
	};

	/**
	 * getMaxAmplitude gives the peak since the previous call, so dividing by Short.MAX_VALUE
	 * (32767) maps it to 0..1; a peak of 16383 gives about 0.5.
	 */
	public void updateCircle() {
		double r = getAmplitude();

		float add = (float) (r / (double) Short.MAX_VALUE);
		circleView.setDimension(add);
	}

	public double getAmplitude() {
		if (recorder != null)
			return (recorder.getMaxAmplitude());
		else
			return 0;

	}

	/**
	 * Loop thread that keeps running while this field is non-null.
	 */
	private Thread runner;

	/**
	 * Clears runner to end the polling thread, and removes the pending position update before
	 * releasing the player, because updatePosition would otherwise use a released, nulled player.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// ferma il thread di aggiornamento del cerchio
		runner = null;
		stopRecording();
		mCountDownTimer.cancel();
		handler.removeCallbacks(updatePositionRunnable);
		player.stop();
		player.reset();
		player.release();
		player = null;
	}

	/**
	 * The player may still hold an earlier source, so it is stopped and reset before
	 * setDataSource. Errors while loading are only printed.
	 */
	private void startPlay(String file) {
		log.debug("Selected: " + file);
		semitrasparent.setVisibility(View.VISIBLE);
		selectedFile.setText("File: " + file);
		seekbar.setProgress(0);
		player.stop();
		player.reset();

		try {
			player.setDataSource(file);
			player.prepare();
			player.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Seekbar range and progress are both in milliseconds of the player's duration.
		seekbar.setMax(player.getDuration());
		playButton.setImageResource(R.drawable.icon_vocalnotes_player_pause);

		// Starts the 500 ms refresh loop that moves the seekbar.
		updatePosition();

		isStarted = true;
	}

	/**
	 * Runs on completion: resets the player and the play icon, and clears isStarted so the next
	 * press reloads the file.
	 */
	private void stopPlay() {
		player.stop();
		player.reset();
		playButton.setImageResource(R.drawable.icon_vocalnotes_player_play);
		handler.removeCallbacks(updatePositionRunnable);
		seekbar.setProgress(0);
		semitrasparent.setVisibility(View.GONE);

		isStarted = false;
	}

	/**
	 * Removing the pending runnable before posting again keeps one refresh loop at most; it
	 * repeats every 500 ms until removeCallbacks.
	 */
	private void updatePosition() {
		handler.removeCallbacks(updatePositionRunnable);

		seekbar.setProgress(player.getCurrentPosition());

		handler.postDelayed(updatePositionRunnable, UPDATE_FREQUENCY);
	}

	private MediaPlayer.OnCompletionListener onCompletion = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			stopPlay();
		}
	};

	/**
	 * Returning false makes MediaPlayer call the completion listener next, so an error also ends
	 * in stopPlay.
	 */
	private MediaPlayer.OnErrorListener onError = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			return false;
		}
	};

	private SeekBar.OnSeekBarChangeListener seekBarChanged = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
			isMovingSeekBar = false;
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			isMovingSeekBar = true;
		}

		// Seeks only for drags, using isMovingSeekBar rather than fromUser.
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (isMovingSeekBar) {
				player.seekTo(progress);
				Log.i("OnSeekBarChangeListener", "onProgressChanged");
			}
		}
	};

	/**
	 * NONE is the starting state before the first changeStatus.
	 */
	private enum Status {
		LIST, PLAY, BEFORE_RECORDING, AFTER_RECORDING, RECORDING, NONE
	}
}
