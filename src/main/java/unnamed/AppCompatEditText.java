package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The appcompat text field: the view that content committed by an input method is handed to.
 */
public class AppCompatEditText extends EditText {
    public AppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
