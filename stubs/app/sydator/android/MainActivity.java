// Stand-in for the app's Tauri-generated MainActivity: the activity that hosts the web view and
// the plugins, and the one the launcher and the session notification open.
package app.sydator.android;

import android.app.Activity;

public class MainActivity extends Activity {}
