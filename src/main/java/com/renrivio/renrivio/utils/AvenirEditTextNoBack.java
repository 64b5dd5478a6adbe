/*
 * EditText variant that keeps Back from the keyboard: it swallows every Back key before the IME
 * sees it. On release it notifies the keyboard listeners held by KeyBoardListenerSingleton and an
 * optional per-view BackPressedListener. It also rewrites the action in the editor info handed to
 * the IME, as described on onCreateInputConnection. In every constructor it applies a tag-based
 * typeface and an input-type rule.
 */
package com.renrivio.renrivio.utils;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.renrivio.renrivio.R;
import com.renrivio.renrivio.application.RenrivioApplication;
import com.renrivio.renrivio.listeners.BackPressedListener;
import com.renrivio.renrivio.listeners.KeyBoardListenerSingleton;

public class AvenirEditTextNoBack extends EditText {




    public AvenirEditTextNoBack(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        configTypeface(context);
        configInputType();

    }

    public AvenirEditTextNoBack(Context context, AttributeSet attrs) {
        super(context, attrs);
        configTypeface(context);
        configInputType();


    }

    public AvenirEditTextNoBack(Context context) {
        super(context);
        configTypeface(context);
        configInputType();
    }

    /**
     * The listeners run once per Back press, on its up event.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

            // Both keyboard listeners receive true and this view. Each is read from the singleton
            // at press time and skipped when none is registered.
            if (KeyBoardListenerSingleton.getInstance().getKeyboardListener() != null) {
                KeyBoardListenerSingleton.getInstance().getKeyboardListener().onScreenTouched(true, this);
            }
            if (KeyBoardListenerSingleton.getInstance().getKeyboardListenerTitle() != null) {
                KeyBoardListenerSingleton.getInstance().getKeyboardListenerTitle().onScreenTouched(true, this);
            }
            // The per-view listener runs after both keyboard listeners.
            if(backPressedListener!=null){
                backPressedListener.onbackPressed(this);
            }

        }
        // Only Back is consumed here; every other key goes on to the IME and the view.
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.onKeyPreIme(keyCode, event);
    }

    /**
     * Lets super fill outAttrs from the view's settings, then edits them before the IME reads
     * them; the connection itself is returned unchanged. Nothing is edited when the view's whole
     * imeOptions value is exactly actionNext.
     */
    @Override
    public InputConnection onCreateInputConnection (EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        int imeActions = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;


        if(getImeOptions() != EditorInfo.IME_ACTION_NEXT) {
            // This is a bit test against Done's value 6. Go (2), Search (3), Send (4) and Previous
            // (7) are therefore also replaced by Done, while unspecified (0) and None (1) are
            // kept. The XOR below clears exactly those action bits because they were masked out of
            // imeOptions.
            if ((imeActions & EditorInfo.IME_ACTION_DONE) != 0) {
                // clear the existing action
                outAttrs.imeOptions ^= imeActions;
                // set the DONE action
                outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
            }
            // Clearing NO_ENTER_ACTION lets the IME put the action on the enter key. This happens
            // for any action, including the ones kept above.
            if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
                outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
            }
        }
        return connection;
    }

    /**
     * Uses the same five-way tag match as AvenirEditText; an unrecognized tag keeps the default
     * typeface.
     */
    public void configTypeface(Context c) {


        if (getTag() == null) {

            setTypeface(RenrivioApplication.avenirRegular);

        } else if (getTag().toString().equalsIgnoreCase(c.getResources().getString(R.string.avenirregular))) {


            setTypeface(RenrivioApplication.avenirRegular);

        } else if (getTag().toString().equalsIgnoreCase(c.getResources().getString(R.string.avenirbold))) {


            setTypeface(RenrivioApplication.avenirBlack);

        }else if(getTag().toString().equalsIgnoreCase(c.getResources().getString(R.string.avenirnextmedium))){

            setTypeface(RenrivioApplication.avenirNexProMedium);
        }else if(getTag().toString().equalsIgnoreCase(c.getResources().getString(R.string.avenirnextdemibold))){

            setTypeface(RenrivioApplication.avenirdemibold);
        }

    }

    /**
     * Optional; when null, a Back release only reaches the keyboard listeners.
     */
    private BackPressedListener backPressedListener;

    public void setBackPressedListener(BackPressedListener backPressedListener)
    {
        this.backPressedListener = backPressedListener;
    }

    /**
     * Exact-equality checks for number and phone, so those types carrying extra flags are still
     * replaced. Any type with the multi-line flag is kept.
     */
    public void configInputType() {
        // Single-line text without suggestions, except for numeric, phone and multi-line fields
        if (getInputType() != InputType.TYPE_CLASS_NUMBER &&
                getInputType() != InputType.TYPE_CLASS_PHONE &&
                (getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {

            setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
    }

}
