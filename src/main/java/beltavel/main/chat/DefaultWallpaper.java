/*
 * Finishes at once with RESULT_OK and a "result" extra of "defaultWallpaper", showing nothing. A
 * caller that started it for a result receives that marker.
 */
package beltavel.main.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DefaultWallpaper extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "defaultWallpaper");
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}
