// Stand-in for the PhotoEditor sample's EditImageActivity (ja.burhanrashid52:photoeditor, not served here): draws
// freehand strokes over the image at the "path" extra, in the colour picked from a row of swatches. Undo removes
// the last stroke; Save writes the drawn image as a new JPEG in the cache folder and returns its path as
// "image_path" with RESULT_OK.
package com.burhanrashid52.imageeditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The PhotoEditor sample's editor offers brush, eraser, text, emoji, sticker and filter tools;
 * this stub only draws freehand strokes, in six colours at one fixed width.
 */
public class EditImageActivity extends Activity {
    private static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE};

    private DrawingView drawing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("path"));
        if (bitmap == null) {
            finish();
            return;
        }
        drawing = new DrawingView(this, bitmap);
        LinearLayout swatches = new LinearLayout(this);
        for (final int color : COLORS) {
            View swatch = new View(this);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(v -> drawing.color = color);
            swatches.addView(swatch, new LinearLayout.LayoutParams(0, dp(40), 1));
        }
        Button undo = new Button(this);
        undo.setText("\u21B6");
        undo.setOnClickListener(v -> drawing.undo());
        Button save = new Button(this);
        save.setText(android.R.string.ok);
        save.setOnClickListener(v -> save());
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(undo, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(save, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(drawing, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        column.addView(swatches);
        column.addView(buttons);
        setContentView(column);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void save() {
        File file = new File(getCacheDir(), "edited_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            drawing.render().compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("image_path", file.getPath()));
        finish();
    }

    /** The image fitted in the view, with the strokes drawn on it in image coordinates. */
    private static class DrawingView extends View {
        private final Bitmap bitmap;
        private final List<Path> paths = new ArrayList<>();
        private final List<Integer> colors = new ArrayList<>();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix toView = new Matrix();
        private final Matrix toImage = new Matrix();
        int color = Color.RED;

        DrawingView(Context context, Bitmap bitmap) {
            super(context);
            this.bitmap = bitmap;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 100f);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            toView.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
            toView.invert(toImage);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float[] point = {event.getX(), event.getY()};
            toImage.mapPoints(point);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Path path = new Path();
                path.moveTo(point[0], point[1]);
                paths.add(path);
                colors.add(color);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE && !paths.isEmpty()) {
                paths.get(paths.size() - 1).lineTo(point[0], point[1]);
            }
            invalidate();
            return true;
        }

        void undo() {
            if (!paths.isEmpty()) {
                paths.remove(paths.size() - 1);
                colors.remove(colors.size() - 1);
                invalidate();
            }
        }

        private void drawStrokes(Canvas canvas) {
            for (int i = 0; i < paths.size(); i++) {
                paint.setColor(colors.get(i));
                canvas.drawPath(paths.get(i), paint);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.concat(toView);
            canvas.drawBitmap(bitmap, 0, 0, null);
            drawStrokes(canvas);
            canvas.restore();
        }

        Bitmap render() {
            Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            drawStrokes(new Canvas(out));
            return out;
        }
    }
}
