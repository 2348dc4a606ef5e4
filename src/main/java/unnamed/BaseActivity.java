package unnamed;

import android.app.Activity;

/**
 * The activity whose parent NavUtils looks up: a plain platform activity.
 */
public class BaseActivity extends Activity {
}
