package com.zalnovio.app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * An extension of text view which ellipsizes text that spans more than
 * the maximum number of lines.
 */
public class EllipsizingTextView extends LinkifiedTextView {
    /**
     * Three ASCII dots are used instead of a single ellipsis character, so width measurement uses
     * exactly the appended text.
     */
    private static final String ELLIPSIS = "...";


    /**
     * A callback that notifies clients when the ellipsis state has changed.
     */
    public static interface EllipsizeListener {
        /**
         * Called when the ellipsis state changes. 
         */
        void ellipsizeStateChanged(boolean ellipsized, EllipsizingTextView view);
    }

    private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<EllipsizeListener>();
    private boolean isEllipsized;
    private boolean isStale;
    /**
     * Set during our own setText so onTextChanged does not replace fullText with the trimmed text.
     */
    private boolean programmaticChange;
    private CharSequence fullText;
    /**
     * -1 means no limit; the attribute path passes Integer.MAX_VALUE instead.
     */
    private int maxLines = -1;
    private float lineSpacingMultiplier = 1.0f;
    private float lineAdditionalVerticalPadding = 0.0f;

    protected OnSizeChangedListener mOnSizeChangedListener;

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributeSet(attrs, context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttributeSet(attrs, context);
    }

    private void parseAttributeSet(AttributeSet attrs, Context context) {
        TypedArray a =  context.obtainStyledAttributes(attrs, new int[] { android.R.attr.maxLines });
        setMaxLines(a.getInt(0, Integer.MAX_VALUE));
        a.recycle();

    }

    /**
     * Adds a {@link EllipsizeListener} to receive callbacks on ellipsize
     * events.
     * 
     * @param listener
     *            listener to add
     */
    public void addEllipsizeListener(EllipsizeListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        ellipsizeListeners.add(listener);
    }

    /**
     * Removes the listener from the current {@link LinkifiedTextView}.
     * 
     * @param listener
     *            the ellipsize listener to remove
     */
    public void removeEllipsizeListener(EllipsizeListener listener) {
        ellipsizeListeners.remove(listener);
    }

    /**
     *@return <code>true</code> if the current TextView has ellipsized text,
     *         <code>false</code> otherwise.
     */
    public boolean isEllipsized() {
        return isEllipsized;
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        maxLines = maxlines;
        isStale = true;
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        this.lineAdditionalVerticalPadding = add;
        this.lineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        if (!programmaticChange) {
            fullText = text;
            isStale = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isStale) {
            // Turns off the platform ellipsizing through super, since this class trims the text
            // itself.
            super.setEllipsize(null);
            resetText();
        }
        super.onDraw(canvas);
    }

	@Override
	public void setEllipsize(TextUtils.TruncateAt where) {
		// Ellipsize is disabled using this class.
		// Its only enabled internally
	}
	
    private void resetText() {
        int maxLines = getMaxLines();
        CharSequence workingText = fullText;
        boolean ellipsized = false;
        if (maxLines != -1) {
            Layout layout = createWorkingLayout(fullText.toString());
            if (layout.getLineCount() > maxLines) {
                // Keep the original sequence so that spans survive the trimming
                CharSequence trimmedSequence = fullText.subSequence(0, layout.getLineEnd(maxLines - 1));
                String trimmedText = trimmedSequence.toString();
                layout = createWorkingLayout(trimmedText + ELLIPSIS);
                ellipsized = true;
                // Removes whole words until text plus "..." fits. A trailing word with no space is
                // left as is, even if it still overflows.
                while (layout.getLineCount() > maxLines) {
                    int lastSpace = trimmedText.lastIndexOf(' ');
                    if (lastSpace == -1) {
                        break;
                    }
                    trimmedText = trimmedText.substring(0, lastSpace);
                    trimmedSequence = trimmedSequence.subSequence(0, lastSpace);
                    layout = createWorkingLayout(trimmedText + ELLIPSIS);
                }
                workingText = TextUtils.concat(trimmedSequence, ELLIPSIS);
            }
        }
        // Skips setText when nothing changed, which avoids a relayout and redraw loop.
        if (!workingText.equals(getText())) {
            programmaticChange = true;
            try {
                setText(workingText);
            } finally {
                programmaticChange = false;
            }
        }
        isStale = false;
        if (ellipsized != isEllipsized) {
            isEllipsized = ellipsized;
            for (EllipsizeListener listener : ellipsizeListeners) {
                listener.ellipsizeStateChanged(ellipsized, this);
            }
        }
    }

    private Layout createWorkingLayout(String workingText) {
        // Wraps at the content width, so before the first layout (width 0) the line count is very
        // large and the text trims hard; a width change marks it stale so it is trimmed again.
        return new StaticLayout(workingText, getPaint(), getWidth() - getPaddingLeft()
                - getPaddingRight(), Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
                lineAdditionalVerticalPadding, false /* includepad */);
    }
    
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	if (w != oldw) {
    		isStale = true;
    	}
    	if(null!=mOnSizeChangedListener){
    		mOnSizeChangedListener.onSizeChanged(w, h);
    	}
    }

	public void setOnSizeChangedListener(
			OnSizeChangedListener listener) {
		this.mOnSizeChangedListener = listener;
	}
}
