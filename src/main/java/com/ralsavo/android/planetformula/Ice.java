/*
 * Draws an ice overlay chosen by iceLevel: level 2 uses the second bitmap, level 1 the first, and
 * 0 or any other value draws nothing.
 */
package com.ralsavo.android.planetformula;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class Ice extends Sprite {
    Bitmap bmp2;
    int iceLevel;
    public Ice(GameView _view, float _x, float _y, Bitmap _bmp, Bitmap _bmp2){
        super(_view, _x, _y, _bmp);
        bmp2 = _bmp2;
        iceLevel = 0;
    }

    @Override
    protected void draw(Canvas _canvas){
        if (iceLevel==2) {
            _canvas.drawBitmap(this.bmp2, x, y, null);
        } else if (iceLevel==1) {
            _canvas.drawBitmap(this.bmp, x, y, null);
        }
    }

    @Override
    protected void update(){
    }
}
