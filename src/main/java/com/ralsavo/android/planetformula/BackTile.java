/*
 * Holds one background tile's position, its size taken from its bitmap, and an int visibility
 * flag. draw paints the bitmap only when that flag is nonzero, and onTouch reports whether a point
 * lies inside the tile.
 */
package com.ralsavo.android.planetformula;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class BackTile {
    float x;
    float y;
    float width;
    float height;
    Bitmap bmp;
    GameView view;
    boolean isEndTile;
    int isVisible;

    /** Background tile drawn under the board cells
     */
    public BackTile(GameView _view, float _x, float _y, Bitmap _bmp, int _isVisible, boolean _isEndTile) {
        view = _view;
        x = _x;
        y = _y;
        width = _bmp.getWidth();
        height = _bmp.getHeight();
        bmp = _bmp;
        isVisible = _isVisible;
        isEndTile = _isEndTile;
    }

    public void update(){
    }

    public boolean onTouch(float _x, float _y){
        // Edges count as inside, so a 64-pixel tile at x=10 accepts touches from 10 through 74.
        if(_x>=x && _x<=x+width && _y>=y && _y<=y+height){
            return true;
        }
        return false;
    }

    public void draw(Canvas canvas){
        if (isVisible!=0) {
            canvas.drawBitmap(bmp, x, y, null);
        }
    }
}
