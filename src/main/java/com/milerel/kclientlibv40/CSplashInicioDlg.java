package com.milerel.kclientlibv40;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Shows the project's splash image (the CODE.KIU image that PRJ_SPLASH names) for two seconds,
 * then finishes so that KClientDlg opens the first page.
 */
public class CSplashInicioDlg extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Without PRJ_SPLASH the id is "", the path names no image file, and the screen stays
        // blank.
        String id = CUtil.readProperty(new DbCursor(CDadosCarregados.configDb), "PRJ_SPLASH", null);
        image.setImageBitmap(BitmapFactory.decodeFile(CUtil.FixPath(CDadosCarregados.storagePath + "\\"
                + CDadosCarregados.projectCode + ".KIU\\" + id)));
        setContentView(image);
        // After 2000 ms the screen finishes on the main thread with RESULT_OK.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            setResult(RESULT_OK);
            finish();
        }, 2000);
    }
}
