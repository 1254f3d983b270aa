// Stand-in for the support library's android.support.v4.app.FragmentActivity (the support library
// is not served here; an Android build's jetifier points ACRA 4.9.2 at AndroidX instead). It is the
// base of ACRA's crash dialog, which ACRA loads while it starts, so without it ACRA never starts.
package android.support.v4.app;

public class FragmentActivity extends androidx.fragment.app.FragmentActivity {
}
