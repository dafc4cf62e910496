/*
 * Draws the input texture unchanged with the basic shader program, does nothing on size changes
 * and replaces onClear with an empty body.
 */
package com.pelvalix.recorder.media.filter;

import com.pelvalix.recorder.media.R;

/**
 * 直接绘制输入纹理，不做任何处理
 */

public class PassThroughFilter2 extends BaseFilter {
    @Override
    protected void onInitialized() {
        setProgram(R.raw.base_vert, R.raw.base_frag);
    }

    @Override
    protected void onSizeChanged(int width, int height) {

    }

    @Override
    protected String getFilterAlias() {
        return getClass().getName();
    }

    @Override
    protected void onClear() {
        // 不调用父类的onClear()，保留纹理数据
    }
}
