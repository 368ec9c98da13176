/*
 * Runs the app's password screen as a small state machine: each LoginStep subclass shows its own
 * views in enter() and picks the following step in next(), and nextState() moves mCurState from
 * one to the next, finishing the activity when next() returns null. Entering the full number of
 * digits on the custom keypad is what advances the password steps, while the question steps are
 * advanced by the bottom bar's OK button. The intent action and whether data already exists choose
 * the first step: first-run registration, a normal unlock, a password reset or setting a security
 * question. Failed unlocks and failed security answers share one counter, and five failures store
 * a timestamp in InfoApplication that blocks input for sixty seconds, even across restarts of the
 * activity.
 */
package com.velvador.minfo.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;
import com.velvador.minfo.domain.LoginDomain;
import com.velvador.minfo.dto.UserStateEnum;
import com.velvador.minfo.security.PrivacyPayPwdInputView;
import com.velvador.minfo.security.PrivacyPwdKeyboardView;
import com.velvador.minfo.view.BottomBar;

import app.support.AppHelper;
import app.support.DebugLog;
import app.db.InfoDatabase;
import keyboard.SimpleTextKeyboardUtil;
import util.CipherUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class LoginActivity1 extends AbstractAdActivity {

    private static final String TAG = "Minfo.Log";
    private static final String TABLE_CHECK = "com.velvador.minfo.TABLE_CHECK";
    /**
     * Delay before the keypad input is wiped; it is longer than DELAY_NEXT_STATE_CNT so the step's
     * next() can still read the typed password before it is cleared.
     */
    private static final int DELAY_CLEAR_PWD_CNT = 200;
    /**
     * Delay before nextState() runs after the last digit, giving the final keypress a moment to
     * show.
     */
    private static final int DELAY_NEXT_STATE_CNT = 60;

    private Vibrator mVibrator;

    private View simpleTextLayout;

    private TextView mSimpleTextMsgTxt;

    private TextView mSimpleTextForgetPwdTxt;

    private SimpleTextKeyboardUtil mSimpleTextKeyboardUtil;

    private static final int SIMPLE_TEXT_MSG = 1188115;

    private static final int SIMPLE_TEXT_MSG_CLEAR_PWD = 1188116;

    private static final int SIMPLE_TEXT_DELAY_IN_NEXT_STATE = 1188117;

    /**
     * Handler on the thread that builds the activity (the main thread), so the delayed clear and
     * state change both touch views on the UI thread in the order their delays set.
     */
    private Handler simpleTextHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case SIMPLE_TEXT_MSG_CLEAR_PWD:
                    mSimpleTextKeyboardUtil.clearInput();
                    break;
                case SIMPLE_TEXT_DELAY_IN_NEXT_STATE:
                    nextState();
                    break;
                default:
                    break;
            }
        }
    };

    private InfoDatabase userManager;

    private TextView mOverTimeTip;

    private enum EnterType {
        LOGIN, RESET_PASSWORD, RECHECK, BACKUP_CHECK, RESTORE_CHECK, RETRIEVE_SET, FORGET_PASSWORD
    }

    /**
     * Changed while the flow runs: ResetBySecurityQuestionState switches it to RESET_PASSWORD
     * after a correct answer, which then changes titles, messages and where ConfirmPasswordState
     * and handleCheckState lead.
     */
    private EnterType mEnterType = EnterType.LOGIN;

    /**
     * The active step; null means the flow is over. Each transition goes through nextState(),
     * apart from initCheckState, which replaces it directly.
     */
    private LoginStep mCurState;

    /**
     * First entry of a new password, kept so ConfirmPasswordState can compare against it and
     * CreateAccountState can encrypt and store it.
     */
    private String mPassword;

    /**
     * Read from the launching intent and true by default; when false, backing out of a plain login
     * sends the user to the launcher, and pausing any non-login flow finishes the activity.
     */
    private boolean isFromBoot = true;

    private FrameLayout mFlAdHolder;

    /**
     * Set to false during first-run registration so the bottom bar's cancel goes through
     * onBackPressed() instead of finish(); set back to true once the question step is done.
     */
    private boolean canBackPress = true;

    /**
     * Set from the forget-password link in LoginState's constructor and reset after each full
     * keypad entry; while true, InputPasswordState asks for a new password and hides the forget
     * link.
     */
    private Boolean mIsForgetPwdFlag = false;

    /**
     * Failures counted across the unlock and security-answer steps; reaching 5 triggers the lock.
     * ResetBySecurityQuestionState's constructor resets it, and so do pausing while locked and the
     * end of the lock.
     */
    private int mErrorTime = 0;

    private static final int MORE_ERROR_TIMER = 4387;

    /**
     * Lock length in milliseconds: 60 * 1000 = 60000, so the lock lasts sixty seconds from the
     * stored failure time.
     */
    private static final long errWaitTime = 60 * 1000;

    private int actionTitle = R.string.login_default_title;

    /**
     * Drives the lock countdown; each MORE_ERROR_TIMER message runs checkTimerIsOver(), which
     * posts the next tick itself until the wait is over.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MORE_ERROR_TIMER) {
                checkTimerIsOver();
            }
        }
    };

    /**
     * One countdown tick. It measures the time since the stored failure date, and either lifts the
     * lock and re-enters the login step or shows the remaining seconds and schedules another tick
     * a second later. With no stored date it just hides the lock views.
     */
    private void checkTimerIsOver() {
        Date date = InfoApplication.getInstance().getDate();
        if (date != null) {
            long oldTime = date.getTime();
            long currentTime = System.currentTimeMillis();
            // abs keeps the gap positive even if the system clock was moved back past the stored
            // time.
            long spaceTime = Math.abs(currentTime - oldTime);
            if (spaceTime > errWaitTime) {
                mHandler.removeMessages(MORE_ERROR_TIMER);
                Log.d(TAG, "error timer over...... mErrorTime=" + mErrorTime);
                InfoApplication.getInstance().setDate(null);
                mErrorTime = 0;
                mOverTimeTip.setVisibility(View.GONE);
                findViewById(R.id.ll_root).setVisibility(View.GONE);
                // The lock panel is hidden and the stored date cleared before this, so
                // initCheckState now returns a fresh LoginState, not another LockedState.
                initCheckState(false).enter();
            } else {
                // Example: failure stored 45000 ms ago gives remainTime 15000 and remainSeconds
                // 15; at 59400 ms it gives 600 ms, which rounds up to 1 rather than showing 0.
                long remainTime = errWaitTime - spaceTime;
                int remainSeconds = (int) Math.ceil(remainTime / 1000.0);
                // remainSeconds is 0 only when exactly errWaitTime has passed; the shorter 500 ms
                // tick then finishes the wait quickly on the next check.
                mHandler.sendEmptyMessageDelayed(MORE_ERROR_TIMER, remainSeconds > 0 ? 1000l : 500);
                mOverTimeTip.setText(getString(R.string.error_wait_tip, remainSeconds));
                mOverTimeTip.setVisibility(View.VISIBLE);
                Log.d(TAG, "continue waiting......");
            }
        } else {
            // No lock is active (or it was cleared elsewhere), so the timer views must not stay on
            // screen.
            findViewById(R.id.ll_root).setVisibility(View.GONE);
            mOverTimeTip.setVisibility(View.GONE);
        }
    }

    /**
     * Base for steps that show a text message; messageResId is mutable so LoginState can swap in a
     * failure message before it is entered again.
     */
    private abstract class MessageState extends LoginStep {

        protected int messageResId;

        MessageState(int messageResId) {
            this.messageResId = messageResId;
        }

        @Override
        void enter() {
        }
    }

    /**
     * Chooses the unlock step: a LockedState if a failure date is stored and less than errWaitTime
     * ago, otherwise a LoginState, whose showRetry flag picks the error message over the plain
     * prompt. It also stores the choice in mCurState, so callers may use either the return value
     * or the field.
     */
    public LoginStep initCheckState(boolean showRetry) {
        mCurState = null;
        Date date = InfoApplication.getInstance().getDate();
        if (date != null) {
            long oldTime = date.getTime();
            long currentTime = System.currentTimeMillis();
            long spaceTime = Math.abs(currentTime - oldTime);
            if (spaceTime < errWaitTime) {
                mCurState = new LockedState();
            }
        }
        if (mCurState == null) {
            mCurState = new LoginState(showRetry);
        }
        return mCurState;
    }

    /**
     * Posts the input wipe through simpleTextHandler so it runs after any pending state change
     * with a shorter delay.
     */
    private void clearSimTxtPwd(int time) {
        Message msg = Message.obtain();
        msg.what = SIMPLE_TEXT_MSG_CLEAR_PWD;
        simpleTextHandler.sendMessageDelayed(msg, time);
    }

    private void delayInNextState(int time) {
        Message msg = Message.obtain();
        msg.what = SIMPLE_TEXT_DELAY_IN_NEXT_STATE;
        simpleTextHandler.sendMessageDelayed(msg, time);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The UI is only built once permissions are held; otherwise loadUiAfterPermission() builds
        // it after the grant.
        if (!hasPermissions(permissions)) {
            checkPermissions(permissions);
        } else {
            loadUi();
        }
    }

    @Override
    protected void loadUiAfterPermission() {
        super.loadUiAfterPermission();
        loadUi();
    }

    /**
     * Reads the launch intent and picks the first step; eventInit() must run first because every
     * step's constructor or enter() uses the views and keypad helper it sets up.
     */
    private void loadUi() {
        Intent intent = getIntent();
        isFromBoot = intent.getBooleanExtra("isFromBoot", true);
        userManager = InfoDatabase.getInstance();
        Log.d(TAG, "hasRegistered=" + InfoApplication.getInstance().isDataReady());
        eventInit();
        // Without stored data the flow starts at choosing a new password, whatever action the
        // intent carries.
        if (!hasRegistered()) {
            mCurState = new InputPasswordState();
        } else {
            String action = getIntent().getAction();
            // Setting a security question needs no unlock here and never counts as a boot launch,
            // so onPause will finish the activity.
            if ("com.velvador.minfo.ACTION_SET_QUESTION".equals(action)) {
                mEnterType = EnterType.RETRIEVE_SET;
                actionTitle = R.string.retrieve_password_set;
                mCurState = new SetSecurityQuestionState();
                isFromBoot = false;
            } else {
                if ("com.velvador.minfo.ACTION_RESET_PASSWORD".equals(action)) {
                    mEnterType = EnterType.RESET_PASSWORD;
                } else {
                    // Only a plain login keeps a reference to the ad container; hideAdLayout()
                    // does nothing in the other flows because this stays null.
                    mFlAdHolder = (FrameLayout) findViewById(R.id.fl_ad_holder);
                }
                mCurState = initCheckState(false);
            }
        }
        initActionBar(getString(actionTitle), null);
        // Shows the first step; later steps are entered only through nextState().
        mCurState.enter();
    }

    private boolean hasRegistered() {
        return InfoApplication.getInstance().isDataReady();
    }

    private void eventInit() {
        simpleTextLayout = findViewById(R.id.simNumPwdLayout);

        PrivacyPayPwdInputView simpleTextInputView = (PrivacyPayPwdInputView) findViewById(R.id.privacy_input_view);

        PrivacyPwdKeyboardView simpleTextVirtualBoardView = (PrivacyPwdKeyboardView) findViewById(R.id.board_key_view);

        mSimpleTextMsgTxt = (TextView) findViewById(R.id.messageSimTxt);
        mSimpleTextKeyboardUtil = new SimpleTextKeyboardUtil(this, simpleTextVirtualBoardView, simpleTextInputView,
                simpleTextInputView.getMaxLength());
        mSimpleTextForgetPwdTxt = (TextView) findViewById(R.id.forgetPwdSimTxt);

        // Completion is detected by length: once the input reaches the view's maximum length the
        // entry counts as done and the state machine is advanced.
        mSimpleTextKeyboardUtil.getInputView().addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s.toString().length() == mSimpleTextKeyboardUtil.getInputView().getMaxLength()) {
                    // input finished
                    simpleTextPwdInputFinish();
                }
            }
        });

        mOverTimeTip = (TextView) findViewById(R.id.tv_timer);
    }

    private boolean questionExist() {
        return !TextUtils.isEmpty(getQuestion());
    }

    private String getPassword() {
        return mSimpleTextKeyboardUtil.getPassword();
    }

    /**
     * Returns the text of the stored security question, or null when none is stored. The stored
     * value is decrypted, and the four built-in keys are turned into their localized strings,
     * while any other value is a user-written question and is returned as is.
     * persistSecurityQuestion performs the reverse mapping.
     */
    private String getQuestion() {
        String question = userManager.getSecQuestion();
        if (!StringUtils.hasText(question)) {
            return null;
        }
        String questionKey = CipherUtils.decrypt(question, InfoApplication.key);
        if ("security_question1".equals(questionKey)) {
            question = getString(R.string.setQuestion1);
        } else if ("security_question2".equals(questionKey)) {
            question = getString(R.string.setQuestion2);
        } else if ("security_question3".equals(questionKey)) {
            question = getString(R.string.setQuestion3);
        } else if ("security_question4".equals(questionKey)) {
            question = getString(R.string.setQuestion4);
        } else {
            question = questionKey;
        }
        return question;
    }

    private void hideAdLayout() {
        if (mFlAdHolder != null) {
            mFlAdHolder.setVisibility(View.GONE);
        }
    }

    /**
     * super.onBackPressed() runs first; for a non-boot login, the launcher is then brought forward
     * as well, and the home-pressed flag is set.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mEnterType == EnterType.LOGIN && !isFromBoot) {
            InfoApplication.getInstance().setHomePressed(true);
            backToHome();
        }
    }

    /**
     * Starts the launcher's home screen as a new task, which puts this app in the background.
     */
    public void backToHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving while locked clears the failure count and stops the countdown; the stored date
        // keeps the lock, and onResume restarts the ticks.
        if (mCurState instanceof LockedState) {
            mErrorTime = 0;
            mHandler.removeMessages(MORE_ERROR_TIMER);
        }
        // Flows other than login that were not launched at boot are closed when the screen is
        // left.
        if (!isFromBoot && mEnterType != EnterType.LOGIN) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the countdown at once so the remaining time is right after returning.
        if (mCurState instanceof LockedState) {
            mHandler.sendEmptyMessage(MORE_ERROR_TIMER);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (mEnterType == EnterType.LOGIN && !isFromBoot) {
                InfoApplication.getInstance().setHomePressed(true);
                backToHome();
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Drops any pending countdown tick so checkTimerIsOver() does not run after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        mHandler.removeMessages(MORE_ERROR_TIMER);
        super.onDestroy();
    }

    /**
     * Moves to the step returned by the current step's next() and enters it. A step may return
     * itself, which re-runs its enter() to show an error, and null finishes the activity.
     * mCurState is assigned before enter(), so an enter() that calls nextState() (as
     * CreateAccountState does) advances from itself.
     */
    private void nextState() {
        if (mCurState != null) {
            mCurState = mCurState.next();
            Log.i(TAG, "mCurState=" + mCurState + " mEnterType=" + mEnterType);
            if (mCurState != null) {
                mCurState.enter();
            } else {
                Log.i(TAG, "finish=" + mCurState);
                this.finish();
            }
        }
    }

    /**
     * Checks the typed password by encrypting it with the app key and logging in with it. On
     * success it returns InputPasswordState in reset mode (old password confirmed, choose a new
     * one) or null with RESULT_OK so the activity finishes. On failure it returns the step it was
     * given, unchanged, so callers detect failure by identity.
     */
    private LoginStep handleCheckState(LoginStep s) {
        String password = getPassword();

        UserStateEnum usa = userManager.loginCurrentUser(CipherUtils.encrypt(password, InfoApplication.key));
        boolean success = (usa == UserStateEnum.LOGIN_SUCCESS);

        if (success) {
            Log.d(TAG, "checkPassword success, handleCheckState, mEnterType = " + mEnterType);
            // A reset first requires the current password, so success leads to choosing a new one
            // instead of finishing.
            if (mEnterType == EnterType.RESET_PASSWORD) {
                s = new InputPasswordState();
            } else {
                InfoApplication.getInstance().setHomePressed(false);
                setResult(RESULT_OK);
                s = null;
            }
        }

        return s;
    }

    /**
     * Fills the question spinner with the built-in questions, up to two custom questions from
     * AppHelper and a final add-new entry. The question to preselect is moved to position 0: the
     * one just added in the dialog, else the stored question. Example: if the stored question
     * equals custom question 2, that question goes first and the built-ins follow.
     */
    private void initQuestionSpinner(String prevQuestionName) {
        final String[] securityQuestions = getResources().getStringArray(R.array.securityQuestions);
        final List<String> questions = new ArrayList<String>(Arrays.asList(securityQuestions));

        String existedQuestion = getQuestion();
        String existedQuestion1 = AppHelper.getQuestion1();
        boolean questionSelected = false;

        // A custom question that matches the new or stored one goes to the front; any other custom
        // question goes to the end, before the add-new entry.
        if (StringUtils.hasText(existedQuestion1)) {
            if ((StringUtils.hasText(prevQuestionName) && prevQuestionName.equals(existedQuestion1))
                    || (StringUtils.hasText(existedQuestion) && existedQuestion.equals(existedQuestion1))) {
                questions.add(0, existedQuestion1);
                questionSelected = true;
            } else {
                questions.add(existedQuestion1);
            }
        }

        String existedQuestion2 = AppHelper.getQuestion2();
        if (StringUtils.hasText(existedQuestion2)) {
            if ((StringUtils.hasText(prevQuestionName) && prevQuestionName.equals(existedQuestion2))
                    || (StringUtils.hasText(existedQuestion) && existedQuestion.equals(existedQuestion2))) {
                questions.add(0, existedQuestion2);
                questionSelected = true;
            } else {
                questions.add(existedQuestion2);
            }
        }

        // place the initial question in the checking process to the first position of the Spinner
        if (questionExist() && !questionSelected) {
            // When no custom question matched, the stored question is removed from its place and
            // put first; remove does nothing if it was not in the list, so it is still inserted.
            questions.remove(existedQuestion);
            questions.add(0, existedQuestion);
        }

        // add add_new_question item
        questions.add(getString(R.string.add_new_question));
        // The add-new entry is always last, which the selection listener relies on.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item_dropdown,
                questions) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Each dropdown row is inflated fresh from the shared list, so rebuilding the list
                // via initQuestionSpinner changes what the rows show.
                View v = getLayoutInflater().inflate(R.layout.spinner_dropdown_item, null, false);
                TextView tv = (TextView) v;
                tv.setText(questions.get(position));
                return tv;
            }

        };

        Spinner mQuestionSpinner = (Spinner) findViewById(R.id.questionSpinner);
        mQuestionSpinner.setAdapter(adapter);

        mQuestionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // add new question name
                if (getString(R.string.add_new_question).equals(parent.getAdapter().getItem(position).toString())
                        || position == (parent.getAdapter().getCount() - 1)) {
                    // Picking the add-new entry (matched by text or by being last) opens the
                    // dialog for writing a custom question.
                    createNewQuestionDlg();
                }
                Log.d(TAG, "mQuestionSpinner Item name = " + parent.getAdapter().getItem(position).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

    }

    private void refleshActionBar() {
        initActionBar(getString(R.string.retrieve_password_set), null);
    }

    /**
     * Asks for a custom question. Saving a non-empty text stores it through AppHelper, along with
     * the stored question if one exists, and rebuilds the spinner with the new text first. An
     * empty text or cancel rebuilds it unchanged, which moves the selection away from the add-new
     * entry.
     */
    protected void createNewQuestionDlg() {
        View textEntryView = LayoutInflater.from(LoginActivity1.this).inflate(R.layout.dialog_edit_input, null);
        final EditText input = (EditText) textEntryView.findViewById(R.id.et_input);
        input.requestFocus();
        AlertDialog.Builder darlBuilder = new AlertDialog.Builder(this);
        darlBuilder.setTitle(getString(R.string.add_question_title));
        darlBuilder.setView(textEntryView);
        darlBuilder.setPositiveButton(R.string.save_question, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String newQuestionName = input.getText().toString().trim();
                // Text is trimmed first, so input made only of spaces is treated as empty and
                // rejected.
                if (!StringUtils.hasText(newQuestionName)) {
                    initQuestionSpinner(null);
                    Toast.makeText(LoginActivity1.this, getString(R.string.security_question_empty),
                            2000).show();
                } else {
                    if (questionExist()) {
                        AppHelper.saveQuestion(newQuestionName, getQuestion());
                    } else {
                        AppHelper.saveQuestion(newQuestionName, null);
                    }

                    initQuestionSpinner(newQuestionName);
                }

                AppHelper.hideSoftKeyboard(LoginActivity1.this, input);
                dialog.dismiss();
            }
        });
        darlBuilder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                initQuestionSpinner(null);
                AppHelper.hideSoftKeyboard(LoginActivity1.this, input);
                dialog.dismiss();
            }
        });

        // Not cancelable, so one of the two buttons always runs, rebuilding the spinner and hiding
        // the keyboard.
        darlBuilder.setCancelable(false);

        AlertDialog dialog = darlBuilder.show();
        AppHelper.styleDialog(dialog);
        AppHelper.showSoftKeyboard(LoginActivity1.this, input);
    }

    /**
     * Rebuilds the cancel/OK bar for the question steps. OK stays disabled until the answer field
     * has text and then calls nextState(); cancel either goes back (during first-run registration)
     * or finishes the activity. Items and listener are cleared first because both question steps
     * call this, SetSecurityQuestionState twice.
     */
    private void initQuestionBottomBar() {

        final BottomBar bottomBar = (BottomBar) findViewById(R.id.bb_bottom);
        final EditText answerEdit = (EditText) findViewById(R.id.et_answer);
        bottomBar.clearItems();
        bottomBar.setClickListener(null);

        final String cancel = getString(R.string.text_cancel);
        bottomBar.addItem(R.string.text_cancel, cancel, 0, View.VISIBLE, 2);
        final String ok = getString(R.string.text_ok);
        bottomBar.addItem(R.string.text_ok, ok, 0, View.VISIBLE, 1);
        // OK starts disabled; the watcher below enables it as soon as the answer field is
        // non-empty.
        bottomBar.setItemEnabled(R.string.text_ok, false);

        bottomBar.setClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.string.text_cancel:
                        // canBackPress is false only mid-registration; cancel then goes through
                        // onBackPressed() and re-arms the flag.
                        if (!canBackPress) {
                            onBackPressed();
                            canBackPress = true;
                        } else {
                            finish();
                        }
                        break;
                    case R.string.text_ok:
                        if (!StringUtils.hasText(answerEdit.getText().toString())) {
                            Toast.makeText(LoginActivity1.this, R.string.security_answer_empty, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            nextState();
                        }
                        break;
                }
            }
        });

        answerEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean enabled = !TextUtils.isEmpty(answerEdit.getText().toString());
                bottomBar.setItemEnabled(R.string.text_ok, enabled);
                bottomBar.refresh();
            }
        });

        bottomBar.refresh();
    }

    /**
     * Saves the selected question and the typed answer, both encrypted with the app key. A
     * built-in question is stored as its fixed key so getQuestion can show it in the current
     * language, and a custom one as its text. An empty answer saves nothing. On success the cached
     * login domain gets the new answer.
     */
    private void persistSecurityQuestion() {
        Spinner mQuestionSpinner = (Spinner) findViewById(R.id.questionSpinner);
        EditText answerEdit = (EditText) findViewById(R.id.et_answer);

        String question = mQuestionSpinner.getSelectedItem().toString();
        String answer = answerEdit.getText().toString();

        if (!StringUtils.hasText(answer)) {
            return;
        }

        // Comparing against the localized strings turns the shown text back into the
        // language-independent key that getQuestion expects.
        if (getString(R.string.setQuestion1).equals(question)) {
            question = "security_question1";
        } else if (getString(R.string.setQuestion2).equals(question)) {
            question = "security_question2";
        } else if (getString(R.string.setQuestion3).equals(question)) {
            question = "security_question3";
        } else if (getString(R.string.setQuestion4).equals(question)) {
            question = "security_question4";
        }

        String saveQuestion = CipherUtils.encrypt(question, InfoApplication.key);
        String saveAnswer = CipherUtils.encrypt(answer, InfoApplication.key);

        // Failure only shows a toast; the flow still goes on to the next step.
        if (!userManager.saveSecurityQuestion(saveQuestion, saveAnswer)) {
            Toast.makeText(this, R.string.failed_save_security, Toast.LENGTH_SHORT).show();
        } else {
            if (InfoApplication.getLoginDomain() != null) {
                InfoApplication.getLoginDomain().setSecAnswer(saveAnswer);
            }
        }
    }

    /**
     * Does nothing until simpleTextPwdInputFinish has fetched the vibrator service, which happens
     * on the first full keypad entry.
     */
    private void excuteVibrator(int longTime) {
        if (StringUtils.isObjNotNull(mVibrator)) {
            mVibrator.vibrate(longTime);
        }
    }

    /**
     * Called once the keypad entry is full. It schedules nextState() after 60 ms and the input
     * wipe after 200 ms, so the step's next() reads the password before it is erased. It also
     * clears the forget-password flag so it does not affect later steps.
     */
    private void simpleTextPwdInputFinish() {
        if (!StringUtils.isObjNotNull(mVibrator)) {
            mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        mSimpleTextKeyboardUtil.setPasswordType(mSimpleTextKeyboardUtil.getPasswordType());
        delayInNextState(DELAY_NEXT_STATE_CNT);
        clearSimTxtPwd(DELAY_CLEAR_PWD_CNT);
        mIsForgetPwdFlag = false;
        Log.d(TAG, "mEnterType : " + mEnterType.toString() + " mPasswordType :" + "isFirstRsetSimpleText = "
                + mSimpleTextKeyboardUtil.getPasswordType());
    }

    public void startPwdShakeAniamtion(Context context, View view) {
        final Animation shake = AnimationUtils.loadAnimation(context.getApplicationContext(),
                R.anim.startpwd_shake_anim);
        view.startAnimation(shake);
    }

    public void startShakeAniamtion(Context context, View view) {
        final Animation shake = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.shake_anim);
        view.startAnimation(shake);
    }

    /**
     * Base step: enter() shows the step and next() returns the step that follows, this one again
     * to retry, or null to finish.
     */
    private class LoginStep {
        void enter() {
        }

        LoginStep next() {
            return null;
        }

        public String toString() {
            return getClass().getName();
        }
    }

    /**
     * Shown while a lockout is running: hides the keypad and the question step, shows the countdown
     * panel and starts ticking after 500 ms; checkTimerIsOver(), not next(), leaves this step.
     */
    private class LockedState extends LoginStep {

        @Override
        void enter() {
            findViewById(R.id.ll_root).setVisibility(View.VISIBLE);
            simpleTextLayout.setVisibility(View.GONE);
            // A lock reached from the security-answer step hides that step as well.
            findViewById(R.id.ll_set_question).setVisibility(View.GONE);
            findViewById(R.id.bb_bottom).setVisibility(View.GONE);
            mSimpleTextKeyboardUtil.clearInput();
            mHandler.sendEmptyMessageDelayed(MORE_ERROR_TIMER, 500l);
        }

        @Override
        LoginStep next() {
            return null;
        }
    }

    /**
     * Asks for a new password, at first run or after an old password or a security answer has been
     * confirmed. next() stores the entry in mPassword for ConfirmPasswordState to check.
     */
    private class InputPasswordState extends MessageState {

        InputPasswordState() {
            super(R.string.input_new_password);
        }

        @Override
        void enter() {
            super.enter();

            if (mEnterType == EnterType.RESET_PASSWORD) {
                getActionBar().setTitle(getString(R.string.login_title_reset));
            } else {
                getActionBar().setTitle(getString(R.string.login_title));
            }
            simpleTextLayout.setVisibility(View.VISIBLE);

            if (!hasRegistered() || mEnterType == EnterType.FORGET_PASSWORD || mIsForgetPwdFlag) {
                messageResId = R.string.input_new_password;
            }

            mSimpleTextMsgTxt.setText(getString(messageResId));

            mSimpleTextForgetPwdTxt.setVisibility(View.INVISIBLE);
            // The forget link is offered only when unlocking an existing account outside any reset
            // or forgot flow.
            if (mEnterType != EnterType.RESET_PASSWORD && mEnterType != EnterType.FORGET_PASSWORD && hasRegistered()
                    && !mIsForgetPwdFlag) {
                mSimpleTextForgetPwdTxt.setVisibility(View.VISIBLE);
            }
        }

        @Override
        LoginStep next() {
            mPassword = getPassword();
            return new ConfirmPasswordState();
        }
    }

    /**
     * Second entry of the new password. A mismatch goes back to the first entry. At first run it
     * imports initial data and moves on to the security question; for an existing account it
     * changes the password, logs in with it and finishes with RESULT_OK.
     */
    private class ConfirmPasswordState extends MessageState {

        ConfirmPasswordState() {
            super(R.string.input_confirm_password);
            // The prompt is set here, not in enter(), because nextState() builds this step inside
            // the previous step's next().
            mSimpleTextMsgTxt.setText(getString(messageResId));
        }

        @Override
        void enter() {
            super.enter();
        }

        @Override
        LoginStep next() {
            String confirmPassword = getPassword();

            if (confirmPassword == null || !confirmPassword.equals(mPassword)) {
                Toast.makeText(LoginActivity1.this, R.string.failed_password_mismatch, Toast.LENGTH_SHORT).show();
                return new InputPasswordState();
            } else if (!hasRegistered()) {
                // From here the registration continues with the question step, whose cancel must
                // go through onBackPressed().
                canBackPress = false;
                refleshActionBar();
                // init initial data
                try {
                    AppHelper.importInitialData();
                } catch (IOException e) {
                    DebugLog.error(TAG, "IOException er=", e);
                }
                // Registration is not finished yet; the account row is written later, in
                // CreateAccountState, after the question.
                return new SetSecurityQuestionState();
            } else {
                try {
                    // If updating throws, only a toast is shown; RESULT_OK is still set and the
                    // activity still finishes.
                    userManager.updateUserPassword(CipherUtils.encrypt(confirmPassword, InfoApplication.key));
                    userManager.loginCurrentUser(CipherUtils.encrypt(confirmPassword, InfoApplication.key));
                    InfoApplication.getInstance().setHomePressed(false);
                } catch (Exception e) {
                    Toast.makeText(LoginActivity1.this, R.string.failed_update_password, Toast.LENGTH_SHORT).show();
                }
                setResult(RESULT_OK);
                return null;
            }
        }
    }

    /**
     * Unlock step for an existing account. A correct password finishes the activity (or starts
     * choosing a new one in reset mode). The forget link moves to answering the security question,
     * and wrong passwords count toward the lockout.
     */
    private class LoginState extends MessageState {

        private boolean forgetPwdClicked = false;
        private TextView forgetPwdText;

        /**
         * passwordError picks the retry message over the normal prompt when the step is created.
         */
        LoginState(boolean passwordError) {
            super(passwordError ? R.string.error_password : R.string.please_input_password);
            // only show forget password when a security question exists
            if (questionExist()) {
                if (mEnterType != EnterType.RESET_PASSWORD) {
                    mSimpleTextForgetPwdTxt.setVisibility(View.VISIBLE);
                    mSimpleTextForgetPwdTxt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            hideAdLayout();
                            forgetPwdClicked = true;
                            getActivity().mIsForgetPwdFlag = forgetPwdClicked;
                            mSimpleTextKeyboardUtil.clearInput();
                            simpleTextLayout.setVisibility(View.GONE);
                            Log.d(TAG, "mForgetPassword...... click");
                            nextState();
                        }
                    });
                } else {
                    mSimpleTextForgetPwdTxt.setVisibility(View.INVISIBLE);
                }
            }
            // Same view id as mSimpleTextForgetPwdTxt, so the listener set in enter() replaces the
            // one set above.
            forgetPwdText = (TextView) findViewById(R.id.forgetPwdSimTxt);
        }

        @Override
        void enter() {
            super.enter();

            getActionBar().setTitle(R.string.login_please);

            forgetPwdText.setVisibility(questionExist() && mEnterType != EnterType.RESET_PASSWORD ? View.VISIBLE
                    : View.INVISIBLE);
            forgetPwdText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    forgetPwdClicked = true;
                    hideAdLayout();
                    nextState();
                }
            });

            simpleTextLayout.setVisibility(View.VISIBLE);
            // With no failures the normal prompt is shown; otherwise the remaining attempts
            // (example: after 2 failures, 5 - 2 = 3) plus a shake and a short vibration.
            if (mErrorTime == 0) {
                mSimpleTextMsgTxt.setText(getString(messageResId));
            } else {
                mSimpleTextMsgTxt.setText(getString(R.string.security_answer_error, 5 - mErrorTime));
                startPwdShakeAniamtion(LoginActivity1.this, mSimpleTextKeyboardUtil.getInputView());
                excuteVibrator(60);
            }
        }

        @Override
        LoginStep next() {
            forgetPwdText.setVisibility(View.VISIBLE);
            // Set by the forget link, which calls nextState() without any password, so the
            // password check is skipped.
            if (forgetPwdClicked) {
                // go to ResetBySecurityQuestionState
                return new ResetBySecurityQuestionState();
            }

            LoginStep s = handleCheckState(this);

            // handleCheckState returns the same step only when the password was wrong.
            if (s == this) {
                String action = getIntent().getAction();
                // In the table-check flow a wrong password cancels at once with RESULT_CANCELED
                // instead of counting toward the lockout.
                if (TABLE_CHECK.equals(action)) {
                    setResult(RESULT_CANCELED);
                    Toast.makeText(LoginActivity1.this, R.string.cancel_check_table, 2000).show();
                    return null;
                } else {
                    // The fifth failure stores the failure time, starts the countdown and locks;
                    // below that the same step is re-entered with the failure message and the
                    // remaining count.
                    if (++mErrorTime >= 5) {
                        InfoApplication.getInstance().setDate(new Date());
                        mHandler.sendEmptyMessage(MORE_ERROR_TIMER);
                        s = new LockedState();
                    } else {
                        messageResId = (mEnterType == EnterType.RESET_PASSWORD ? R.string.failed_recheck_password
                                : R.string.wrong_password);
                    }
                }
            }

            return s;
        }

        /**
         * Gives the anonymous listener in the constructor access to the activity's fields.
         */
        final LoginActivity1 getActivity() {
            return LoginActivity1.this;
        }
    }

    /**
     * create user
     */
    private class CreateAccountState extends LoginStep {

        private LoginDomain loginDomain;

        private boolean registerSuccess;

        /**
         * Finishes first-run registration. It inserts the user with the encrypted password, or, if
         * a user already exists, updates that user's password. It then saves the security
         * question, marks the data ready and immediately advances, so next() reports the result and
         * closes the activity.
         */
        @Override
        void enter() {
            String encryptPassword = CipherUtils.encrypt(mPassword, InfoApplication.key);
            loginDomain = new LoginDomain(InfoApplication.getDeviceId2(), encryptPassword, false, new Date());
            UserStateEnum uc = userManager.insertLoginUser(loginDomain);
            Log.d(TAG, "loginDomain=" + loginDomain);

            loginDomain.setPassword(encryptPassword);

            // An existing user row counts as success only if the password update does not throw.
            if (uc == UserStateEnum.EXISTED) {
                try {
                    userManager.updateUserPassword(encryptPassword);
                    registerSuccess = true;
                } catch (Exception e) {
                    registerSuccess = false;
                    Log.e(TAG, "error update user ", e);
                }
            } else {
                registerSuccess = (uc == UserStateEnum.CREATE_SUCCESS);
            }

            // Runs after the user row exists, which is why SetSecurityQuestionState.next skips
            // saving when no question was stored yet.
            persistSecurityQuestion();
            InfoApplication.getInstance().markDataReady();
            nextState();
        }

        @Override
        LoginStep next() {
            if (registerSuccess) {
                InfoApplication.setLoginDomain(loginDomain);
                InfoApplication.getInstance().setHomePressed(false);
                setResult(RESULT_OK);
            } else {
                Toast.makeText(LoginActivity1.this, R.string.failed_register, Toast.LENGTH_SHORT).show();
            }
            return null;
        }
    }

    /**
     * Lets the user pick or write a security question and type its answer. On first run it then
     * leads to CreateAccountState; when opened to change the question it finishes after saving.
     */
    private class SetSecurityQuestionState extends LoginStep {

        private View setQuestionLayout;
        private View bottomBar;
        private EditText answerEdit;

        /**
         * The constructor builds the bottom bar too, because it is created inside another step's
         * next() before its enter() runs.
         */
        public SetSecurityQuestionState() {
            super();
            initQuestionBottomBar();
            getActionBar().setTitle(getString(R.string.retrieve_password_set));
        }

        @Override
        void enter() {
            setQuestionLayout = findViewById(R.id.ll_set_question);
            bottomBar = findViewById(R.id.bb_bottom);

            simpleTextLayout.setVisibility(View.GONE);
            setQuestionLayout.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);

            initQuestionSpinner(null);
            initQuestionBottomBar();

            answerEdit = (EditText) findViewById(R.id.et_answer);
            // A cached answer is decrypted and shown only as a hint, so the field itself starts
            // empty.
            if (InfoApplication.getLoginDomain() != null
                    && StringUtils.hasText(InfoApplication.getLoginDomain().getSecAnswer())) {
                answerEdit.setHint(CipherUtils.decrypt(InfoApplication.getLoginDomain().getSecAnswer(),
                        InfoApplication.key));
            }
            AppHelper.showSoftKeyboard(LoginActivity1.this, answerEdit);
        }

        @Override
        LoginStep next() {
            bottomBar.setVisibility(View.GONE);

            // Saving here when a question is already stored or the step was opened to set one keeps
            // first-run saving in CreateAccountState, after the account exists.
            if (questionExist() || mEnterType == EnterType.RETRIEVE_SET) {
                persistSecurityQuestion();
            }

            if (mEnterType == EnterType.LOGIN) {
                return new CreateAccountState();
            } else {
                canBackPress = true;
                AppHelper.hideSoftKeyboard(LoginActivity1.this, answerEdit);
                return null;
            }
        }
    }

    /**
     * Forgot-password path: shows the stored question and checks the answer. A correct answer
     * switches to reset mode and asks for a new password. Wrong answers count toward the same
     * five-failure lockout as passwords, starting from zero.
     */
    private class ResetBySecurityQuestionState extends LoginStep {

        private EditText answerEdit;
        private TextView questionText;
        private View questionLayout;

        public ResetBySecurityQuestionState() {
            super();
            // Answer attempts are counted from zero, whatever wrong passwords came before.
            mErrorTime = 0;
            initQuestionBottomBar();
            questionLayout = findViewById(R.id.ll_set_question);
            questionText = (TextView) findViewById(R.id.tv_question);
            answerEdit = (EditText) findViewById(R.id.et_answer);
            getActionBar().setTitle(getString(R.string.login_forget_pass));
        }

        /**
         * Hides the keypad and spinner and shows the stored question as fixed text; the answer
         * field is cleared on every entry, including each retry.
         */
        @Override
        void enter() {
            questionLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.simNumPwdLayout).setVisibility(View.GONE);
            findViewById(R.id.questionSpinner).setVisibility(View.GONE);
            questionText.setVisibility(View.VISIBLE);
            questionText.setText(getQuestion());
            answerEdit.setText(null);
            answerEdit.requestFocus();
            AppHelper.showSoftKeyboard(LoginActivity1.this, answerEdit);
        }

        @Override
        LoginStep next() {
            String answer = answerEdit.getText().toString();
            // The answer is encrypted with the app key before comparing, matching how
            // persistSecurityQuestion stored it.
            if (userManager.checkSecAnswer(CipherUtils.encrypt(answer, InfoApplication.key))) {
                questionLayout.setVisibility(View.GONE);
                mEnterType = EnterType.RESET_PASSWORD;
                return new InputPasswordState();
            } else {
                Toast.makeText(LoginActivity1.this, R.string.security_answer_error_toast, Toast.LENGTH_SHORT).show();
            }

            // Only wrong answers reach here; the fifth stores the failure time and locks, and
            // LockedState.enter starts the countdown.
            if (++mErrorTime >= 5) {
                InfoApplication.getInstance().setDate(new Date());
                return new LockedState();
            }

            // Returning this makes nextState() re-enter the step, clearing the field for another
            // try.
            return this;
        }
    }
}
