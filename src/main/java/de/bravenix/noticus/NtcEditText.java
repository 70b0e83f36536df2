package de.bravenix.noticus;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * Usually, there is no easy way to access a cursor position inside an EditText element.
 * This class adds some functionality to support this feature.
 *
 * Hint: The hint and auto correction are temporarily removed while the view is not focusable.
 *
 */
public class NtcEditText extends AppCompatEditText {
    private CharSequence myHint = null;
    private int autoCorrectFlag = 0;
    private NtcEditText thisView = this;

    public NtcEditText(Context context) {
        super(context);
    }

    public NtcEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NtcEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Making the view non-focusable stores and hides the hint, and swaps auto-correct for
     * no-suggestions. Making it focusable again restores both. myHint and autoCorrectFlag are
     * nonzero only while something is stored, so repeated calls do not overwrite the saved values.
     */
    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);

        if(focusable) {
            // Focusable:
            // => Restore hint, if stored
            if(this.myHint != null)
            {
                this.setHint(this.myHint);
                this.myHint = null;
            }

            if(autoCorrectFlag != 0) {
                int inputType = this.getInputType();
                this.setInputType((inputType & ~InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) | autoCorrectFlag);
                autoCorrectFlag = 0;
            }
        } else {
            // Not focusable:
            // => Remove hint if present temporarily

            // Get and store Hint(Title)
            if(this.myHint == null && this.getHint() != null && this.getHint().length() > 0) {
                this.myHint = this.getHint();
                this.setHint("");
            }

            if(autoCorrectFlag == 0) {
                int inputType = this.getInputType();
                if((inputType & InputType.TYPE_TEXT_FLAG_AUTO_CORRECT) != 0) {
                    autoCorrectFlag = InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
                    int newInputType = ((inputType & ~autoCorrectFlag) | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    this.setInputType(newInputType);
                }
            }
        }
    }

    /**
     * Returns -1 when there is a range selection or no cursor.
     */
    public int getCursorPosition()
    {
        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();
        if( (selectionStart == selectionEnd) && (selectionStart > -1) ) {
            return selectionStart;
        }
        return -1;
    }

    /**
     * Keeps the text left of the cursor in the view and returns the removed right part. With the
     * cursor at the end, or with no cursor, the text is unchanged and "" is returned.
     */
    public String chopTextRightFromCursor()
    {
        String out = "";

        int position = getCursorPosition();
        String oldtxt = this.getText().toString();
        if(position > -1 && position < oldtxt.length()) {
            String left = oldtxt.substring(0, position);
            String right = oldtxt.substring(position);
            setText(left);
            out = right;
        }
        return out;
    }
}
