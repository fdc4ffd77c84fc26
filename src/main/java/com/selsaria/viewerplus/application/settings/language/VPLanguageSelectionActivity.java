/*
 * Presents the issue languages offered by the catalog as a single-choice list and stores the
 * chosen one as the user's contents language. onCreate turns the catalog's language codes into
 * VPLanguage values. onResume checks the row that matches the saved preference, and onPause writes
 * whichever row is checked back to the preference. Tapping a row checks it, sets RESULT_OK and
 * finishes, so the save happens in the onPause that follows finish.
 */
package com.selsaria.viewerplus.application.settings.language;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.VPUserPreference;
import com.selsaria.viewerplus.core.VPApplication;

import java.util.ArrayList;
import java.util.List;

public class VPLanguageSelectionActivity extends Activity {

    private final static Logger log = LoggerFactory.getLogger(VPLanguageSelectionActivity.class);

    private ListView mLanguagesListView;
    private List<String> mAvailableLanguages;
    /**
     * Backs the adapter, so an index in this list is also the row position that onResume and
     * saveLanguageCode work with.
     */
    private ArrayList<VPUserPreference.VPLanguage> mLanguagesList = new ArrayList<VPUserPreference.VPLanguage>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_language);

        // Default result, so leaving by Back or the Up button reports a cancel; only a row tap
        // replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        mLanguagesListView = (ListView) findViewById(R.id.languages_list);
        mLanguagesListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mLanguagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                log.debug("onItemClick");
                // In single-choice mode the list has already checked the tapped row before this
                // listener runs, so the onPause triggered by finish saves that row.
                setResult(RESULT_OK);
                finish();
            }
        });

        mAvailableLanguages = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueLanguages();
        log.debug("available issue languages: " + mAvailableLanguages.toString());
        for(String languageCode : mAvailableLanguages) {
            // Codes that valueFromCode does not map give null and are dropped, so the list can be
            // shorter than the catalog's code list.
            VPUserPreference.VPLanguage language = VPUserPreference.VPLanguage.valueFromCode(languageCode);
            if(language != null) {
                mLanguagesList.add(language);
            }
        }

        mLanguagesListView.setAdapter(new ArrayAdapter(this,
                android.R.layout.simple_list_item_single_choice,
                mLanguagesList));

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                // Up behaves like Back: the activity closes with the RESULT_CANCELED set in
                // onCreate.
                onBackPressed();
                break;
            default:
                break;
        }
        // Returns true for every item, so no menu selection is passed on further.
        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // set the checked position
        VPUserPreference.VPLanguage userLanguage = VPUserPreference.getContentsLanguage(this);
        log.debug("fetched user language code: " + userLanguage + " [" + (userLanguage != null ? userLanguage.getCode() : null) + "]");
        if(userLanguage != null) {
            int index = 0;
            boolean found = false;

            // Linear search for the saved language, e.g. list [A, B, C] with saved B stops with
            // index 1; if nothing matches, found stays false and no row is checked.
            for (VPUserPreference.VPLanguage language : mLanguagesList) {
                if(userLanguage.equals(language)) {
                    found = true;
                    break;
                }
                index++;
            }
            if(found) {
                mLanguagesListView.setItemChecked(index, true);
            }
        }
    }

    @Override
    protected void onPause() {
        // Saves before calling super so the checked row is written whenever the activity leaves
        // the foreground, by a row tap or by Back.
        saveLanguageCode();

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void saveLanguageCode() {
        int checkedPosition = mLanguagesListView.getCheckedItemPosition();
        // With no checked row the stored preference is left unchanged.
        if (checkedPosition != AbsListView.INVALID_POSITION) {
            Object checkedLanguageObj = mLanguagesListView.getAdapter().getItem(checkedPosition);
            if(checkedLanguageObj instanceof VPUserPreference.VPLanguage) {
                VPUserPreference.VPLanguage checkedLanguage = (VPUserPreference.VPLanguage) checkedLanguageObj;
                VPUserPreference.saveContentsLanguage(this, checkedLanguage);
            }
            else {
                log.warn("Error saving user language preference!");
            }
        }
    }
}
