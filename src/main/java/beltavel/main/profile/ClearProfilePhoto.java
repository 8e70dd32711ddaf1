/*
 * Finishes at once with RESULT_OK and a "result" extra set to "removedPicture", so the caller gets
 * that marker without any screen being shown.
 */
package beltavel.main.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ClearProfilePhoto extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "removedPicture");
        setResult(Activity.RESULT_OK, returnIntent);

        finish();
    }
}
