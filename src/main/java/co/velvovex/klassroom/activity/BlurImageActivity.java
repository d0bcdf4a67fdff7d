/*
 * Shows the image file named by the "path" extra in a BlurTouchImageView and saves the view's
 * current bitmap as a JPEG on a background thread. The save button shows a progress dialog and
 * starts SaveImageTask. Its background step calls storeImage and puts the returned path in
 * strFileName, and onPostExecute reads that field back on the UI thread to build the "image_path"
 * result. Close finishes without setting a result.
 */
package co.velvovex.klassroom.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.util.KRFileManageUtil;
import co.velvovex.klassroom.views.dialog.ProgressDlg;
import co.velvovex.klassroom.views.image_view.BlurTouchImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class BlurImageActivity extends Activity {

    private TextView txtSave, txtRevert;

    private ImageButton btnClose;

    private BlurTouchImageView imgBlur;

    private String strImagePath;

    /**
     * Written by SaveImageTask on the background thread and read in onPostExecute; null means
     * storeImage failed.
     */
    private String strFileName = "";

    private Bitmap bmp, bmpOrg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_blur_image);

        initVariable();

        initUI();
    }

    private void initVariable() {
        strImagePath = getIntent().getStringExtra("path");

        // The same file is decoded twice, giving two separate Bitmap objects; only bmp is handed
        // to the view below.
        bmp = BitmapFactory.decodeFile(strImagePath);
        bmpOrg = BitmapFactory.decodeFile(strImagePath);
    }

    private void initUI() {
        imgBlur = (BlurTouchImageView) findViewById(R.id.bimg_editimage_blur);
        imgBlur.setBitmap(bmp);

        btnClose = (ImageButton) findViewById(R.id.btn_blurimage_close);
        txtSave = (TextView) findViewById(R.id.txt_blurimage_save);
        txtRevert = (TextView) findViewById(R.id.txt_blurimage_revert);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlurImageActivity.this.finish();
            }
        });

        txtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressDlg.showProcess(BlurImageActivity.this, getString(R.string.str_guide_saveimage));
                new SaveImageTask().execute();
            }
        });

        txtRevert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reverting is done by the view itself; neither activity bitmap field is touched
                // here.
                imgBlur.revertBitmap();
            }
        });
    }

    private String storeImage() {
        long currentTime = new Date().getTime();
        // The epoch-millisecond timestamp gives each save its own name, such as "blurred_"
        // followed by thirteen digits.
        String fileName = "blurred_" + currentTime;
        Uri finalUri = KRFileManageUtil.getFinalUriForName(this, fileName, "image/jpeg", "jpg", true);
        try {
            // Writing goes through the ContentResolver because the target is a content URI rather
            // than a plain file path.
            OutputStream output = getContentResolver().openOutputStream(finalUri);

            Bitmap bitmap = imgBlur.getBitmap();
            // JPEG quality 90 on the 0–100 scale trades a little detail for a smaller file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);

            output.close();
            // Converts the content URI back to a file path, which becomes the "image_path" result.
            return KRFileManageUtil.getFinalFileFromUri(this, finalUri).getPath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after one of the exceptions was logged; the null tells SaveImageTask the
        // save failed.
        return null;
    }

    private class SaveImageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the UI thread, so the compression and file write do not block the screen
            // while the dialog shows.
            strFileName = storeImage();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The dialog is closed before finish(). The result is RESULT_CANCELED when storeImage
            // returned null.
            ProgressDlg.closeprocess(BlurImageActivity.this);
            Intent data = new Intent();
            data.putExtra("image_path", strFileName);
            setResult(strFileName != null ? RESULT_OK : RESULT_CANCELED, data);
            BlurImageActivity.this.finish();
            super.onPostExecute(aVoid);
        }
    }
}
