/*
 * Edits a FacePoints object in place over the decoded pet image. loadImage decodes the image in
 * the background, scales the points to the view's square size and only then sets loaded, which
 * gates drawing and touches. A drag picks the nearest active point on down, moves it by the
 * finger's offset on move and keeps neighbours apart with clampToMargin. The listener then gets a
 * magnified snapshot drawn by the same drawScene the view uses. Points and view share one
 * coordinate system, so every size change rescales the points.
 */
package info.garrevo.mytalkingpet.features;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import info.garrevo.mytalkingpet.crop.ImageCropActivity;

import java.io.IOException;

/**
 * Shows the pet image with its face points and lets the user drag the point nearest to the
 * finger. The points are held at the view's square size and edited in place.
 */
public class FeatureSelectionView extends View {

    /**
     * Told while a point is dragged: the bitmap is the magnified area around the point, cx and cy
     * the point's position in the parent.
     */
    public interface MagnifyingGlassListener {
        void onMagnifyingGlassShown(Bitmap bitmap, int cx, int cy);

        void onMagnifyingGlassMoved(Bitmap bitmap, int cx, int cy);

        void onMagnifyingGlassHidden();
    }

    /**
     * Distance kept between neighbouring points, in dp.
     */
    private static final int MARGIN_DP = 10;
    /**
     * Dot radius in dp; the dragged dot is drawn 1.5 times as large.
     */
    private static final float POINT_RADIUS_DP = 7;
    /**
     * Magnifier scale; loadImage also decodes at this multiple of the view size so the zoomed view
     * stays sharp.
     */
    private static final float MAGNIFIER_ZOOM = 2f;

    private FacePoints features;
    private Bitmap image;
    /**
     * False until the decoded image has arrived and the points have been rescaled; onDraw and
     * onTouchEvent do nothing while it is false.
     */
    private boolean loaded = false;
    /**
     * Set on the first move that changes a point; nothing in this view sets it back.
     */
    private boolean featuresMoved = false;

    private ProgressBar progressBar;
    private MagnifyingGlassListener magnifyingGlassListener;

    /**
     * Holds a reference into features, so moving it edits the FacePoints object itself; null when
     * no drag is under way.
     */
    private Point dragPoint;
    /**
     * Finger and point positions at ACTION_DOWN. A move adds the finger's total offset to the
     * point's starting position, so the point keeps its distance from the finger instead of
     * jumping under it.
     */
    private float touchStartX;
    private float touchStartY;
    private float pointStartX;
    private float pointStartY;

    /**
     * Reused between moves and created again only when the view's size changes, so touch events do
     * not allocate a new bitmap each time.
     */
    private Bitmap magnifierBitmap;

    private final float density;
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF imageRect = new RectF();

    public FeatureSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pixels per dp, used to turn the dp constants into pixels; for example 7 dp at density 3
        // is a 21-pixel radius.
        density = getResources().getDisplayMetrics().density;

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(2 * density);
    }

    public void setMagnifyingGlassChangeListener(MagnifyingGlassListener listener) {
        this.magnifyingGlassListener = listener;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Decodes the image off the main thread; once it is there the points are scaled to the view's
     * size and onLoaded runs.
     */
    public void loadImage(FacePoints features, Uri imageUri, final Runnable onLoaded) {
        this.features = features;
        // Cleared at once, so drawing and touches stop until the new image and the rescaled points
        // are in place.
        loaded = false;
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        final ContentResolver resolver = getContext().getContentResolver();
        // Example: a 972-pixel square asks the decoder to keep the short side at 1944 pixels or
        // more, enough for the 2x magnifier.
        final int minSide = (int) (getSquareSize() * MAGNIFIER_ZOOM);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    return ImageCropActivity.decodeImage(resolver, imageUri, minSide);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // When the decode fails, loaded stays false and onLoaded is not run.
                if (bitmap == null) {
                    return;
                }

                image = bitmap;
                int size = getSquareSize();
                // The square size is passed for both axes because the view is always square;
                // whatever features holds at this moment gets rescaled.
                FeatureSelectionView.this.features.resize(size, size);
                loaded = true;
                invalidate();

                if (onLoaded != null) {
                    onLoaded.run();
                }
            }
        }.execute();
    }

    /**
     * The points being edited, at the view's size (null before loadImage).
     */
    public FacePoints getFeatures() {
        return features;
    }

    public void setFeatures(FacePoints features) {
        this.features = features;
        // Before loading ends the points are left as given; loadImage's completion rescales
        // whatever features holds then.
        if (loaded) {
            features.resize(getSquareSize(), getSquareSize());
        }
        invalidate();
    }

    /**
     * The same points as getFeatures: they are edited in place.
     */
    public FacePoints getEditedFeatures() {
        return features;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean wereFeaturesMoved() {
        return featuresMoved;
    }

    /**
     * The ear points are shown, dragged and kept only with pointy ears.
     */
    public void setPointyEars(boolean pointyEars) {
        if (features != null) {
            features.hasEarPoints = pointyEars;
        }
        invalidate();
    }

    public boolean hasPointyEars() {
        return features != null && features.hasEarPoints;
    }

    /**
     * The laid-out width, or the screens' square size before layout.
     */
    private int getSquareSize() {
        // Before layout getWidth is 0, so the same formula onMeasure uses stands in for the
        // laid-out size.
        return getWidth() > 0 ? getWidth() : ImageCropActivity.getMaxImageSize(getContext());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the wanted size unless the parent's width spec forbids it, and the
        // height spec is ignored so the view stays square and the points need one scale for both
        // axes.
        int size = resolveSize(ImageCropActivity.getMaxImageSize(getContext()), widthMeasureSpec);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The points follow a new width only after loading; before that, loadImage's completion
        // does the scaling.
        if (loaded && features != null) {
            features.resize(w, w);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!loaded || features == null) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A down always grabs some point, however far away, because nearestPoint compares
                // every active point and there is always at least one.
                dragPoint = nearestPoint(event.getX(), event.getY());
                touchStartX = event.getX();
                touchStartY = event.getY();
                pointStartX = dragPoint.x;
                pointStartY = dragPoint.y;

                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture in the middle of a
                    // drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (magnifyingGlassListener != null) {
                    // The position is in parent coordinates: the view's left and top plus the
                    // point's rounded position.
                    magnifyingGlassListener.onMagnifyingGlassShown(drawMagnifier(), getLeft() + dragPoint.roundedX(), getTop() + dragPoint.roundedY());
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragPoint == null) {
                    return false;
                }
                float dx = event.getX() - touchStartX;
                float dy = event.getY() - touchStartY;
                // A move with no offset changes and redraws nothing.
                if (dx == 0 && dy == 0) {
                    return true;
                }

                int size = getSquareSize();
                // Each coordinate is clamped to 0..size. Example with size 972: a start of 960
                // plus dx 40 gives 1000, clamped to 972.
                dragPoint.set(Math.max(0, Math.min(size, pointStartX + dx)),
                        Math.max(0, Math.min(size, pointStartY + dy)));
                // Runs over all points after every move, with a 10 dp margin in pixels, e.g. 30 at
                // density 3.
                features.clampToMargin((int) (MARGIN_DP * density));
                featuresMoved = true;

                if (magnifyingGlassListener != null) {
                    magnifyingGlassListener.onMagnifyingGlassMoved(drawMagnifier(), getLeft() + dragPoint.roundedX(), getTop() + dragPoint.roundedY());
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (dragPoint == null) {
                    return false;
                }
                dragPoint = null;
                if (magnifyingGlassListener != null) {
                    magnifyingGlassListener.onMagnifyingGlassHidden();
                }
                // Only a gesture that ended normally counts as a click; a cancelled one does not.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                invalidate();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * The points the user can move: the ears only with pointy ears.
     */
    private Point[] activePoints() {
        FacePoints f = features;
        // The order decides ties in nearestPoint, where the first point at the smallest distance
        // wins, so eyes come before ears.
        if (f.hasEarPoints) {
            return new Point[]{f.leftEyePoint, f.rightEyePoint, f.leftMouthPoint, f.centreMouthPoint,
                    f.rightMouthPoint, f.leftHeadPoint, f.rightHeadPoint, f.chinPoint, f.topHeadPoint,
                    f.leftEarPoint, f.rightEarPoint};
        }
        return new Point[]{f.leftEyePoint, f.rightEyePoint, f.leftMouthPoint, f.centreMouthPoint,
                f.rightMouthPoint, f.leftHeadPoint, f.rightHeadPoint, f.chinPoint, f.topHeadPoint};
    }

    private Point nearestPoint(float x, float y) {
        Point nearest = null;
        float best = Float.MAX_VALUE;
        for (Point p : activePoints()) {
            // The squared distance is enough for comparing, so no square root is taken.
            float d = (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y);
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        return nearest;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!loaded || features == null) {
            return;
        }
        drawScene(canvas);
    }

    private void drawScene(Canvas canvas) {
        // Draws in the view's coordinates. drawMagnifier reuses it on a transformed canvas, so
        // nothing here may assume the canvas belongs to the view.
        int size = getSquareSize();
        imageRect.set(0, 0, size, size);
        // The whole bitmap is stretched into the square; crops from the crop screen are already
        // square, so those are not distorted.
        canvas.drawBitmap(image, null, imageRect, imagePaint);

        FacePoints f = features;
        // Lines are drawn first so the dots cover their ends.
        drawLine(canvas, f.leftMouthPoint, f.centreMouthPoint);
        drawLine(canvas, f.centreMouthPoint, f.rightMouthPoint);

        // Eyes, mouth, head outline and ears each have their own colour, and the ears are drawn
        // only when they are active, matching activePoints.
        drawPoint(canvas, f.leftEyePoint, Color.rgb(0x2e, 0xb8, 0xf0));
        drawPoint(canvas, f.rightEyePoint, Color.rgb(0x2e, 0xb8, 0xf0));
        drawPoint(canvas, f.leftMouthPoint, Color.rgb(0xf0, 0x4e, 0x6a));
        drawPoint(canvas, f.centreMouthPoint, Color.rgb(0xf0, 0x4e, 0x6a));
        drawPoint(canvas, f.rightMouthPoint, Color.rgb(0xf0, 0x4e, 0x6a));
        drawPoint(canvas, f.leftHeadPoint, Color.rgb(0x6c, 0xd0, 0x4a));
        drawPoint(canvas, f.rightHeadPoint, Color.rgb(0x6c, 0xd0, 0x4a));
        drawPoint(canvas, f.chinPoint, Color.rgb(0x6c, 0xd0, 0x4a));
        drawPoint(canvas, f.topHeadPoint, Color.rgb(0x6c, 0xd0, 0x4a));
        if (f.hasEarPoints) {
            drawPoint(canvas, f.leftEarPoint, Color.rgb(0xf5, 0xa6, 0x23));
            drawPoint(canvas, f.rightEarPoint, Color.rgb(0xf5, 0xa6, 0x23));
        }
    }

    private void drawLine(Canvas canvas, Point a, Point b) {
        canvas.drawLine(a.x, a.y, b.x, b.y, strokePaint);
    }

    private void drawPoint(Canvas canvas, Point p, int color) {
        // The dragged dot is found by reference, not by position.
        float radius = POINT_RADIUS_DP * density * (p == dragPoint ? 1.5f : 1f);
        fillPaint.setColor(color);
        canvas.drawCircle(p.x, p.y, radius, fillPaint);
        canvas.drawCircle(p.x, p.y, radius, strokePaint);
    }

    /**
     * A round, magnified view of the area around the dragged point with a cross at its centre.
     */
    private Bitmap drawMagnifier() {
        // A third of the view's side, e.g. 324 pixels for 972; the bitmap is made again only when
        // this changes.
        int size = getSquareSize() / 3;
        if (magnifierBitmap == null || magnifierBitmap.getWidth() != size) {
            magnifierBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(magnifierBitmap);
        // CLEAR mode wipes the reused bitmap to transparent, so the corners outside the circle
        // keep nothing from the previous frame.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        float half = size / 2f;
        Path circle = new Path();
        circle.addCircle(half, half, half, Path.Direction.CW);

        canvas.save();
        canvas.clipPath(circle);
        // Black behind the scene shows where the magnified area runs past the image edge.
        canvas.drawColor(Color.BLACK);
        // Read the three transforms from last to first: move the point to the origin, magnify by
        // MAGNIFIER_ZOOM, then move it to the bitmap centre. The dragged point therefore always
        // sits under the cross whatever its position.
        canvas.translate(half, half);
        canvas.scale(MAGNIFIER_ZOOM, MAGNIFIER_ZOOM);
        canvas.translate(-dragPoint.x, -dragPoint.y);
        drawScene(canvas);
        canvas.restore();

        float cross = 6 * density;
        canvas.drawLine(half - cross, half, half + cross, half, strokePaint);
        canvas.drawLine(half, half - cross, half, half + cross, strokePaint);
        // The ring is inset by half the stroke width so the bitmap edge does not cut it.
        canvas.drawCircle(half, half, half - strokePaint.getStrokeWidth() / 2, strokePaint);

        return magnifierBitmap;
    }
}
