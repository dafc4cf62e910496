/*
 * Holds the geometry of one decoration on a parent layout: a center point, an outer width and
 * height, a rotation in degrees about the center, a visibility flag and an edge margin read from a
 * dimension resource. The outer box is the content size plus the margin on each side, so the
 * content getters and setters convert by twice the margin. Drawing, bounds and hit testing all use
 * the same center and rotation, and subclasses draw by overriding onDraw.
 */
package com.zensavan.videoandsetting.videos.merge.functions.decor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.zensavan.R;
import com.zensavan.util.AppContextHolder;

public class DecorationItem {

    /**
     * id
     */
    long mId;

    /**
     * 中心点位置 X,Y
     */
    float mCenterX;
    float mCenterY;

    /**
     * 宽度,高度
     */
    float mWidth;
    float mHeight;

    /**
     * 旋转角度
     */
    float mRotate;

    /**
     * 是否可见
     */
    boolean mVisible = true;

    /**
     * 背景
     */
    private Paint mBgPaint;

    /**
     * 边缘空间
     */
    private float mEdgeSpace;

    public DecorationItem(float x, float y) {
        mCenterX = x;
        mCenterY = y;
        mBgPaint = new Paint();
        mBgPaint.setColor(Color.TRANSPARENT);
        mBgPaint.setAntiAlias(true);
        mEdgeSpace = AppContextHolder.getContext().getResources().getDimension(R.dimen.durec_text_decor_default_space_size);

    }

    public DecorationItem(DecorationItem decorationItem) {
        mId = decorationItem.mId;
        mCenterX = decorationItem.getX();
        mCenterY = decorationItem.getY();
        mWidth = decorationItem.mWidth;
        mHeight = decorationItem.mHeight;
        mRotate = decorationItem.mRotate;
        mVisible = decorationItem.mVisible;
        // The paint is duplicated rather than shared, so changing the copy's background color
        // leaves the source item unchanged.
        mBgPaint = new Paint(decorationItem.mBgPaint);
        mEdgeSpace=decorationItem.getEdgeSpace();
    }


    public float getEdgeSpace() {
        return mEdgeSpace;
    }

    public void setEdgeSpace(float mEdgeSpace) {
        this.mEdgeSpace = mEdgeSpace;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public float getX() {
        return mCenterX;
    }

    public void setX(float x){
        mCenterX = x;
    }

    public float getY() {
        return mCenterY;
    }

    public void setY(float y) {
        this.mCenterY = y;
    }

    public float getWidth() {
        return mWidth;
    }

    public void setWidth(float mWidth) {
        this.mWidth = mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public void setHeight(float mHeight){
        this.mHeight = mHeight;
    }

    public void setContentWidth(float contentWidth) {
        // Example: with a margin of 10, a content width of 100 gives an outer width of 120.
        mWidth = contentWidth + mEdgeSpace * 2;

    }

    public float getContentWidth() {
        return mWidth - mEdgeSpace * 2;

    }
    public void setContentHeight(float contentHeight) {
        mHeight = contentHeight + mEdgeSpace * 2;

    }

    public float getContentHeight() {
        return mHeight - mEdgeSpace * 2;
    }

    public void scale(float ratio) {
        // Scales the size and the margin together but leaves the center in place; scaleX and
        // scaleY move the center instead.
        mWidth *= ratio;
        mHeight *= ratio;
        mEdgeSpace *= ratio;
    }

    public void scaleX(float ratio) {
        mCenterX *= ratio;
    }

    public void scaleY(float ratio) {
        mCenterY *= ratio;

    }

    public void scaleWidth(float ratio) {
        // Only the outer width changes and the margin stays, so the content width does not scale
        // by the same ratio.
        mWidth *= ratio;


    }

    public void scaleHeight(float ratio) {
        mHeight *= ratio;

    }

    public float getRotate() {
        return mRotate;
    }

    public void setRotate(float mRotate) {
        this.mRotate = mRotate;
    }

    public void setBgColor(int color) {
        mBgPaint.setColor(color);
    }

    public float getBgColor() {
        return mBgPaint.getColor();
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void draw(Canvas canvas) {
        canvas.save();
        float contentLeft = mCenterX - mWidth / 2f;
        // The top already includes the margin while the left gets it in the translate below, so
        // both end at the content's top-left. Example: center (100, 50), size 120 by 40 and margin
        // 10 give an origin of (50, 40).
        float contentTop = mCenterY - mHeight / 2f + mEdgeSpace;
        // Rotating before translating turns the item about its center rather than about the
        // shifted origin.
        canvas.rotate(getRotate(), mCenterX, mCenterY);
        canvas.translate(contentLeft + mEdgeSpace, contentTop);
        onDraw(canvas);
        canvas.restore();
    }

    protected void onDraw(Canvas canvas) {

        // Coordinates are relative to the content origin set in draw, so starting at minus the
        // margin fills the whole outer box.
        canvas.drawRect(-mEdgeSpace, -mEdgeSpace, mWidth - mEdgeSpace, mHeight - mEdgeSpace, mBgPaint);
    }

    /**
     * 获取未旋转的包围矩形，相对父布局
     *
     * @return 矩形
     */
    public RectF getRect() {
        return new RectF(mCenterX - mWidth / 2f,
                mCenterY - mHeight / 2f,
                mCenterX + mWidth / 2f,
                mCenterY + mHeight / 2f);
    }

    /**
     * 获取当前对应矩阵映射的包围矩形，相对父布局
     *
     * @return 矩形
     */
    public RectF getRotatedRect() {
        Matrix matrix = new Matrix();
        matrix.setRotate(getRotate(), mCenterX, mCenterY);
        RectF rectF = new RectF(getRect());
        matrix.mapRect(rectF);
        return rectF;
    }

    boolean containPoint(float x, float y) {
        // Rotates the touch point back about the center and tests it against the unrotated box,
        // which matches the rotated outline rather than its larger axis-aligned bounds.
        RectF rectF = getRect();
        Matrix backwardMatrix = new Matrix();
        backwardMatrix.setRotate(-getRotate(), rectF.centerX(), rectF.centerY());
        float unRotate[] = new float[2];
        backwardMatrix.mapPoints(unRotate, new float[]{x, y});
        return rectF.contains(unRotate[0], unRotate[1]);
    }

}
