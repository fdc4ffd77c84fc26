/*
 * A RelativeLayout panel that reads rich text aloud with a Vocalizer engine and selects each
 * spoken part in an editable text field. The constructors and setParams store the language, mode,
 * text, typeface, start offset and flags, then prepareParams gets an engine and fills the text
 * field. An engine comes either from the hosting Activity's getLastNonConfigurationInstance or is
 * created and initialized anew. Engine state callbacks enable the buttons; on the initialized
 * state the voice list, rate spinner and voice are loaded, and autoplay starts speaking. A rate
 * change restarts speech from the cursor, and the isFirstRun guard, re-armed by resetTts, keeps
 * the first spinner callback from doing so.
 */
package com.selsaria.viewerplus.application.richtext.tts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.nuance.android.vocalizer.VocalizerAudioOutputListener;
import com.nuance.android.vocalizer.VocalizerAudioSettings;
import com.nuance.android.vocalizer.VocalizerEngine;
import com.nuance.android.vocalizer.VocalizerEngineListener;
import com.nuance.android.vocalizer.VocalizerSpeechMark;
import com.nuance.android.vocalizer.VocalizerSpeechMarkListener;
import com.nuance.android.vocalizer.VocalizerVoice;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.HashMap;

/**
 * The Context passed in must be an Activity, because init and initializeSpeechEngine cast
 * getContext() to Activity.
 */
public class TtsView extends RelativeLayout {

	private static final Logger log = LoggerFactory.getLogger(TtsView.class);
	
	public RelativeLayout outsideArea = null;
	public ImageView closeButton = null;
	public VocalizerEngine ttsEngine = null;
	
	/**
	 * Maps the two-letter ttsLanguage to the three-letter code compared with each voice's
	 * lowercased getLanguageTLW() in loadVoice, so "en" looks for a voice whose code is "eng"; any
	 * other language maps to null and no voice is loaded.
	 */
	static HashMap<String, String> lan=new HashMap<String, String>(); 
	static {
        lan.put("it","iti");
        lan.put("en","eng");
        lan.put("fr","frf");
        lan.put("es","spe");
	}
	
	private static int[] rateTable;
	private static String[] rateString;

	private static final String RATE_SLOW = "Lento";
	private static final String RATE_NORMAL = "Normale";
	private static final String RATE_FAST = "Veloce";

	private ImageButton speakButton;
	private ImageButton stopButton;
	private ImageButton pauseButton;
	
	private android.widget.ScrollView scrollview;
	
	private Context context;
	
	private Spinner rateSpinner = null;
	private VocalizerVoice[] availableVoices = null;
	
	/**
	 * Character offset in the text field where normal speech starts; speech cuts the text with
	 * substring(startAt).
	 */
	private int startAt = 0;
	
	private String ttsLanguage = "";
	
	private String speakMode = "";
	
	private Spanned spannedText = null;
	private Typeface typeface = null;
	
	private boolean isSingleWord = false;
	
	private boolean autoplay = false;
	private View progress;
	
	/**
	 * Added to every speech-mark position, because the engine reports positions within the
	 * substring it was given, not within the whole field.
	 */
	private int speechOffset;
	
	private EditText textField = null;
	
	public static final String SPEAK_SELECTION = "speakSelection";
	public static final String SPEAK_FROM_HERE = "speakFromHere";
	public static final String SPEAK_ALL = "speakAll";
	
	/**
	 * Lets the first rate-spinner callback after setup pass without changing the rate or
	 * restarting speech.
	 */
	private boolean isFirstRun = true;
	
	OnClickListener speakButtonListener = new OnClickListener() {
			
			public void onClick(View view) {
				log.debug("speakButtonListener");
				// On an unsupported language the view is hidden, the engine is released and the
				// spinner guard is re-armed.
				if(VPUtilities.checkTtsLanguage(context, ttsLanguage)) {
					// A paused engine resumes where it stopped instead of speaking the text again.
					if(ttsEngine != null && ttsEngine.isPaused())
						updateStateButton(STATE_SPEAK);
					else
						speech(false);
				} else {
					setVisibility(INVISIBLE);
					releaseResources();
					resetTts();
				}
			}
	};
	
	OnClickListener stopButtonListener = new OnClickListener() {
		
		public void onClick(View view) {
			stop();
		}
	};
	
	OnClickListener pauseButtonListener = new OnClickListener() {
		
		public void onClick(View view) {
			pause();
		}
	};
	
	// Visual states for GUI controls
	private static final int STATE_SPEAK = 0;
	/**
	 * These are passed only to updateStateButton and are separate from the engine state codes
	 * handled in onStateChanged.
	 */
	private static final int STATE_PAUSE = 1;
	private static final int STATE_STOP = 2;

	// Presets for rate configurable spinner
	static {
		// Parallel to rateString: spinner position i shows rateString[i] and sets rate
		// rateTable[i], so position 0 "Lento" gives 65 and position 1 "Normale" gives 80.
		rateTable = new int[] { 65, 80, 100 };
		rateString = new String[] { RATE_SLOW, RATE_NORMAL, RATE_FAST };
	}
	

	/**
	 * All three constructors store the same parameters and then call init, which needs them
	 * already set because prepareParams reads them.
	 */
	public TtsView(Context context, AttributeSet attrs, int defStyle,
			String ttsLanguage, String speakMode, Spanned text, Typeface typeface, int startAt,
			boolean autoplay, boolean isSingleWord) {
		super(context, attrs, defStyle);
		this.context = context;
		this.ttsLanguage = ttsLanguage;
		this.speakMode = speakMode;
		this.spannedText = text;
		this.typeface = typeface;
		this.startAt = startAt;
		this.autoplay = autoplay;
		this.isSingleWord = isSingleWord;
		init(context);	
	}

	public TtsView(Context context, AttributeSet attrs, String ttsLanguage,
			String speakMode, Spanned text, Typeface typeface, int startAt,
			boolean autoplay, boolean isSingleWord) {
		super(context, attrs);
		this.context = context;
		this.ttsLanguage = ttsLanguage;
		this.speakMode = speakMode;
		this.spannedText = text;
		this.typeface = typeface;
		this.startAt = startAt;
		this.autoplay = autoplay;
		this.isSingleWord = isSingleWord;
		init(context);	
	}

	public TtsView(Context context, String ttsLanguage, String speakMode,
			Spanned text, Typeface typeface, int startAt, boolean autoplay, boolean isSingleWord) {
		super(context);
		this.context = context;
		this.ttsLanguage = ttsLanguage;
		this.speakMode = speakMode;
		this.spannedText = text;
		this.typeface = typeface;
		this.startAt = startAt;
		this.autoplay = autoplay;
		this.isSingleWord = isSingleWord;
		log.debug("STARTAT: "+startAt);
		init(context);	
	}
	
	/**
	 * Runs once per construction; the views found here must exist before prepareParams, since
	 * setText and the spinner setup use them.
	 */
	public void init(Context context) {
		log.debug("entering in TtsView init()");
		
		inflate(context, R.layout.view_text_to_speech, this);
		((Activity) getContext()).setVolumeControlStream(AudioManager.STREAM_MUSIC);

		rateSpinner = (Spinner) findViewById(R.id.rateList);

		scrollview = (android.widget.ScrollView)findViewById(R.id.tts_scrollview);
		
		closeButton= (ImageView) findViewById(R.id.close_tts_btn);
		outsideArea = (RelativeLayout) findViewById(R.id.tts_outside_area);
		
		speakButton = (ImageButton) findViewById(R.id.speakButton);
		speakButton.setBackgroundResource(R.drawable.icon_widget_audio_play);
		speakButton.setOnClickListener(speakButtonListener);
		// The three buttons start disabled; onStateChanged enables them once the engine reports a
		// state.
		speakButton.setEnabled(false);

		stopButton = (ImageButton) findViewById(R.id.stopButton);
		stopButton.setBackgroundResource(R.drawable.icon_widget_audio_stop_pressed);
		stopButton.setOnClickListener(stopButtonListener);
		stopButton.setEnabled(false);

		pauseButton = (ImageButton) findViewById(R.id.pauseButton);
		pauseButton.setBackgroundResource(R.drawable.icon_widget_audio_pause_pressed);
		pauseButton.setOnClickListener(pauseButtonListener);
		pauseButton.setEnabled(false);
		
		textField = (EditText) findViewById(R.id.textField);
		textField.clearFocus();
		// Adds subpixel text positioning to the existing paint flags without clearing the others.
		textField.setPaintFlags(textField.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		
		prepareParams();
		
	}
	
	/**
	 * The engine is obtained before the text is set; with null spannedText the field keeps its old
	 * content and the visibility is left as it was.
	 */
	private void prepareParams() {
		initializeSpeechEngine();
		if(spannedText != null) {
			log.debug("Spanned text: "+spannedText);
			if(speakMode.equalsIgnoreCase(SPEAK_SELECTION)){
				if(!isSingleWord){
					setText(spannedText, typeface);
					setVisibility(View.VISIBLE);
				} else {
					setText(spannedText, typeface);
					// A single selected word is loaded into the field but the panel stays hidden.
					setVisibility(View.INVISIBLE);
				}
			}
			else {
				setText(spannedText, typeface);
				setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Replaces every parameter and reruns prepareParams, which also calls initializeSpeechEngine
	 * again; isFirstRun is not reset here.
	 */
	public void setParams(String ttsLanguage, String speakMode, Spanned text,
			Typeface typeface, int startAt, boolean autoplay, boolean isSingleWord) {
		this.ttsLanguage = ttsLanguage;
		this.speakMode = speakMode;
		this.spannedText = text;
		this.typeface = typeface;
		this.startAt = startAt;
		this.autoplay = autoplay;
		this.isSingleWord = isSingleWord;
		prepareParams();
	}

	private VocalizerEngineListener mVocalizerEngineListener = new VocalizerEngineListener() {

		public void onStateChanged(int state) {

			switch (state) {
			case 1:
				log.debug("State Uninitialized");
				context.getString(R.string.state_uninitialized);
				stopButton.setEnabled(false);
				speakButton.setEnabled(false);
				pauseButton.setEnabled(false);
				break;
			case 2:
				// For a newly created engine this is where the voice list, spinner and voice are
				// set up.
				log.debug("State Initialized");
				// Without autoplay the progress view is hidden here; with autoplay it stays until
				// the speaking state, covering the start of speech.
				if(!autoplay && (progress != null))
					progress.setVisibility(View.INVISIBLE);
				context.getString(R.string.state_initialized);
				stopButton.setEnabled(false);
				speakButton.setEnabled(false);
				pauseButton.setEnabled(false);
	    		updateVoiceList();
	    		// Passes the normal rate 80 as both current and default value.
	    		configureSpeechControlSpinner(rateSpinner, rateTable, rateTable[1],
						rateTable[1]);
				// Must follow updateVoiceList, which fills availableVoices, and the spinner setup,
				// because a successful load calls configureSpeechProperties, which reads the
				// spinner's selected position.
				loadVoice();
				if(autoplay)
					speech(false);
				break;
			case 3:
				log.debug("State Speaking");
				if(autoplay && (progress != null))
					progress.setVisibility(View.INVISIBLE);
				context.getString(R.string.state_speaking);
				stopButton.setEnabled(true);
				speakButton.setEnabled(false);
				pauseButton.setEnabled(true);
				break;
			case 4:
				log.debug("State Ready");
				context.getString(R.string.state_ready);
				stopButton.setEnabled(false);
				speakButton.setEnabled(true);
				pauseButton.setEnabled(false);
				break;
			case 5:
				// Speak stays enabled while paused so the speak button can resume.
				log.debug("State Paused");
				context.getString(R.string.state_paused);
				stopButton.setEnabled(true);
				speakButton.setEnabled(true);
				pauseButton.setEnabled(false);
				break;
			default:
				break;
			}

		}

		public void onSpeakElementStarted(String speakableId) {
			log.debug("Started text with id: " + speakableId);

		}

		public void onSpeakElementCompleted(String speakableId) {
			log.debug("Completed text with id: " + speakableId);
		}

		// Refreshes availableVoices only; the loaded voice is not changed.
		public void onVoiceListChanged() {
			updateVoiceList();
		}

	};
	
	private VocalizerSpeechMarkListener mVocalizerSpeechMarkListener = new VocalizerSpeechMarkListener() {

		public void onSpeechMarkReceived(VocalizerSpeechMark vocalizerSpeechMark) {

			// Highlight the portion of text currently being spoken
			if (vocalizerSpeechMark.getType() == 2) {
				
				log.debug("mark.getSrcPos(): "+vocalizerSpeechMark.getSrcPos());
				log.debug("this.speechOffset: "+speechOffset);
				log.debug("mark.getSrcTextLen(): "+vocalizerSpeechMark.getSrcTextLen());
	
				// Example: with startAt 10 and a mark at source position 4 of length 5, the field
				// selects characters 14 to 19.
				int selStart = vocalizerSpeechMark.getSrcPos()+speechOffset;
				int selEnd = selStart+vocalizerSpeechMark.getSrcTextLen();
				textField.setSelection(selStart,selEnd);
				textField.moveCursorToVisibleOffset();
			}

		}
	};
	
	/**
	 * Receives the engine's audio sample buffers and discards each one.
	 */
	VocalizerAudioOutputListener mVocalizerAudioOutputListener = new VocalizerAudioOutputListener() {
		
		public void onAudioData(VocalizerAudioSettings vocalizerAudioSettings,
				short[] samples) {
		}
	};
	
	/**
	 * Only STATE_SPEAK acts on the engine, by resuming a paused one; STATE_STOP and STATE_PAUSE
	 * only swap drawables, so their callers stop or pause the engine first.
	 */
	private void updateStateButton(int state){
		
		switch (state) {
		case STATE_SPEAK:
			if (ttsEngine != null && ttsEngine.isPaused()) {
				ttsEngine.resume();
				speakButton.setBackgroundResource(R.drawable.icon_widget_audio_play_pressed);
				pauseButton.setBackgroundResource(R.drawable.icon_widget_audio_pause);
				stopButton.setBackgroundResource(R.drawable.icon_widget_audio_stop);
			}
			speakButton.setBackgroundResource(R.drawable.icon_widget_audio_play_pressed);
			pauseButton.setBackgroundResource(R.drawable.icon_widget_audio_pause);
			stopButton.setBackgroundResource(R.drawable.icon_widget_audio_stop);
        	// Gives the text field focus when speech starts or resumes.
        	textField.requestFocus();
			break;
		case STATE_STOP:
			speakButton.setBackgroundResource(R.drawable.icon_widget_audio_play);
			pauseButton.setBackgroundResource(R.drawable.icon_widget_audio_pause_pressed);
			stopButton.setBackgroundResource(R.drawable.icon_widget_audio_stop_pressed);
			break;
		case STATE_PAUSE:
			speakButton.setBackgroundResource(R.drawable.icon_widget_audio_play);
			pauseButton.setBackgroundResource(R.drawable.icon_widget_audio_pause_pressed);
			stopButton.setBackgroundResource(R.drawable.icon_widget_audio_stop);
			break;
		default:
			break;
		}
		
	};
	
	/**
	 * Does nothing when no engine exists.
	 */
	public void stop() {
		if(ttsEngine != null) {
	    	ttsEngine.stop();
	    	updateStateButton(STATE_STOP);
		}
	}
	
	private void pause(){
		if(ttsEngine != null) {
			ttsEngine.pause();
			updateStateButton(STATE_PAUSE);
		}
	}
	
	/**
	 * isSpeedMode is true only when the rate spinner restarts speech; then the text is taken from
	 * the cursor, otherwise from startAt. Example: for "Hello world" with startAt 6 the engine
	 * gets "world" and speechOffset becomes 6.
	 */
	private void speech(boolean isSpeedMode) {
		
		String speakText = textField.getText().toString();
		if (speakText != null) {
			if(!isSpeedMode) {
				speakText = speakText.substring(startAt);
				setSpeechOffset(startAt);
			} else {
				int cursorPos = textField.getSelectionStart();
				speakText = speakText.substring(cursorPos);
				setSpeechOffset(cursorPos);
			}
			// Queueing is used except on a rate change, which replaces the current speech; with a
			// fixed id, every call reuses "text_id", so the element callbacks cannot tell calls apart.
			ttsEngine.speak(speakText, !isSpeedMode, "text_id");
			updateStateButton(STATE_SPEAK);
		}
	}
	
	private void setText(Spanned text, Typeface typeface){
		// Scrolls back to the top each time, even when the text is left unchanged.
		scrollview.scrollTo(0, 0);
		// Null or empty text keeps whatever the field already shows.
		if (text != null && text.length() > 0) {
    		textField.setText(text);  
    	}
    	if(typeface != null)
    		setTypeface(typeface);
	}
	
	private void setTypeface(Typeface typeface){
    	textField.setTypeface(typeface);
    }
	
	/**
	 * Returns true only when a voice for ttsLanguage loads; on success the rate and volume are
	 * applied at once.
	 */
	private boolean loadVoice() {
		log.debug("ttsLanguage: "+ttsLanguage);
		boolean voiceLoadResult = false;
		if (availableVoices != null) {
			log.debug("availableVoices: " + availableVoices.toString());
			try {
				HashMap<String, Integer> availableVoicesMap = new HashMap<String, Integer>();
				for(int i=0; i<availableVoices.length; i++) {
					String languageCode = availableVoices[i].getLanguageTLW().toLowerCase();
					log.debug("languageCode:"+languageCode);
					// When several voices share a code, the later index overwrites the earlier, so
					// the last listed voice is used.
					availableVoicesMap.put(languageCode, i);
				}
				String languageCode = lan.get(ttsLanguage);
				log.debug("current languageCode:"+languageCode);
				
				if(languageCode != null) {
					// A language with no matching voice makes this lookup yield null, and the
					// failed unboxing ends in the catch block, so the method returns false.
					int voiceIndex = availableVoicesMap.get(languageCode);
					if (ttsEngine.loadVoice(availableVoices[voiceIndex])) {
						voiceLoadResult = true;
						log.debug("voice loaded!");
						configureSpeechProperties();
						return voiceLoadResult;
					}
				}
			} catch (Exception e) {
				log.debug("EXCEPTION WHILE TRYING TO LOAD VOICE: "+e);
			}
		} else {
			log.debug("availableVoices is null");
		}
		return voiceLoadResult;
	}
	
	public void setSpeechOffset(int mOffset) {
		this.speechOffset = mOffset;
	}

	/**
	 * The view may be null; it must be set before the state callbacks for them to hide it.
	 */
	public void setProgressView(View progress) {
		this.progress = progress;
		
	}

	public VocalizerEngine getTtsEngine() {
		return ttsEngine;
	}
	
	/**
	 * Releases the engine but keeps the reference, so ttsEngine is not null afterwards.
	 */
	public void releaseResources() {
		if(ttsEngine != null)
			ttsEngine.release();
	}
	
	/**
	 * A reused engine has its listeners rebound to this view, its voice list and spinner set, and
	 * its current state replayed through onStateChanged so the buttons match it. A new engine gets
	 * the listeners before initialize, so its state changes reach this view.
	 */
	public void initializeSpeechEngine() {

		log.debug("entering in TtsView initializeSpeechEngine()");
		
		// Takes whatever the Activity retained, such as the engine returned by
		// onRetainNonConfigurationInstance, and casts it to VocalizerEngine.
		this.ttsEngine = (VocalizerEngine)((Activity) getContext()).getLastNonConfigurationInstance();
		if(ttsEngine == null) {
			
			ttsEngine = new VocalizerEngine(getContext().getApplicationContext());
			ttsEngine.setListener(mVocalizerEngineListener);
			ttsEngine.setSpeechMarkListener(mVocalizerSpeechMarkListener);
			ttsEngine.setAudioOutputListener(mVocalizerAudioOutputListener,
					false);
			ttsEngine.initialize();
		} else {
			ttsEngine.setListener(mVocalizerEngineListener);
			ttsEngine.setSpeechMarkListener(mVocalizerSpeechMarkListener);
			ttsEngine.setAudioOutputListener(mVocalizerAudioOutputListener,
					false);
			updateVoiceList();
			configureSpeechControlSpinner(rateSpinner, rateTable, rateTable[1],
					rateTable[1]);
			
			mVocalizerEngineListener.onStateChanged(ttsEngine.getState());
		}
		
	}
	
	/**
	 * Fills the adapter with rateString labels and scans the table for currentValue; if found, the
	 * selection is set to position 1, the normal preset, which matches what callers pass as
	 * rateTable[1].
	 */
	private void configureSpeechControlSpinner(Spinner spinner, int[] table, int currentValue,
			int defaultValue) {
		ArrayAdapter<String> spinnerAdapter;

		int currentValuePosition = -1;

		spinnerAdapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item);
		for (int value = 0; value < table.length; value++) {
			if (table[value] == currentValue) {
				currentValuePosition = value;
			}

			spinnerAdapter.add(new String("" + rateString[value]));
		}

		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner.setAdapter(spinnerAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// The first callback only clears the flag; later ones apply the chosen rate and
				// restart speech from the cursor, replacing what is being spoken.
				if(!isFirstRun) {
					configureSpeechProperties();
					speech(true);
				} else
					isFirstRun = false;
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		if (currentValuePosition != -1) {

			spinner.setSelection(1);
		}
	}
	
	/**
	 * Makes the next rate-spinner callback be skipped again, as after setup.
	 */
	public void resetTts(){
		isFirstRun = true;
	}
	
	/**
	 * Hands out the engine so a host can retain it across a configuration change and
	 * initializeSpeechEngine can pick it up.
	 */
	public Object onRetainNonConfigurationInstance() { 
		return ttsEngine; 
	}
	
	/**
	 * Rate is the table entry at the spinner's position, so "Veloce" at position 2 sets 100;
	 * volume is always set to 100.
	 */
	private void configureSpeechProperties() {

		ttsEngine.setSpeechRate(rateTable[rateSpinner
				.getSelectedItemPosition()]);
		ttsEngine.setSpeechVolume(100);
	}
	
	/**
	 * Must run before loadVoice, which reads the stored array.
	 */
	public void updateVoiceList() {
		availableVoices = ttsEngine.getVoiceList();
	}
	
	/**
	 * Hides the soft keyboard for the window that holds the text field.
	 */
	public void closeKeyboard() {
		InputMethodManager imm =(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
	}
	
	
}
