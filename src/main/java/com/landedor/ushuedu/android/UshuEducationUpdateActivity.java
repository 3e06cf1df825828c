/*
 * Update screen class that inherits all its behaviour from UpdateActivity.
 */
package com.landedor.ushuedu.android;

import com.landedor.apps.android.UpdateActivity;

public class UshuEducationUpdateActivity extends UpdateActivity {

}
