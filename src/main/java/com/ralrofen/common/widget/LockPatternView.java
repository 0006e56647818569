/*
 * Tracks a pattern drawn across a 3x3 grid of dots. Touch events drive it: a down clears the old
 * pattern and starts a new one, moves add each newly hit cell once, an up reports the finished
 * pattern, and a cancel clears it. The ordered cells live in pattern and are also marked in drawn,
 * which keeps a cell from being added twice and picks the dot colours. clearPattern resets both
 * and puts the display mode back to Correct.
 */
package com.ralrofen.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A 3x3 grid of dots; a pattern is drawn by dragging across them. The listener gets the cells in
 * the order they were touched; the display mode colours the drawn pattern.
 */
public class LockPatternView extends View {

    public static final class Cell {
        /**
         * One shared instance per position, built once, so cells from of() can be compared by
         * identity; of() with a row or column outside 0..2 throws.
         */
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) CELLS[i][j] = new Cell(i, j);
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        public int getRow() { return row; }

        public int getColumn() { return column; }

        @Override
        public String toString() { return "(row=" + row + ",clmn=" + column + ")"; }
    }

    public enum DisplayMode { Correct, Animate, Wrong }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Capacity nine, the most cells a pattern can hold since each cell is added at most once.
     */
    private final ArrayList<Cell> pattern = new ArrayList<>(9);
    private final boolean[][] drawn = new boolean[3][3];
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean tactileFeedbackEnabled = true;
    private boolean inProgress;

    public LockPatternView(Context context) { this(context, null); }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    public void setOnPatternListener(OnPatternListener listener) { this.listener = listener; }

    public DisplayMode getDisplayMode() { return displayMode; }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    public boolean isTactileFeedbackEnabled() { return tactileFeedbackEnabled; }

    public void setTactileFeedbackEnabled(boolean enabled) { tactileFeedbackEnabled = enabled; }

    /**
     * Returns an unmodifiable copy, so later touches do not change a list already handed out.
     */
    public List<Cell> getPattern() { return Collections.unmodifiableList(new ArrayList<>(pattern)); }

    public void clearPattern() {
        pattern.clear();
        for (boolean[] row : drawn) java.util.Arrays.fill(row, false);
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    private float centerX(int column) { return getWidth() / 3f * (column + 0.5f); }

    private float centerY(int row) { return getHeight() / 3f * (row + 0.5f); }

    /**
     * Finds the grid square under the point, then accepts it only inside a circle around its
     * centre with a radius of a ninth of the shorter side. Example: in a 300×300 view, a touch at
     * (140, 160) falls in column 1, row 1, centred at (150, 150); its distance of about 14 is
     * within 33.3, so it returns Cell(1,1).
     */
    private Cell hit(float x, float y) {
        int column = (int) (x / (getWidth() / 3f));
        int row = (int) (y / (getHeight() / 3f));
        if (row < 0 || row > 2 || column < 0 || column > 2) return null;
        float radius = Math.min(getWidth(), getHeight()) / 9f;
        float dx = x - centerX(column), dy = y - centerY(row);
        return dx * dx + dy * dy <= radius * radius ? Cell.of(row, column) : null;
    }

    private void add(Cell cell) {
        drawn[cell.row][cell.column] = true;
        pattern.add(cell);
        if (tactileFeedbackEnabled) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // The listener receives a copy, not the live list.
        if (listener != null) listener.onPatternCellAdded(new ArrayList<>(pattern));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view ignores touches and lets them pass on.
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down starts afresh, and the listener hears cleared and then start, in that
                // order.
                clearPattern();
                if (listener != null) listener.onPatternCleared();
                inProgress = true;
                if (listener != null) listener.onPatternStart();
                // fall through: the touched dot counts
            case MotionEvent.ACTION_MOVE:
                Cell cell = hit(event.getX(), event.getY());
                // Adds a cell only while a gesture is in progress and only if it is untouched;
                // passing over a used dot adds nothing.
                if (inProgress && cell != null && !drawn[cell.row][cell.column]) add(cell);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // An empty pattern, from a gesture that never hit a dot, is not reported.
                if (inProgress && !pattern.isEmpty() && listener != null) listener.onPatternDetected(new ArrayList<>(pattern));
                inProgress = false;
                invalidate();
                return true;
            // Cancel, unlike up, also wipes the pattern and tells the listener.
            case MotionEvent.ACTION_CANCEL:
                inProgress = false;
                clearPattern();
                if (listener != null) listener.onPatternCleared();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only Wrong changes the colour; Correct and Animate both draw in dark grey.
        int color = displayMode == DisplayMode.Wrong ? Color.RED : Color.DKGRAY;
        // Drawn dots have half the hit radius: a 300 px view draws dots of 16.7 px but accepts
        // touches within 33.3 px.
        float radius = Math.min(getWidth(), getHeight()) / 18f;
        for (int i = 1; i < pattern.size(); i++) {
            Cell a = pattern.get(i - 1), b = pattern.get(i);
            paint.setColor(color);
            // Lines use the 6 dp stroke set in the constructor, and the dots drawn afterwards
            // cover their ends.
            canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), paint);
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                paint.setColor(drawn[row][column] ? color : Color.LTGRAY);
                canvas.drawCircle(centerX(column), centerY(row), radius, paint);
            }
        }
    }
}
