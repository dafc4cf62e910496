/*
 * Lays child views out left to right in rows that wrap when the next child would pass the width
 * inside the padding, and sizes itself to the rows' total height. onMeasure rebuilds the list of
 * FlowLine rows on every pass, and onLayout then places each row from the top padding down with
 * vertical spacing between rows. When a child would start a third row and setOverFlow has not been
 * called since reset, measuring stops, overflow is marked and the listener gets that child's
 * index. A child tagged "end" also stops the pass once it joins an existing row.
 */
package com.quick.gamebox.game.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class MyFlowLayout extends ViewGroup {

	private String tag = "MyFlowLayout";
	private List<FlowLine> lines = new ArrayList<>();
	private int maxLines = 2;

	private float horizontalSpace;
	private float verticalSpace;
	private OverFlowListener callback;
	private boolean overFlow;
	private boolean canAddView = false;

	public MyFlowLayout(Context context) {
		this(context, null);
	}

	public MyFlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Horizontal spacing is read from index 1 and vertical spacing from index 0 of the
		// styleable array; both default to 0.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MyFlowLayout);
		horizontalSpace = array.getDimension(1, 0);
		verticalSpace = array.getDimension(0, 0);
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Rows are rebuilt from scratch each pass, so they always match the current children and
		// width.
		lines.clear();
		int size = MeasureSpec.getSize(widthMeasureSpec);
		int widthSize = size - getPaddingLeft() - getPaddingRight();
		int count = getChildCount();
		FlowLine currentLine = null;
		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			// Each child is measured first, so canFit below can compare its measured width.
			measureChild(view, widthMeasureSpec, heightMeasureSpec);
			if (currentLine == null) {
				currentLine = new FlowLine(widthSize, horizontalSpace);
				currentLine.addView(view);
				lines.add(currentLine);
				continue;
			}
			if (currentLine.canFit(view)) {
				currentLine.addView(view);
				if(view.getTag() != null && view.getTag().equals("end")){
					break;
				}
			} else {
				// Once overflow is set and the view is in that mode, layout is capped at two rows
				// and later children go into no row.
				if(lines.size() == 2 && overFlow){
					Logger.logDebug(tag, "onMeasure isOverFlow is == true");
					break;
				}
				// The first time a third row is needed, overflow is recorded and i, the first
				// child left out, is reported; setOverFlowCallback must have been called before
				// this.
				if(lines.size() == 2 && !canAddView){
					overFlow = true;
					callback.overFLowCallback(i);
					Logger.logDebug(tag, "onMeasure canAddView is == false");
					Logger.logDebug(tag, "onMeasure overFLowCallback  lastindex is == " + i);
					break;
				}

				currentLine = new FlowLine(widthSize, horizontalSpace);
				currentLine.addView(view);
				lines.add(currentLine);

			}
		}
		int heightSize = getPaddingTop() + getPaddingBottom();
		for (FlowLine line : lines) {
			heightSize += line.lineHeight;
		}
		// Example: rows 40 and 50 high, vertical space 8, padding 10 top and bottom gives 20 + 90
		// + 8 = 118.
		heightSize += Math.max(0, lines.size() - 1) * verticalSpace;
		setMeasuredDimension(size, heightSize);
	}

	/**
	 * Passing true keeps later passes at two rows; passing false lets rows grow without limit,
	 * because canAddView skips the callback branch.
	 */
	public void setOverFlow(boolean isOverFlow){
		overFlow = isOverFlow;
		canAddView = true;
	}

	public void reset(){
		overFlow = false;
		canAddView = false;
	}

	/**
	 * Returns the same list onMeasure rebuilds, not a copy.
	 */
	public List<FlowLine> getLines(){
		return lines;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();
		for (int i=0; i < lines.size(); i++) {
			FlowLine line = lines.get(i);
			line.layoutViews(paddingTop, paddingLeft);
			paddingTop += line.lineHeight;
			if (i != lines.size() - 1) {
				paddingTop += verticalSpace;
			}
		}
	}


	/**
	 * One row: usedWidth holds the children's widths plus spacing between them, and lineHeight
	 * holds the tallest child.
	 */
	public class FlowLine {

		private int usedWidth;
		private int lineHeight;
		private int maxWidth;
		private float spacing;

		private List<View> views = new ArrayList<>();

		public FlowLine(int maxWidth, float spacing) {
			this.maxWidth = maxWidth;
			this.spacing = spacing;
		}

		// 向当前行添加view，注意调整行高和已使用宽度
		void addView(View view) {
			// A first child wider than the row counts as the full row width. Example: maxWidth
			// 300, spacing 10, children 100 then 80 give usedWidth 100, then 190.
			int childUsedWidth = view.getMeasuredWidth();
			int childHeight = view.getMeasuredHeight();
			if (views.isEmpty()) {
				if (childUsedWidth > maxWidth) {
					usedWidth = maxWidth;
					lineHeight = childHeight;
				} else {
					usedWidth = childUsedWidth;
					lineHeight = childHeight;
				}
			} else {
				usedWidth += childUsedWidth + spacing;
				lineHeight = Math.max(childHeight, this.lineHeight);
			}
			views.add(view);
		}

		// 当前行能否容纳view
		boolean canFit(View view) {

			if (views.isEmpty()) {
				return true;
			}

			// With usedWidth 190, spacing 10 and maxWidth 300, a 100-wide child fits, since 290 is
			// not more than 290.
			int totalWidth = view.getMeasuredWidth() + usedWidth;

			if (totalWidth > maxWidth - spacing) {
				return false;
			} else {
				return true;
			}
		}

		// 摆放当前行的所有view
		public void layoutViews(int top, int left) {
			for (View view : views) {
				int width = view.getMeasuredWidth();
				int height = view.getMeasuredHeight();

				// Re-measuring with EXACTLY fixes each child at the size the row already accounted
				// for.
				view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

				int aWidth = view.getMeasuredWidth();

				view.layout(left, top, left + aWidth, top + height);

				// 调整left作为摆放下一个view的起始参数
				left += aWidth + spacing;
			}
		}
	}




	public void setOverFlowCallback(OverFlowListener callback) {
		this.callback = callback;
	}

	/**
	 * lastIndex is the index of the first child that did not fit in two rows.
	 */
	public interface OverFlowListener{
		void overFLowCallback(int lastIndex);
	}



}
