/*
 * A bitmap drawn at x, y on the game view, with speeds left for subclasses to use.
 */
package com.ralsavo.android.planetformula;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class Sprite {
    GameView view;
    float x;
    float y;
    float xSpeed;
    float ySpeed;
    Bitmap bmp;

    /** A bitmap drawn on the game view at x, y
     */
    public Sprite(GameView _view, float _x, float _y, Bitmap _bmp) {
        view = _view;
        x = _x;
        y = _y;
        bmp = _bmp;
        xSpeed = 0;
        ySpeed = 0;
    }

    /**
     * Does nothing here, so a plain sprite stays still unless a subclass overrides it.
     */
    protected void update(){
    }

    protected void draw(Canvas _canvas){
        _canvas.drawBitmap(bmp, x, y, null);
    }
}
