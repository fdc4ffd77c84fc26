package com.selsaria.viewerplus.application.viewer.screencaptures;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.ScreenCaptureWrapper;
import com.selsaria.viewerplus.graphic.ImageTextButton;
import com.selsaria.viewerplus.graphic.ImageViewFullySizable;
import com.selsaria.viewerplus.graphic.TypefacedEditText;
import com.selsaria.viewerplus.graphic.VPDialogView;

import java.io.File;

/**
 *
 * Attività per salvare i dettagli della schermata
 */
public class SaveScreenCaptureActivity extends VPActivity {

	/**
	 * Logger for this class
	 */
	private static final Logger log = LoggerFactory
			.getLogger(SaveScreenCaptureActivity.class);

	// oggetto per mostrare e ridimensionare la schermata
	private ImageViewFullySizable screen;
	// file che contiene la schermata
	private File imageFile;
	/**
	 * Intent extra holding the path of the captured image file; the file must exist or the
	 * activity closes at once.
	 */
	public static final String IMAGE_PATH = "image_path";
	/**
	 * Intent extra with the issue id; 0 when it is absent.
	 */
	public static final String ISSUE_ID = "issue_id";
	Long issueId;

	// bottoni
	private ImageTextButton saveBtn, backBtn;
	// dialog per aggiungere il titolo
	private VPDialogView titleDialog;
	// edit text per il titolo
	private TypefacedEditText et;
	// variabile che indica se la schermata è stata salvata
	private boolean screenCaptureSaved;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_screen_capture_title);
		// imposto il listener sul pulsante salva ed esegue le operazioni di
		// salvataggio
		saveBtn = (ImageTextButton) findViewById(R.id.dialog_save_btn);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log.debug("Save Screen capture");
				// This must be set before finish(), which would otherwise delete the image file
				// that was just saved.
				screenCaptureSaved = true;
				// The same issue id is used as both the owning id and the object id of the saved
				// capture.
				Long objectId = issueId;
				String appId = VPApplication.getInstance().getIssueManager().getCurrentAppId();
				VPApplication
				.getInstance()
				.getIssueManager()
				.getIssue()
				.addScreenCapture(
						new ScreenCaptureWrapper(issueId, objectId, appId,title.trim(),
								imageFile.getAbsolutePath()));
				finish();
			};
		});
		// imposto il listener sul pulsante indietro ed esegue le operazioni di
		// uscita
		backBtn = (ImageTextButton) findViewById(R.id.dialog_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// overrideato il metodo finish() per eliminare il file nel caso
				// in cui non
				// sia stata salvata la schermata
				finish();
			};
		});
		// ridondante, ma in questo modo sono sicuro che il clic sul dialog non
		// influisce sui listener degli altri controlli
		titleDialog = (VPDialogView) findViewById(R.id.dialog_add_title);
		titleDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// imposto l'hint del testo nell'edit text
		et = (TypefacedEditText) findViewById(R.id.title_edittext);
		et.setHint(R.string.dialog_screen_capture_hint_edittext);
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// ottengo il titolo che voglio salvare
				title = et.getText().toString();
				// With an empty title the save button stays off, so the title read on save is
				// never empty.
				if (title.length() <= 0) {
					// se la lunghezza del titolo è 0 (cioe non è stato
					// inserito nulla) si disabilità il tasto di salvataggio
					// della schermata
					enableSaveButton(false);
				} else if (s.charAt(0) == ' ') {
					// se l'utente sta provando ad inserire il primo carattere a
					// vuoto
					// eliminiamo tutto tranne cio che segue lo spazio
					et.setText(s.subSequence(1, s.length()));
				} else {
					// abilitiamo il pulsante
					enableSaveButton(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// recupero la stringa che corrisponde al path dell'immagine salvata
		// sull'sd card
		String imagePath = getIntent().getStringExtra(IMAGE_PATH);
		log.debug("imagePath: "+imagePath);
		imageFile = new File(imagePath);
		// When the file is missing the activity closes, but the rest of onCreate still runs after
		// finish().
		if (!imageFile.exists()) {
			finish();
		} else {
			// imposto l'immagine per essere mostrata nella ImageView
			screen = (ImageViewFullySizable) findViewById(R.id.screen_capture_preview);
			Bitmap bm = BitmapFactory
					.decodeFile(imageFile.getAbsolutePath());
			screen.setImageBitmap(bm);
		}
		// Read after the buttons are set up, but it only matters once save is pressed.
		issueId = getIntent().getLongExtra(ISSUE_ID, 0);

		// variabili utilizzate per eliminare la screenCapture nel caso in cui
		// non viene salvata
		screenCaptureSaved = false;

		// disabilito il tasto di salvataggio
		title = "";
		enableSaveButton(false);
	}

	/**
	 * metodo per abilitare/ disabilitare il pulsante di salvataggio della
	 * schermata
	 *
	 * @param b
	 *            rappresenta lo stato con cui voglio impostare il pulsante di
	 *            salvatagio return void
	 */
	private void enableSaveButton(boolean b) {
		if (b) {
			saveBtn.setEnabled(true);
			// At alpha 0.25 a disabled button looks faded, so the user can see that save needs a
			// title.
			saveBtn.setAlpha(1.0f);
		} else {
			saveBtn.setEnabled(false);
			saveBtn.setAlpha(0.25f);
		}
	}

	/**
	 * Every way of closing goes through here; an image that was never saved is deleted so no
	 * orphan file is left behind.
	 */
	@Override
	public void finish() {
		// se la schermata non è stata salvata si elimina il file
		log.debug("finish(). ScreenCapture saved: "+screenCaptureSaved);
		if (!screenCaptureSaved && imageFile.exists()) {
			imageFile.delete();
		}
		super.finish();
	}
}
