// Stand-in for the maker's core library (com.elsarix.core), which ships beside this extension and
// no registry serves: the activity lifecycle methods, empty, for subclasses to override.
package com.elsarix.core;

import android.content.Intent;

public class ActivityStateListener
{
    public void onActivityResult( int requestCode, int resultCode, Intent intent ) {}

    public void onStart() {}

    public void onRestart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onDestroy() {}
}
