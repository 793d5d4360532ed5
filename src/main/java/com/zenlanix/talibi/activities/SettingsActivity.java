/*
 * Shows the app preferences and writes each change straight to SettingsHelper as it happens, with
 * no separate save step. The controls are language, history on/off, Wi-Fi only, and a history
 * option count from 1 to 5. Language is shown by display name, taken from a second string array by
 * matching index. Choosing a new language updates the app locale, raises a changed flag and
 * restarts this activity so it redraws in the new language.
 */
package com.zenlanix.talibi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.helpers.SettingsHelper;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView mLanguagePref;
    private NumberPicker mHistoryOptionsPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.action_settings));
        }

        mLanguagePref = (TextView) findViewById(R.id.language_pref);
        mLanguagePref.setOnClickListener(this);

        // language_values and languages are parallel arrays: entry i of one is shown as entry i of
        // the other. If the stored language matches no value, the label keeps its layout text.
        final String[] langs = getResources().getStringArray(R.array.language_values);
        final String[] langText = getResources().getStringArray(R.array.languages);
        final String language = SettingsHelper.getLanguage();
        for (int i = 0; i < langs.length; i++) {
            String lang = langs[i];
            if (lang.equals(language)) {
                mLanguagePref.setText(langText[i]);
                break;
            }
        }

        Switch historyPref = (Switch) findViewById(R.id.history_pref);
        // The listener is attached before setChecked, so restoring the stored state may fire it
        // and write back the same value it read.
        historyPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsHelper.setHistoryEnabled(isChecked);
            }
        });
        historyPref.setChecked(SettingsHelper.isHistoryEnabled());

        Switch wifiPref = (Switch) findViewById(R.id.wifi_pref);
        wifiPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsHelper.setUseOnlyWifiEnabled(isChecked);
            }
        });
        wifiPref.setChecked(SettingsHelper.isUseOnlyWifiEnabled());

        mHistoryOptionsPref = (NumberPicker) findViewById(R.id.history_options_pref);
        // Limits the choice to 1 to 5 and lets the wheel wrap from 5 back to 1.
        mHistoryOptionsPref.setMinValue(1);
        mHistoryOptionsPref.setMaxValue(5);
        mHistoryOptionsPref.setWrapSelectorWheel(true);
        mHistoryOptionsPref.setValue(SettingsHelper.getHistoryOptions());
        mHistoryOptionsPref.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mHistoryOptionsPref.setValue(newVal);
                SettingsHelper.setHistoryOptions(newVal);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.language_pref) {
            showLanguageSwitcher();
        }
    }

    /**
     * Preselects the stored language in the dialog, falling back to the first entry (position 0)
     * when no value matches.
     */
    private void showLanguageSwitcher() {
        final String[] langs = getResources().getStringArray(R.array.language_values);
        final String language = SettingsHelper.getLanguage();
        int position = 0;
        for (int i = 0; i < langs.length; i++) {
            String lang = langs[i];
            if (lang.equals(language)) {
                position = i;
                break;
            }
        }

        new MaterialDialog.Builder(this)
                .title(R.string.select_language)
                .items(R.array.languages)
                .itemsCallbackSingleChoice(position, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which,
                                               CharSequence text) {
                        // which indexes language_values through the same parallel order. The
                        // locale is updated before the restart so the new activity instance loads
                        // strings in the chosen language. The changed flag stays set for other
                        // screens to read.
                        SettingsHelper.setLanguage(langs[which]);
                        mLanguagePref.setText(text.toString());
                        App.instance().updateLocale();
                        SettingsHelper.setLanguageChanged(true);
                        Intent intent = new Intent(SettingsActivity.this, SettingsActivity.class);
                        finish();
                        startActivity(intent);
                        return true;
                    }
                })
                .positiveText(R.string.choose)
                .show();

    }
}
