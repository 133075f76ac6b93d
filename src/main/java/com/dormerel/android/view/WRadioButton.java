/*
 * Draws a normal RadioButton and then, when the package-set image field is present, paints it
 * centred horizontally 5 px from the top with the name field in white 15 px below it.
 */
package com.dormerel.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.RadioButton;

public class WRadioButton extends RadioButton {
    Bitmap image;
    String name;

    public WRadioButton(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image != null) {
            Paint pt = new Paint();
            // 画笔设置
            pt.setARGB(255, 66, 66, 66);
            pt.setAntiAlias(true);
            // 计算X坐标，使图片居中
            int imageX = (this.getWidth() - image.getWidth()) / 2;
            // 画图片
            canvas.drawBitmap(image, imageX, 5, pt);
            // 画笔设置
            pt.setARGB(255, 255, 255, 255);
            // 计算X坐标，使文字居中
            int strX = (int) ((this.getWidth() - (name.getBytes().length) * 5.5)) / 2;
            // 画文字
            canvas.drawText(name, strX, image.getHeight() + 15, pt);
        }
    }
}
