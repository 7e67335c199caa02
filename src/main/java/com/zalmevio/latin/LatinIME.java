/*
 * Runs an on-screen keyboard that types letters from taps and builds words from finger sweeps,
 * keeping its own model of the editor text. onTouch records one Trace per pointer; the
 * KeyboardView then calls onPress, onKey and onRelease, and a posted message runs evaluateTraces,
 * which asks Engine for completions and writes the best one as composing text. Each written word
 * is kept as an Evaluation with editor offsets, which fixEvaluationsOffset shifts on every edit
 * and findEvaluation reopens when the cursor returns into it. mExpectUpdate holds the cursor
 * positions its own edits cause, so onUpdateSelection can tell them from outside moves, and
 * message counters drop delayed work that a newer press has superseded.
 */
package com.zalmevio.latin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Message;
import android.os.Vibrator;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.voiceime.VoiceRecognitionTrigger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public class LatinIME extends InputMethodService
        implements
        KeyboardView.OnKeyboardActionListener,
        View.OnTouchListener {

    /**
     * Name of the private preferences file that stores how far the user has got through the tips.
     */
    private static final String PREFERENCES_TIPS = "tips";

    /**
     * Key in that file holding the index of the next tip to show; getTipIndex reads it once and
     * nextTip writes it back.
     */
    private static final String PREFERENCES_TIPS_INDEX = "tips.index3";

    /**
     * One word this keyboard has written or offered, remembered so its candidates can be shown
     * again. Instances are kept newest first in mEvaluations, and the one on the candidates bar is
     * mEvaluation.
     */
    private static class Evaluation {

        /**
         * Text currently expected in the editor between start and end; findEvaluation reads that
         * span back and only reuses the evaluation when the two are equal.
         */
        public String text;

        /**
         * Editor offset where the word begins; fixEvaluationsOffset moves it when text is inserted
         * or removed at or before it.
         */
        public int start;

        /**
         * Offset just past the word, set to start plus the text length when the evaluation is
         * built and shifted together with start.
         */
        public int end;

        /**
         * Letters exactly as tapped before correction. Sweep results from evaluateTraces leave it
         * empty, and showCandidates shows the typed-word entry only when it is non-empty.
         */
        public String typedWord = "";

        /**
         * Word the engine reported as found for the typed letters; isNewWord compares the typed
         * word against it.
         */
        public String foundWord = "";

        /**
         * True only when a typed word exists and its last character is not a letter, e.g. "dont'"
         * gives true and "dont" gives false; an empty or null typed word gives false.
         */
        public boolean isTypedEndNonLetter() {
            boolean result = false;
            if (typedWord != null && typedWord.length() != 0) {
                char c = typedWord.charAt(typedWord.length() - 1);
                if (!Character.isLetter(c)) {
                    result = true;
                }
            }

            return result;
        }

        /**
         * Returns the last typed character, or the char 0 when nothing was typed, so callers
         * appending it must check isTypedEndNonLetter first.
         */
        public char getTypedEnd() {
            return (typedWord != null && typedWord.length() != 0
                    ? typedWord.charAt(typedWord.length() - 1)
                    : 0);
        }

        /**
         * Tells whether word already contains the typed trailing non-letter in its last or
         * second-to-last place. With typed "dont'" and word "don't" the second-to-last char is the
         * apostrophe, so this is true; a null or empty word, or an empty typed word, gives false.
         */
        public boolean accountsForNonLetter(String word) {
            boolean result = false;

            if (typedWord != null && typedWord.length() != 0) {
                char typedLast = typedWord.charAt(typedWord.length() - 1);
                int wordLength = (word == null ? 0 : word.length());
                if (wordLength != 0) {
                    char wordLast = word.charAt(wordLength - 1);
                    if (typedLast == wordLast) {
                        result = true;
                    }
                    else if (wordLength >= 2 && word.charAt(wordLength - 2) == typedLast) {
                        result = true;
                    }
                }
            }

            return result;
        }

        /**
         * True when letters were typed and the engine did not find the same word ignoring case;
         * typed "Hello" with found "hello" is not new, while a null found word makes any typed
         * word new.
         */
        public boolean isNewWord() {
            return (typedWord != null && typedWord.length() != 0 &&
                    (foundWord == null || !typedWord.equalsIgnoreCase(foundWord)));
        }

        /**
         * Candidates shown for this word, with index 0 the preferred one; null when the engine or
         * editor supplied none.
         */
        public CompletionInfo[] completions = null;

        /**
         * Set for evaluations built from editor-supplied completions in onDisplayCompletions;
         * commitCandidate then commits through the editor and isCandidatesShown treats the bar as
         * not showing a keyboard word.
         */
        public boolean editor = false;

        public boolean valid = true;

    };

    /**
     * Shift states: SINGLE capitalises the next letter and is dropped by triggerRevertModifiers,
     * ON stays until pressed again. toggleState cycles OFF, SINGLE, ON, OFF, and the same type
     * records the case chosen for a selected word in mSelectionShift.
     */
    private enum Toggle {
        OFF, SINGLE, ON
    };

    /**
     * Sentinel for no key code.
     */
    private static final int NULL = -1000;

    /**
     * Milliseconds that must pass since the previous onKey before a delete that did not repeat the
     * same key is accepted; handleUnintentionalClick uses it as the timeout.
     */
    private static final long MIN_DELETE_INTERVAL = 333;

    /**
     * The same minimum gap, in milliseconds, for the info key before its dialog is scheduled.
     */
    private static final long MIN_INFO_INTERVAL = 669;

    /**
     * Delay in milliseconds before a scheduled findEvaluation0 runs, so several quick cursor
     * updates collapse into one check.
     */
    private static final long FINDEVALUATION_INTERVAL = 250;

    /**
     * Editors whose package name starts with this set mIsKingSoft, which changes how the selection
     * start is read, how composing text is rewritten and whether candidates may be hidden.
     */
    private static final String KINGSOFT_PACKAGE_PREFIX = "cn.wps.";

    /**
     * Package prefix that, together with the input type, turns on mIsChromeMode, which adjusts the
     * composing region before finishComposing.
     */
    private static final String CHROME_PACKAGE_PREFIX = "com.android.chrome";

    /**
     * Upper bound for the doubling probe in onStartInputView: lengths 32, 64 and so on up to 32768
     * are requested, and the loop ends before reaching this value.
     */
    private static final int MAX_GETTEXT_LENGTH = 65536;

    /**
     * Default for mIsCompatible, which onStartInput restores for every new editor.
     */
    private static final boolean COMPATIBILITY_MODE = true;

    /**
     * Most evaluations kept; when a new one is added beyond this count, the oldest at the end of
     * the list is dropped.
     */
    private static final int MAX_EVALUATIONS = 64;

    /**
     * When false, deleteWord does nothing and mayCompose and isMonkable both report false, so
     * letters are committed directly.
     */
    private boolean mIsCompatible = COMPATIBILITY_MODE;

    /**
     * Recomputed by onStartInput for each editor.
     */
    private boolean mIsChromeMode = false;

    /**
     * Recomputed by onStartInput for each editor from its package name.
     */
    private boolean mIsKingSoft = false;

    /**
     * Word engine for the current keyboard configuration; setKeyboardConfig cleans the old one
     * before building its replacement.
     */
    private Engine mEngine;

    /**
     * Created by createInputView; many methods use it without a null check and so assume the input
     * view already exists.
     */
    private LatinKeyboardView mKeyboardView;

    /**
     * Main text keyboard; isMonkable compares the shown keyboard to it by identity, so sweep
     * typing works only while this instance is displayed.
     */
    private Keyboard mKeyboard;

    /**
     * Layout whose key geometry is handed to each new Trace, so traces are interpreted against it
     * even while another keyboard is shown.
     */
    private Keyboard mKeyboardAlpha;

    /**
     * Incremented each time a find-evaluation message is posted; findEvaluation0 ignores messages
     * carrying an older value, so only the last request in a burst is acted on.
     */
    private int mStartCounter = 0;

    /**
     * Set when delete is released after a real deletion, letting findEvaluation also match a
     * cursor sitting right at a word's end; findEvaluation0 clears it after each check.
     */
    private boolean mAllowEnd = false;

    /**
     * 0 means no forced restart; handleClose stores the current time and a downward sweep on
     * delete stores 1. isForceStartView is true once more than a second has passed since the
     * stored value, which for 1 is always.
     */
    private long mForceStartView = 0;

    private LayoutConfig mLayoutConfig = null;

    private KeyboardConfig mKeyboardConfig = null;

    private ThemeConfig mThemeConfig = null;

    /**
     * This and the following keyboards are built lazily by getkb and set back to null by
     * setKeyboards, so they are rebuilt with the current configuration and height.
     */
    private Keyboard mKeyboardSym = null;

    private Keyboard mKeyboardSym2 = null;

    private Keyboard mKeyboardEmo1 = null;

    private Keyboard mKeyboardEmo2 = null;

    private Keyboard mKeyboardPhone = null;

    private Keyboard mKeyboardPhone2 = null;

    private Keyboard mKeyboardNumbers = null;

    /**
     * Current shift state of the text keyboard; setShiftState draws it on the shift key.
     */
    private Toggle mShift = Toggle.OFF;

    /**
     * Chooses the second symbol layout instead of the first while mQwerty is false.
     */
    private boolean mAlt = false;

    /**
     * False selects the symbol layouts, or the alternate phone layout for phone fields.
     */
    private boolean mQwerty = true;

    /**
     * Shows the emoticon layouts; a long press on enter sets it, and releasing an emoticon key in
     * onRelease clears it.
     */
    private boolean mEmoticons = false;

    private boolean mEmoAlt = false;

    /**
     * Starts at -1 so the first onStartInput always sees a changed input type and resets the
     * keyboard state.
     */
    private int mInputType = -1;

    private int mImeOptions = -1;

    /**
     * Id of the pointer that went down on or slid onto a modifier key; -1 when no finger holds a
     * modifier.
     */
    private int mModifierPointerId = -1;

    /**
     * Modifier codes pressed during the current gesture, newest at index 0; clearModifiers replays
     * them when the press should be undone and then empties the list.
     */
    private List<Integer> mModifierCodes = new ArrayList<Integer>();

    /**
     * When true at the end of a gesture, clearModifiers presses each held modifier again so its
     * effect lasted only while held, as when shift is held while typing.
     */
    private boolean mRevertModifiers = false;

    /**
     * Set when the modifier finger is lifted over a modifier key; that finger's trace is then
     * invalidated instead of being read as a sweep.
     */
    private boolean mEndInModifier = false;

    /**
     * Maps a pointer id to the index of its trace in mTraces while the pointer is down.
     */
    private Map<Integer, Integer> mPointerIds = new HashMap<Integer, Integer>();

    /**
     * Traces in start order; while a function key is held (mPrimaryCodeTime above 0) they are only
     * invalidated, so the indexes in mPointerIds stay valid.
     */
    private List<Trace> mTraces = new ArrayList<Trace>();

    /**
     * Flips on every space; when a space arrives while it is true, a double space is replaced with
     * a full stop.
     */
    private boolean mAutoDotSpace = false;

    /**
     * Records that a space is owed: sendChar inserts it before the next letter or digit and
     * evaluateTraces before the next swept word.
     */
    private boolean mInjectSpace = false;

    /**
     * Set after a sentence terminator without auto space, so the next whitespace turns shift to
     * SINGLE.
     */
    private boolean mEndSentence = false;

    /**
     * Compound mode: shift() lowercases every candidate and the space key is drawn lit; sendChar
     * turns it off again.
     */
    private boolean mForceLower = false;

    /**
     * Value of mPressCounter at which onKey should drop its key, set after sweeps and long presses
     * so the key sent when that finger lifts is not also typed.
     */
    private int mIgnoreNextCode = NULL;

    /**
     * Case applied by shift() to a selected word and its candidates; null leaves candidates as the
     * engine returned them.
     */
    public static Toggle mSelectionShift = null;

    /**
     * Code of the key under the latest touch-down, using corrected coordinates; NULL once
     * resetLastPrimaryCode has run.
     */
    private int mLastPrimaryCode = NULL;

    /**
     * Event time of a touch-down on a sweep-function or info key; when above 0, traces starting at
     * or after it belong to that key and are left out of word evaluation.
     */
    private long mPrimaryCodeTime = 0;

    /**
     * Incremented on each touch-down and on cursor key presses; repeat messages carry it and
     * onRepeatKey ignores them when it has changed.
     */
    private int mPrimaryCodeCounter = 0;

    /**
     * Counts repeat ticks of the current press, so the first tick of delete or space can do its
     * long-press action and later ticks do something else.
     */
    private int mRepeatCounter = 0;

    /**
     * Presses since the last shift press; a space pressed while shift is held with this at 1 or
     * less enters compound mode.
     */
    private int mShiftCounter = 0;

    /**
     * Incremented in onPress and onKey; delayed messages for the info dialog and key alternates
     * carry its value and only act if no other press happened meanwhile.
     */
    private int mPressCounter = 0;

    /**
     * Time of the previous onKey, used to measure the gap that handleUnintentionalClick compares
     * against its timeout.
     */
    private long mOnKeyTime = 0;

    /**
     * Code of the previous onKey; a key equal to it counts as a repeat in
     * handleUnintentionalClick.
     */
    private int mOnKeyPrev = 0;

    /**
     * True when the composing text is a finished word, so the next tap or key first finishes it
     * rather than extending it.
     */
    private boolean mComposingDone = false;

    /**
     * Local copy of the editor's composing text; its length is used to find where the composing
     * word starts relative to the cursor.
     */
    private StringBuilder mComposingText = new StringBuilder();

    /**
     * Recent evaluations, newest first, capped at MAX_EVALUATIONS.
     */
    private List<Evaluation> mEvaluations = new ArrayList<Evaluation>();

    /**
     * Evaluation whose candidates are on the bar; resetCandidates clears it.
     */
    private Evaluation mEvaluation = null;

    private AudioManager mAudioManager;

    private Vibrator mVibrator;

    private RelativeLayout mCandidatesView;

    private VoiceRecognitionTrigger mVoiceRecognitionTrigger;

    /**
     * Whether the candidates bar is currently set shown by showCandidatesView.
     */
    private boolean mCandidatesShown = false;

    /**
     * True when the bar is kept visible with a placeholder because hiding is switched off; it
     * stops the placeholder from being set up again on every reset.
     */
    private boolean mCandidatesGone = false;

    /**
     * Candidates were prepared but held back because the hide setting is on; the next delete shows
     * them instead of deleting a character.
     */
    private boolean mShowOnDelete = false;

    /**
     * The typed word was replaced by a correction; the next delete restores the typed word instead
     * of deleting.
     */
    private boolean mRevertOnDelete = false;

    /**
     * Set by a delete that really removed text; on release of delete it makes a find-evaluation
     * run so candidates for the word now at the cursor can return.
     */
    private boolean mResetCandidates = false;

    /**
     * Alternate codes of the last letter key pressed, shown in the candidate slots by showKeyCodes
     * after a short delay.
     */
    private int mKeyCodes[] = null;

    private boolean mKeyCodesCapital = false;

    /**
     * Cursor positions the class's own edits should produce, oldest first; isExpectedUpdate
     * discards entries until it finds the reported one.
     */
    private List<Integer> mExpectUpdate = new ArrayList<Integer>();

    /**
     * Cursor mirror kept in step by syncSelection and addExpected, since edits are sent before the
     * editor reports the new selection.
     */
    private int mNewSelStart = 0;

    private int mNewSelEnd = 0;

    /**
     * Posts all delayed and deferred work back onto this service.
     */
    private final UIHandler mHandler = new UIHandler(this);

    private LinearLayout mTipView = null;

    /**
     * -1 means the stored index has not been read yet.
     */
    private int mTipIndex = -1;

    /**
     * Text of each tip, shown in order; its index runs parallel to mTipKeyCodes.
     */
    private int[] mTipIds = {
        R.string.tip_dot,
        R.string.tip_ret,
        R.string.tip_del,
        R.string.tip_123,
        R.string.tip_lang,
        R.string.tip_tutorial
    };

    /**
     * Key each tip points at, same index as mTipIds; once the index reaches the array length,
     * setDrawTip passes 0.
     */
    private int[] mTipKeyCodes = {
        '.',
        '\n',
        Keyboard.KEYCODE_DELETE,
        Keyboard.KEYCODE_MODE_CHANGE,
        -120,
        -120
    };

    /**
     * Twice the height of the first key on mKeyboard, set in setKeyboards; a jump farther than
     * this between events without history counts as a new tap by the same pointer.
     */
    private int mMaxTouchMove;

    /**
     * Index into mShareVariants for the next info dialog; advanced modulo the array length each
     * time the dialog is built.
     */
    private int mShareIndex = 0;

    private int[] mShareVariants = {
        R.string.info_share,
        R.string.info_share2,
        R.string.info_share3,
        R.string.info_share4
    };

    /**
     * Loads the keyboard configuration (which also builds mEngine), then the layout configuration
     * and theme. Both configurations must be set here because setKeyboards, run from
     * onInitializeInterface, reads their fields without null checks. The last step starts the tip
     * marker blinking.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Dimens.calc(this);

        mVoiceRecognitionTrigger = new VoiceRecognitionTrigger(this);

        LatinKeyboard.loadHeightPreferences(this);

        String currentKeyboard = KeyboardConfig.getCurrentKeyboard(this);
        setKeyboardConfig(currentKeyboard);
        updateLayoutConfig();

        String currentTheme = ThemeConfig.getCurrentTheme(this);
        setThemeConfig(currentTheme);

        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

        sendToggleTipMarker();
    }

    /**
     * Inflates a tip view; when the keyboard configuration's font is "latin", the tip text uses
     * the font bundled in the assets.
     */
    private LinearLayout createTip(String font) {
        LayoutInflater inflater =
            (LayoutInflater)getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout tip = (LinearLayout)inflater.inflate(R.layout.tip, null);

        TextView tv = (TextView)tip.findViewById(R.id.textTip);
        if (font.equals("latin")) {
            Typeface tf =
                Typeface.createFromAsset(
                        getAssets(),
                        "fonts/KOMTXT__.ttf");
            tv.setTypeface(tf);
        }

        return tip;
    }

    private void setTipText(LinearLayout tip, int id) {
        CharSequence description = getResources().getText(id).toString();

        TextView tv = (TextView)tip.findViewById(R.id.textTip);

        tv.setText(description);
    }

    /**
     * Points the keyboard view's tip at the key belonging to the current tip, or at code 0 once
     * every tip has been shown.
     */
    private void setDrawTip() {
        if (mKeyboardView != null) {
            int keyCode = 0;
            if (getTipIndex() < mTipKeyCodes.length) {
                keyCode = mTipKeyCodes[getTipIndex()];
            }

            mKeyboardView.setDrawTip(mTipView, keyCode);
        }
    }

    /**
     * Moves to the next tip and saves the index at once with commit; after the last tip the index
     * stays at mTipIds.length, which getTipId reports as -1.
     */
    private void nextTip() {
        int index = getTipIndex();
        if (index < mTipIds.length) {
            mTipIndex = mTipIndex + 1;

            SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_TIPS, MODE_PRIVATE);
            preferences.edit().putInt(PREFERENCES_TIPS_INDEX, mTipIndex)
                .commit();
        }
    }

    /**
     * Reads the stored index on first use only; later calls return the in-memory value that
     * nextTip advances.
     */
    private int getTipIndex() {
        if (mTipIndex < 0) {
            SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_TIPS, MODE_PRIVATE);
            mTipIndex = preferences.getInt(PREFERENCES_TIPS_INDEX, 0);
        }

        return mTipIndex;
    }

    /**
     * Returns -1 when every tip has been shown; callers use that to drop the tip view.
     */
    private int getTipId() {
        int index = getTipIndex();
        return (index >= mTipIds.length ? -1 : mTipIds[mTipIndex]);
    }

    /**
     * Schedules one marker toggle 500 ms ahead; toggleTipMarker calls this again, so the marker
     * blinks until the tips run out.
     */
    private void sendToggleTipMarker() {
        if (getTipIndex() < mTipKeyCodes.length) {
            mHandler.sendToggleTipMarker(500);
        }
    }

    private void toggleTipMarker() {
        if (mKeyboardView != null) {
            mKeyboardView.toggleMarker();
        }

        sendToggleTipMarker();
    }

    /**
     * If the theme cannot be parsed the error is printed and mThemeConfig keeps its previous
     * value, which may still be null.
     */
    private void setThemeConfig(String name) {
        try {
            mThemeConfig = ThemeConfig.getTheme(this, name);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * On a parse or read failure mLayoutConfig keeps its previous value.
     */
    private void updateLayoutConfig() {
        try {
            String currentLayout = LayoutConfig.getCurrentLayout(this);
            mLayoutConfig = LayoutConfig.getLayout(this, currentLayout);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves name as the current keyboard, loads its configuration and dictionary, then replaces
     * the engine. If loading fails, the saved name has already changed while mKeyboardConfig and
     * mEngine keep their old values.
     */
    private void setKeyboardConfig(String name) {
        try {
            KeyboardConfig.setCurrentKeyboard(this, name);
            mKeyboardConfig =
                KeyboardConfig.getKeyboard(this, name);
            InputStream words =
                getResources().openRawResource(mKeyboardConfig.dictionary);

            if (mEngine != null) {
                mEngine.clean();
                mEngine = null;
            }
            mEngine = new Engine(this, words, mKeyboardConfig);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInitializeInterface() {
        super.onInitializeInterface();

        setKeyboards();
    }

    /**
     * For configurations marked latin, the layout configuration may override the qwerty and alpha
     * layouts when its ids are above 0. Secondary keyboards are dropped so getkb rebuilds them;
     * with a first key 60 px high, mMaxTouchMove becomes 120 px.
     */
    private void setKeyboards() {
        final int layoutQwerty;
        final int layoutAlpha;
        final LayoutConfig lc = mLayoutConfig;
        final KeyboardConfig kc = mKeyboardConfig;

        layoutQwerty =
            (kc.latin && lc.layout > 0 ? lc.layout : kc.qwerty);

        layoutAlpha =
            (kc.latin && lc.alpha > 0 ? lc.alpha : kc.alpha);

        mKeyboard = new LatinKeyboard(this, layoutQwerty);
        mKeyboardAlpha = new LatinKeyboard(this, layoutAlpha);

        mKeyboardSym = null;
        mKeyboardSym2 = null;
        mKeyboardEmo1 = null;
        mKeyboardEmo2 = null;
        mKeyboardPhone = null;
        mKeyboardPhone2 = null;
        mKeyboardNumbers = null;

        mMaxTouchMove = mKeyboard.getKeys().get(0).height * 2;
    }

    /**
     * Refreshes the engine's user dictionary each time an application binds to the keyboard.
     */
    @Override
    public void onBindInput() {
        super.onBindInput();

        if (mEngine != null) {
            mEngine.updateUserDictionary(this, mKeyboardConfig);
        }
    }

    @Override
    public void onUnbindInput() {
        super.onUnbindInput();
    }

    /**
     * True once more than a second has passed since the stored stamp; handleClose stamps the time
     * it ran, so a restart soon after it does not count.
     */
    public boolean isForceStartView() {
        return (mForceStartView > 0 &&
            mForceStartView + 1000 < System.currentTimeMillis());
    }

    /**
     * Rebuilds the input view when the theme setting changed after a forced close, releasing the
     * old view's drawables only after the new one is installed. Then it sets per-editor flags; on
     * a fresh start the cursor mirror is seeded (from the selection end in mIsKingSoft editors)
     * and all pending expectations are cleared. A changed input type resets every keyboard mode
     * flag and shows the matching keyboard.
     */
    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);

        if (mThemeConfig != null && isForceStartView()) {
            String currentTheme = ThemeConfig.getCurrentTheme(this);
            if (!currentTheme.equals(mThemeConfig.name)) {
                LatinKeyboardView oldView = mKeyboardView;
                LatinKeyboardView view = this.createInputView();
                if (view != null) {
                    setInputView(view);

                    Utils.unbindDrawables(oldView);
                }
            }
        }

        mIsCompatible = COMPATIBILITY_MODE;
        mIsChromeMode = isChromeMode(attribute.packageName, attribute.inputType);
        mIsKingSoft =
            attribute.packageName != null &&
            attribute.packageName.startsWith(KINGSOFT_PACKAGE_PREFIX);

        if (!restarting) {
            int selStart = (mIsKingSoft
                    ? attribute.initialSelEnd : attribute.initialSelStart);
            int end = attribute.initialSelEnd;
            syncSelection(selStart, end);
            resetAutoFlags();
            mExpectUpdate.clear();
        }
        mImeOptions = attribute.imeOptions;

        if (mInputType != attribute.inputType) {
            mInputType = attribute.inputType;

            mEmoticons = false;
            mEmoAlt = false;
            mQwerty = true;
            mAlt = false;
            mShift = Toggle.OFF;

            setKeyboard();
        }
    }

    /**
     * Clears owed spaces, sentence-end state and the selection case, and leaves compound mode.
     */
    private void resetAutoFlags() {
        mAutoDotSpace = false;
        mInjectSpace = false;
        mEndSentence = false;
        mSelectionShift = null;
        setCompoundMode(false);
    }

    /**
     * Reads up to 32 characters before the cursor and returns the text from the start of the last
     * word up to the cursor. With skip, trailing non-letters (and digits when allowed) are passed
     * over first and stay in the result: for "foo bar, " it backs over ", " to "r", then over
     * "bar", then steps forward to "b" and returns "bar, ". Returns "" when nothing is there.
     */
    private String getWordBeforeCursor(boolean skip, boolean digits) {
        CharSequence cs = getTextBeforeCursor(32);
        if (cs.length() == 0) {
            return "";
        }

        int end = cs.length();
        int i = end - 1;
        if (skip) {
            for (; i > 0 &&
                    !Character.isLetter(cs.charAt(i)) &&
                    !(digits && Character.isDigit(cs.charAt(i)));
                    i--) {
            }
        }

        // Backs over characters that can be part of a word; the i > 0 bound means index 0 is never
        // tested here, and the forward loop below decides whether it belongs to the word.
        for (; i > 0 &&
                ((digits && Character.isDigit(cs.charAt(i))) ||
                isComposingChar(cs.charAt(i)));
                i--) {
        }
        // Moves forward to the first character that can start a word, dropping leading non-letter
        // word characters such as a leading apostrophe-like symbol configured as nonletter.
        for (; i < end &&
                !isComposingCharStart(cs.charAt(i)) &&
                !(digits && Character.isDigit(cs.charAt(i)));
                i++) {
        }

        if (i >= end) {
            return "";
        }

        return cs.subSequence(i, end).toString();
    }

    /**
     * Mirror of getWordBeforeCursor: reads up to 32 characters after the cursor and returns the
     * text from the cursor to the end of the word. For "bar baz" it runs forward to the space at
     * 3, steps back to "r" and returns "bar"; for " bar" without skip it steps back past index 0
     * and returns "".
     */
    private String getWordAfterCursor(boolean skip, boolean digits) {
        CharSequence cs = getTextAfterCursor(32);
        if (cs.length() == 0) {
            return "";
        }

        int end = cs.length();
        int i = 0;
        if (skip) {
            for (; i < end &&
                    !Character.isLetter(cs.charAt(i)) &&
                    !(digits && Character.isDigit(cs.charAt(i)));
                    i++) {
            }
        }

        for (; i < end &&
                ((digits && Character.isDigit(cs.charAt(i))) ||
                isComposingChar(cs.charAt(i)));
                i++) {
        }
        // Steps back from the first non-word character to the last character allowed to end a
        // word; i falls below 0 when none is found.
        for (; i < end && i >= 0 &&
                !isComposingEnd(cs.charAt(i)) &&
                !(digits && Character.isDigit(cs.charAt(i)));
                i--) {
        }

        if (i < 0) {
            return "";
        } else if (i >= end) {
            return cs.toString();
        }

        return cs.subSequence(0, i+1).toString();
    }

    /**
     * Deletes a word with one call to deleteSurroundingText. With bothSides and letters right
     * before the cursor, the whole word around the cursor goes; otherwise the previous word and
     * any separators after it. Composing is finished first so the editor text matches what is
     * measured.
     */
    private void deleteWord(boolean bothSides) {
        if (mIsCompatible) {
            finishComposing();
            resetTraces();
            mShowOnDelete = false;

            String wordBefore;
            String wordAfter = null;
            int lengthBefore = 0;
            int lengthAfter = 0;

            if (bothSides) {
                wordBefore = getWordBeforeCursor(false, true);
                lengthBefore = wordBefore.length();

                if (lengthBefore == 0) {
                    wordBefore = getWordBeforeCursor(true, true);
                    lengthBefore = wordBefore.length();
                } else {
                    wordAfter = getWordAfterCursor(false, true);
                    lengthAfter = wordAfter.length();
                }
            } else {
                wordBefore = getWordBeforeCursor(true, true);
                lengthBefore = wordBefore.length();
            }

            // Offsets of the span to delete, measured from the cursor mirror: with cursor 20,
            // "abc" before and "de" after, the span is 17 to 22.
            int start = mNewSelEnd - lengthBefore;
            int end = mNewSelEnd + lengthAfter;

            // If the newest evaluation lies inside the span and its text matches that part of the
            // span, deletion starts at the evaluation's start instead, so only the evaluated word
            // is removed.
            if (bothSides && mEvaluations.size() != 0) {
                String word = wordBefore + wordAfter;
                Evaluation e = mEvaluations.get(0);
                if (e.start > start && e.end <= end) {
                    word = word.substring(e.start - start,
                            e.end - start);
                }
                if (word.equals(e.text)) {
                    start = e.start;
                }
            }

            // The two counts are the characters before and after the cursor; evaluations are
            // shifted by the total removed and the cursor is expected at the span start.
            IC().deleteSurroundingText(mNewSelEnd - start, end - mNewSelEnd);
            fixEvaluationsOffset(start - end);
            addExpected(start);
        }
    }

    /**
     * Returns an empty buffer instead of null when there is no connection or the editor returns
     * nothing, so callers can use length() directly.
     */
    private CharSequence getTextBeforeCursor(int length) {
        CharSequence textBeforeCursor;
        if (IC() != null) {
            textBeforeCursor = IC().getTextBeforeCursor(length, 0);
            if (textBeforeCursor != null) {
                return textBeforeCursor;
            }
        }
        return new StringBuffer();
    }

    private CharSequence getTextAfterCursor(int length) {
        CharSequence textAfterCursor;
        if (IC() != null) {
            textAfterCursor = IC().getTextAfterCursor(length, 0);
            if (textAfterCursor != null) {
                return textAfterCursor;
            }
        }
        return new StringBuffer();
    }

    /**
     * Never for URI or email variations; otherwise it needs a text keyboard, an editor variation
     * allowed by isMonkableEditor, and the auto-space setting.
     */
    private boolean isAutoSpace() {
        int inputVariation = (mInputType & InputType.TYPE_MASK_VARIATION);
        if (inputVariation == InputType.TYPE_TEXT_VARIATION_URI ||
            inputVariation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
            return false;
        }

        return isAutoTextAllowed() && MainSettings.getAutoSpace(this);
    }

    /**
     * Same rules as isAutoSpace, but checking the auto-capitalisation setting.
     */
    private boolean isAutoCap() {
        int inputVariation = (mInputType & InputType.TYPE_MASK_VARIATION);
        if (inputVariation == InputType.TYPE_TEXT_VARIATION_URI ||
            inputVariation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
            return false;
        }

        return isAutoTextAllowed() && MainSettings.getAutoCap(this);
    }

    @Override
    public View onCreateInputView() {
        super.onCreateInputView();

        return createInputView();
    }

    /**
     * Reloads the theme and inflates a fresh keyboard view from it; if the theme cannot be loaded,
     * the existing view (possibly null) is returned, which onStartInput checks before installing
     * it.
     */
    private LatinKeyboardView createInputView() {
        String currentTheme = ThemeConfig.getCurrentTheme(this);
        this.setThemeConfig(currentTheme);

        if (mThemeConfig == null) {
            return mKeyboardView;
        }

        mKeyboardView = (LatinKeyboardView)
            getLayoutInflater().inflate(mThemeConfig.layout, null);
        mKeyboardView.setOnKeyboardActionListener(this);
        mKeyboardView.setOnTouchListener(this);
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setBackgroundResource(mThemeConfig.drawable);

        setKeyboard();

        return mKeyboardView;
    }

    /**
     * Inflates the candidates bar and resets its flags, recreates the tip view while tips remain,
     * and attaches click handlers to the no-words entry, the typed-word entry, the add-word entry
     * and each candidate slot.
     */
    @Override
    public View onCreateCandidatesView() {
        super.onCreateInputView();

        mCandidatesGone = false;
        mCandidatesShown = false;
        mCandidatesView = (RelativeLayout)
            getLayoutInflater().inflate(R.layout.candidates_view, null);

        if (getTipId() >= 0 && mKeyboardConfig != null) {
            if (mTipView != null) {
                Utils.unbindDrawables(mTipView);
                mTipView = null;
            }

            mTipView = createTip(mKeyboardConfig.font);
        }

        LinearLayout noWordsLayout =
            (LinearLayout)mCandidatesView.findViewById(R.id.no_words);
        noWordsLayout.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideCandidatesView();
                }
            }
        );

        LinearLayout newWordLayout =
            (LinearLayout)mCandidatesView.findViewById(R.id.new_word);
        newWordLayout.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickNewWord(v);
                }
            }
        );

        LinearLayout addWordLayout =
            (LinearLayout)mCandidatesView.findViewById(R.id.add_word);
        addWordLayout.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickSaveWord(v);
                }
            }
        );

        LinearLayout candidatesLayout =
            (LinearLayout)mCandidatesView.findViewById(R.id.candidates);
        int count = candidatesLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            LinearLayout candidateLayout =
                (LinearLayout)candidatesLayout.getChildAt(i);

            candidateLayout.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickCandidate(v);
                        }
                    }
            );
        }

        return mCandidatesView;
    }

    /**
     * With completions, the clicked text is matched against each label after the same shift() used
     * to draw it, and the first match is committed. Without completions the slots hold key
     * alternates from showKeyCodes, so the last typed character is replaced by the clicked one and
     * recorded as the explicit key of the last finished trace.
     */
    public void onClickCandidate(View v) {
        LinearLayout layout = (LinearLayout)v;
        TextView textView = (TextView)layout.getChildAt(0);
        CharSequence text = textView.getText();

        if (mEvaluation != null && mEvaluation.completions != null) {
            for (int i = 0; i < mEvaluation.completions.length; i++) {
                CompletionInfo completion = mEvaluation.completions[i];

                CharSequence label = getCompletionLabel(completion);

                if (text.toString().equals(shift(label.toString()))) {
                    commitCandidate(mEvaluation, i);
                    resetCandidates();
                    triggerRevertModifiers();
                    break;
                }
            }
        } else {
            char c = text.charAt(0);
            deleteKey();
            onKey(c, null);
            setTraceKey(c);
        }
    }

    /**
     * Writes the typed word back in place of the correction. When the typed word ended in a
     * non-letter that the corrected text lacked, sendChar wrote that character after the word, so
     * only the letters are replaced and the composing region is widened to cover it. A new word
     * then offers the add-word entry; otherwise the word is finished.
     */
    public void onClickNewWord(View v) {
        Evaluation e = mEvaluation;

        if (e != null && e.typedWord != null && e.typedWord.length() != 0) {
            if (e.isTypedEndNonLetter() &&
                    !e.accountsForNonLetter(e.text)) {

                String word =
                    shift(e.typedWord.substring(
                                0, e.typedWord.length() - 1));

                setComposingTextAt(e.start, word, getNewCursorPosition());
                IC().setComposingRegion(
                        e.start, e.start + e.typedWord.length());
            } else {
                setComposingTextAt(
                        e.start, shift(e.typedWord), getNewCursorPosition());
            }

            triggerRevertModifiers();

            if (e.isNewWord()) {
                showAddWordMessage();
            } else {
                finishComposing();
                resetCandidates();
            }
        }
    }

    /**
     * Returns 1 when the cursor is at or before the composing word's end, else how far beyond it,
     * in the editor's newCursorPosition terms. With the word starting at 10, 4 composing
     * characters and the cursor at 16, the end is 14 and the result is 3, which keeps the cursor
     * at 16 after rewriting.
     */
    private int getNewCursorPosition() {
        int position = 1;

        if (mEvaluation != null) {
            int end = mEvaluation.start + mComposingText.length();
            if (end < mNewSelStart) {
                position = mNewSelStart + 1 - end;
            }
        }

        return position;
    }

    /**
     * Only acts for a word the engine did not find; it finishes composing and shows the upgrade
     * dialog.
     */
    public void onClickSaveWord(View v) {
        if (mEvaluation != null && mEvaluation.isNewWord()) {
            finishComposing();
            resetCandidates();

            createUpgradeDialog();
        }
    }

    /**
     * Walks back to the newest finished, still valid trace and sets its first key's explicit
     * character to the lowercase of c.
     */
    private void setTraceKey(char c) {
        for (int i = mTraces.size() - 1; i >= 0; i--) {
            Trace t = mTraces.get(i);
            if (t.ended() && !t.invalidated()) {
                Trace.TraceKey tk = t.getKeys().get(0);
                tk.explicit = Character.toLowerCase(c);
                break;
            }
        }
    }

    /**
     * Counts the characters before the cursor to place the cursor mirror, doubling the request
     * size: with 10 characters, asking for 32 returns 10 and the cursor is at 10. After 200 ms the
     * probe gives up with position 0 and leaves the mirror alone. Shift turns SINGLE at position 0
     * when auto-cap applies, and a start or forced restart reloads everything through startView.
     */
    @Override
    public void onStartInputView(
            EditorInfo attribute,
            boolean restarting) {

        super.onStartInputView(attribute, restarting);

        if (mVoiceRecognitionTrigger != null) {
            mVoiceRecognitionTrigger.onStartInputView();
        }

        if (mTipView != null && getTipId() >= 0 && isMonkable()) {
            setTipText(mTipView, getTipId());
            setDrawTip();
        }

        int pos = 0;
        long startTime = System.currentTimeMillis();
        for (int length = 32; length < MAX_GETTEXT_LENGTH; length *= 2) {
            pos = getTextBeforeCursor(length).length();
            if (pos < length) {
                syncSelection(pos, pos);
                break;
            }
            if (System.currentTimeMillis() - startTime > 200) {
                pos = 0;
                break;
            }
        }

        if (mShift != Toggle.ON && isAutoCap()) {
            mShift = (mNewSelStart == 0 ? Toggle.SINGLE : Toggle.OFF);
        }
        setShiftState(mShift);

        if (!isExpectedUpdate(pos)) {
            resetAutoFlags();
        }

        // A plain restart caused by the keyboard's own edit needs nothing; one from elsewhere
        // drops traces and checks after a short delay whether the cursor sits in a known word.
        if (!restarting || isForceStartView()) {
            mForceStartView = 0;
            startView();
        } else if (!isExpectedUpdate(pos)) {
            resetTraces();

            mHandler.sendFindEvaluation(++mStartCounter, FINDEVALUATION_INTERVAL);
        }
    }

    /**
     * Runs a posted cursor check unless a newer one was posted. mIsKingSoft editors only reset
     * unless mAllowEnd is set. The current evaluation's bounds are passed along so findEvaluation
     * does not redisplay the word already shown, and a failed match resets candidates or the whole
     * combo.
     */
    public void findEvaluation0(int counter) {
        if (counter != mStartCounter) return;

        if (mIsKingSoft && !mAllowEnd) {
            resetCombo();
        } else {
            int start = NULL;
            int end = NULL;

            if (mEvaluation != null) {
                start = mEvaluation.start;
                end = mEvaluation.end;
            }

            if (mAllowEnd) {
                if (mNewSelEnd <= 0 ||
                        !findEvaluation(mNewSelEnd, start, end, true)) {
                    resetCandidates();
                }
            } else {
                if (mNewSelEnd <= 0 ||
                        !findEvaluation(mNewSelEnd, start, end, false)) {
                    resetCombo();
                }
            }

            mAllowEnd = false;
        }
    }

    /**
     * Reloads the layout configuration when its name changed, and the keyboard configuration when
     * the layout changed or the current keyboard was disabled; otherwise it only reapplies the
     * keyboard and space label. It then drops composing state, candidates and traces, and clears
     * the settings cache so later reads see current values.
     */
    public void startView() {
        boolean layoutChanged = false;
        if (mLayoutConfig == null ||
                !mLayoutConfig.name.equals(LayoutConfig.getCurrentLayout(this))) {
            updateLayoutConfig();
            layoutChanged = true;
        }

        if (layoutChanged ||
                mKeyboardConfig == null ||
                !KeyboardConfig.isKeyboardEnabled(this, mKeyboardConfig.name)) {
            String currentKeyboard = KeyboardConfig.getCurrentKeyboard(this);
            setKeyboardConfig(currentKeyboard);
            setKeyboards();

            setKeyboard();
        } else {
            setKeyboard();
            updateSpaceLabel();
        }

        finishComposing();
        resetCandidates();
        resetTraces();

        MainSettings.clearCache();
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);

        mKeyboardView.closing();
    }

    @Override
    public void onFinishInput() {
        super.onFinishInput();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A range selection hides candidates and resets everything. A cursor move not caused by the
     * keyboard's own edits syncs the mirror, drops a one-shot shift, turns shift SINGLE at
     * position 0 when auto-cap applies, and schedules a find-evaluation after
     * FINDEVALUATION_INTERVAL. Expected moves and unchanged ends are ignored.
     */
    @Override
    public void onUpdateSelection(
            int oldSelStart, int oldSelEnd,
            int newSelStart, int newSelEnd,
            int candidatesStart, int candidatesEnd) {

        super.onUpdateSelection(
                oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                candidatesStart, candidatesEnd);

        final int newStart =
            (mIsKingSoft ? newSelEnd : newSelStart);

        if (mKeyboardView != null) {
            if (newStart != newSelEnd) {
                syncSelection(newStart, newSelEnd);
                mExpectUpdate.clear();
                hideCandidatesView();
                resetCombo();
            } else if (newSelEnd != oldSelEnd &&
                    !isExpectedUpdate(newStart)) {

                syncSelection(newStart, newSelEnd);

                triggerRevertModifiers();

                if (mShift != Toggle.ON &&
                        newStart == 0 &&
                        isAutoCap()) {
                    mShift = Toggle.SINGLE;
                    setShiftState(mShift);
                }

                mHandler.sendFindEvaluation(++mStartCounter, FINDEVALUATION_INTERVAL);
            }
        }
    }

    /**
     * Discards expected positions from the front until one equals position; the match is left in
     * the list. With [5, 6, 7] and position 6, 5 is removed and true returned; with position 9 the
     * list empties and false is returned.
     */
    private boolean isExpectedUpdate(int position) {
        boolean matched = false;
        while (mExpectUpdate.size() > 0) {
            if (position == mExpectUpdate.get(0)) {
                matched = true;
                break;
            } else {
                mExpectUpdate.remove(0);
            }
        }

        return matched;
    }

    /**
     * Negative values from editors are clamped to 0 so offset arithmetic never starts below the
     * text.
     */
    private void syncSelection(int newSelStart, int newSelEnd) {
        mNewSelStart = Math.max(0, newSelStart);
        mNewSelEnd = Math.max(0, newSelEnd);
    }

    private void resetCombo() {
        resetAutoFlags();
        finishComposing();
        resetCandidates();
        resetTraces();
    }

    /**
     * Reads the text from start to end around the cursor at pos as before plus after, reading the
     * before part twice and accepting only when both reads agree. After 10 disagreeing attempts it
     * returns "", which findEvaluation treats as no match.
     */
    private String getText(int start, int pos, int end) {
        for (int i = 0; i < 10; i++) {
            CharSequence before = getTextBeforeCursor(pos - start);
            CharSequence after = getTextAfterCursor(end - pos);
            CharSequence beforeAgain = getTextBeforeCursor(pos - start);
            if (before != null && after != null &&
                    before.equals(beforeAgain)) {
                return before.toString() + after.toString();
            }
        }

        return "";
    }

    /**
     * Finds the newest evaluation whose span contains the cursor, strictly inside it or also at
     * its end when allowEnd. With start 10 and end 15, cursor 15 matches only when allowEnd, since
     * 15 - 1 < 15. The editor text must still equal the evaluation's text. A match already shown
     * with the same bounds returns true without redisplaying it.
     */
    private boolean findEvaluation(
            int newSelEnd, int candidatesStart, int candidatesEnd,
            boolean allowEnd) {

        int offset = (allowEnd ? 1 : 0);

        for (Evaluation e : mEvaluations) {
            if (newSelEnd > e.start &&
                    newSelEnd - offset < e.end) {

                String text = getText(e.start, newSelEnd, e.end);

                if (text.equals(e.text)) {
                    if (e.start != candidatesStart ||
                            e.end != candidatesEnd) {

                        resetCombo();
                        addExpected(newSelEnd);
                        showEvaluation(e);
                    }
                    return true;
                }
            }
        }

        return false;
    }

    private void showFirstEvaluation() {
        if (mEvaluations.size() > 0) {
            showEvaluation(mEvaluations.get(0));
        }
    }

    /**
     * Marks the evaluation's span as composing again and shows its candidates, forcing them
     * visible. mComposingDone makes the next tap finish the word rather than append to it.
     */
    private void showEvaluation(Evaluation e) {
        IC().setComposingRegion(e.start, e.end);
        mComposingText.setLength(0);
        mComposingText.append(e.text);
        mComposingDone = true;
        mEvaluation = e;
        showCandidates(e, true);
    }

    /**
     * May return null when no editor is connected; most callers here do not check.
     */
    private InputConnection IC() {
        return getCurrentInputConnection();
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        // Fullscreen is used only when the platform asks for it and the resource flag allows it.
        return (super.onEvaluateFullscreenMode() &&
            getResources().getBoolean(R.bool.fullscreen));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        return super.onKeyMultiple(keyCode, count, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Runs for every key press: gives feedback and counts presses. Cursor keys start auto-repeat
     * after 400 ms. Delete, and on text keyboards space, dot and enter, schedule a repeat tick
     * only when onTouch recorded the touch-down on the same key, so a finger that slid onto the
     * key does not trigger long-press actions.
     */
    @Override
    public void onPress(int primaryCode) {
        beep();

        mPressCounter++;
        if (primaryCode == Keyboard.KEYCODE_SHIFT) {
            mShiftCounter = 0;
        } else {
            mShiftCounter++;
        }

        if (primaryCode == -111 ||
                primaryCode == -112) {

            mPrimaryCodeCounter++;
            mLastPrimaryCode = primaryCode;
            mPrimaryCodeTime = 0;
            mRepeatCounter = 0;
            mHandler.sendRepeatKey(
                    primaryCode, mPrimaryCodeCounter, 400);
            resetAutoFlags();
        } else if (primaryCode == mLastPrimaryCode) {
            if (primaryCode == Keyboard.KEYCODE_DELETE) {
                mRepeatCounter = 0;
                mHandler.sendRepeatKey(
                        primaryCode, mPrimaryCodeCounter, 400);
            } else if (isTextKeyboard() &&
                    (primaryCode == ' ' ||
                     primaryCode == '.' ||
                     primaryCode == '\n')) {
                mRepeatCounter = 0;
                mHandler.sendRepeatKey(
                        primaryCode, mPrimaryCodeCounter, 400);
            }
        }
    }

    /**
     * A repeat tick is ignored when another press happened since it was posted. Cursor keys repeat
     * every 50 ms. Other keys act only while the finger holds still on a non-sweep trace: on
     * non-text keyboards delete repeats every 50 ms, and on text keyboards enter, delete, space
     * and dot get long-press actions.
     */
    public void onRepeatKey(int primaryCode, int counter) {
        if (getCurrentInputConnection() != null) {
            if (primaryCode != mLastPrimaryCode ||
                    counter != mPrimaryCodeCounter) {
                return;
            }

            if (primaryCode == -111 ||
                    primaryCode == -112) {

                onKey(primaryCode, null);
                mHandler.sendRepeatKey(
                        primaryCode, mPrimaryCodeCounter, 50);
            } else {
                Trace t = getPrimaryTrace();
                if (t != null && !t.isSweep()) {
                    if (!isTextKeyboard()) {
                        if (primaryCode == Keyboard.KEYCODE_DELETE) {
                            mShowOnDelete = false;
                            onKey(primaryCode, null);
                            mHandler.sendRepeatKey(
                                    primaryCode,
                                    mPrimaryCodeCounter,
                                    50);
                        }
                    } else {
                        mRepeatCounter++;

                        switch (primaryCode) {
                            case '\n':
                                // Long-press on enter opens the emoticon keyboard and sends the
                                // view a synthetic touch-down at the enter key's centre, so the
                                // held finger now presses whatever emoticon key sits there.
                                // mIgnoreNextCode drops the release key unless it is an emoticon.
                                mEmoticons = true;
                                setKeyboard();

                                Keyboard.Key k = getEnterKey();
                                MotionEvent vme =
                                    MotionEvent.obtain(
                                            mPrimaryCodeTime,
                                            mPrimaryCodeTime,
                                            MotionEvent.ACTION_DOWN,
                                            k.x + k.width / 2,
                                            k.y + k.height / 2,
                                            0);
                                mKeyboardView.onTouchEvent(vme);
                                vme.recycle();
                                resetLastPrimaryCode();

                                mIgnoreNextCode = mPressCounter + 1;
                                break;
                            case Keyboard.KEYCODE_DELETE:
                                // The first delete tick, at 400 ms, removes the whole previous
                                // word and waits 600 ms; later ticks delete one character every 50
                                // ms.
                                if (mRepeatCounter == 1) {
                                    resetCandidates();
                                    invalidateLastTrace();
                                    resetAutoFlags();
                                    triggerRevertModifiers();
                                    deleteWord(false);

                                    mIgnoreNextCode = mPressCounter + 1;
                                    mHandler.sendRepeatKey(
                                            primaryCode,
                                            mPrimaryCodeCounter,
                                            600);
                                } else {
                                    onKey(primaryCode, null);
                                    mHandler.sendRepeatKey(
                                            primaryCode,
                                            mPrimaryCodeCounter,
                                            50);
                                }
                                break;
                            case ' ':
                                // The first space tick switches to the next enabled keyboard;
                                // later ticks do nothing.
                                if (mRepeatCounter == 1) {
                                    String name = cycleKeyboard(true);
                                    setKeyboardConfig(name);
                                    setKeyboards();
                                    setKeyboard();
                                    finishComposing();
                                    resetCandidates();
                                    resetTraces();
                                }
                                break;
                            case '.':
                                // Long-press on dot shows the theme's dot-sweep hint until
                                // resetLastPrimaryCode clears it.
                                if (mThemeConfig != null) {
                                    mKeyboardView.setDrawDotSweep(mThemeConfig.dotsweep);
                                }

                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Plays the key click and a 16 ms vibration, each only if its setting is on and the system
     * service was obtained.
     */
    private void beep() {
        if (mAudioManager != null && MainSettings.getBeep(this)) {
            mAudioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
        }
        if (mVibrator != null && MainSettings.getVibrate(this)) {
            mVibrator.vibrate(16);
        }
    }

    /**
     * Applies one modifier press. Alt flips the emoticon or symbol alt flag, and mode change
     * toggles between letters and symbols or returns from emoticons to letters. When setKeyboard
     * reports that no other keyboard resulted, as on number or phone fields, the flags are flipped
     * back so they keep matching the shown keyboard.
     */
    private void onModifierPress(int primaryCode) {
        switch (primaryCode) {
            case Keyboard.KEYCODE_SHIFT:
                mShift = toggleState(mShift);
                setShiftState(mShift);

                break;
            case Keyboard.KEYCODE_ALT:
                if (mEmoticons) {
                    mEmoAlt = !mEmoAlt;
                } else {
                    mAlt = !mAlt;
                }

                if (!setKeyboard()) {
                    if (mEmoticons) {
                        mEmoAlt = !mEmoAlt;
                    } else {
                        mAlt = !mAlt;
                    }
                }

                break;
            case Keyboard.KEYCODE_MODE_CHANGE:
                boolean wasEmoticons = mEmoticons;
                mQwerty = (wasEmoticons ? true : !mQwerty);
                mEmoticons = false;

                if (!setKeyboard()) {
                    // Restores mEmoticons and inverts mQwerty again.
                    mQwerty = (wasEmoticons || mQwerty) ? false : true;
                    mEmoticons = wasEmoticons;
                }

                break;
        }
    }

    /**
     * Builds the upgrade prompt. The button handler holds the service only weakly, and it hides
     * the keyboard before starting the upgrade.
     */
    private void createUpgradeDialog() {
        final WeakReference<Context> ctx = new WeakReference<Context>(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.upgrade_message);
        builder.setPositiveButton(
                R.string.upgrade_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Context context = Utils.getContext(ctx);
                        if (context != null) {
                            handleClose();
                            Utils.upgrade(context, true);
                        }
                    }
                }
        );

        showDialog(builder);
    }

    /**
     * Builds the info dialog with tutorial, share and settings items; the item constants match the
     * array order, and the share label rotates each time the dialog is built.
     */
    private void createInfoDialog() {
        final int tutorialItem = 0;
        final int shareItem = 1;
        final int settingsItem = 2;

        CharSequence [] items = {
                getResources().getText(R.string.info_tutorial),
                getResources().getText(
                    mShareVariants[mShareIndex]),
                getResources().getText(R.string.info_settings)
        };

        mShareIndex = (mShareIndex + 1) % mShareVariants.length;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getText(R.string.info_title));
        builder.setItems(
                items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                        case tutorialItem:
                            handleClose();
                            Intent tutorial = new Intent(LatinIME.this, Tutorial.class);
                            tutorial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(tutorial);
                            break;
                        case shareItem:
                            pasteLink();
                            break;
                        case settingsItem:
                            handleClose();
                            Intent settings =
                                new Intent(LatinIME.this, MainSettings.class);
                            settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(settings);
                            break;
                        }
                    }
                }
        );

        showDialog(builder);
    }

    /**
     * An input method service has no activity window, so the dialog is attached to the keyboard
     * view's window token as an attached dialog; the view must be attached to a window when this
     * runs.
     */
    private void showDialog(AlertDialog.Builder builder) {
        final AlertDialog alert = builder.create();
        Window window = alert.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.token = mKeyboardView.getWindowToken();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        window.setAttributes(params);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alert.show();
    }

    /**
     * Writes the share link as plain text after finishing the current word. A trailing space is
     * always added and a leading one only when the previous character is not a space: after "hi"
     * the text becomes a space, the link and a space.
     */
    private void pasteLink() {
        finishComposing();
        resetCandidates();
        resetTraces();

        String url = getResources().getString(R.string.browser_app_url_free);
        url = url + " ";

        CharSequence previous = getTextBeforeCursor(1);
        if (previous.length() != 0 && previous.charAt(0) != ' ') {
            url = " " + url;
        }

        commitTextAt(mNewSelEnd, url, url.length());
    }

    /**
     * Deletes one character. Without composing text a DEL key event is sent and one character is
     * assumed removed; with composing text the last composing character is dropped and the region
     * rewritten. Both paths shift evaluations by -1 and expect the cursor one earlier.
     */
    private void deleteKey() {
        if (getCurrentInputConnection() != null) {
            resetAutoFlags();

            mComposingDone = false;

            if (!isComposing()) {
                sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);

                fixEvaluationsOffset(-1);
                addExpected(mNewSelStart - 1);
            } else {
                if (mComposingText.length() > 0) {
                    mComposingText.setLength(mComposingText.length() - 1);
                    IC().setComposingText(
                            mComposingText, 1);

                    fixEvaluationsOffset(-1);
                    addExpected(mNewSelStart - 1);
                }
            }
        }
    }

    /**
     * Opens the info dialog only if no other key was pressed during the 300 ms delay.
     */
    private void showInfoDialog(int counter) {
        if (mPressCounter == counter) {
            invalidateLastTrace();
            createInfoDialog();
        }
    }

    /**
     * Handles a key the view reports. A first alternate code other than -1 replaces primaryCode.
     * The gap and repeat test are measured before the ignore check, so a dropped key still updates
     * them. Nothing is typed while a sweep is pending, since evaluateTraces will write that word.
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        mPressCounter++;

        if (keyCodes != null && keyCodes[0] != -1) {
            primaryCode = keyCodes[0];
        }

        boolean repeat = (mOnKeyPrev == primaryCode);
        long now = System.currentTimeMillis();
        long delta = now - mOnKeyTime;
        mOnKeyTime = now;
        mOnKeyPrev = primaryCode;

        if (mPressCounter == mIgnoreNextCode && !isEmoticon(primaryCode)) {
            mIgnoreNextCode = NULL;
            return;
        }

        mIgnoreNextCode = NULL;

        if (!isSweep()) {
            boolean showKeyCodes =
                (Character.isLetter(primaryCode) &&
                    keyCodes != null &&
                    keyCodes.length > 1 &&
                    keyCodes[1] != -1);

            // The pointer map is empty only when no finger is down, so a plain tap clears the
            // candidates, except for delete, shift and letter keys whose alternates are about to
            // be shown.
            if (mPointerIds.size() == 0 &&
                primaryCode != Keyboard.KEYCODE_DELETE &&
                primaryCode != Keyboard.KEYCODE_SHIFT &&
                !showKeyCodes) {

                resetCandidates();
            }

            switch (primaryCode) {
                case -200:
                    // voice input
                    if (mVoiceRecognitionTrigger != null) {
                        mVoiceRecognitionTrigger.startVoiceRecognition(
                                mKeyboardConfig.code);
                    }
                    break;
                case -120:
                    // info key
                    if (!handleUnintentionalClick(primaryCode, false, delta, MIN_INFO_INTERVAL)) {
                        mHandler.sendShowInfoDialog(mPressCounter, 300);
                    }
                    break;
                case Keyboard.KEYCODE_DELETE:
                    if (handleUnintentionalClick(primaryCode, repeat, delta, MIN_DELETE_INTERVAL)) {
                        return;
                    }

                    invalidateLastTrace();

                    // At position 0 a raw DEL key event is sent and left to the editor. A
                    // corrected word is reverted to the typed word first, held-back candidates are
                    // shown next, and only otherwise is a character really deleted.
                    if (mNewSelEnd <= 0) {
                        sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
                    } else if (mRevertOnDelete) {
                        showFirstEvaluation();
                        if (mEvaluation != null &&
                                mEvaluation.typedWord != null) {
                            setComposingTextAt(mEvaluation.start,
                                    mEvaluation.typedWord,
                                    getNewCursorPosition());
                            mEvaluation.text = mEvaluation.typedWord;
                            mEvaluation.end =
                                mEvaluation.start +
                                    mEvaluation.typedWord.length();
                        }
                    } else if (mShowOnDelete && getHideCandidates()) {
                        showFirstEvaluation();
                    } else {
                        resetAutoFlags();
                        triggerRevertModifiers();

                        mResetCandidates = true;

                        // When the deleted character is a letter, its trace is invalidated so the
                        // engine no longer uses it; if no earlier valid trace remains, all traces
                        // are dropped.
                        if (mComposingText.length() == 0) {
                            resetTraces();
                        } else {
                            char c = mComposingText.charAt(mComposingText.length() - 1);
                            if (Character.isLetter(c) &&
                                    !invalidateLastValidTrace()) {
                                resetTraces();
                            }
                        }

                        deleteKey();
                    }
                    break;
                case -112:
                    // cursor right
                    if (getTextAfterCursor(1).length() > 0) {
                        // The cursor is expected one further only when there is text after it to
                        // move over.
                        addExpected(mNewSelStart + 1);
                        sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_RIGHT);
                    }
                    break;
                case -111:
                    // cursor left
                    if (mNewSelStart > 0) {
                        addExpected(mNewSelStart - 1);
                        sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
                    }
                    break;
                case Keyboard.KEYCODE_SHIFT:
                case Keyboard.KEYCODE_MODE_CHANGE:
                case Keyboard.KEYCODE_ALT:
                    break;
                default:
                    // A finished word is committed before the new key, so the key lands after the
                    // word instead of replacing it.
                    if (isComposingDone()) {
                        finishComposing();
                        resetCandidates();
                    }

                    // Space while shift is held, with at most one press since shift, enters
                    // compound mode instead of typing; mRevertModifiers undoes the shift when the
                    // finger lifts.
                    if (primaryCode == ' ' &&
                            mModifierCodes.size() > 0 &&
                            mModifierCodes.get(0) == Keyboard.KEYCODE_SHIFT &&
                            mShiftCounter <= 1) {

                        finishComposing();
                        resetCandidates();
                        resetTraces();
                        resetAutoFlags();
                        setCompoundMode(true);

                        mRevertModifiers = true;
                        break;
                    }

                    // Enter after a sweep is left alone, and an editor action such as search or
                    // send replaces the newline when handleEnter performs one.
                    if (primaryCode == '\n') {
                        if (isLastTraceSweep()) {
                            break;
                        } else if (handleEnter()) {
                            break;
                        }
                    }

                    mRevertModifiers = true;

                    // Shift capitalises only letters; mShift itself is changed later by the
                    // auto-cap rules or triggerRevertModifiers.
                    boolean capital = mShift != Toggle.OFF &&
                        Character.isLetter(primaryCode);

                    if (showKeyCodes) {
                        mKeyCodes = keyCodes;
                        mKeyCodesCapital = capital;
                        mHandler.sendShowKeyCodes(mPressCounter, 200);
                    }

                    if (capital) {
                        primaryCode = Character.toUpperCase(primaryCode);
                    }

                    if (isEmoticon(primaryCode)) {
                        sendLabel(primaryCode);
                    } else {
                        sendChar((char)primaryCode);
                    }

                    if (!isComposingChar((char)primaryCode)) {
                        resetTraces();
                    }

                    // Two spaces in a row post replaceDoubleSpace, then the flag flips so a third
                    // space does not post again.
                    if (primaryCode == ' ') {
                        if (mAutoDotSpace) {
                            mHandler.sendReplaceDoubleSpace();
                        }

                        mAutoDotSpace = !mAutoDotSpace;
                    }

                    // Spacer punctuation owes a following space, and terminators turn on
                    // capitalisation. A "." with both enabled owes a space and sets shift SINGLE
                    // now; a "," owes a space and drops a one-shot shift; a "." without auto space
                    // waits for the next whitespace to set shift SINGLE.
                    boolean autoSpace = isSpacer((char)primaryCode) && isAutoSpace();
                    boolean autoCap =
                        (isSentenceTerminator((char)primaryCode) &&
                                isAutoCap() &&
                                mShift != Toggle.ON);

                    if (autoCap && autoSpace) {
                        mInjectSpace = true;
                        mEndSentence = true;
                        mShift = Toggle.SINGLE;
                        setShiftState(mShift);
                    } else if (autoCap) {
                        mEndSentence = true;
                        triggerRevertModifiers();
                    } else if (autoSpace) {
                        mInjectSpace = true;
                        triggerRevertModifiers();
                    } else if (mEndSentence && isWhiteSpace(primaryCode)) {
                        mEndSentence = false;
                        mShift = Toggle.SINGLE;
                        setShiftState(mShift);
                    } else {
                        mEndSentence = false;
                        triggerRevertModifiers();
                    }

                    break;
            }
        }
    }

    /**
     * Types an emoticon key's label as plain text, preceded by a space unless the cursor is at the
     * start or after a newline, and owes a space after it.
     */
    private void sendLabel(int code) {
        Keyboard.Key k = getKey(code);
        if (k == null || k.label == null) {
            return;
        }

        CharSequence cs = getTextBeforeCursor(1);
        if (cs.length() > 0 && cs.charAt(0) != '\n') {
            sendChar(' ');
        }

        finishComposing();
        for (int i = 0; i < k.label.length(); i++) {
            char c = k.label.charAt(i);
            sendNonComposing(c);
        }

        mInjectSpace = true;
    }

    /**
     * Turns a letter or digit followed by two spaces into that character, a full stop and one
     * space: "a  " becomes "a. ". The two expectations net out to the same cursor position, and
     * shift turns SINGLE when auto-cap applies.
     */
    private void replaceDoubleSpace() {
        CharSequence dotspace = getTextBeforeCursor(3);
        if (dotspace.length() == 3 &&
                dotspace.charAt(2) == ' ' &&
                dotspace.charAt(1) == ' ' &&
                Character.isLetterOrDigit(dotspace.charAt(0))) {

            IC().deleteSurroundingText(2, 0);
            addExpected(mNewSelStart - 2);
            IC().commitText(". ", 1);
            addExpected(mNewSelStart + 2);

            if (isAutoCap() && mShift != Toggle.ON) {
                mShift = Toggle.SINGLE;
                setShiftState(mShift);
            }
        }
    }

    /**
     * Accepts the key only when the touch went down on it, at most one finger is down, and it
     * repeats the previous key or comes at least timeout ms after the previous key. Otherwise, if
     * a still valid trace started on this key, that trace's first recorded key is typed instead.
     * Either way true is returned and the caller drops the original key.
     */
    private boolean handleUnintentionalClick(int primaryCode, boolean repeat, long delta, long timeout) {
        if (mLastPrimaryCode == primaryCode &&
                mPointerIds.size() <= 1 &&
                (repeat || delta >= timeout)) {

            return false;
        }

        for (int i = mTraces.size() - 1; i >= 0; i--) {
            Trace t = mTraces.get(i);
            if (!t.invalidated()) {
                Point start = t.getPath().get(0);
                if (getPrimaryCode(start.x, start.y, false) == primaryCode) {
                    char c = t.getKeys().get(0).key;
                    onKey(c, null);
                    mOnKeyPrev = primaryCode;
                    return true;
                }
            }
        }

        return true;
    }

    /**
     * Space separators and newline both count.
     */
    private boolean isWhiteSpace(int code) {
        return Character.isSpaceChar(code) || code == '\n';
    }

    private boolean isSentenceTerminator(char c) {
        switch (c) {
            case '.':
            case '?':
            case '!':
                return true;
        }

        return false;
    }

    /**
     * Includes the sentence terminators, so "." owes a space and also ends a sentence.
     */
    private boolean isSpacer(char c) {
        switch (c) {
            case ',':
            case ';':
            case '.':
            case '?':
            case '!':
                return true;
        }

        return false;
    }

    /**
     * A one-shot shift with no modifier held drops to OFF now, redrawn only on the letter
     * keyboard; when a modifier finger is down, clearModifiers undoes it on release instead.
     */
    private void triggerRevertModifiers() {
        if (mShift == Toggle.SINGLE &&
                mModifierCodes.size() == 0) {

            mShift = Toggle.OFF;
            if (mQwerty) setShiftState(mShift);
        } else {
            mRevertModifiers = true;
        }
    }

    private Toggle toggleState(Toggle state) {
        return state == Toggle.OFF ? Toggle.SINGLE :
            (state == Toggle.SINGLE ? Toggle.ON : Toggle.OFF);
    }

    /**
     * Redraws all keys only when the mode actually changes and the space key exists.
     */
    private void setCompoundMode(boolean state) {
        if (mForceLower != state) {
            mForceLower = state;
            if (mKeyboardView != null) {
                Keyboard.Key key = getSpaceKey();
                if (key != null) {
                    key.on = state;
                    mKeyboardView.invalidateAllKeys();
                }
            }
        }
    }

    /**
     * Shift is drawn active for SINGLE and ON, but the key light shows only ON; keyboards without
     * a shift key are left alone.
     */
    private void setShiftState(Toggle state) {
        Keyboard.Key key = getShiftKey();
        if (key != null) {
            mKeyboardView.setShifted(state != Toggle.OFF);
            key.on = (state == Toggle.ON);
        }
    }

    private void setAltState(boolean state) {
        Keyboard.Key key = getAltKey();
        if (key != null) {
            key.on = state;
        }
    }

    private Keyboard.Key getShiftKey() {
        Keyboard keyboard = mKeyboardView.getKeyboard();
        int index = keyboard.getShiftKeyIndex();
        return (index < 0 ? null : keyboard.getKeys().get(index));
    }

    private Keyboard.Key getAltKey() {
        Keyboard keyboard = mKeyboardView.getKeyboard();
        List<Keyboard.Key> modifiers = keyboard.getModifierKeys();
        for (Keyboard.Key k : modifiers) {
            if (k.codes[0] == Keyboard.KEYCODE_ALT) {
                return k;
            }
        }

        return null;
    }

    /**
     * Finds the mode-change key of the given keyboard so its label can be set to the
     * configuration's text.
     */
    private Keyboard.Key getABCKey(Keyboard keyboard) {
        for (Keyboard.Key k : keyboard.getKeys()) {
            if (k.codes.length > 0 && k.codes[0] == Keyboard.KEYCODE_MODE_CHANGE) {
                return k;
            }
        }

        return null;
    }

    private Keyboard.Key getEnterKey() {
        Keyboard keyboard = mKeyboardView.getKeyboard();
        for (Keyboard.Key k : keyboard.getKeys()) {
            if (k.codes.length > 0 && k.codes[0] == '\n') {
                return k;
            }
        }

        return null;
    }

    private Keyboard.Key getSpaceKey() {
        Keyboard keyboard = mKeyboardView.getKeyboard();
        for (Keyboard.Key k : keyboard.getKeys()) {
            if (k.codes.length > 0 && k.codes[0] == ' ') {
                return k;
            }
        }

        return null;
    }

    private Keyboard.Key getKey(int code) {
        Keyboard keyboard = mKeyboardView.getKeyboard();
        for (Keyboard.Key k : keyboard.getKeys()) {
            if (k.codes.length > 0 && k.codes[0] == code) {
                return k;
            }
        }

        return null;
    }

    /**
     * Runs the editor's action instead of a newline on single-line fields, when the editor did not
     * forbid an enter action or bit 0x80 of the input type is set. Only go, search, next, send and
     * done are performed; any other action returns false and the newline is typed.
     */
    private boolean handleEnter() {
        boolean handled = false;

        if (getCurrentInputConnection() != null &&
                (((mInputType & 0x80) != 0 ||
                 (mImeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) <= 0)) &&
                ((mInputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) <= 0)) {

            int options = (mImeOptions & EditorInfo.IME_MASK_ACTION);
            switch (options) {
                case EditorInfo.IME_ACTION_GO:
                    IC().performEditorAction(EditorInfo.IME_ACTION_GO);
                    handled = true;
                    break;
                case EditorInfo.IME_ACTION_SEARCH:
                    IC().performEditorAction(EditorInfo.IME_ACTION_SEARCH);
                    handled = true;
                    break;
                case EditorInfo.IME_ACTION_NEXT:
                    IC().performEditorAction(EditorInfo.IME_ACTION_NEXT);
                    handled = true;
                    break;
                case EditorInfo.IME_ACTION_SEND:
                    IC().performEditorAction(EditorInfo.IME_ACTION_SEND);
                    handled = true;
                    break;
                case EditorInfo.IME_ACTION_DONE:
                    IC().performEditorAction(EditorInfo.IME_ACTION_DONE);
                    handled = true;
                    break;
                default:
                    break;
            }
        }

        return handled;
    }

    /**
     * Cursor keys check at once whether the cursor landed inside a known word. After a real
     * delete, a check with mAllowEnd lets the word now ending at the cursor show its candidates.
     * Releasing an emoticon key returns to the keyboard shown before.
     */
    @Override
    public void onRelease(int primaryCode) {
        switch (primaryCode) {
            case -112:
            case -111:

                mHandler.sendFindEvaluation(++mStartCounter, 0);
                break;
            case Keyboard.KEYCODE_ALT:
                getAltKey().on = getAltState();
                break;
            case Keyboard.KEYCODE_DELETE:
                if (mResetCandidates &&
                        !mShowOnDelete &&
                        !mRevertOnDelete) {

                    mAllowEnd = true;
                    mHandler.sendFindEvaluation(++mStartCounter, 0);
                }

                mShowOnDelete = false;
                mRevertOnDelete = false;
                mResetCandidates = false;
                break;
            case Keyboard.KEYCODE_SHIFT:
                getShiftKey().on = (mShift == Toggle.ON);
                break;
            default:
                if (isEmoticon(primaryCode)) {
                    mEmoticons = false;
                    setKeyboard();
                }
        }
    }

    /**
     * Emoticon keys use codes from -399 to -300.
     */
    public boolean isEmoticon(int code) {
        return (code <= -300 &&
                code > -400);
    }

    /**
     * Text keys and the swipe callbacks below are not used; sweeps over function keys are
     * classified in handleSweepFunction instead.
     */
    @Override
    public void onText(CharSequence text) {
        ;
    }

    @Override
    public void swipeLeft() {
        ;
    }

    @Override
    public void swipeRight() {
        ;
    }

    @Override
    public void swipeDown() {
        ;
    }

    @Override
    public void swipeUp() {
        ;
    }

    /**
     * Tracks modifier keys across a gesture. A finger going down on a modifier presses it at once;
     * any second finger marks the press to be undone on release. A finger sliding from a plain key
     * or mode change onto another modifier presses that one too, and for alt the view's touch is
     * cancelled and restarted so the key under the finger comes from the new keyboard.
     */
    private void handleModifiers(MotionEvent me) {
        int index = me.getActionIndex();
        int action = me.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mRevertModifiers = false;
                mEndInModifier = false;
                int code = Utils.getModifierCode(
                        getKeyboard(), me.getX(), me.getY());
                if (code != Utils.NO_CODE) {
                    mModifierPointerId = me.getPointerId(0);
                    mModifierCodes.add(0, code);

                    onModifierPress(code);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mRevertModifiers = true;
                break;
            case MotionEvent.ACTION_MOVE:
                index = Utils.getPointerIndex(me, mModifierPointerId);
                if (index >= 0) {
                    code = Utils.getModifierCode(
                            getKeyboard(), me.getX(index), me.getY(index));
                    if (code != Utils.NO_CODE &&
                            code != Keyboard.KEYCODE_MODE_CHANGE &&
                            (mModifierCodes.size() == 0 ||
                             (mModifierCodes.size() == 1 &&
                              mModifierCodes.get(0) == Keyboard.KEYCODE_MODE_CHANGE))) {

                        mModifierCodes.add(0, code);
                        onModifierPress(code);

                        if (code == Keyboard.KEYCODE_ALT) {
                            mKeyboardView.modifyOnTouchEvent(
                                    me, index, MotionEvent.ACTION_CANCEL, me.getEventTime());
                            mKeyboardView.modifyOnTouchEvent(
                                    me, index, MotionEvent.ACTION_DOWN, me.getEventTime());
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (me.getPointerId(index) == mModifierPointerId) {
                    code = Utils.getModifierCode(
                            getKeyboard(), me.getX(index), me.getY(index));
                    if (code != Utils.NO_CODE) {
                        mEndInModifier = true;
                    }

                    // Releasing on mode change after another modifier was also pressed undoes the
                    // presses.
                    if (action == MotionEvent.ACTION_UP &&
                            code == Keyboard.KEYCODE_MODE_CHANGE &&
                            mModifierCodes.size() > 1) {
                        mRevertModifiers = true;
                    }

                    // Posted so the view finishes handling this same event before modifiers are
                    // replayed or cleared.
                    mHandler.sendClearModifiers();
                }
                break;
        }
    }

    /**
     * When marked, each held modifier is pressed again to undo it. For shift, mShift is set first
     * so the toggle lands back: held from OFF it was SINGLE, becomes ON, then toggles to OFF; held
     * from ON it was OFF, becomes SINGLE, then toggles to ON. A lone shift tap may instead recase
     * the shown word.
     */
    public void clearModifiers() {
        if (mRevertModifiers) {
            for (int code : mModifierCodes) {
                if (code == Keyboard.KEYCODE_SHIFT) {
                    mShift = (mShift == Toggle.OFF ? Toggle.SINGLE : Toggle.ON);
                }

                onModifierPress(code);
            }
        } else if (mModifierCodes.size() == 1 &&
                mModifierCodes.get(0) == Keyboard.KEYCODE_SHIFT) {

            clearModifierShift();
        }

        mModifierCodes.clear();
        mModifierPointerId = -1;
    }

    /**
     * A shift tap while a finished word's candidates are shown recases the word. If no case was
     * chosen yet and the word has capitals, shift goes OFF, so "Paris" shows as "paris"; later
     * taps cycle SINGLE ("Paris") and ON ("PARIS"). mSelectionShift keeps the choice for shift().
     */
    private void clearModifierShift() {
        if (mLastPrimaryCode == Keyboard.KEYCODE_SHIFT &&
                isComposingDone() &&
                mEvaluation != null &&
                mEvaluation.text != null &&
                (isCandidatesShown() || mShowOnDelete)) {

            if (mSelectionShift == null && !mEvaluation.text.equals(mEvaluation.text.toLowerCase())) {
                mShift = Toggle.OFF;
                setShiftState(mShift);
            }
            mSelectionShift = mShift;

            showCandidates(mEvaluation, true);
        }
    }

    /**
     * Runs after the touch ends: clears the key code and its time stamp, removes the dot-sweep
     * hint, restores key drawing, and shows traces again when sweep typing applies.
     */
    public void resetLastPrimaryCode() {
        mLastPrimaryCode = NULL;
        mPrimaryCodeTime = 0;

        mKeyboardView.setDrawDotSweep(-1);
        mKeyboardView.updateKeys(true);

        if (isMonkable()) {
            mKeyboardView.showTraces(true);
        }
    }

    /**
     * With correct the touch point is adjusted by Utils.correctPoint before the key lookup;
     * returns NULL when no key or a key without codes is hit.
     */
    private int getPrimaryCode(int x, int y, boolean correct) {
        Keyboard keyboard = getKeyboard();
        Point p =
            (correct ? Utils.correctPoint(x, y, keyboard) : new Point(x, y));
        Keyboard.Key key = Utils.point2Key(keyboard, p);

        return (key != null && key.codes.length != 0 ? key.codes[0] : NULL);
    }

    /**
     * Keys with sweep and long-press actions, active only on text keyboards.
     */
    private boolean isSweepFunction(int primaryCode) {
        switch (primaryCode) {
            case Keyboard.KEYCODE_DELETE:
            case '\n':
            case ' ':
            case '.':
                return isTextKeyboard();
            default:
                return false;
        }
    }

    /**
     * Records touch traces before the KeyboardView handles the event and returns false so the view
     * still handles it. While a tip is showing, a touch-down only advances the tip and is
     * consumed. A touch-down on a sweep-function key stamps mPrimaryCodeTime, which keeps that
     * finger's trace out of word evaluation.
     */
    @Override
    public boolean onTouch(View v, MotionEvent me) {
        int actionIndex = me.getActionIndex();
        int action = me.getActionMasked();

        boolean consumed = false;

        if (action == MotionEvent.ACTION_DOWN &&
                mTipView != null && getTipId() >= 0 && isMonkable()) {
            nextTip();

            if (getTipId() >= 0) {
                setTipText(mTipView, getTipId());
            } else {
                mTipView = null;
            }

            beep();
            setDrawTip();

            return true;
        }

        handleModifiers(me);

        if (action == MotionEvent.ACTION_DOWN) {
            mPrimaryCodeCounter++;
            mLastPrimaryCode = getPrimaryCode((int)me.getX(), (int)me.getY(),
                    true);

            if (isSweepFunction(mLastPrimaryCode) &&
                    !mEmoticons) {
                mPrimaryCodeTime = me.getEventTime();
                mKeyboardView.showTraces(false);
                mKeyboardView.updateKeys(false);
            } else if (mLastPrimaryCode == -120) {
                mPrimaryCodeTime = me.getEventTime();
            }
        } else if (action != MotionEvent.ACTION_MOVE && mLastPrimaryCode != NULL) {
            mHandler.sendResetLastPrimaryCode();
        }

        // A new touch, other than a cursor key, commits a finished word. Shift is exempt so it can
        // recase the word, and delete keeps the candidates so it can revert or show them.
        if (action == MotionEvent.ACTION_DOWN &&
                isComposingDone() &&
                mLastPrimaryCode != -111 &&
                mLastPrimaryCode != -112) {

            resetTraces();
            if (mLastPrimaryCode != Keyboard.KEYCODE_SHIFT) {
                finishComposing();
                mEvaluation = null;
                if (mLastPrimaryCode != Keyboard.KEYCODE_DELETE &&
                        mCandidatesShown && getHideCandidates()) {
                    resetCandidates();
                }
            }
        }

        // Pointers are still mapped but all traces were cleared mid-gesture, so lifted pointers
        // are only unmapped and no points are added to traces that no longer exist.
        if (mPointerIds.size() > 0 && mTraces.size() == 0) {
            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_POINTER_UP ||
                    action == MotionEvent.ACTION_CANCEL) {
                int id = me.getPointerId(actionIndex);
                if (mPointerIds.containsKey(id)) {
                    mPointerIds.remove(id);
                }
            }
        } else {
            if (action == MotionEvent.ACTION_DOWN ||
                    action == MotionEvent.ACTION_POINTER_DOWN) {
                int tag = mTraces.size();
                mTraces.add(
                        new Trace(
                            tag,
                            me.getEventTime(),
                            mKeyboardAlpha,
                            mShift != Toggle.OFF,
                            true));
                mPointerIds.put(me.getPointerId(actionIndex), mTraces.size() - 1);
            }

            // Appends each tracked pointer's points to its trace, including batched history,
            // skipping pointers whose trace has ended.
            for (int pointer = 0; pointer < me.getPointerCount(); pointer++) {
                int id = me.getPointerId(pointer);
                if (!mPointerIds.containsKey(id)) continue;

                int index = mPointerIds.get(id);
                if (index >= mTraces.size()) continue;

                Trace trace = mTraces.get(index);
                if (trace.ended()) continue;

                // Without history, a jump larger than mMaxTouchMove off a non-function key is
                // taken as a second tap by the same pointer. The old trace ends 1 ms earlier, the
                // key under its last point is typed, and a new trace starts for the pointer.
                if (me.getHistorySize() == 0 && trace.getPath().size() > 0) {
                    Point prev = Utils.getLast(trace.getPath());
                    Point next = new Point(
                            (int)me.getX(pointer), (int)me.getY(pointer));
                    if (Utils.distance(prev, next) > mMaxTouchMove &&
                            !isSweepFunction(mLastPrimaryCode)) {
                        trace.endTrace(
                                me.getEventTime() - 1,
                                false,
                                mShift != Toggle.OFF);

                        Keyboard keyboard = getKeyboard();
                        Keyboard.Key key = Utils.point2Key(keyboard, prev);
                        if (key != null && key.codes != null && key.codes.length > 0) {
                            beep();
                            onKey(key.codes[0], key.codes);
                        }

                        int tag = mTraces.size();
                        mTraces.add(
                                new Trace(
                                    tag,
                                    me.getEventTime(),
                                    mKeyboardAlpha,
                                    mShift != Toggle.OFF,
                                    true));
                        mPointerIds.put(id, mTraces.size() - 1);
                        index = mPointerIds.get(id);
                    }

                    mTraces.get(index).acquire(
                            me.getX(pointer),
                            me.getY(pointer),
                            me.getEventTime(),
                            true);
                } else {
                    for (int i = 0; i < me.getHistorySize(); i++) {
                        mTraces.get(index).acquire(
                                me.getHistoricalX(pointer, i),
                                me.getHistoricalY(pointer, i),
                                me.getHistoricalEventTime(i),
                                true);
                    }
                    mTraces.get(index).acquire(
                            me.getX(pointer),
                            me.getY(pointer),
                            me.getEventTime(),
                            true);
                }
            }

            // On lift the last point is added and the trace ended. It is invalidated when sweep
            // typing does not apply, or when the modifier finger ended on a modifier key; a sweep
            // drops a one-shot shift. trim2last is passed for the modifier finger.
            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_POINTER_UP ||
                    action == MotionEvent.ACTION_CANCEL) {
                int id = me.getPointerId(actionIndex);
                if (mPointerIds.containsKey(id)) {
                    int pos = mPointerIds.get(id);
                    mPointerIds.remove(id);
                    if (pos < mTraces.size()) {
                        boolean trim2last = (id == mModifierPointerId);

                        Trace trace = mTraces.get(pos);
                        trace.acquire(
                                me.getX(actionIndex),
                                me.getY(actionIndex),
                                me.getEventTime(),
                                true);

                        if (!isMonkable() || (trim2last && mEndInModifier)) {
                            trace.invalidate();
                        } else if (trace.isSweep()) {
                            triggerRevertModifiers();
                        }

                        trace.endTrace(
                                me.getEventTime(),
                                trim2last,
                                mShift != Toggle.OFF);
                    }
                }
            }
        }

        // On the last finger's lift, a sweep over a function key is handled first; otherwise, if a
        // sweep is pending, evaluation is posted to run after the view's own onKey for this lift.
        if (action == MotionEvent.ACTION_UP) {
            Trace t = Utils.getLast(mTraces);
            if (t == null || !t.isSweepFunction() || !handleSweepFunction(t)) {
                if (isSweep()) {
                    mHandler.sendEvaluateTraces();
                }
            }
        }

        return consumed;
    }

    /**
     * Returns null when the pointer is not mapped or its index is past the end of mTraces.
     */
    private Trace getTraceById(int pointerId) {
        if (!mPointerIds.containsKey(pointerId)) {
            return null;
        }

        int index = mPointerIds.get(pointerId);
        return index >= mTraces.size() ? null : mTraces.get(index);
    }

    /**
     * Returns the enabled keyboard after or before the current one, wrapping: with [en, de, fr]
     * and fr current, next gives (2 + 1 + 3) % 3 = 0, en. If the current name is missing, indexOf
     * gives -1 and next yields the first entry.
     */
    private String cycleKeyboard(boolean next) {
        List<String> keyboards = KeyboardConfig.getEnabledKeyboards(this);
        int index = keyboards.indexOf(mKeyboardConfig.name);
        index = (index + (next ? 1 : -1) + keyboards.size()) % keyboards.size();

        return keyboards.get(index);
    }

    /**
     * Eight compass directions of a sweep, with NONE for too short or unclassified.
     */
    private enum SweepDirection {
        NONE, LEFT, LEFTUP, UP, RIGHTUP, RIGHT, RIGHTDOWN, DOWN, LEFTDOWN
    }

    /**
     * Returns NONE for moves shorter than unit divided by the square root of 2. An axis counts
     * when its component times 2.4 reaches the other's magnitude, so moves within about 22 degrees
     * of an axis are straight and the rest diagonal. Screen y grows downward, so positive dy means
     * DOWN. dx 10, dy -10 gives RIGHTUP; dx 10, dy -2 gives RIGHT.
     */
    private SweepDirection calcSweepDirection(Point from, Point to, float unit) {
        float dx = (to.x - from.x);
        float dy = (to.y - from.y);
        if (dx * dx + dy * dy < unit * unit / 2) {
            return SweepDirection.NONE;
        }

        int xaxis = 0;
        int yaxis = 0;

        if (dx * 2.4f >= Math.abs(dy)) {
            xaxis = 1;
        }
        if (-dx * 2.4f >= Math.abs(dy)) {
            xaxis = -1;
        }
        if (dy * 2.4f >= Math.abs(dx)) {
            yaxis = -1;
        }
        if (-dy * 2.4f >= Math.abs(dx)) {
            yaxis = 1;
        }

        switch (yaxis * 10 + xaxis) {
            case -11:
                return SweepDirection.LEFTDOWN;
            case -10:
                return SweepDirection.DOWN;
            case -9:
                return SweepDirection.RIGHTDOWN;
            case -1:
                return SweepDirection.LEFT;
            case 1:
                return SweepDirection.RIGHT;
            case 9:
                return SweepDirection.LEFTUP;
            case 10:
                return SweepDirection.UP;
            case 11:
                return SweepDirection.RIGHTUP;
            default:
                return SweepDirection.NONE;
        }
    }

    /**
     * Acts on a sweep over a function key and returns false when nothing applies, so the trace is
     * evaluated normally. Delete and space act only if the touch went down on the same key. Delete
     * sideways deletes the word around the cursor, up toggles the keyboard height, and down hides
     * the keyboard and forces a full restart; space sideways changes keyboard in that direction.
     */
    private boolean handleSweep(Trace t, int primaryCode, SweepDirection sd) {
        boolean handled = true;

        switch (primaryCode) {
            case Keyboard.KEYCODE_DELETE:
                if (primaryCode != mLastPrimaryCode) {
                    handled = false;
                } else if (sd == SweepDirection.LEFT || sd == SweepDirection.RIGHT) {
                    t.invalidate();

                    resetAutoFlags();
                    triggerRevertModifiers();
                    deleteWord(true);
                    resetCandidates();

                    mIgnoreNextCode = mPressCounter + 1;
                } else if (sd == SweepDirection.UP) {
                    LatinKeyboard.toggleHeight(this);

                    setKeyboards();
                    setKeyboard();
                    finishComposing();
                    resetCandidates();
                    resetTraces();
                } else if (sd == SweepDirection.DOWN) {
                    t.invalidate();
                    requestHideSelf(0);
                    mForceStartView = 1;
                    mIgnoreNextCode = mPressCounter + 1;
                } else {
                    handled = false;
                }
                break;
            case ' ':
                if (primaryCode != mLastPrimaryCode) {
                    handled = false;
                } else if (sd == SweepDirection.LEFT || sd == SweepDirection.RIGHT) {
                    String name = cycleKeyboard(sd == SweepDirection.RIGHT);
                    setKeyboardConfig(name);
                    setKeyboards();
                    setKeyboard();
                    finishComposing();
                    resetCandidates();
                    resetTraces();
                } else {
                    handled = false;
                }
                break;
            // A sweep from enter or dot types punctuation by direction: left comma, up-left
            // apostrophe, up question mark, up-right double quote, right exclamation mark, any
            // other direction a full stop.
            case '\n':
            case '.':
                int code;

                switch (sd) {
                    case LEFT:
                        code = ',';
                        break;
                    case LEFTUP:
                        code = '\'';
                        break;
                    case UP:
                        code = '?';
                        break;
                    case RIGHTUP:
                        code = '"';
                        break;
                    case RIGHT:
                        code = '!';
                        break;
                    default:
                        code = '.';
                }

                t.invalidate();
                onKey(code, null);
                mIgnoreNextCode = mPressCounter + 1;
                break;
            default:
                handled = false;
        }

        return handled;
    }

    /**
     * Looks up the key under the uncorrected start point of the last trace; emoticon keyboards
     * never take sweep actions.
     */
    private boolean handleSweepFunction(Trace trace) {
        boolean handled = false;

        if (!mEmoticons) {
            Point start = trace.getPath().get(0);
            int primaryCode = getPrimaryCode(start.x, start.y, false);

            if (isSweepFunction(primaryCode)) {
                SweepDirection sd = calcSweepDirection(
                        start,
                        Utils.getLast(trace.getPath()),
                        trace.MIN_PATH_LENGTH);

                handled = handleSweep(trace, primaryCode, sd);
            }
        }

        return handled;
    }

    /**
     * Shows editor-supplied completions only in fullscreen and only while there is composing text.
     * The evaluation starts where that composing text starts, and its first completion's text sets
     * the span length.
     */
    @Override
    public void onDisplayCompletions(CompletionInfo[] completions) {
        super.onDisplayCompletions(completions);

        if (completions == null ||
                completions.length == 0 ||
                completions[0] == null ||
                completions[0].getText() == null ||
                completions[0].getText().length() == 0 ||
                !isFullscreenMode() ||
                mComposingText.length() == 0) {

            return;
        }

        Evaluation e = new Evaluation();
        e.text = completions[0].getText().toString();
        e.start = mNewSelStart - mComposingText.length();
        e.end = e.start + e.text.length();
        e.completions = completions;
        e.editor = true;
        mEvaluation = e;

        showCandidates(e, true);

        mRevertOnDelete = false;
    }

    /**
     * Asks the engine to correct a typed word, using the valid traces as tap geometry and prefix
     * for the part typed before composing began. With autocorrect off or no completions, the typed
     * word is kept as the text. Candidates are shown but not forced, and a changed word arms
     * revert-on-delete.
     */
    private Evaluation evaluateTyped(int start, String word, String prefix) {
        if (word != null && word.length() != 0) {
            CompletionInfo[] completions =
                mEngine.correct(copyValid(mTraces),
                        mKeyboardConfig,
                        mKeyboardAlpha,
                        word,
                        prefix);

            Evaluation e = new Evaluation();

            if (!MainSettings.getAutoCorrect(this) || completions == null) {
                e.text = shift(word);
            } else {
                e.text = shift(completions[0].getText().toString());
            }

            e.start = start;
            e.end = e.start + e.text.length();
            e.completions = completions;
            e.typedWord = word;
            e.foundWord = mEngine.wordFound;
            mEvaluation = e;

            showCandidates(e, false);

            mRevertOnDelete = !e.typedWord.equals(e.text);

            mEvaluations.add(0, e);
            if (mEvaluations.size() > MAX_EVALUATIONS) {
                mEvaluations.remove(mEvaluations.size() - 1);
            }

            return e;
        }

        return null;
    }

    private void parseCommand() {
        String line = getTextBeforeCursor(32).toString();

        Pattern p = Pattern.compile("polstein-color:\\s*#([a-f0-9]+);\\s*$");
        Matcher m = p.matcher(line);
        while (m.find()) {
            m.group(1);
        }
    }

    /**
     * Applies the selection case to a word: compound mode or OFF gives lowercase, ON or a
     * one-character word uppercase, SINGLE a capital first letter ("PARIS" becomes "Paris"); null
     * leaves it as given, and null or empty input is returned unchanged.
     */
    private String shift(String word) {
        if (word == null || word.length() == 0) {
        } else if (mSelectionShift == Toggle.OFF || mForceLower) {
            word = word.toLowerCase();
        } else if (mSelectionShift != null) {
            if (mSelectionShift == Toggle.ON || word.length() <= 1) {
                word = word.toUpperCase();
            } else {
                word = word.substring(0, 1).toUpperCase() +
                    word.substring(1).toLowerCase();
            }
        }

        return word;
    }

    /**
     * False for editor completions and while the bar only shows its placeholder.
     */
    private boolean isCandidatesShown() {
        return (mEvaluation != null &&
                !mEvaluation.editor &&
                mCandidatesShown &&
                !mCandidatesGone);
    }

    /**
     * Returns ended, still valid traces in order, stopping at the first trace that started at or
     * after mPrimaryCodeTime so strokes on a held function key never reach the engine.
     */
    public List<Trace> copyValid(List<Trace> traces) {
        List<Trace> validTraces = new ArrayList<Trace>();
        int end = traces.size();
        for (int i = 0; i < end; i++) {
            if (mPrimaryCodeTime > 0 &&
                    traces.get(i).getStartTime() >= mPrimaryCodeTime) {
                break;
            }

            Trace t = traces.get(i);
            if (!t.invalidated() && t.ended()) {
                validTraces.add(t);
            }
        }

        return validTraces;
    }

    /**
     * Runs after a gesture ends. Unended traces are invalidated, an owed space is written, and the
     * engine analyses the valid traces. On success the best completion replaces the tapped letters
     * as a finished composing word starting where they began, and is added to mEvaluations.
     */
    public void evaluateTraces() {
        for (Trace t : mTraces) {
            if (!t.ended()) {
                t.invalidate();
            }
        }

        if (mInjectSpace) {
            mInjectSpace = false;
            sendNonComposing(' ');
        }

        mRevertOnDelete = false;
        int start = mNewSelStart - mComposingText.length();
        CompletionInfo[] completions =
            mEngine.analyze(
                    copyValid(mTraces),
                    mKeyboardConfig,
                    mForceLower);

        // No result: the letters from taps before the first sweep are kept (tapCount of them, or
        // none if the composing text is shorter), and the sweep and all later traces are
        // discarded.
        if (completions == null) {
            showNoCandidatesMessage();

            int tapCount = 0;
            int j = 0;
            for (; j < mTraces.size(); j++) {
                Trace trace = mTraces.get(j);
                if (!trace.invalidated()) {
                    if (trace.isSweep()) break;
                    else tapCount++;
                }
            }

            if (mComposingText.length() < tapCount) tapCount = 0;

            String remains = mComposingText.toString().substring(0, tapCount);

            setComposingTextAt(start, remains, 1);

            if (tapCount == 0) {
                resetTraces();
            } else {
                for (; j < mTraces.size(); j++) {
                    mTraces.get(j).invalidate();
                }

                // An earlier tap that overlaps the kept ones in time is cut to 1 ms so
                // findOverlappingTap, and with it isSweep, stops treating the taps as a sweep.
                j = findOverlappingTap();
                if (j >= 0) {
                    mTraces.get(j).mEndTime =
                        mTraces.get(j).mStartTime + 1;
                }
            }

            return;
        }

        Evaluation e = new Evaluation();
        e.text = shift(completions[0].getText().toString());
        e.start = start;
        e.end = e.start + e.text.length();
        e.completions = completions;
        mEvaluation = e;

        showCandidates(e, false);
        resetAutoFlags();

        mComposingDone = true;
        // A space is owed after the word unless it ends in an apostrophe not configured as a word
        // ending, so letters typed next can continue it.
        if (e.text.length() > 0) {
            char c = e.text.charAt(e.text.length() - 1);
            if (c != '\'' || isComposingEnd(c)) {
                mInjectSpace = true;
            }
        }

        setComposingTextAt(e.start, e.text, 1);

        mEvaluations.add(0, e);
        if (mEvaluations.size() > MAX_EVALUATIONS) {
            mEvaluations.remove(mEvaluations.size() - 1);
        }
    }

    /**
     * With a function key held, returns the newest trace that started at or before its touch-down,
     * falling back to the last trace; otherwise the last trace. -1 when there are none.
     */
    private int findPrimaryTrace() {
        if (mPrimaryCodeTime > 0) {
            for (int i = mTraces.size() - 1; i >= 0; i--) {
                if (mTraces.get(i).getStartTime() <= mPrimaryCodeTime) {
                    return i;
                }
            }

            return mTraces.size() - 1;
        }

        return mTraces.size() - 1;
    }

    /**
     * Only meaningful while a sweep-function or info key is held; null otherwise.
     */
    private Trace getPrimaryTrace() {
        Trace trace = null;

        if (mPrimaryCodeTime > 0) {
            int i = findPrimaryTrace();
            if (i >= 0) {
                trace = mTraces.get(i);
            }
        }

        return trace;
    }

    private void invalidateLastTrace() {
        int i = findPrimaryTrace();
        if (i >= 0) {
            mTraces.get(i).invalidate();
        }
    }

    /**
     * Invalidates the newest finished, valid trace at or before the primary one and returns
     * whether another such trace remains before it. With two valid finished traces the second is
     * invalidated and true returned; with only one, false.
     */
    private boolean invalidateLastValidTrace() {
        int i = findPrimaryTrace();

        for (; i >= 0; i--) {
            Trace trace = mTraces.get(i);
            if (trace.ended() && !trace.invalidated()) {
                trace.invalidate();
                i--;
                break;
            }
        }

        for (; i >= 0; i--) {
            Trace trace = mTraces.get(i);
            if (trace.ended() && !trace.invalidated()) {
                return true;
            }
        }

        return false;
    }

    private boolean isLastTraceSweep() {
        Trace t = Utils.getLast(mTraces);
        return (t == null ? false : t.isSweep());
    }

    /**
     * A sweep is pending when a valid sweep trace has ended, or is still moving on a finger other
     * than the modifier finger, or when two finished taps overlap enough in time.
     */
    private boolean isSweep() {
        for (Trace trace : mTraces) {
            if (trace.invalidated()) {
                continue;
            }
            if (!trace.isSweep()) {
                continue;
            }

            if (trace.ended() ||
                    mModifierPointerId == -1 ||
                    getTraceById(mModifierPointerId) != trace) {
                return true;
            }
        }

        return findOverlappingTap() >= 0;
    }

    /**
     * Length of overlap of two time spans, 0 when they do not meet. Spans 0 to 300 and 200 to 500
     * give min(300, 500) - 200 = 100.
     */
    public static long intersect(long s0, long e0, long s1, long e1) {
        long overlap = 0;
        if (s1 >= s0) {
            if (s1 < e0) {
                overlap = Math.min(e0, e1) - s1;
            }
        } else {
            if (s0 < e1) {
                overlap = Math.min(e0, e1) - s0;
            }
        }

        return overlap;
    }

    /**
     * Compares the newest finished, valid trace with each earlier one and returns the first
     * earlier trace overlapping it by at least 150 ms, or lasting over 800 ms and ending no
     * earlier; -1 when none.
     */
    private int findOverlappingTap() {
        int i = mTraces.size() - 1;
        for (; i >= 0; i--) {
            Trace trace = mTraces.get(i);
            if (trace.ended() && !trace.invalidated()) {
                break;
            }
        }

        for (int j = 0; j < i; j++) {
            Trace prev = mTraces.get(j);
            if (!prev.ended() || prev.invalidated()) {
                continue;
            }

            long s0 = prev.getStartTime(), e0 = prev.getEndTime();
            long s1 = mTraces.get(i).getStartTime();
            long e1 = mTraces.get(i).getEndTime();

            if (intersect(s0, e0, s1, e1) >= 150 ||
                    (e1 <= e0 && e0 - s0 > 800)) {
                return j;
            }
        }

        return -1;
    }

    /**
     * Writes one typed character. Outside a word, an owed space goes before letters and digits,
     * and letters start a composing word when allowed. Word characters extend the composing word.
     * Any other character after a composing word first corrects that word, then writes the
     * character after the result.
     */
    private void sendChar(char c) {
        if (getCurrentInputConnection() == null) {
            return;
        }

        if (mKeyboardConfig.rtl) {
            c = Utils.flipRtlSymbols(c);
        }

        setCompoundMode(false);
        if (!isComposing()) {
            if (mInjectSpace && Character.isLetterOrDigit(c)) {
                sendNonComposing(' ');
            }

            mInjectSpace = false;

            if (isComposingCharStart(c) && mayCompose()) {
                sendComposing(c);
            } else {
                sendNonComposing(c);
            }
        } else if (isAppendableComposingChar(c)) {
            sendComposing(c);
        } else {
            // Words shorter than the composing text, or shorter than two letters other than "i" on
            // an "en" keyboard, are committed unchanged.
            String word = getWordBeforeCursor(false, false);

            if (word == null || word.length() < mComposingText.length()) {
                finishComposing();
                sendNonComposing(c);
            } else if (word.length() < 2
                    && !(word.length() == 1 && word.charAt(0) == 'i'
                            && mKeyboardConfig.code.equals("en"))) {

                finishComposing();
                sendNonComposing(c);
            } else {
                char last = word.charAt(word.length() - 1);

                int offset = 0;
                // A last character not allowed to end a word is dropped from the word and the
                // composing text, to be written back after the correction.
                if (!isComposingEnd(last)) {
                    offset = -1;
                    word = word.substring(0, word.length() - 1);
                    mComposingText.setLength(mComposingText.length() - 1);
                }
                int start = mNewSelStart - word.length() + offset;
                invalidateLastTrace();
                // Part of the word typed before the composing text began, for example when the
                // cursor was moved into an existing word; the composing region is widened to cover
                // it.
                String prefix = word.substring(0, word.length() - mComposingText.length());

                if (prefix.length() > 0) {
                    IC().setComposingRegion(start, mNewSelStart + offset);
                }

                // Rebuilds the word as correction, typed trailing non-letter if missing, dropped
                // last character and c unless already last. For composing "teh" and a space: "the"
                // plus " " gives "the ", delta 4 - 0 - 3 = 1, and the new word becomes the
                // composing region again.
                Evaluation e = evaluateTyped(start, word, prefix);
                if (e != null) {
                    StringBuilder sb = new StringBuilder(e.text);

                    if (e.isTypedEndNonLetter() &&
                            !e.accountsForNonLetter(e.text)) {

                        sb.append(e.getTypedEnd());
                    }
                    if (offset != 0) {
                        sb.append(last);
                    }

                    if (sb.length() > 0 && sb.charAt(sb.length() - 1) != c) {
                        sb.append(c);
                    }

                    int delta =
                        sb.length() - prefix.length() - mComposingText.length();

                    commitTextAt(e.start, sb.toString(), delta);
                    composeTyped(e);
                }
            }
        }
    }

    /**
     * Only letters may start a composing word.
     */
    private boolean isComposingCharStart(char c) {
        return Character.isLetter(c);
    }

    /**
     * Letters and any character configured as nonletter may be part of a word.
     */
    private boolean isComposingChar(char c) {
        return (Character.isLetter(c) ||
                mKeyboardConfig.nonletter.containsKey(c));
    }

    /**
     * Letters, and nonletter characters whose configured value is true, may end a word.
     */
    private boolean isComposingEnd(char c) {
        return Character.isLetter(c) ||
            (mKeyboardConfig.nonletter.containsKey(c) &&
            mKeyboardConfig.nonletter.get(c));
    }

    /**
     * Letters always extend the word; a nonletter only when the composing text is empty or ends in
     * a letter, so two nonletters in a row stop composing.
     */
    private boolean isAppendableComposingChar(char c) {
        return (Character.isLetter(c) ? true :
            (mComposingText.length() > 0 &&
             !Character.isLetter(mComposingText.charAt(mComposingText.length() - 1))) ?
                false :
                mKeyboardConfig.nonletter.containsKey(c));
    }

    /**
     * A finished word only counts while composing text exists.
     */
    private boolean isComposingDone() {
        return mComposingDone && mComposingText.length() > 0;
    }

    private boolean isComposing() {
        return mComposingText.length() > 0;
    }

    /**
     * Each added character shifts later evaluations by one and moves the expected cursor one on,
     * measured from the cursor before this edit.
     */
    private void sendComposing(char c) {
        mComposingText.append(c);
        IC().setComposingText(mComposingText, 1);

        fixEvaluationsOffset(1);
        addExpected(mNewSelStart + 1);
    }

    /**
     * Newline goes as an enter key event rather than committed text.
     */
    private void sendNonComposing(char c) {
        if (c == '\n') {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
        } else {
            IC().commitText(String.valueOf(c), 1);
        }

        fixEvaluationsOffset(1);
        addExpected(mNewSelStart + 1);
    }

    /**
     * In mIsChromeMode editors the composing region is reset first: with the cursor one past the
     * word it is widened to include that character, and with the cursor at the word's end it runs
     * from the evaluation start. Local composing state is cleared even without a connection.
     */
    private void finishComposing() {
        if (mComposingText.length() > 0 &&
                getCurrentInputConnection() != null) {

            if (mIsChromeMode) {
                int newCursorPosition = getNewCursorPosition();

                if (newCursorPosition == 2) {
                    String suffix =
                        getTextBeforeCursor(newCursorPosition - 1).toString();
                    int start = mNewSelStart - suffix.length() - mComposingText.length();
                    IC().setComposingRegion(start, mNewSelStart);
                } else if (newCursorPosition == 1 && mEvaluation != null) {
                    IC().setComposingRegion(mEvaluation.start, mNewSelStart);
                }
            }
            IC().finishComposingText();
        }

        mComposingDone = false;
        mComposingText.setLength(0);
    }

    /**
     * Writes candidate i in place of the evaluation. Editor completions go through
     * commitCompletion. For keyboard words, a typed trailing non-letter is appended when the old
     * text had it and the candidate lacks it, and cut when sendChar already wrote it after the old
     * text but the candidate also carries it.
     */
    private void commitCandidate(Evaluation e, int i) {
        if (getCurrentInputConnection() == null ||
                e.completions == null ||
                e.completions.length <= i) {
            return;
        }

        resetTraces();

        CompletionInfo completion = e.completions[i];
        String word = shift(getCompletionText(completion).toString());

        if (e.editor) {
            setComposingTextAt(e.start, word, 1);
            IC().commitCompletion(completion);

            mComposingDone = false;
            mComposingText.setLength(0);
            resetAutoFlags();
            mInjectSpace = true;
        } else {
            if (e.isTypedEndNonLetter()) {
                if (e.accountsForNonLetter(e.text) &&
                        !e.accountsForNonLetter(word)) {

                    word = word + e.getTypedEnd();
                }

                if (!e.accountsForNonLetter(e.text) &&
                        e.accountsForNonLetter(word)) {

                    word = word.substring(0, word.length() - 1);
                }
            }

            // With the cursor past the word the candidate is written in place and finished;
            // otherwise it is committed at the cursor and a space is owed.
            int newCursorPosition = getNewCursorPosition();
            setComposingTextAt(e.start, word, newCursorPosition);

            if (newCursorPosition > 1) {
                finishComposing();
            } else {
                IC().commitText(mComposingText, newCursorPosition);

                mComposingDone = false;
                mComposingText.setLength(0);

                if (newCursorPosition <= 1) {
                    resetAutoFlags();
                    mInjectSpace = true;
                }
            }
        }
    }

    /**
     * Marks the evaluation's span as a finished composing word so delete can revert it and shift
     * can recase it.
     */
    private void composeTyped(Evaluation e) {
        mComposingDone = true;
        mComposingText.setLength(0);
        mComposingText.append(e.text);
        IC().setComposingRegion(e.start, e.end);
    }

    /**
     * Replaces the composing text with text. When the cursor lies past the word, the word and the
     * characters up to the cursor are rewritten together: composing "teh" at 10 with the cursor at
     * 14 reads " " and commits "the " over 10 to 14, then marks 10 to 13 again. mIsKingSoft
     * editors delete and recommit instead.
     */
    private void setComposingTextAt(
            int start, CharSequence text, int newCursorPosition) {

        int oldLength = mComposingText.length();

        mComposingText.setLength(0);
        mComposingText.append(text);

        int newLength = mComposingText.length();

        if (getCurrentInputConnection() != null) {
            if (mIsKingSoft && newCursorPosition > 1) {
                String suffix = getTextBeforeCursor(newCursorPosition - 1)
                    .toString();
                String word = mComposingText + suffix;

                IC().deleteSurroundingText(suffix.length() + oldLength, 0);

                commitTextAt(start, word, newLength - oldLength);
            } else if (newCursorPosition > 1) {
                String suffix = getTextBeforeCursor(newCursorPosition - 1)
                    .toString();

                if (mNewSelStart >= start) {
                    IC().setComposingRegion(start, mNewSelStart);
                }

                commitTextAt(start, mComposingText + suffix, newLength - oldLength);

                IC().setComposingRegion(start, start + mComposingText.length());

            } else {
                // Normal case: evaluations shift by the length change, and the cursor is expected
                // at start plus length plus newCursorPosition minus 1.
                fixEvaluationsOffset(newLength - oldLength);

                IC().setComposingText(mComposingText, newCursorPosition);
                addExpected(start + mComposingText.length() + newCursorPosition - 1);
            }
        }
    }

    /**
     * Commits text and shifts evaluations by delta. A trailing newline is split off and sent as an
     * enter key, and delta is reduced by one because sendNonComposing shifts for it.
     */
    private void commitTextAt(int start, String text, int delta) {
        if (text == null) {
            return;
        }

        int len = text.length();

        if (len > 0 && text.charAt(len - 1) == '\n') {
            commitTextAt(start, text.substring(0, len - 1), delta - 1);
            sendNonComposing('\n');
        } else {
            IC().commitText(text, 1);
            fixEvaluationsOffset(delta);
            addExpected(start + len);
        }
    }

    /**
     * Records a position the editor should report and moves the cursor mirror there, so later
     * offsets in the same step use it.
     */
    private void addExpected(int pos) {
        mExpectUpdate.add(pos);
        syncSelection(pos, pos);
    }

    /**
     * Shifts evaluations that start at or after the cursor and must run before the cursor mirror
     * moves. With a selection, inserting replaces it: selecting 5 to 8 and inserting one character
     * gives 1 - 3 = -2.
     */
    private void fixEvaluationsOffset(int delta) {
        if (mNewSelStart < mNewSelEnd) {
            delta = Math.max(0, delta) - (mNewSelEnd - mNewSelStart);
        }

        for (Evaluation e : mEvaluations) {
            if (mNewSelEnd <= e.start) {
                e.start += delta;
                e.end += delta;
            }
        }
    }

    /**
     * Label falls back to the completion text; a null completion gives null.
     */
    private CharSequence getCompletionLabel(CompletionInfo completion) {
        CharSequence label = null;

        if (completion == null) {
            return null;
        }

        label = completion.getLabel();
        if (label == null) {
            label = completion.getText();
        }

        return label;
    }

    /**
     * Text falls back to the label, then to "".
     */
    private String getCompletionText(CompletionInfo completion) {
        CharSequence text = completion.getText();

        if (text != null && text.length() > 0) {
            return text.toString();
        }

        CharSequence label = completion.getLabel();
        return label != null ? label.toString() : "";
    }

    /**
     * Drops the shown evaluation and any held-back or revert state, then hides or blanks the bar.
     */
    private void resetCandidates() {
        mSelectionShift = null;
        mEvaluation = null;
        mShowOnDelete = false;
        mRevertOnDelete = false;
        showCandidatesView(false);
    }

    /**
     * Hides the bar outright, whatever the hide setting.
     */
    private void hideCandidatesView() {
        mCandidatesShown = false;
        mCandidatesGone = false;
        setCandidatesViewShown(false);
    }


    /**
     * Showing sets the bar visible. Hiding removes it when the hide setting is on; otherwise the
     * bar stays with a "..." placeholder, set up only once until it is shown again.
     */
    private void showCandidatesView(boolean show) {
        if (mCandidatesView != null) {
            if (show) {
                mCandidatesGone = false;
                mCandidatesShown = true;
                setCandidatesViewShown(true);
                // Outside fullscreen Android keeps the bar's area as hidden as the bar was when
                // the window first showed, so the area is shown along with the bar.
                if (!isFullscreenMode()) {
                    ((View) mCandidatesView.getParent().getParent()).setVisibility(View.VISIBLE);
                }
            } else if (getHideCandidates()) {
                if (mCandidatesShown) {
                    mCandidatesShown = false;
                    setCandidatesViewShown(false);
                }

                mCandidatesGone = false;
            } else if (!mCandidatesGone) {
                mCandidatesGone = true;

                LinearLayout noWordsLayout = (LinearLayout)
                    mCandidatesView.findViewById(R.id.no_words);
                noWordsLayout.setVisibility(View.VISIBLE);
                TextView tv = (TextView)noWordsLayout.getChildAt(0);
                tv.setText("...");
                LinearLayout addWordLayout = (LinearLayout)
                    mCandidatesView.findViewById(R.id.add_word);
                addWordLayout.setVisibility(View.GONE);
                LinearLayout newWordLayout = (LinearLayout)
                    mCandidatesView.findViewById(R.id.new_word);
                newWordLayout.setVisibility(View.GONE);
                LinearLayout candidatesLayout = (LinearLayout)
                    mCandidatesView.findViewById(R.id.candidates);
                candidatesLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * mIsKingSoft editors never hide the bar; other editors follow the setting.
     */
    private boolean getHideCandidates() {
        return (mIsKingSoft ? false : MainSettings.getHideCandidates(this));
    }

    @Override
    public void onComputeInsets(Insets outInsets) {
        super.onComputeInsets(outInsets);

        // Content top follows the visible top, so the application is laid out above the candidates
        // bar as well as the keyboard.
        outInsets.contentTopInsets = outInsets.visibleTopInsets;
    }

    /**
     * Shows only the add-word entry, scrolled to the start.
     */
    private void showAddWordMessage() {
        if (mCandidatesView != null) {
            HorizontalScrollView scroll = (HorizontalScrollView)
                mCandidatesView.findViewById(R.id.scroll_view);
            scroll.scrollTo(0, 0);

            LinearLayout addWordLayout = (LinearLayout)
                mCandidatesView.findViewById(R.id.add_word);
            addWordLayout.setVisibility(View.VISIBLE);
            LinearLayout noWordsLayout = (LinearLayout)
                mCandidatesView.findViewById(R.id.no_words);
            noWordsLayout.setVisibility(View.GONE);
            LinearLayout newWordLayout = (LinearLayout)
                mCandidatesView.findViewById(R.id.new_word);
            newWordLayout.setVisibility(View.GONE);
            LinearLayout candidatesLayout = (LinearLayout)
                mCandidatesView.findViewById(R.id.candidates);
            candidatesLayout.setVisibility(View.GONE);

            showCandidatesView(true);
        }
    }

    /**
     * Shows only the no-candidates message, scrolled to the start.
     */
    private void showNoCandidatesMessage() {
        if (mCandidatesView != null) {
            HorizontalScrollView scroll = (HorizontalScrollView)
                mCandidatesView.findViewById(R.id.scroll_view);
            scroll.scrollTo(0, 0);

            LinearLayout noWordsLayout = (LinearLayout)
                mCandidatesView.findViewById(R.id.no_words);
            noWordsLayout.setVisibility(View.VISIBLE);
            TextView tv = (TextView)noWordsLayout.getChildAt(0);
            tv.setText(R.string.no_candidates);
            LinearLayout addWordLayout = (LinearLayout)
                mCandidatesView.findViewById(R.id.add_word);
            addWordLayout.setVisibility(View.GONE);
            LinearLayout newWordLayout = (LinearLayout)
                mCandidatesView.findViewById(R.id.new_word);
            newWordLayout.setVisibility(View.GONE);
            LinearLayout candidatesLayout = (LinearLayout)
                mCandidatesView.findViewById(R.id.candidates);
            candidatesLayout.setVisibility(View.GONE);

            showCandidatesView(true);
        }
    }

    /**
     * Fills the bar from an evaluation. The typed-word entry shows when letters were typed, with
     * an icon for new words. Candidates fill the slots; a candidate equal to the typed word shows
     * only in the first slot and then hides the typed-word entry. Unforced candidates are held
     * back for the next delete when the hide setting is on.
     */
    private void showCandidates(Evaluation e, boolean force) {
        if (mCandidatesView == null) {
            return;
        }

        HorizontalScrollView scroll = (HorizontalScrollView)
            mCandidatesView.findViewById(R.id.scroll_view);
        scroll.scrollTo(0, 0);

        LinearLayout noWordsLayout = (LinearLayout)
            mCandidatesView.findViewById(R.id.no_words);
        noWordsLayout.setVisibility(View.GONE);
        LinearLayout addWordLayout = (LinearLayout)
            mCandidatesView.findViewById(R.id.add_word);
        addWordLayout.setVisibility(View.GONE);

        boolean show = false;
        if (e.typedWord != null && e.typedWord.length() != 0) {
            show = true;

            LinearLayout newWordLayout = (LinearLayout)
                mCandidatesView.findViewById(R.id.new_word);
            newWordLayout.setVisibility(View.VISIBLE);
            ImageView image = (ImageView)newWordLayout.getChildAt(0);
            image.setVisibility(e.isNewWord() ? View.VISIBLE : View.GONE);
            TextView textView = (TextView)newWordLayout.getChildAt(1);
            textView.setText(shift(e.typedWord));
        } else {
            LinearLayout newWordLayout = (LinearLayout)
                mCandidatesView.findViewById(R.id.new_word);
            newWordLayout.setVisibility(View.GONE);
        }

        if (e.completions != null && e.completions.length != 0) {
            LinearLayout candidatesLayout = (LinearLayout)
                mCandidatesView.findViewById(R.id.candidates);
            candidatesLayout.setVisibility(View.VISIBLE);

            int count = candidatesLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                LinearLayout candidateLayout =
                    (LinearLayout)candidatesLayout.getChildAt(i);
                TextView textView = (TextView)candidateLayout.getChildAt(0);

                if (i >= e.completions.length) {
                    candidateLayout.setVisibility(View.GONE);
                } else {
                    CharSequence label = getCompletionLabel(e.completions[i]);

                    if (label == null || label.length() == 0) {
                        candidateLayout.setVisibility(View.GONE);
                    } else if (label.equals(e.typedWord) &&
                            i > 0) {

                        candidateLayout.setVisibility(View.GONE);
                    } else if (label.equals(e.typedWord)) {
                        LinearLayout newWordLayout = (LinearLayout)
                            mCandidatesView.findViewById(R.id.new_word);
                        newWordLayout.setVisibility(View.GONE);
                        show = true;
                        candidateLayout.setVisibility(View.VISIBLE);
                        textView.setText(shift(label.toString()));
                    } else {
                        show = true;
                        candidateLayout.setVisibility(View.VISIBLE);
                        textView.setText(shift(label.toString()));
                    }
                }
            }
        } else {
            LinearLayout candidatesLayout = (LinearLayout)
                mCandidatesView.findViewById(R.id.candidates);

            candidatesLayout.setVisibility(View.GONE);
        }

        if (!force && show && getHideCandidates()) {
            mShowOnDelete = true;
        } else {
            showCandidatesView(show);
        }
    }

    /**
     * Shows the alternates of the last letter key, but only if no other press came and no finished
     * word is shown. Slot 0 is hidden and slots from 1 show keyCodes[1] onward until the first -1
     * or the end, in uppercase when the key was typed capitalised.
     */
    private void showKeyCodes(int counter) {
        if (mCandidatesView == null ||
                mKeyCodes == null ||
                mPressCounter != counter ||
                mComposingDone) {

            return;
        }

        LinearLayout newWordLayout = (LinearLayout)
            mCandidatesView.findViewById(R.id.new_word);
        newWordLayout.setVisibility(View.GONE);
        LinearLayout addWordLayout = (LinearLayout)
            mCandidatesView.findViewById(R.id.add_word);
        addWordLayout.setVisibility(View.GONE);
        LinearLayout noWordsLayout = (LinearLayout)
            mCandidatesView.findViewById(R.id.no_words);
        noWordsLayout.setVisibility(View.GONE);

        LinearLayout candidatesLayout = (LinearLayout)
            mCandidatesView.findViewById(R.id.candidates);
        candidatesLayout.setVisibility(View.VISIBLE);
        LinearLayout firstCandidate = (LinearLayout)candidatesLayout.getChildAt(0);
        firstCandidate.setVisibility(View.GONE);

        int count = candidatesLayout.getChildCount();
        boolean show = false;
        boolean gone = false;
        for (int i = 1; i < count; i++) {
            LinearLayout candidateLayout = (LinearLayout)candidatesLayout.getChildAt(i);
            TextView textView = (TextView)candidateLayout.getChildAt(0);

            if (gone ||
                    i >= mKeyCodes.length ||
                    mKeyCodes[i] == -1) {

                gone = true;
                candidateLayout.setVisibility(View.GONE);
            } else {
                Character c = (char)mKeyCodes[i];

                if (mKeyCodesCapital) {
                    c = Character.toUpperCase(c);
                }

                CharSequence label = c.toString();

                if (label == null || label.length() == 0) {
                    candidateLayout.setVisibility(View.GONE);
                } else {
                    show = true;
                    candidateLayout.setVisibility(View.VISIBLE);
                    textView.setText(label);
                    textView.setEnabled(true);
                }
            }
        }

        showCandidatesView(show);
    }

    /**
     * With a function key held, traces up to and including the first starting at or after its
     * touch-down are invalidated but kept, so pointer indexes stay valid; otherwise the list is
     * cleared. The drawn traces are always cleared.
     */
    private void resetTraces() {
        if (mPrimaryCodeTime > 0) {
            for (Trace t : mTraces) {
                t.invalidate();
                if (t.getStartTime() >= mPrimaryCodeTime) {
                    break;
                }
            }
        } else {
            mTraces.clear();
        }
        mKeyboardView.clearTraces();
    }

    /**
     * Shows the keyboard chosen by the current flags. On a change, shift and alt lights, the space
     * label and the ABC label on symbol and emoticon keyboards are reapplied. Trace drawing and
     * the enter label are refreshed every time, and the return value tells onModifierPress whether
     * a different keyboard appeared.
     */
    private boolean setKeyboard() {
        boolean changed = false;

        if (mKeyboardView != null) {
            Keyboard keyboard = getKeyboard();
            Keyboard shown = mKeyboardView.getKeyboard();
            if (keyboard != shown) {
                mKeyboardView.setKeyboard(keyboard);
                setShiftState(mShift);
                setAltState(getAltState());
                updateSpaceLabel();

                if (keyboard == mKeyboardSym ||
                        keyboard == mKeyboardSym2 ||
                        keyboard == mKeyboardEmo1 ||
                        keyboard == mKeyboardEmo2) {

                    Keyboard.Key abc = getABCKey(keyboard);
                    if (abc != null) {
                        abc.label = mKeyboardConfig.abc;
                    }
                }
            }

            mKeyboardView.showTraces(isMonkable());

            Keyboard.Key enterKey = getEnterKey();
            if (enterKey != null) {
                setEnterLabel(enterKey);
            }

            changed = (keyboard != shown);
        }

        return changed;
    }

    /**
     * On the letter keyboard the space key shows the keyboard's label, flanked by direction marks
     * when more than one keyboard is enabled, reversed for right-to-left keyboards.
     */
    private void updateSpaceLabel() {
        if (getKeyboardId() == R.xml.kbd_qwerty) {
            Keyboard.Key space = getSpaceKey();
            if (space != null) {
                int size = KeyboardConfig.getEnabledKeyboards(this).size();
                if (size <= 1) {
                    space.label = mKeyboardConfig.label;
                } else if (mKeyboardConfig.rtl) {
                    space.label = "\u2192" + mKeyboardConfig.label + "\u2190";
                } else {
                    space.label = "\u2190" + mKeyboardConfig.label + "\u2192";
                }
            }
        }
    }

    /**
     * Uses the same conditions as handleEnter to choose the enter key's label or icon; multi-line
     * fields, and editors that forbid an enter action without bit 0x80 set, get the return icon.
     * Done and unknown actions also get the return icon.
     */
    private void setEnterLabel(Keyboard.Key enterKey) {
        int options = mImeOptions & EditorInfo.IME_MASK_ACTION;

        if ((mInputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) > 0) {
            options = 0;
        }
        if ((mInputType & 0x80) == 0 &&
                (mImeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) > 0) {
            options = 0;
        }

        switch (options) {
            case EditorInfo.IME_ACTION_NEXT:
                enterKey.iconPreview = null;
                enterKey.icon = null;
                enterKey.label = mKeyboardConfig.next;

                break;
            case EditorInfo.IME_ACTION_SEARCH:
                enterKey.icon =
                    getResources().getDrawable(R.drawable.sym_keyboard_search);
                enterKey.label = null;
                break;
            case EditorInfo.IME_ACTION_SEND:
                enterKey.iconPreview = null;
                enterKey.icon = null;
                enterKey.label = mKeyboardConfig.send;
                break;
            case EditorInfo.IME_ACTION_GO:
                enterKey.iconPreview = null;
                enterKey.icon = null;
                enterKey.label = mKeyboardConfig.go;
                break;
            default:
                enterKey.icon =
                    getResources().getDrawable(R.drawable.sym_keyboard_return);
                enterKey.label = null;
        }
    }

    /**
     * True for packages with the prefix unless the input type has any bit of the URI variation
     * set.
     */
    private boolean isChromeMode(String packageName, int inputType) {
        return packageName != null &&
            packageName.startsWith(CHROME_PACKAGE_PREFIX) &&
            (inputType & InputType.TYPE_TEXT_VARIATION_URI) == 0;
    }

    /**
     * Letters may compose when sweep typing applies, or when the editor asks for auto-completion;
     * never when mIsCompatible is false.
     */
    private boolean mayCompose() {
        boolean result = false;

        if (mIsCompatible) {
            if (isMonkable()) {
                result = true;
            } else if ((mInputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) > 0) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Requires compatibility, an editor variation other than email or password, and the main
     * letter keyboard shown, compared by identity.
     */
    private boolean isMonkable() {
        return mIsCompatible && isMonkableEditor() && getKeyboard() == mKeyboard;
    }

    private boolean isAutoTextAllowed() {
        return (!isMonkableEditor() ? false : isTextKeyboard());
    }

    /**
     * Email, password and visible-password variations return false; every other variation returns
     * true.
     */
    private boolean isMonkableEditor() {
        boolean result;
        switch (mInputType & InputType.TYPE_MASK_VARIATION) {
            case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
            case InputType.TYPE_TEXT_VARIATION_PASSWORD:
            case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                result = false;
                break;
            default:
                result = true;
                break;
        }

        return result;
    }

    /**
     * Letter, symbol and emoticon keyboards count as text keyboards; number and phone keyboards do
     * not.
     */
    private boolean isTextKeyboard() {
        int id = getKeyboardId();
        boolean result;
        switch (id) {
            case R.xml.kbd_qwerty:
            case R.xml.kbd_alt:
            case R.xml.kbd_alt2:
            case R.xml.kbd_emo1:
            case R.xml.kbd_emo2:
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    private Keyboard getKeyboard() {
        return getkb(getKeyboardId());
    }
    
    /**
     * Number and date fields always get the numbers keyboard, and phone fields a phone keyboard.
     * Other fields use emoticons first, then letters, then the symbol pages chosen by mAlt.
     */
    private int getKeyboardId() {
        int keyboardId;

        switch (mInputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_DATETIME:
                keyboardId = R.xml.kbd_numbers;
                break;

            case InputType.TYPE_CLASS_PHONE:
                keyboardId = (mQwerty ? R.xml.kbd_phone : R.xml.kbd_phone_alt);
                break;

            default:
                keyboardId = !mEmoticons ?
                    (mQwerty ? R.xml.kbd_qwerty : (mAlt ? R.xml.kbd_alt2 : R.xml.kbd_alt)) :
                    (mEmoAlt ? R.xml.kbd_emo2 : R.xml.kbd_emo1);
                break;
        }

        return keyboardId;
    }

    private boolean getAltState() {
        return mEmoticons ? mEmoAlt : mAlt;
    }

    /**
     * Builds each secondary keyboard on first use and keeps it until setKeyboards clears it. The
     * letter keyboard comes from setKeyboards, and unknown ids return null.
     */
    private Keyboard getkb(int id) {
        Keyboard keyboard;
        switch (id) {
            case R.xml.kbd_phone:
                if (mKeyboardPhone == null) {
                    mKeyboardPhone = new Keyboard(this, R.xml.kbd_phone);
                }
                keyboard = mKeyboardPhone;
                break;
            case R.xml.kbd_phone_alt:
                if (mKeyboardPhone2 == null) {
                    mKeyboardPhone2 = new Keyboard(this, R.xml.kbd_phone_alt);
                }
                keyboard = mKeyboardPhone2;
                break;
            case R.xml.kbd_numbers:
                if (mKeyboardNumbers == null) {
                    mKeyboardNumbers = new Keyboard(this, R.xml.kbd_numbers);
                }
                keyboard = mKeyboardNumbers;
                break;
            case R.xml.kbd_alt:
                if (mKeyboardSym == null) {
                    mKeyboardSym = new LatinKeyboard(this, R.xml.kbd_alt);
                }
                keyboard = mKeyboardSym;
                break;
            case R.xml.kbd_alt2:
                if (mKeyboardSym2 == null) {
                    mKeyboardSym2 = new LatinKeyboard(this, R.xml.kbd_alt2);
                }
                keyboard = mKeyboardSym2;
                break;
            case R.xml.kbd_emo1:
                if (mKeyboardEmo1 == null) {
                    mKeyboardEmo1 = new LatinKeyboard(this, R.xml.kbd_emo1);
                }
                keyboard = mKeyboardEmo1;
                break;
            case R.xml.kbd_emo2:
                if (mKeyboardEmo2 == null) {
                    mKeyboardEmo2 = new LatinKeyboard(this, R.xml.kbd_emo2);
                }
                keyboard = mKeyboardEmo2;
                break;
            case R.xml.kbd_qwerty:
                keyboard = mKeyboard;
                break;
            default:
                keyboard = null;
        }

        return keyboard;
    }

    /**
     * Hides the keyboard and stamps the time, so the next start more than a second later reloads
     * the view and theme.
     */
    private void handleClose() {
        if (mKeyboardView != null) {
            mKeyboardView.closing();
        }
        requestHideSelf(0);
        mForceStartView = System.currentTimeMillis();
    }

    /**
     * Delivers posted work to the service on its thread; a message is ignored when
     * getOuterInstance returns null.
     */
    private static class UIHandler extends StaticInnerHandlerWrapper<LatinIME> {
        private static final int MSG_CLEAR_MODIFIERS = 0;
        private static final int MSG_EVALUATE_TRACES = 1;
        private static final int MSG_RESET_LAST_PRIMARY_CODE = 2;
        private static final int MSG_REPEAT_KEY = 3;
        private static final int MSG_FIND_EVALUATION = 4;
        private static final int MSG_TOGGLE_TIP_MARKER = 5;
        private static final int MSG_SHOW_KEY_CODES = 6;
        private static final int MSG_REPLACE_DOUBLE_SPACE = 7;
        private static final int MSG_SHOW_INFO_DIALOG = 8;

        public UIHandler(LatinIME outerInstance) {
            super(outerInstance);
        }

        @Override
        public void handleMessage(Message msg) {
            LatinIME latinIme = getOuterInstance();
            if (latinIme != null) {
                switch (msg.what) {
                    case MSG_CLEAR_MODIFIERS:
                        latinIme.clearModifiers();
                        break;
                    case MSG_EVALUATE_TRACES:
                        latinIme.evaluateTraces();
                        break;
                    case MSG_RESET_LAST_PRIMARY_CODE:
                        latinIme.resetLastPrimaryCode();
                        break;
                    case MSG_REPEAT_KEY: {
                            RepeatData data = (RepeatData)msg.obj;
                            latinIme.onRepeatKey(data.code, data.counter);
                        }
                        break;
                    case MSG_FIND_EVALUATION: {
                            RepeatData data = (RepeatData)msg.obj;
                            latinIme.findEvaluation0(data.counter);
                        }
                        break;
                    case MSG_TOGGLE_TIP_MARKER:
                        latinIme.toggleTipMarker();
                        break;
                    case MSG_SHOW_KEY_CODES: {
                            RepeatData data = (RepeatData)msg.obj;
                            latinIme.showKeyCodes(data.counter);
                        }
                        break;
                    case MSG_REPLACE_DOUBLE_SPACE:
                        latinIme.replaceDoubleSpace();
                        break;
                    case MSG_SHOW_INFO_DIALOG: {
                            RepeatData data = (RepeatData)msg.obj;
                            latinIme.showInfoDialog(data.counter);
                        }
                        break;
                }
            }
        }

        /**
         * Payload for delayed messages: the key code and the counter value at posting, which the
         * receiving method compares to drop superseded work.
         */
        private static class RepeatData {
            public int code;
            public int counter;

            public RepeatData(int code, int counter) {
                this.code = code;
                this.counter = counter;
            }
        }

        /**
         * Posted rather than called, so the view finishes handling the current touch event first.
         */
        public void sendClearModifiers() {
            sendMessage(obtainMessage(MSG_CLEAR_MODIFIERS));
        }

        /**
         * Posted, so the onKey for the same lift runs first and sees the pending sweep.
         */
        public void sendEvaluateTraces() {
            sendMessage(obtainMessage(MSG_EVALUATE_TRACES));
        }

        public void sendResetLastPrimaryCode() {
            sendMessage(obtainMessage(MSG_RESET_LAST_PRIMARY_CODE));
        }

        /**
         * Each tick posts the next, so a repeat continues only while onRepeatKey keeps
         * rescheduling it.
         */
        public void sendRepeatKey(int primaryCode, int counter, long delayMillis) {
            sendMessageDelayed(
                    obtainMessage(MSG_REPEAT_KEY,
                        new RepeatData(primaryCode, counter)),
                    delayMillis);
        }

        public void sendFindEvaluation(int counter, long delayMillis) {
            sendMessageDelayed(
                    obtainMessage(MSG_FIND_EVALUATION,
                        new RepeatData(
                            0,
                            counter)),
                    delayMillis);
        }

        public void sendToggleTipMarker(long delayMillis) {
            sendMessageDelayed(
                    obtainMessage(MSG_TOGGLE_TIP_MARKER),
                    delayMillis);
        }

        public void sendShowKeyCodes(int counter, long delayMillis) {
            sendMessageDelayed(
                    obtainMessage(MSG_SHOW_KEY_CODES,
                        new RepeatData(
                            0,
                            counter)),
                    delayMillis);
        }

        public void sendReplaceDoubleSpace() {
            sendMessage(obtainMessage(MSG_REPLACE_DOUBLE_SPACE));
        }

        public void sendShowInfoDialog(int counter, long delayMillis) {
            sendMessageDelayed(
                    obtainMessage(MSG_SHOW_INFO_DIALOG,
                        new RepeatData(
                            0,
                            counter)),
                    delayMillis);
        }
    }
}
