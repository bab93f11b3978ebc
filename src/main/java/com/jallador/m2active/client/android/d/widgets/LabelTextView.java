/*
 * A TextView that shows bidirectional text and does its own ellipsizing, keeping a private
 * TextPaint in step with the font, size, colour and shadow set on the view. setBidiText records
 * whether the text needs bidi handling, converts such text with BidiText.toDisplayText, and stores
 * it as originalText, which getText returns in place of the text actually displayed. After each
 * measure, onMeasure rebuilds a BidiStaticLayout for bidi text on platforms that do not reverse
 * it, and truncates the shown text when ellipsizing is on. For that bidi case, draw paints the
 * layout itself, with its own gravity and clipping, instead of letting TextView draw.
 */
package com.jallador.m2active.client.android.d.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.jallador.m2active.client.android.ui.BaseView;
import com.jallador.m2active.client.android.bidi.layout.BidiStaticLayout;
import com.jallador.m2active.client.text.BidiText;

import java.text.Bidi;

public class LabelTextView extends TextView
{
	/**
	 * Built by prepareBidiLayout and ellipsizeText, and drawn by draw only for bidi text on
	 * platforms that do not reverse it.
	 */
	private BidiStaticLayout layout = null;
	/**
	 * Used for all text measuring and for drawing the bidi layout.
	 */
	private TextPaint paint = null;
    /**
     * Text as last given to setBidiText, after display conversion; ellipsizeText truncates from
     * this, never from the text already shown.
     */
    private CharSequence originalText = "";
    private boolean bidi = false;
    /**
     * Only on or off is kept, so any non-null TruncateAt is reported back as END.
     */
    private boolean ellipsize = false;
    private boolean singleLine = false;
    private BaseView owner = null;
    /**
     * Integer.MAX_VALUE means ellipsizeText applies no line cap.
     */
    private int maxLines = Integer.MAX_VALUE;
	/**
	 * True only inside measureWithoutEllipsis, so onMeasure skips truncation.
	 */
	private boolean measuring = false;
    
    public LabelTextView(Context context, BaseView owner)
    {
        super(context);
        this.owner = owner;
        this.initPaint();
    }

    /**
     * Replaces any earlier paint, so settings made only on the old paint, such as a shadow or fake
     * bold, are lost.
     */
    public void initPaint()
    {
    	paint = new TextPaint();
        paint.setTypeface(getTypeface());
        paint.setColor(getTextColors().getDefaultColor());
        paint.setTextSize(getTextSize());
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
    }
    
    public void setMaxLines(int _maxlines)
    {
    	super.setMaxLines(_maxlines);
    	maxLines = _maxlines;
    	// A limit of one line is handled as single-line layout when measuring and ellipsizing.
    	singleLine = (maxLines == 1);
    }
    
    public void setEllipsize(TextUtils.TruncateAt _ellipsize)
    {
    	if (_ellipsize != null)
    	{
    		ellipsize = true;
    	}	
    	else
    	{
    		ellipsize = false;
    	}
    }
    
    public TextUtils.TruncateAt getEllipsize()
    {
    	return (ellipsize ? TextUtils.TruncateAt.END : null);
    }
    
    public void setTypeface(Typeface tf)
    {
        super.setTypeface(tf);
        
        // paint is still null if the TextView constructor calls these overrides, because initPaint
        // only runs after it returns.
        if (paint != null)
        {
        	paint.setTypeface(tf);
        }
    }
    
	@Override
	public void setTypeface(Typeface tf, int style)
	{
		super.setTypeface(tf, style);

		if (paint != null)
		{
			paint.setTypeface(tf);

			// Styles the typeface lacks are simulated: BOLD_ITALIC on a bold typeface gives need =
			// 3 & ~1 = ITALIC, so only the -0.25 skew is applied.
			if (style > 0)
			{
				int typefaceStyle = tf != null ? tf.getStyle() : 0;
				int need = style & ~typefaceStyle;
				
				paint.setFakeBoldText((need & Typeface.BOLD) != 0);
				paint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
			}
			else
			{
				paint.setFakeBoldText(false);
				paint.setTextSkewX(0);
			}
		}
	}
    
    public void setTextSize(float size)
    {
        super.setTextSize(size);
        
        if (paint != null)
        {
        	// Reads back getTextSize so the paint gets pixels after the superclass has converted
        	// the unit.
        	paint.setTextSize(getTextSize());
        }        
    }
    
    @Override
    public void setTextSize(int unit, float size)
    {
        super.setTextSize(unit, size);
        
        if (paint != null)
        {
        	paint.setTextSize(getTextSize());
        }        
    }
    
    @Override 
    public void setTextColor(int color)
    {
        super.setTextColor(color);
        
        if (paint != null)
        {
	    	paint.setColor(color);
        }
    }
    
    @Override
    public void setShadowLayer(float radius, float dx, float dy, int color)
    {
    	super.setShadowLayer(radius, dx, dy, color);
    	// The shadow is copied so that the bidi layout, drawn with this paint, shows it too.
    	paint.setShadowLayer(radius, dx, dy, color);
    }
    
    public void setBidiText(CharSequence text)
    {
    	// Null text is ignored, leaving the previous text and bidi flag in place.
    	if (text != null)
    	{
	    	// set raw flag on text
	    	bidi = Bidi.requiresBidi(text.toString().toCharArray(), 0, text.length());
	    	
	    	if (bidi)
	    	{
		    	// convert text to display if required
	    		text = BidiText.toDisplayText(text.toString());
	    	}
					
	    	originalText = text;
	    	
	    	// Before the view has a size the text is set as it is; the bidi layout and truncation
	    	// follow in the next onMeasure.
	    	if (this.getHeight() > 0 && this.getWidth() > 0)
	    	{	    		
	            // A BidiStaticLayout is built only where the platform does not reverse bidi text;
	            // otherwise TextView draws the converted text.
	            if (bidi && !BidiText.isPlatformReversesText())
	            {
	            	prepareBidiLayout();
	            }
	            
	            if (ellipsize)
	            {
	            	// ellipsizeText calls setText itself with either the truncated text or the
	            	// full text.
	            	ellipsizeText();
	            }
	            else
	            {
	            	setText(text);
	            }
	    	}
	        else
	        {
	        	setText(text);
	        }
    	}
    }
    
    public void setSingleLine(boolean _singleLine)
    {
    	singleLine = _singleLine;
    	super.setSingleLine(_singleLine);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {        
        // Runs after the superclass, so the measured width and height are available to the layout
        // and truncation code.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
           
        if (bidi && !BidiText.isPlatformReversesText())
        {  
        	prepareBidiLayout();
        }
        
        if (ellipsize && !measuring)
        {
        	ellipsizeText();
        }
    }
    
    /**
     * Measures through the normal path while onMeasure skips ellipsizeText; the bidi layout is
     * still rebuilt.
     */
    public void measureWithoutEllipsis(int widthMeasureSpec, int heightMeasureSpec)
    {
    	measuring = true;
    	super.measure(widthMeasureSpec, heightMeasureSpec);
    	measuring = false;
    }
    
    /**
     * Returns the stored text, not the text shown; after truncation the shown text, with its
     * ellipsis, comes from getRawText.
     */
    public CharSequence getText()
    {
        return originalText;
    }
    
    public CharSequence getRawText()
    {
        return super.getText();
    }
    
    /**
     * Takes the alignment of the TextView's own layout when there is one, else ALIGN_NORMAL.
     * Single-line text gets a layout as wide as the whole text, so it never wraps, and draw clips
     * it into the view.
     */
    private void prepareBidiLayout()
    {
    	originalText = getText();
    	Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
    	
    	int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    	
    	if (getLayout() != null)
    	{
    		align = getLayout().getAlignment();
    	}
    	
    	int layoutWidth = width;
    	
    	if (singleLine)
    	{
    		layoutWidth = (int)paint.measureText(BidiText.toDisplayText(originalText.toString()));
    	}
    	
    	layout = new BidiStaticLayout(originalText.toString(), paint,
    			layoutWidth, align, 1.0f, 0.0f , false);
    }
    
    //used for ellipsize in android, no native support, android.widget.TextView
    private void ellipsizeText()
    {    	
    	// Lays the text out, finds the line where it must stop, and shows the part that fits
    	// followed by U+2026.
    	int maxHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
    	int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    	
    	// Padding can exceed the measured width, so the content width is clamped at zero.
    	if (width < 0)
    	{
    		width = 0;
    	}
    	
    	Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
    	String text = originalText.toString();
    	
    	if (bidi && !BidiText.isPlatformReversesText())
    	{
    		align = layout.getAlignment();
    	}
    	else
    	{
    		if (getLayout() != null)
    		{
    			align = getLayout().getAlignment();
    		}    	
    	}
    	
    	if (bidi)
    	{
    		text = BidiText.toDisplayText(text);
    	}
    	
    	int realWidth = width;
    	
    	// Single-line text is laid out at its full width so it stays on one line; other text wraps
    	// at the content width.
    	if (singleLine)
    	{
    		realWidth = (int)paint.measureText(text);
    	}
    	
    	StaticLayout ellipsizeLayout = new StaticLayout(
        		text, paint, realWidth, align, 1.0f, 0.0f, false);
    	
    	
    	float ellipsisWidth = paint.measureText("\u2026"); // "..."
    	// For example, a 9 px ellipsis is counted as about 12 px.
    	ellipsisWidth = ellipsisWidth * 1.33f; // with some extra blank spaces   	        	                  
    	
    	int ellipsisPoint = ellipsizeLayout.getLineCount() - 1;
    	
    	int lineEnd = ellipsizeLayout.getLineVisibleEnd(ellipsisPoint);

    	boolean needsEllipsis = false;

    	if (singleLine)
    	{
    		if (width < realWidth)
    		{
    			if ((realWidth + ellipsisWidth) > width)
        		{
        			if (bidi)
        			{
        				// Bidi display text is cut at x = realWidth - width and other text at x =
        				// width; with realWidth 300 and width 200 these are x 100 and x 200.
        				lineEnd = ellipsizeLayout.getOffsetForHorizontal(ellipsisPoint, realWidth - width);
        			}
        			else
        			{
        				lineEnd = ellipsizeLayout.getOffsetForHorizontal(ellipsisPoint, width);
        			}
        			
        			needsEllipsis = true;
        		}
    		}
    		else
    		{
    			// The text fits the content width, so it is shown whole with no ellipsis.
    			setText(originalText);
    			return;
    		}
    	}
    	else
    	{
    		ellipsisPoint = ellipsizeLayout.getLineForVertical(maxHeight);
    		    		    
    		if (ellipsisPoint > 0 && maxHeight < (ellipsisPoint+1) * getLineHeight())
    		{
    			ellipsisPoint = ellipsisPoint - 1;
    		}
    		
    		// maxLines caps the last line shown, so maxLines 2 means line index 1.
    		if (maxLines - 1 < ellipsisPoint)
    		{
    			ellipsisPoint = maxLines - 1;
    		}
    		
    		// Truncation is needed only when lines remain after the chosen one.
    		needsEllipsis = ellipsisPoint < ellipsizeLayout.getLineCount() - 1;  
    		
    		if (needsEllipsis)
    		{
    			lineEnd = ellipsizeLayout.getLineEnd(ellipsisPoint);
    		}
    	}

    	// A lineEnd of 0 means nothing is kept, so the full text is set instead.
    	if (needsEllipsis && lineEnd > 0)
    	{
    		// When the content is no wider than the ellipsis, only the ellipsis is shown.
    		if (width <= ellipsisWidth)
    		{
    			setText("\u2026");
    		}
    		else
    		{
    			StringBuffer str = new StringBuffer();

    			// If the kept line plus the ellipsis overflows, trailing characters are removed
    			// one at a time until the removed piece is at least as wide as the ellipsis. For
    			// example, if the last three characters measure 14 px against a 12 px ellipsis,
    			// three are dropped.
    			if (ellipsizeLayout.getLineWidth(ellipsisPoint) + ellipsisWidth > width)
    			{
    				int wordCount = 0;
    				String lastWord;

    				// find the word that doesn't fit
    				do
    				{
    					wordCount++;
    					lastWord = text.substring(lineEnd - wordCount, lineEnd);
    				}
    				while (paint.measureText(lastWord) < ellipsisWidth);

    				// append the text up to (but not including) the word
    				str.append(text.substring(0, lineEnd - wordCount).trim());
    			}
    			else
    			{
    				str.append(text.substring(0, lineEnd).trim());
    			}

    			// append the ellipsis
    			str.append("\u2026");

    			setText(str);

    			// Rebuilds the bidi layout from the truncated string at the content width, so draw
    			// paints what was just set.
    			if (bidi && !BidiText.isPlatformReversesText())
    			{ 				    
    				layout = new BidiStaticLayout(str,
			    			paint, width, align, 1.0f, 0.0f,
			    			false);
    			}
    		}			
    	}
    	else
    	{
    		// No truncation is needed, so the whole display text is set.
    		setText(text);
    	}	
    }
    
    @Override
    public void draw(Canvas canvas)
    {	
    	// Custom drawing happens only when a bidi layout exists and the platform does not reverse
    	// text; otherwise TextView draws as usual.
    	if (bidi && !BidiText.isPlatformReversesText() && layout != null)
    	{	
    		canvas.save();
     	    
     	    // The background is drawn here because super.draw is skipped on this path.
     	    Drawable drawable = getBackground();
    	    
    	    if (drawable != null)
        	{
        	    drawable.draw(canvas);
        	}
        	
        	Rect clip = null;
    	        	       
        	float x = getPaddingLeft();
        	float y = 0.0f;
                	
        	int gravity = getGravity();
        
        	int textHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        	int spaceWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        	int layoutHeight = layout.getHeight();
        	
	        clip = new Rect(0, 0, spaceWidth, textHeight);
        	    	
	        // Vertical gravity is tested as TOP, then BOTTOM, then CENTER_VERTICAL; if none
	        // matches, y stays 0.
	        if ((gravity & Gravity.TOP) == Gravity.TOP)
	        {
	        	y = getPaddingTop();
	        } 
	        else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM)
	        {
	        	// When the layout is taller than the content, bottom gravity keeps y at the top
	        	// padding and moves the clip to the layout's lower part. For a layout of 120,
	        	// height 100 and paddings of 10 and 10, the clip runs from top 40 to bottom 120.
	        	if (textHeight < layoutHeight)
		        {
	        		clip.top = layoutHeight -  getHeight() + getPaddingTop() + getPaddingBottom();
	        		clip.bottom = layoutHeight;
	        		y = getPaddingTop();
		        } else
		        {
		        	y = getHeight() - layoutHeight - getPaddingBottom();
		        }
	        } 
	        else if ((gravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL)
	        {
	        	if (textHeight < layoutHeight)
	        	{ 
	        		y = getPaddingTop();
	        	} else 
	        	{
	        		// For example, textHeight 80, a layout of 40 and top padding 10 give y = 10 +
	        		// 20 = 30.
	        		y = getPaddingTop() + ((textHeight - layoutHeight) * 0.5f);
	        	}
	        }
	             	
		    // For single-line text that is not left-aligned, the clip moves to the bidi layout's
		    // last spaceWidth pixels, and x is offset by the gap between the TextView layout width
		    // and the bidi layout width.
		    if (singleLine && (gravity & Gravity.LEFT) != Gravity.LEFT)
		    {
				// Note: here assumes getLayout uses same paint as layout
			    int ellipsisWidth = getLayout().getWidth();
			    int textWidth = layout.getWidth();
			
			    // scroll the x position to the left
			    clip.left = textWidth - spaceWidth;
			    clip.right = textWidth;

			    if ((gravity & Gravity.RIGHT) == Gravity.RIGHT)
			    {
			    	// For example, TextView layout width 200, bidi width 300 and padding 5 give x
			    	// = -95.
			    	x = ellipsisWidth - textWidth + getPaddingLeft();
			    }
			    else if ((gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL)
			    {
			    	if (spaceWidth < textWidth)
			    	{
			    		x = ((ellipsisWidth - textWidth) * 0.5f) - textWidth + spaceWidth + getPaddingLeft();
			    	} else 
			    	{
			    		x = ((ellipsisWidth - textWidth) * 0.5f) + getPaddingLeft();
			    	}
			    }
		    }      
        	
	        // Translating before clipping puts the clip rectangle in layout coordinates; restore
	        // then undoes both.
	        canvas.translate(x, y);
	        canvas.clipRect(clip);
        	layout.draw(canvas);
        	canvas.restore();
    	}
    	else
    	{		
    		super.draw(canvas);
    	}
    }
}
