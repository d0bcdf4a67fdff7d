/*
 * Lets the user pan, pinch-zoom, rotate, replace and drag-swap an image inside its book element,
 * keeping the result in the element's transform settings as BigDecimal translate, scale and
 * scale-multiplier values. Touch events go through touchListener into scaleImage/checkScaleValues
 * or checkTranslateValues, which clamp the values and call applyElementChanges(false) for a live
 * preview. Lifting a finger or releasing the slider commits again with a flag telling whether the
 * image has a URL. The touch mode lives in the KRBookManager singleton and is shared with the
 * slider. Pan and pinch moves do nothing until onOptionsCreateClicked has stored the gesture
 * State, and updateSlider does nothing until setOnOptionsInitialized has bound slideZoom.
 */
package co.velvovex.klassroom.views.klassbook.element.editable;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import co.velvovex.klassroom.R;
import co.velvovex.klassroom.activity.BaseActivity;
import co.velvovex.klassroom.application.KRApplication;
import co.velvovex.klassroom.fragment.KRBottomPhotosDialogFragment;
import co.velvovex.klassroom.model.KRIndexMap;
import co.velvovex.klassroom.model.KRScale;
import co.velvovex.klassroom.sdk.klassbook.KRBookManager;
import co.velvovex.klassroom.sdk.klassbook.KRBookUtil;
import co.velvovex.klassroom.sdk.klassbook.model.content.components.KRImageComponent;
import co.velvovex.klassroom.sdk.klassbook.model.content.props.KRTransformSettings;
import co.velvovex.klassroom.sdk.klassroom.model.KRAttachment;
import co.velvovex.klassroom.sdk.klassroom.model.KRFile;
import co.velvovex.klassroom.sdk.klassroom.util.KRUtils;
import co.velvovex.klassroom.util.Constants;
import co.velvovex.klassroom.views.DialogFragmentFromBottom;
import co.velvovex.klassroom.views.KRDragShadowBuilder;
import co.velvovex.klassroom.views.klassbook.element.KRElementContentImageView;

import com.alexvasilkov.gestures.State;
import com.google.android.material.slider.Slider;

import java.math.BigDecimal;
import java.math.MathContext;

import pub.devrel.easypermissions.EasyPermissions;

public class KRElementEditableImageView extends KRElementContentImageView {

    /**
     * Set on entering edit mode and cleared on exit; onTouch checks it first and returns false
     * without it, so events pass through to other handlers.
     */
    private boolean isEditMode;
    /**
     * Shared scale bounds: scaleImage clamps the smaller axis into [MIN, MAX] and the zoom
     * slider's range is built from the same two values, so changing one pair moves both paths.
     */
    private static float MAX_SCALE_MULTIPLIER = 4;
    private static float MIN_SCALE_MULTIPLIER = 1;

    public KRElementEditableImageView(Context context) {
        super(context);
    }

    @Override
    public void onEnterEditModeClicked() {
        isEditMode = true;
        editImage();
    }

    private void editImage() {
        imageView.setOnTouchListener(touchListener);
    }

    @Override
    public void onExitEditModeClicked() {
        imageView.setOnTouchListener(null);
        isEditMode = false;
    }

    /**
     * Syncs the zoom slider with the current scale, and seeds the scale multiplier when it is
     * still 0 or 1. Does nothing before the options sheet has bound slideZoom.
     */
    private void updateSlider() {
        if(slideZoom!=null) {
            float originalRatio = ((KRImageComponent) element.getMedia()).getOriginalRatio().floatValue();
            // A stored ratio of 0 counts as unknown and is rebuilt from the layer and element,
            // using the rotated-image formula when the media is rotated. A known ratio is still
            // recomputed while rotated, because the stored one describes the unrotated image.
            if (originalRatio == 0.0f) {
                if (element.getTransformSettings().isMediaRotated()) {
                    originalRatio = KRBookUtil.calculateRatioForRotatedImage(layer, element).floatValue();
                } else {
                    originalRatio = KRBookUtil.calculateOriginalRatio(layer, element).floatValue();
                }
            } else if (element.getTransformSettings().isMediaRotated()) {
                originalRatio = KRBookUtil.calculateOriginalRatio(layer, element).floatValue();
            }
            KRScale originalScale = KRBookUtil.calculateOriginalScale(element.getTransformSettings().isMediaRotated(),
                    originalRatio, element.getPositionSettings(), layer);
            KRBookUtil.calculateTransformSettings(element.getTransformSettings().isMediaRotated(),
                    BigDecimal.valueOf(originalScale.getX()), BigDecimal.valueOf(originalScale.getY()),
                    element.getPositionSettings(), layer);
            // Zoom relative to the fitted scale, e.g. scaleX 2.4 over an original scale of 1.2
            // gives 2.0.
            float zoomValue = element.getTransformSettings().getScaleX().floatValue() / (float) originalScale.getX();
            // A multiplier of 0 or 1 is treated as not yet set and replaced by the measured zoom;
            // any other value is kept, because checkScaleValues updates it incrementally.
            if (element.getTransformSettings().getScaleMultiplier().doubleValue() == 0
                    || element.getTransformSettings().getScaleMultiplier().doubleValue() == 1) {
                element.getTransformSettings().setScaleMultiplier(new BigDecimal(zoomValue));
            }
            // Clamping to [1, 4] keeps the value inside the range given to the slider, which the
            // Slider requires. A zoom of 5 shows as 4, and 0.8 shows as 1.
            float max = Math.max(MIN_SCALE_MULTIPLIER, Math.min(MAX_SCALE_MULTIPLIER, zoomValue));
            this.slideZoom.setValue(max);
        }
    }

    /**
     * Gesture state passed to onOptionsCreateClicked; its zoom turns screen deltas and the pinch
     * threshold into page units. While it is null, pinch start and every move are ignored.
     */
    private State state;
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Raw screen position of the previous drag step. It is reset after each move, so each step
        // adds only the increment.
        float dx = 0, dy = 0;
        // Finger spacing at the last pinch step; each new spacing is divided by it to get the
        // step's scale ratio.
        private BigDecimal oldDist = new BigDecimal(1);
        BigDecimal scalediffX;
        BigDecimal scalediffY;

        // Raw position seen at the last move. After a drag step it equals dx/dy, which ACTION_UP
        // tests.
        float x = 0, y = 0;

        // Euclidean distance between pointers 0 and 1; the caller must ensure two pointers are
        // down.
        private float spacing(MotionEvent event) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.hypot(x, y);
        }

        // Angle in degrees of the line between pointers 0 and 1, from atan2, so within -180 to
        // 180.
        private float rotation(MotionEvent event) {
            double delta_x = (event.getX(0) - event.getX(1));
            double delta_y = (event.getY(0) - event.getY(1));
            double radians = Math.atan2(delta_y, delta_x);
            return (float) Math.toDegrees(radians);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!isEditMode) return false;

            // Masking with ACTION_MASK drops the pointer index, so a second finger arrives as
            // ACTION_POINTER_DOWN/UP.
            switch (event.getActionMasked() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates are used so the delta does not depend on the view moving
                    // under the finger while the image is translated.
                    dx = event.getRawX();
                    dy = event.getRawY();
                    KRBookManager.getInstance().setTouchMode(KRBookManager.DRAG);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (state != null) {
                        // The threshold shrinks as the page zooms in: at zoom 2 the fingers need
                        // to be more than 5 apart, at zoom 1 more than 10. Below it, the mode
                        // stays DRAG.
                        oldDist = BigDecimal.valueOf(spacing(event));
                        if (oldDist.compareTo(BigDecimal.valueOf(10f / state.getZoom())) > 0) {
                            // fingers far enough apart: pinch scaling
                            KRBookManager.getInstance().setTouchMode(KRBookManager.ZOOM);
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Ending a pinch commits the scaled state, passing whether the image has a
                    // URL.
                    krElementView.applyElementChanges(((KRImageComponent) element.getMedia()).getImageUrl() != null);
                    // AFTER_ZOOM matches neither branch of ACTION_MOVE, so the finger left after a
                    // pinch does not start a drag from the stale dx/dy recorded at ACTION_DOWN.
                    KRBookManager.getInstance().setTouchMode(KRBookManager.AFTER_ZOOM);
                    break;
                case MotionEvent.ACTION_UP:
                    // no movement since the last update
                    if ((x - dx) == 0 && (y - dy) == 0) {
                        // A drag step leaves x/y equal to dx/dy, so lifting the finger after a
                        // drag commits it, passing whether the image has a URL.
                        krElementView.applyElementChanges(((KRImageComponent) element.getMedia()).getImageUrl() != null);
                    }
                    // NONE makes further ACTION_MOVE events fall through both branches until the
                    // next ACTION_DOWN.
                    KRBookManager.getInstance().setTouchMode(KRBookManager.NONE);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (state != null) {
                        if (KRBookManager.getInstance().getTouchMode() == KRBookManager.DRAG) {
                            x = event.getRawX();
                            y = event.getRawY();

                            double translateX = element.getTransformSettings().getTranslateX().doubleValue();
                            double translateY = element.getTransformSettings().getTranslateY().doubleValue();
                            // The raw delta is divided by the page zoom, converted to the layer's
                            // relative units from its inner size and grid span, and then divided
                            // by the element view's scale. For example, a 20 px move at zoom 2
                            // enters as 10.
                            double tmpTranslateX = KRBookUtil.getRelativelyTranslateX(
                                    BigDecimal.valueOf((x - dx) / state.getZoom()),
                                    runtime.elementRuntime.layerRuntime.innerWidth,
                                    layer.getGridSetup().getMaxSpanX()
                            ).doubleValue()
                                    / krElementView.scaleX.doubleValue();
                            double tmpTranslateY = KRBookUtil.getRelativelyTranslateY(
                                    BigDecimal.valueOf((y - dy) / state.getZoom()),
                                    runtime.elementRuntime.layerRuntime.innerHeight,
                                    layer.getGridSetup().getMaxSpanY()
                            ).doubleValue()
                                    / krElementView.scaleY.doubleValue();
                            // The candidate is the current translate plus the step;
                            // checkTranslateValues either accepts it or keeps the old value.
                            tmpTranslateX += translateX;
                            tmpTranslateY += translateY;
                            checkTranslateValues(translateX, translateY, (float) tmpTranslateX, (float) tmpTranslateY);
                            krElementView.applyElementChanges(false);
                            // Resetting the anchor makes the next move add only its own increment
                            // instead of the distance from the finger-down point.
                            dx = event.getRawX();
                            dy = event.getRawY();
                        } else if (KRBookManager.getInstance().getTouchMode() == KRBookManager.ZOOM) {
                            // If one finger has lifted without POINTER_UP being handled yet, the
                            // pinch is skipped.
                            if (event.getPointerCount() == 2) {
                                x = event.getRawX();
                                y = event.getRawY();
                                BigDecimal oldScaleX = element.getTransformSettings().getScaleX();
                                BigDecimal oldScaleY = element.getTransformSettings().getScaleY();
                                BigDecimal newDist = BigDecimal.valueOf(spacing(event));
                                BigDecimal pinchThreshold = BigDecimal.valueOf(10f / state.getZoom());
                                // Both axes get the same ratio, so pinching keeps the aspect
                                // ratio. When the fingers are too close, the ratio from the
                                // previous step is reused.
                                if (newDist.compareTo(pinchThreshold) > 0) {
                                    scalediffX = newDist.divide(oldDist, MathContext.DECIMAL128);
                                    scalediffY = newDist.divide(oldDist, MathContext.DECIMAL128);
                                }
                                Log.d("SCALE", "scalediffX + " + scalediffX);
                                // Worked step: oldDist 100 and newDist 110 give 1.1, so scaleX 2.0
                                // becomes 2.2.
                                double tmpScaleX = scalediffX.multiply(oldScaleX).doubleValue();
                                double tmpScaleY = scalediffY.multiply(oldScaleY).doubleValue();
                                Log.d("SCALE", "tmpScaleX + " + tmpScaleX);
                                Log.d("SCALE", "tmpScaleY + " + tmpScaleY);
                                scaleImage(tmpScaleX, tmpScaleY);
                                updateSlider();
                                // Storing the new spacing makes the next step's ratio incremental
                                // rather than relative to the pinch start.
                                oldDist = newDist;
                            }
                        }
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Clamps the smaller axis into [MIN, MAX] and scales the other axis by the same factor, so the
     * aspect ratio survives clamping. For example, X 0.5 and Y 0.8 become X 1 and Y 1.6. Then it
     * recenters and stores the values and previews them.
     */
    private void scaleImage(double tmpScaleX, double tmpScaleY) {
        if (tmpScaleX < tmpScaleY) {
            if (tmpScaleX > MAX_SCALE_MULTIPLIER || tmpScaleX < MIN_SCALE_MULTIPLIER) {
                double scaleMultiplier = tmpScaleX > MAX_SCALE_MULTIPLIER ? MAX_SCALE_MULTIPLIER : MIN_SCALE_MULTIPLIER;

                tmpScaleY = scaleMultiplier / tmpScaleX * tmpScaleY;
                tmpScaleX = scaleMultiplier;
            }
        } else if (tmpScaleX > tmpScaleY) {
            if (tmpScaleY > MAX_SCALE_MULTIPLIER || tmpScaleY < MIN_SCALE_MULTIPLIER) {
                double scaleMultiplier = tmpScaleY > MAX_SCALE_MULTIPLIER ? MAX_SCALE_MULTIPLIER : MIN_SCALE_MULTIPLIER;

                tmpScaleX = scaleMultiplier / tmpScaleY * tmpScaleX;
                tmpScaleY = scaleMultiplier;
            }
        } else {
            // With equal axes, each one is clamped on its own, which keeps them equal.
            tmpScaleX = Math.max(MIN_SCALE_MULTIPLIER, Math.min(tmpScaleX, MAX_SCALE_MULTIPLIER));
            tmpScaleY = Math.max(MIN_SCALE_MULTIPLIER, Math.min(tmpScaleY, MAX_SCALE_MULTIPLIER));
        }
        checkScaleValues(tmpScaleX, tmpScaleY);
        krElementView.applyElementChanges(false);
    }

    /**
     * Stores the new scale, shifting the translate so the zoom stays centred. When shrinking, it
     * also pulls the image back so it keeps covering the element box. The scale multiplier is
     * scaled by the same ratio as scaleX.
     */
    private void checkScaleValues(double tmpScaleX, double tmpScaleY) {
        double translateX;
        double translateY;
        double newTranslateX;
        double newTranslateY;

        BigDecimal newScaleX;
        BigDecimal newScaleY;

        //translate
        translateX = element.getTransformSettings().getTranslateX().doubleValue();
        translateY = element.getTransformSettings().getTranslateY().doubleValue();
        BigDecimal pageWidth = layer.getGridSetup().getFullWidth();
        // Cell spacing is a percentage of the full page width, and it is subtracted from the
        // element size to get the visible image box.
        BigDecimal pageSpacing = BigDecimal.valueOf(layer.getGridSetup().getCellSpacing().doubleValue() * pageWidth.doubleValue() / 100);
        double elementWidth = element.getPositionSettings().getPositionWidth() - pageSpacing.doubleValue();
        double elementHeight = element.getPositionSettings().getPositionHeight() - pageSpacing.doubleValue();
        double oldScaledWidth = elementWidth * element.getTransformSettings().getScaleX().doubleValue();
        double oldScaledHeight = elementHeight * element.getTransformSettings().getScaleY().doubleValue();
        double scaledWidth = elementWidth * tmpScaleX;
        double scaledHeight = elementHeight * tmpScaleY;
        // Growth is judged on width only; the translate moves back by half the growth on each axis
        // to keep the centre fixed.
        if (scaledWidth > oldScaledWidth) {
            newTranslateX = translateX - (scaledWidth - oldScaledWidth) / 2;
            newTranslateY = translateY - (scaledHeight - oldScaledHeight) / 2;
        } else {
            // When shrinking, the image moves forward by half the loss, then is clamped. A
            // positive offset would show a gap at the left or top, so it becomes 0. If the far
            // edge ends up inside the box, the image is aligned to the far edge. For example, box
            // 100, scale 2 to 1.5 (200 to 150), translate -80 becomes -55; then -55 + 150 = 95 ≤
            // 100, so it becomes -50.
            newTranslateX = translateX + (oldScaledWidth - scaledWidth) / 2;
            newTranslateY = translateY + (oldScaledHeight - scaledHeight) / 2;
            if (newTranslateX > 0) {
                newTranslateX = 0;
            } else if (newTranslateX < 0) {
                if ((newTranslateX + scaledWidth) <= elementWidth) {
                    newTranslateX = elementWidth - scaledWidth;
                }
            }
            if (newTranslateY > 0) {
                newTranslateY = 0;
            } else if (newTranslateY < 0) {
                if ((newTranslateY + scaledHeight) <= elementHeight) {
                    newTranslateY = elementHeight - scaledHeight;
                }
            }
        }

        element.getTransformSettings().setTranslateX(new BigDecimal(newTranslateX));
        element.getTransformSettings().setTranslateY(new BigDecimal(newTranslateY));

        // The ratio must be taken before scaleX is overwritten below: going from 2 to 2.5
        // multiplies the scale multiplier by 1.25.
        BigDecimal addScaleMultiplier = BigDecimal.valueOf(tmpScaleX).divide(element.getTransformSettings().getScaleX(), MathContext.DECIMAL128);

        newScaleX = new BigDecimal(tmpScaleX);
        newScaleY = new BigDecimal(tmpScaleY);

        element.getTransformSettings().setScaleMultiplier(element.getTransformSettings().getScaleMultiplier().multiply(addScaleMultiplier));
        element.getTransformSettings().setScaleX(newScaleX);
        element.getTransformSettings().setScaleY(newScaleY);
    }

    /**
     * Accepts a candidate translate per axis only if it is negative and the scaled image still
     * reaches the far edge of the element box; otherwise the axis keeps its previous translate. A
     * candidate that is positive is first set to 0, which is not negative, so that axis also keeps
     * its old value. For example, box 100, scaled 150, old -30, candidate -60: -60 + 150 = 90 <
     * 100, so it stays at -30.
     */
    private void checkTranslateValues(double translateX, double translateY, double tmpTranslateX, double tmpTranslateY) {
        double newTranslateX;
        double newTranslateY;

        //translate
        BigDecimal pageWidth = layer.getGridSetup().getFullWidth();
        BigDecimal pageSpacing = BigDecimal.valueOf(layer.getGridSetup().getCellSpacing().doubleValue() * pageWidth.doubleValue() / 100);
        double elementWidth = element.getPositionSettings().getPositionWidth() - pageSpacing.doubleValue();
        double elementHeight = element.getPositionSettings().getPositionHeight() - pageSpacing.doubleValue();
        double scaledWidth = elementWidth * element.getTransformSettings().getScaleX().doubleValue();
        double scaledHeight = elementHeight * element.getTransformSettings().getScaleY().doubleValue();

        if (tmpTranslateX > 0) {
            tmpTranslateX = 0;
        }
        if (tmpTranslateY > 0) {
            tmpTranslateY = 0;
        }
        if (tmpTranslateX < 0) {
            if ((tmpTranslateX + scaledWidth) >= elementWidth) {
                newTranslateX = tmpTranslateX;
            } else newTranslateX = translateX;
        } else newTranslateX = translateX;
        if (tmpTranslateY < 0) {
            if ((tmpTranslateY + scaledHeight) >= elementHeight) {
                newTranslateY = tmpTranslateY;
            } else newTranslateY = translateY;
        } else newTranslateY = translateY;

        element.getTransformSettings().setTranslateX(new BigDecimal(newTranslateX));
        element.getTransformSettings().setTranslateY(new BigDecimal(newTranslateY));
    }

    /**
     * Bound in setOnOptionsInitialized; null before that, which makes updateSlider a no-op.
     */
    private Slider slideZoom;

    @Override
    public DialogFragmentFromBottom onOptionsCreateClicked(State state) {
        this.state = state;
        FragmentTransaction ft = ((BaseActivity) krElementView.getContext()).getSupportFragmentManager().beginTransaction();
        final DialogFragmentFromBottom dialog = new DialogFragmentFromBottom();
        dialog.show(ft, "dialog");
        return dialog;
    }

    @Override
    public void setOnOptionsInitialized(View optionView, DialogFragmentFromBottom dialog) {
        // A null option view leaves every control unbound, and slideZoom stays unset.
        if (optionView != null) {
            FrameLayout flRotate = optionView.findViewById(R.id.flRotate);
            FrameLayout flChoosePhoto = optionView.findViewById(R.id.flChoosePhoto);
            FrameLayout flClose = optionView.findViewById(R.id.flClose);
            FrameLayout flDelete = optionView.findViewById(R.id.flDelete);
            FrameLayout flSave = optionView.findViewById(R.id.flSave);
            slideZoom = optionView.findViewById(R.id.slideZoom);

            // Rotate, replace photo, close, delete and zoom are shown for images; the save button
            // is hidden.
            flRotate.setVisibility(View.VISIBLE);
            flSave.setVisibility(View.GONE);
            flChoosePhoto.setVisibility(View.VISIBLE);
            flClose.setVisibility(View.VISIBLE);
            flDelete.setVisibility(View.VISIBLE);
            slideZoom.setVisibility(View.VISIBLE);

            flRotate.setOnClickListener(v -> {
                // Rotation steps by 90 degrees and wraps at 360, giving the cycle 0, 90, 180, 270,
                // 0.
                element.getTransformSettings().setMediaRotate(element.getTransformSettings().getMediaRotate().add(new BigDecimal(90)));
                if (element.getTransformSettings().getMediaRotate().compareTo(new BigDecimal(360)) >= 0) {
                    element.getTransformSettings().setMediaRotate(BigDecimal.ZERO);
                }

                imageView.invalidate();
                Drawable d = imageView.getDrawable();
                if (d != null) {
                    Bitmap bitmap;
                    // Gets a bitmap of the current image. A BitmapDrawable is used directly and a
                    // PictureDrawable is rendered at its intrinsic size. Anything else is captured
                    // from the view's drawing cache after an unconstrained measure and layout.
                    if (d instanceof BitmapDrawable) {
                        bitmap = ((BitmapDrawable) d).getBitmap();
                    } else if (imageView.getDrawable() instanceof PictureDrawable) {
                        PictureDrawable pictureDrawable = (PictureDrawable) imageView.getDrawable();
                        bitmap = Bitmap.createBitmap(pictureDrawable.getIntrinsicWidth(), pictureDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawPicture(pictureDrawable.getPicture());
                    } else {
                        imageView.setDrawingCacheEnabled(true);
                        imageView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        imageView.layout(0, 0, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
                        imageView.buildDrawingCache(true);
                        bitmap = Bitmap.createBitmap(imageView.getDrawingCache());
                        imageView.setDrawingCacheEnabled(false); // clear drawing cache
                    }
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90f);
                    // The bitmap is rotated only to read its new proportions: a 400×300 image
                    // becomes 300×400, a ratio of 0.75. The rotated bitmap is not assigned to the
                    // view here.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    double originalRatio = (bitmap.getWidth() * 1.0 / bitmap.getHeight());

                    KRTransformSettings transformSettings = new KRTransformSettings(
                            originalRatio,
                            element.getPositionSettings(),
                            null,
                            layer.getGridSetup()
                    );
                    // The new transform settings are built from the ratio and position, then take
                    // the rotation angle from the old settings before replacing them.
                    transformSettings.setMediaRotate(element.getTransformSettings().getMediaRotate());

                    ((KRImageComponent) element.getMedia()).setOriginalRatio(KRUtils.decimal(originalRatio, 5));
                    element.setTransformSettings(transformSettings);
                    krElementView.applyElementChanges(((KRImageComponent) element.getMedia()).getImageUrl() != null);
                }
                // The slider is resynced even when no drawable was available.
                updateSlider();
            });

            flChoosePhoto.setOnClickListener(v -> showTakePhotosDialog());

            // The range must be set before updateSlider below calls setValue, which is clamped to
            // these same bounds.
            slideZoom.setValueFrom(MIN_SCALE_MULTIPLIER);
            slideZoom.setValueTo(MAX_SCALE_MULTIPLIER);

            slideZoom.addOnChangeListener(new Slider.OnChangeListener() {
                @Override
                public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
                    // Values that updateSlider sets from code arrive with fromUser false, so they
                    // do not rescale the image in a loop.
                    if (fromUser) {
                        // Touch mode NONE makes the touch listener ignore moves while the slider
                        // drives the scale.
                        KRBookManager.getInstance().setTouchMode(KRBookManager.NONE);
                        // Dividing by the multiplier recovers the unzoomed base scale, and
                        // multiplying by the slider value gives the target. For example, scaleX 3
                        // with multiplier 1.5 and value 2 gives 4.
                        double tmpScaleX = element.getTransformSettings().getScaleX().doubleValue() / element.getTransformSettings().getScaleMultiplier().doubleValue() * value;
                        double tmpScaleY = element.getTransformSettings().getScaleY().doubleValue() / element.getTransformSettings().getScaleMultiplier().doubleValue() * value;
                        scaleImage(tmpScaleX, tmpScaleY);
                    }
                }
            });
            slideZoom.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
                @Override
                public void onStartTrackingTouch(@NonNull Slider slider) {
                }

                @Override
                public void onStopTrackingTouch(@NonNull Slider slider) {
                    // Slider moves only preview the change; releasing the slider commits it.
                    krElementView.applyElementChanges(((KRImageComponent) element.getMedia()).getImageUrl() != null);
                }
            });

            updateSlider();
        }
    }

    @Override
    public void onDragStarted(View view) {
        // The source element's page, layer and element indices are recorded in the data manager,
        // which onDragDrop reads, and are also placed in the drag's clip data.
        KRIndexMap indexMap = new KRIndexMap();
        indexMap.setElementIndex(runtime.elementRuntime.index);
        indexMap.setPageIndex(runtime.elementRuntime.layerRuntime.pageRuntime.index);
        indexMap.setLayerIndex(runtime.elementRuntime.layerRuntime.index);
        bookOptions.getDataManagerService().setSwappingMedia(indexMap);
        Intent intent = new Intent();
        intent.putExtra("pageFrom", runtime.elementRuntime.layerRuntime.pageRuntime.index);
        intent.putExtra("layerFrom", runtime.elementRuntime.layerRuntime.index);
        intent.putExtra("elementFrom", runtime.elementRuntime.index);
        ClipData clipData = ClipData.newIntent("swapFrom", intent);
        // DRAG_FLAG_GLOBAL allows the drag to cross window boundaries.
        imageView.startDrag(clipData,
                new KRDragShadowBuilder(imageView),
                null,
                View.DRAG_FLAG_GLOBAL);
    }

    @Override
    public void onDragDrop(DragEvent event) {
        event.getClipData().getItemAt(0).getIntent();

        KRIndexMap swappingMedia = bookOptions.getDataManagerService().getSwappingMedia();
        // A drop with no recorded source does nothing.
        if (swappingMedia == null) return;
        KRIndexMap indexMap = new KRIndexMap();
        indexMap.setElementIndex(runtime.elementRuntime.index);
        indexMap.setPageIndex(runtime.elementRuntime.layerRuntime.pageRuntime.index);
        indexMap.setLayerIndex(runtime.elementRuntime.layerRuntime.index);
        // Source is swapped with this element, and the record is cleared afterwards so a later
        // stray drop is ignored.
        bookOptions.getDataManagerService().swapMedia(swappingMedia, indexMap, true);
        bookOptions.getDataManagerService().resetSwappingMedia();
        updateSlider();
    }

    /**
     * Shows the photo picker only when camera and storage permissions are all granted; otherwise
     * it asks for them with the rationale string and the request code.
     */
    private void showTakePhotosDialog() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(KRApplication.getInstance().getHomeActivity(), perms)) {
            KRBottomPhotosDialogFragment modal = KRBottomPhotosDialogFragment.newInstance(book.getBookID(), book.getKlassID(), "klassbook");
            modal.setOnSuccessListener(new KRBottomPhotosDialogFragment.OnSuccessListener() {
                @Override
                public void onSuccess(KRAttachment file) {
                    modal.dismiss();
                    KRTransformSettings transformSettings = new KRTransformSettings(
                            file.getRatio(),
                            element.getPositionSettings(),
                            file.getFrame(),
                            layer.getGridSetup()
                    );

                    KRImageComponent image = (KRImageComponent) element.getMedia();
                    image.setExternalID(file.getId());
                    // The ratio passes through KRUtils.decimal with 2, while the rotate path uses
                    // 5.
                    image.setOriginalRatio(KRUtils.decimal(file.getRatio(), 2));
                    image.setImageUrl(file.getUrl());
                    image.setImageFile(null);
                    image.setImageBitmap(null);
                    element.setTransformSettings(transformSettings);
                    krElementView.applyElementChanges();
                    // Setting false here is the opposite of the local-file path below, which sets
                    // true.
                    KRBookManager.getInstance().setImageNeedToSave(false);
                    updateSlider();
                }

                @Override
                public void onSuccess(KRFile file) {
                    // Local file: the cache directory is set before the file is decoded to a
                    // bitmap, whose proportions give the ratio.
                    file.setCacheDir(Constants.getCacheDir(krElementView.getContext()));
                    modal.dismiss();
                    Bitmap bitmap = file.toBitmap();
                    double originalRatio = (bitmap.getWidth() * 1.0 / bitmap.getHeight());

                    KRTransformSettings transformSettings = new KRTransformSettings(
                            originalRatio,
                            element.getPositionSettings(),
                            null,
                            layer.getGridSetup()
                    );

                    KRImageComponent image = (KRImageComponent) element.getMedia();
                    // The URL and external ID are cleared, so commits in this view pass false
                    // until a URL is set again.
                    image.setExternalID(null);
                    image.setOriginalRatio(KRUtils.decimal(originalRatio, 2));
                    image.setImageUrl(null);
                    image.setImageBitmap(bitmap);
                    image.setImageFile(file);
                    element.setTransformSettings(transformSettings);
                    krElementView.applyElementChanges(false);
                    // Sets KRBookManager's image-needs-save flag to true, where the attachment
                    // path sets it false.
                    KRBookManager.getInstance().setImageNeedToSave(true);
                    updateSlider();
                }
            });
            modal.show(((BaseActivity) krElementView.getContext()).getSupportFragmentManager(), "bookElement");
        } else {
            EasyPermissions.requestPermissions(
                    KRApplication.getInstance().getHomeActivity(),
                    KRApplication.getContext().getString(R.string.str_guide_permission_camera),
                    Constants.kPERMISSION_CAMERA_STORAGE,
                    perms
            );
        }
    }
}
