/*
 * Connects a keyboard view to a password input view. Each key press updates the buffer thisPwdText
 * and mirrors it into the input view. Code -1 deletes and code -2 is ignored. When the shown text
 * reaches maxCount, the buffer resets while the text stays shown. The typed text is separate from
 * mUserInputPwd and passwordType, which callers set and read as plain values.
 */
package keyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.Log;
import android.view.View;

import com.velvador.android.utils.StringUtils;
import com.velvador.minfo.R;
import com.velvador.minfo.security.PrivacyPayPwdInputView;
import com.velvador.minfo.security.PrivacyPwdKeyboardView;

public class SimpleTextKeyboardUtil {
    private static final String TAG = "Minfo.Log";
    private Keyboard mKbNumOnly;
    private PrivacyPwdKeyboardView mKeyboardView;
    private PrivacyPayPwdInputView editText;
    private String thisPwdText = "";
    /**
     * Set only through setUserInputPwd and never filled from key presses.
     */
    private String mUserInputPwd = null;
    private int maxCount ;
    private int passwordType;

    public SimpleTextKeyboardUtil(Context context, PrivacyPwdKeyboardView keyboardView,
                       PrivacyPayPwdInputView mEdit,int maxCount){
        mKeyboardView = keyboardView;
        mKbNumOnly=new Keyboard(context, R.xml.password_keyboard);
        mKeyboardView.setContext(context);
        mKeyboardView.setKeyboard(mKbNumOnly);
        mKeyboardView.setEnabled(true);
        mKeyboardView.setPreviewEnabled(false);
        // Field initializers run before this constructor body, so listener is already assigned
        // here.
        mKeyboardView.setOnKeyboardActionListener(listener);
        editText=mEdit;
        this.maxCount=maxCount;
    }

    /**
     * to 回到密码输入框的状态
     */
    public void clearInput(){
        // Clears the buffer and the text unless the shown text is longer than maxCount while the
        // buffer is non-empty; in that case both stay as they are.
        if (editText.length() > maxCount && !thisPwdText.equals("")) {
            Log.v(TAG, "-----clear pwd failed-----"+editText.length());
        } else {
            thisPwdText = "";
            editText.setText(thisPwdText);
        }
        Log.v(TAG, "-----clear pwd success-----"+editText.length());
    }

    /**
     * 显示默认的实心点状态
     */
    public void padingPwdEditText(){
        // Resets the buffer so the next key starts a new entry.
        thisPwdText = "";
        editText.drawPwdPadding();
        Log.d(TAG, "-----padding pwd -----\n");
    }

    /** 显示键盘 */
    public void showKeyboard() {
        int visibility = mKeyboardView.getVisibility();
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            // hideKeyboard uses INVISIBLE, so the keyboard keeps its layout space between showing
            // and hiding.
            mKeyboardView.setVisibility(View.VISIBLE);
        }
    }

    /** 隐藏键盘 */
    public void hideKeyboard() {
        int visibility = mKeyboardView.getVisibility();
        if (visibility == View.VISIBLE) {
            mKeyboardView.setVisibility(View.INVISIBLE);
        }
    }


    public void setUserInputPwd(String mPwd) {
        this.mUserInputPwd = mPwd;
        Log.d(TAG, "setUserInputPwd\n");
    }

    /**
     * @return user pwd,不存在时返回空串
     */
    public String getUserInputPwd(){
        return StringUtils.isObjNotNull(mUserInputPwd)?mUserInputPwd:"";
    }

    public String getPassword(){
        // Reads the shown text rather than the buffer, so it still returns the full entry after
        // the buffer resets at maxCount.
        return editText.getText().toString().trim();
    }

    public PrivacyPayPwdInputView getInputView(){
        return editText;
    }


    public int getPasswordType() {
        return passwordType;
    }

    public void setPasswordType(int passwordType) {
        this.passwordType = passwordType;
    }

    private KeyboardView.OnKeyboardActionListener listener = new KeyboardView.OnKeyboardActionListener(){

        @Override
        public void onPress(int primaryCode) {

        }

        @Override
        public void onRelease(int primaryCode) {

        }

        @SuppressWarnings("deprecation")
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            int len = editText.length();
            if (primaryCode == -1) {//删除
                if (StringUtils.isObjNotNull(editText) && len >= 1) {
                    // Below maxCount, the last character is cut using the shown length, which
                    // relies on the buffer having that same length. For example, with shown "123",
                    // len is 3 and the buffer becomes "12". At maxCount the buffer was already
                    // reset, so both are cleared.
                    if (len < maxCount) {
                        thisPwdText = thisPwdText.substring(0, len - 1);
                        editText.setText(thisPwdText);
                    }else{
                        thisPwdText = "";
                        editText.setText(thisPwdText);
                    }
                }
            }
            else if(primaryCode == -2){
                // cancel key: nothing to do
            }else {
                // The key code itself is appended as a character.
                thisPwdText+=((char)primaryCode);
                editText.setText(thisPwdText);
                // With maxCount 6, the sixth key leaves "123456" shown and an empty buffer. A
                // seventh key "7" then shows "7".
                if (editText.length() == maxCount) {
                    thisPwdText = "";
                }
                Log.d(TAG, "thisPwdText length="+thisPwdText.length());
            }
        }

        @Override
        public void onText(CharSequence text) {

        }

        @Override
        public void swipeLeft() {

        }

        @Override
        public void swipeRight() {

        }

        @Override
        public void swipeDown() {

        }

        @Override
        public void swipeUp() {

        }


    };

}
