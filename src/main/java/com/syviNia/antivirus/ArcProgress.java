package com.syviNia.antivirus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An open arc that fills with the progress (0 to 100) and shows the percentage in its middle.
 */
public class ArcProgress extends View {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private float arcAngle = 270;
    private float strokeWidth;
    private float bottomTextSize;
    private int progress;

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = Utils.dp2px(getResources(), 4);
        bottomTextSize = Utils.sp2px(getResources(), 10);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(Utils.sp2px(getResources(), 18));
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setArcAngle(float arcAngle) {
        this.arcAngle = arcAngle;
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }

    public void setTextSize(float textSize) {
        textPaint.setTextSize(textSize);
        invalidate();
    }

    public void setTextColor(int textColor) {
        textPaint.setColor(textColor);
        invalidate();
    }

    public void setBottomTextSize(float bottomTextSize) {
        this.bottomTextSize = bottomTextSize;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = strokeWidth / 2f;
        arcBounds.set(half, half, getWidth() - half, getHeight() - half);
        float startAngle = 270 - arcAngle / 2f;
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setColor(Color.LTGRAY);
        canvas.drawArc(arcBounds, startAngle, arcAngle, false, arcPaint);
        arcPaint.setColor(textPaint.getColor());
        canvas.drawArc(arcBounds, startAngle, arcAngle * progress / 100f, false, arcPaint);
        float centerY = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(progress + "%", getWidth() / 2f, centerY, textPaint);
        float textSize = textPaint.getTextSize();
        textPaint.setTextSize(bottomTextSize);
        canvas.drawText(getContext().getString(com.syviNia.mdm.adp.R.string.scan), getWidth() / 2f,
                getHeight() - bottomTextSize, textPaint);
        textPaint.setTextSize(textSize);
    }
}
