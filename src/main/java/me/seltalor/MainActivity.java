/*
 * Builds the whole settings screen in code. It is a scrolling column holding the version text,
 * update and retry buttons, a status line, language and voice pickers, a speech test, links to the
 * system speech settings and the manual, and sliders that write straight to SeltalorSettings
 * preferences. The runtime install, update check and download run on worker threads, and each one
 * posts its results to the shared status TextView through runOnUiThread. The updateBusy and
 * installBusy flags are only read and written on the UI thread, and they keep each kind of task
 * from running twice at once. An update that cannot be installed yet waits in pendingUpdateApk
 * until onResume finds install permission.
 */
package me.seltalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The main Seltalor settings screen.
 */
public final class MainActivity extends Activity {
    private static final String TAG = "SeltalorApp";

    /**
     * A new engine is created for each speech test, after the previous one is shut down; onDestroy
     * shuts down the last one.
     */
    private TextToSpeech tts;
    private TextView status;
    private Button checkUpdates;
    private Button retryInstall;
    private Spinner languageSpinner;
    private Spinner voiceSpinner;
    /**
     * Stays true from the start of an update check or download until finishUpdateWork runs, and
     * checkUpdates is disabled for that whole span.
     */
    private boolean updateBusy;
    private boolean installBusy;
    /**
     * Set while populateVoices swaps adapters and selections, so the spinner listeners ignore the
     * selection events this programmatic work can fire instead of saving them as user choices.
     */
    private boolean updatingVoiceControls;
    /**
     * Holds a downloaded APK while install permission is missing; onResume clears it and opens the
     * installer once permission is granted.
     */
    private File pendingUpdateApk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);
        ScrollView scroller = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels with the screen density, for example density 2.0 gives 40 px of
        // padding on every side.
        int padding = Math.round(20f * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        TextView version = new TextView(this);
        version.setText(getString(R.string.version_name, BuildConfig.VERSION_NAME));
        root.addView(version);
        checkUpdates = new Button(this);
        checkUpdates.setText(R.string.check_for_updates);
        checkUpdates.setOnClickListener(this::checkForUpdates);
        root.addView(checkUpdates);

        status = new TextView(this);
        // Focusable so screen reader users can move to the status text and reread progress and
        // error messages.
        status.setFocusable(true);
        root.addView(status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        retryInstall = new Button(this);
        retryInstall.setText(R.string.retry_runtime_installation);
        // Stays hidden unless an installation attempt ends with RuntimeInstaller.isInstalled still
        // false.
        retryInstall.setVisibility(Button.GONE);
        retryInstall.setOnClickListener(view -> startRuntimeInstallation());
        root.addView(retryInstall);

        addVoiceSelection(root);

        Button testSpeech = new Button(this);
        testSpeech.setText(R.string.test_speech);
        testSpeech.setOnClickListener(this::testSpeech);
        root.addView(testSpeech);

        Button ttsSettings = new Button(this);
        ttsSettings.setText(R.string.open_tts_settings);
        ttsSettings.setOnClickListener(view -> startActivity(
                new Intent("com.android.settings.TTS_SETTINGS")));
        root.addView(ttsSettings);

        Button manual = new Button(this);
        manual.setText(R.string.open_manual);
        manual.setOnClickListener(view -> startActivity(
                new Intent(this, ManualActivity.class)));
        root.addView(manual);

        // These sliders store raw 0 to 100 values, while the pitch fine adjustment slider in
        // between uses its own signed range.
        addSetting(root, R.string.intonation, SeltalorSettings.KEY_INTONATION,
                SeltalorSettings.DEFAULT_INTONATION);
        addPitchFineAdjustment(root);
        addSetting(root, R.string.head_size, SeltalorSettings.KEY_HEAD_SIZE,
                SeltalorSettings.DEFAULT_HEAD_SIZE);
        addSetting(root, R.string.voicing, SeltalorSettings.KEY_VOICING,
                SeltalorSettings.DEFAULT_VOICING);
        addSetting(root, R.string.word_pause, SeltalorSettings.KEY_WORD_PAUSE,
                SeltalorSettings.DEFAULT_WORD_PAUSE);
        addSetting(root, R.string.phrase_pause, SeltalorSettings.KEY_PHRASE_PAUSE,
                SeltalorSettings.DEFAULT_PHRASE_PAUSE);
        scroller.addView(root);
        setContentView(scroller);
        // The cleanup thread runs alongside startRuntimeInstallation; nothing here waits for it
        // before installation begins.
        new Thread(() -> RuntimeInstaller.cleanStaleWorkspaces(this),
                "SeltalorRuntimeCleanup").start();
        startRuntimeInstallation();
    }

    /**
     * Adds a label and a 0 to 100 slider bound to the preference key name, with value shown when
     * nothing is saved yet.
     */
    private void addSetting(LinearLayout root, int title, String name, int value) {
        String description = getString(title);
        TextView label = new TextView(this);
        label.setText(description);
        // The label is hidden from accessibility because the slider carries the same text as its
        // content description, so it is not read twice.
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(label);
        SeekBar bar = new SeekBar(this);
        bar.setMax(100);
        bar.setProgress(SeltalorSettings.preferences(this).getInt(name, value));
        bar.setContentDescription(description);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only changes made by the user are saved, so progress set from code never writes
                // a preference.
                if (fromUser) {
                    SeltalorSettings.preferences(MainActivity.this).edit()
                            .putInt(name, progress).apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        root.addView(bar);
    }

    private void addVoiceSelection(LinearLayout root) {
        TextView languageLabel = new TextView(this);
        languageLabel.setText(R.string.language);
        languageLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(languageLabel);
        languageSpinner = new Spinner(this);
        languageSpinner.setId(View.generateViewId());
        languageSpinner.setContentDescription(getString(R.string.language));
        // Ties the visible label to the spinner so accessibility services can announce it as the
        // spinner's label.
        languageLabel.setLabelFor(languageSpinner.getId());
        List<String> languageNames = new ArrayList<>();
        for (SeltalorVoiceCatalog.LanguageSpec language : SeltalorVoiceCatalog.languages()) {
            languageNames.add(language.label);
        }
        languageSpinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, languageNames));
        root.addView(languageSpinner);

        TextView voiceLabel = new TextView(this);
        voiceLabel.setText(R.string.voice);
        voiceLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(voiceLabel);
        voiceSpinner = new Spinner(this);
        voiceSpinner.setId(View.generateViewId());
        voiceSpinner.setContentDescription(getString(R.string.voice));
        voiceLabel.setLabelFor(voiceSpinner.getId());
        root.addView(voiceSpinner);

        // The default country must match the fallback in startSpeechTest. If no catalog language
        // has the saved country, index 0 is used.
        int selectedCountry = SeltalorSettings.preferences(this)
                .getInt(SeltalorSettings.KEY_COUNTRY, SeltalorSettings.DEFAULT_COUNTRY);
        List<SeltalorVoiceCatalog.LanguageSpec> languages = SeltalorVoiceCatalog.languages();
        int selectedLanguage = 0;
        for (int i = 0; i < languages.size(); i++) {
            // For example, if the saved country matches the third catalog entry, selectedLanguage
            // becomes 2.
            if (languages.get(i).country == selectedCountry) {
                selectedLanguage = i;
                break;
            }
        }
        languageSpinner.setSelection(selectedLanguage, false);
        // Passing false keeps the saved voice if it belongs to this language.
        populateVoices(languages.get(selectedLanguage), false);

        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selection events raised while populateVoices rebuilds the controls are not user
                // choices and are dropped.
                if (updatingVoiceControls) {
                    return;
                }
                SeltalorVoiceCatalog.LanguageSpec language =
                        SeltalorVoiceCatalog.languages().get(position);
                // A newly picked language makes the stored voice obsolete, because it came from
                // the previous language, so the new language's default voice is chosen.
                populateVoices(language, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        voiceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (updatingVoiceControls) {
                    return;
                }
                // The voice position is resolved against the language shown now, because the voice
                // adapter lists that language's voices in catalog order; a negative index means no
                // language is selected, so nothing is saved.
                int index = languageSpinner.getSelectedItemPosition();
                if (index < 0) {
                    return;
                }
                SeltalorVoiceCatalog.LanguageSpec language =
                        SeltalorVoiceCatalog.languages().get(index);
                // Stores the native name, the same string that populateVoices matches with indexOf
                // and that startSpeechTest passes to findVoiceByNativeName.
                SeltalorSettings.preferences(MainActivity.this).edit()
                        .putString(SeltalorSettings.KEY_VOICE_NAME,
                                language.voices.get(position).nativeName)
                        .apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Fills the voice spinner with the language's voices, then chooses the saved voice unless it
     * is marked obsolete, otherwise the language's default voice, otherwise the first entry. It
     * saves country and voice together so the two preferences always describe the same language.
     */
    private void populateVoices(SeltalorVoiceCatalog.LanguageSpec language,
                                boolean savedLanguageIsObsolete) {
        updatingVoiceControls = true;
        try {
            List<String> voiceNames = new ArrayList<>();
            for (SeltalorVoiceCatalog.VoiceSpec voice : language.voices) {
                voiceNames.add(voice.nativeName);
            }
            voiceSpinner.setAdapter(new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, voiceNames));
            String savedVoice = SeltalorSettings.preferences(this)
                    .getString(SeltalorSettings.KEY_VOICE_NAME,
                            SeltalorSettings.DEFAULT_VOICE_NAME);
            // For example, if the saved voice is not among this language's names, indexOf gives -1
            // and the default-voice fallback applies.
            int voiceIndex = savedLanguageIsObsolete
                    ? -1 : voiceNames.indexOf(savedVoice);
            if (voiceIndex < 0) {
                // Math.max turns a missing default (-1) into 0, so the get call below relies on
                // the language having at least one voice.
                voiceIndex = Math.max(0, voiceNames.indexOf(language.defaultVoice));
            }
            voiceSpinner.setSelection(voiceIndex, false);
            String selectedVoice = voiceNames.get(voiceIndex);
            // Written even when nothing changed, so a first run stores the default country and
            // voice.
            SeltalorSettings.preferences(this).edit()
                    .putInt(SeltalorSettings.KEY_COUNTRY, language.country)
                    .putString(SeltalorSettings.KEY_VOICE_NAME, selectedVoice)
                    .apply();
        } finally {
            // Cleared in finally even if adapter or preference work throws, since a stuck flag
            // would make the spinners ignore every later user choice.
            updatingVoiceControls = false;
        }
    }

    private void addPitchFineAdjustment(LinearLayout root) {
        String description = getString(R.string.pitch_fine_adjustment);
        TextView label = new TextView(this);
        label.setText(description);
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(label);
        SeekBar bar = new SeekBar(this);
        // Progress 0 to 8 stands for a stored offset of -4 to 4, with progress equal to stored +
        // 4, so a stored -1 shows as 3.
        bar.setMax(8);
        bar.setProgress(SeltalorSettings.preferences(this).getInt(
                SeltalorSettings.KEY_PITCH_FINE_ADJUSTMENT,
                SeltalorSettings.DEFAULT_PITCH_FINE_ADJUSTMENT) + 4);
        bar.setContentDescription(description);
        bar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Reports the range to accessibility services as -4 to 4 with the current signed
                // offset, so screen readers speak the stored value rather than the raw progress.
                info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
                        AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT,
                        -4, 4, bar.getProgress() - 4));
            }
        });
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Maps progress back to the offset, for example progress 8 saves 4 and
                    // progress 0 saves -4.
                    SeltalorSettings.preferences(MainActivity.this).edit()
                            .putInt(SeltalorSettings.KEY_PITCH_FINE_ADJUSTMENT, progress - 4)
                            .apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        root.addView(bar);
    }

    /**
     * Skips the work while an install is running or when the runtime is already installed;
     * otherwise it installs on a worker thread, and the installer's progress messages replace the
     * status text.
     */
    private void startRuntimeInstallation() {
        if (installBusy) {
            return;
        }
        if (RuntimeInstaller.isInstalled(this)) {
            status.setText(R.string.runtime_installed);
            retryInstall.setVisibility(Button.GONE);
            return;
        }
        installBusy = true;
        status.setText(R.string.runtime_installing);
        retryInstall.setVisibility(Button.GONE);
        new Thread(() -> {
            String outcome;
            try {
                // The installer's progress messages arrive on the worker thread, so each is posted
                // to the UI thread, then shown and announced.
                RuntimeInstaller.install(this, message -> runOnUiThread(() -> {
                    status.setText(message);
                    status.announceForAccessibility(message);
                }));
                outcome = getString(R.string.runtime_install_success);
            } catch (Exception error) {
                outcome = getString(R.string.runtime_install_failure, error.getMessage());
            }
            // The retry button follows a fresh isInstalled check after the attempt, not whether
            // install threw, so it reflects the runtime's actual state.
            final boolean installed = RuntimeInstaller.isInstalled(this);
            final String result = outcome;
            runOnUiThread(() -> {
                // Cleared on the UI thread, the same thread that tests the flag in
                // startRuntimeInstallation.
                installBusy = false;
                status.setText(result);
                status.announceForAccessibility(result);
                retryInstall.setVisibility(
                        installed ? Button.GONE : Button.VISIBLE);
            });
        }, "SeltalorRuntimeInstaller").start();
    }

    private void testSpeech(View view) {
        startSpeechTest();
    }

    /**
     * Each test shuts down any previous engine and creates a new one, asking for the engine whose
     * package is this app. Its init callback then applies the saved language and voice and speaks
     * the test text.
     */
    private void startSpeechTest() {
        status.setText(R.string.speech_starting);
        if (tts != null) {
            tts.shutdown();
        }
        tts = new TextToSpeech(this, initStatus -> {
            if (initStatus != TextToSpeech.SUCCESS) {
                status.setText(R.string.speech_initialization_failure);
                return;
            }
            // These callbacks can arrive off the UI thread, so every status change goes through
            // runOnUiThread.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    Log.i(TAG, "Speech playback started");
                }

                @Override
                public void onDone(String utteranceId) {
                    Log.i(TAG, "Speech playback completed");
                    runOnUiThread(() -> status.setText(R.string.speech_test_complete));
                }

                @Override
                public void onError(String utteranceId) {
                    reportSpeechError(utteranceId, -1);
                }

                @Override
                public void onError(String utteranceId, int errorCode) {
                    reportSpeechError(utteranceId, errorCode);
                }
            });
            SeltalorSettings.Snapshot settings = SeltalorSettings.load(this);
            SeltalorVoiceCatalog.LanguageSpec language =
                    SeltalorVoiceCatalog.findLanguage(settings.country);
            // A saved country that is missing from the catalog falls back to the catalog's default
            // country.
            if (language == null) {
                language = SeltalorVoiceCatalog.findLanguage(SeltalorVoiceCatalog.DEFAULT_COUNTRY);
            }
            tts.setLanguage(language.locale);
            SeltalorVoiceCatalog.VoiceSpec voice =
                    language.findVoiceByNativeName(settings.voiceName);
            // A voice is applied only if the saved name belongs to this language and the engine
            // lists a voice whose name equals the catalog id; otherwise the voice chosen by
            // setLanguage stays.
            if (voice != null) {
                Set<Voice> voices = tts.getVoices();
                if (voices != null) {
                    for (Voice candidate : voices) {
                        if (voice.id.equals(candidate.getName())) {
                            tts.setVoice(candidate);
                            break;
                        }
                    }
                }
            }
            // QUEUE_FLUSH drops any speech still queued, and the fixed utterance id is the one
            // passed to the progress and error callbacks.
            int result = tts.speak(
                    getString(R.string.speech_test_text),
                    TextToSpeech.QUEUE_FLUSH,
                    null,
                    "seltalor-test");
            // ERROR here means the request was not queued, so it is reported directly with that
            // result code.
            if (result == TextToSpeech.ERROR) {
                reportSpeechError("seltalor-test", result);
            }
        }, getPackageName());
    }

    /**
     * The older onError overload has no error code and passes -1; the status change is posted
     * because callers may be on engine threads.
     */
    private void reportSpeechError(String utteranceId, int errorCode) {
        Log.e(TAG, "Speech playback failed for " + utteranceId + ": " + errorCode);
        runOnUiThread(() -> status.setText(R.string.speech_test_failure));
    }

    /**
     * Disables the button and runs the check on a worker thread. A null candidate means the
     * running version is current; otherwise a dialog offers the download.
     */
    private void checkForUpdates(View view) {
        if (updateBusy) {
            return;
        }
        updateBusy = true;
        checkUpdates.setEnabled(false);
        status.setText(R.string.update_checking);
        new Thread(() -> {
            try {
                UpdateClient.Candidate candidate =
                        UpdateClient.check(BuildConfig.VERSION_NAME);
                runOnUiThread(() -> {
                    // Runs before the dialog so the busy flag is already clear when the download
                    // button calls downloadUpdate, which would otherwise return at once.
                    finishUpdateWork();
                    if (candidate == null) {
                        status.setText(R.string.update_current);
                        status.announceForAccessibility(getString(R.string.update_current));
                    } else {
                        status.setText(getString(R.string.update_available, candidate.version));
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.update_title)
                                .setMessage(getString(R.string.update_prompt, candidate.version))
                                .setPositiveButton(R.string.update_download,
                                        (dialog, which) -> downloadUpdate(candidate))
                                .setNegativeButton(R.string.update_later, null)
                                .show();
                    }
                });
            } catch (Exception error) {
                // showUpdateFailure also clears the busy flag and re-enables the button.
                showUpdateFailure(error);
            }
        }, "SeltalorUpdateCheck").start();
    }

    /**
     * Downloads and verifies the candidate on a worker thread while reporting percentage progress,
     * then hands the APK to installDownloadedUpdate on the UI thread.
     */
    private void downloadUpdate(UpdateClient.Candidate candidate) {
        if (updateBusy) {
            return;
        }
        updateBusy = true;
        checkUpdates.setEnabled(false);
        status.setText(getString(R.string.update_downloading, candidate.version));
        new Thread(() -> {
            // A one-element array lets the progress lambda keep the last report time, since a
            // lambda cannot reassign a local variable.
            long[] lastReport = {0};
            try {
                File apk = UpdateClient.downloadAndVerify(this, candidate,
                        (downloaded, total) -> {
                            long now = SystemClock.elapsedRealtime();
                            // Throttle progress updates to one per second until the download completes
                            if (downloaded < total && now - lastReport[0] < 1_000) {
                                return;
                            }
                            lastReport[0] = now;
                            // For example, 2,500,000 of 10,000,000 bytes gives 25; a total of 0 or
                            // less shows 0 and avoids dividing by zero, and min caps the value at
                            // 100.
                            final int percent = total > 0
                                    ? (int) Math.min(100, downloaded * 100 / total) : 0;
                            runOnUiThread(() -> status.setText(getString(
                                    R.string.update_download_progress, percent)));
                        });
                runOnUiThread(() -> {
                    // The busy state ends before the installer handoff, so the button works again
                    // if installation is cancelled or fails.
                    finishUpdateWork();
                    status.setText(getString(R.string.update_ready, candidate.version));
                    installDownloadedUpdate(apk);
                });
            } catch (Exception error) {
                showUpdateFailure(error);
            }
        }, "SeltalorUpdateDownload").start();
    }

    /**
     * Opens the system installer at once when installs are allowed. Otherwise it keeps the APK and
     * opens the unknown-sources settings, and onResume continues the install when the user comes
     * back.
     */
    private void installDownloadedUpdate(File apk) {
        if (UpdateClient.canInstallPackages(this)) {
            pendingUpdateApk = null;
            try {
                UpdateClient.openInstaller(this, apk);
            } catch (RuntimeException error) {
                showUpdateFailure(error);
            }
            return;
        }
        pendingUpdateApk = apk;
        status.setText(R.string.update_allow_install);
        try {
            startActivity(UpdateClient.unknownSourcesSettingsIntent(this));
        } catch (RuntimeException error) {
            showUpdateFailure(error);
        }
    }

    /**
     * Safe to call from any thread because all work is posted to the UI thread; when the message
     * is null the exception's simple class name, such as IOException, is shown.
     */
    private void showUpdateFailure(Exception error) {
        runOnUiThread(() -> {
            finishUpdateWork();
            String message = getString(R.string.update_failure,
                    error.getMessage() == null ? error.getClass().getSimpleName()
                            : error.getMessage());
            status.setText(message);
            status.announceForAccessibility(message);
        });
    }

    /**
     * Touches a view, so it must run on the UI thread.
     */
    private void finishUpdateWork() {
        updateBusy = false;
        checkUpdates.setEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs when the user returns from the unknown-sources settings; if permission is still
        // missing, the APK stays pending for the next resume.
        if (pendingUpdateApk != null && UpdateClient.canInstallPackages(this)) {
            File apk = pendingUpdateApk;
            // Cleared before opening the installer, so a later resume does not open it again.
            pendingUpdateApk = null;
            try {
                UpdateClient.openInstaller(this, apk);
            } catch (RuntimeException error) {
                showUpdateFailure(error);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the last engine created by a speech test.
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroy();
    }
}
