/*
 * Main screen class that inherits all its behaviour from MainActivity.
 */
package com.landedor.ushuedu.android;

import com.landedor.apps.android.MainActivity;

public class UshuEducationMainActivity extends MainActivity {

}
