// Stand-in for the support library's ActionBarActivity (appcompat-v7 is not served): a plain
// framework Activity whose support fragment manager is the framework's own.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;

public class ActionBarActivity extends Activity {

	/**
	 * Gives the framework manager; the support library returns its own FragmentManager type.
	 */
	public FragmentManager getSupportFragmentManager() {
		return getFragmentManager();
	}
}
