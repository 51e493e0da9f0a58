// Stand-in for androidx.appcompat's AppCompatActivity: the real one needs appcompat's resources,
// which Debian's aapt cannot link. The plug-in uses it only as the host's Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
