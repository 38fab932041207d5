// Stand-in for the AIR runtime's Java API (com.adobe.air).
package com.adobe.air;

import android.content.Intent;

public interface ActivityResultCallback
{
    void onActivityResult( int requestCode, int resultCode, Intent intent );
}
