// Stand-in for android-patternview (com.eftimoff.patternview, not served): a 3x3 pattern view that
// collects the cells a touch path crosses and reports the pattern when the finger lifts.
package com.eftimoff.patternview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.eftimoff.patternview.cells.Cell;

import java.util.ArrayList;
import java.util.List;

public class PatternView extends View {
    private static final int SIZE = 3;
    private final List<Cell> pattern = new ArrayList<>();
    private final boolean[][] selected = new boolean[SIZE][SIZE];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternDetectedListener detectedListener;
    private float lastX, lastY;

    /**
     * Nothing here takes or calls this listener, so clearing the pattern is never reported; the
     * library's view has a setter for it and reports clearing through it.
     */
    public interface OnPatternClearedListener {
        void onPatternCleared();
    }

    public interface OnPatternDetectedListener {
        void onPatternDetected();
    }

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        // Only the View base sees the XML attributes. The library's own attributes, such as grid
        // size and colours, are not read here, so the grid is always 3x3 with fixed colours.
        super(context, attrs);
        paint.setStrokeWidth(8);
    }

    public void setOnPatternDetectedListener(OnPatternDetectedListener listener) {
        detectedListener = listener;
    }

    public List<Cell> getPattern() {
        return new ArrayList<>(pattern);
    }

    public void clearPattern() {
        pattern.clear();
        for (boolean[] row : selected) java.util.Arrays.fill(row, false);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                hit(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // sample the segment from the last point so that every cell it crosses counts
                float step = Math.min(getWidth(), getHeight()) / (SIZE * 8f);
                int n = step <= 0 ? 1 : (int) Math.max(1, Math.hypot(x - lastX, y - lastY) / step);
                float fromX = lastX, fromY = lastY;
                for (int i = 1; i <= n; i++) {
                    hit(fromX + (x - fromX) * i / n, fromY + (y - fromY) * i / n);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP && !pattern.isEmpty() && detectedListener != null) {
                    detectedListener.onPatternDetected();
                }
                break;
            default:
                return false;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    /** Adds the cell under (x, y) when the point lies within the inner part of that cell. */
    private void hit(float x, float y) {
        float cw = getWidth() / (float) SIZE, ch = getHeight() / (float) SIZE;
        if (cw <= 0 || ch <= 0 || x < 0 || y < 0) return;
        int col = (int) (x / cw), row = (int) (y / ch);
        if (col >= SIZE || row >= SIZE || selected[row][col]) return;
        float dx = x - (col + 0.5f) * cw, dy = y - (row + 0.5f) * ch;
        if (Math.hypot(dx / cw, dy / ch) > 0.35) return;
        selected[row][col] = true;
        pattern.add(new Cell(row, col));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cw = getWidth() / (float) SIZE, ch = getHeight() / (float) SIZE;
        float r = Math.min(cw, ch) / 6;
        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                paint.setColor(selected[row][col] ? Color.rgb(0x2E, 0x9E, 0x5B) : Color.GRAY);
                canvas.drawCircle((col + 0.5f) * cw, (row + 0.5f) * ch, r, paint);
            }
        }
        paint.setColor(Color.rgb(0x2E, 0x9E, 0x5B));
        for (int i = 1; i < pattern.size(); i++) {
            Cell a = pattern.get(i - 1), b = pattern.get(i);
            canvas.drawLine((a.getColumn() + 0.5f) * cw, (a.getRow() + 0.5f) * ch, (b.getColumn() + 0.5f) * cw, (b.getRow() + 0.5f) * ch, paint);
        }
    }
}
