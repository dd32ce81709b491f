/*
 * Represents one board piece as a Sprite that moves one step per update in the direction held in
 * dir and draws itself according to its state. draw checks the states in priority order: a
 * selected piece shows its plain bitmap, then the hint blink, then the shrink frames for a cell
 * being cleared, then the shrink frames played backward for a newly spawned wall, and otherwise
 * the plain bitmap. The animation counters advance inside draw, so animations move forward once
 * per drawn frame, not once per update.
 */
package com.ralsavo.android.planetformula;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class Egg extends Sprite {
    int animationMillis;
    int animationStepMillis;
    int subType;
    int eggType;
    int row;
    int column;
    boolean isAllowedToDisplay = true;
    boolean isAllowedToAnimate = false; // enables the shrink animation
    boolean isAllowedToHintAnimate = false;
    int animationHintMillis;
    int animationHintStepMillis;
    boolean isSelected;

    int transformDirection;
    boolean transformToSpecial;
    boolean transformToMagic;
    int origEggType;
    boolean wasChanged = false;
    /**
     * 'a', 'd', 'w' and 's' move the piece left, right, up and down by the sprite speed each
     * update; 'x' or any other character leaves it still.
     */
    char dir;
    Bitmap[] bmp_shrink;
    /**
     * Cell size used to centre the smaller shrink frames; the constructor leaves it at 0.
     */
    int realWidth;
    int wallSpawnMillis;
    boolean destroyWall;
    boolean wallSpawnAnimDone;
    Paint paint;

    public Egg(GameView _view, float _x, float _y, Bitmap _bmp, Bitmap[] _bmp_shrink, int _eggType){
        super(_view, _x, _y, _bmp);
        bmp_shrink = _bmp_shrink;
        eggType = _eggType;
        dir='x';
        isSelected = false;
        animationMillis = 0;
        animationHintMillis = 0;
        subType = 0;
        transformToSpecial = false;
        transformToMagic = false;
        origEggType = 0;
        transformDirection = 0;
        destroyWall = true;
        wallSpawnAnimDone = true;
        wallSpawnMillis = 18;
        animationStepMillis = 2;
        animationHintStepMillis = 6;
        paint = new Paint();
        paint.setAntiAlias(false);
    }

    @Override
    protected void update(){
        switch(dir){
            case 'x':
                break;
            case 'a':
                x-=xSpeed;
                break;
            case 'd':
                x+=xSpeed;
                break;
            case 'w':
                y-=ySpeed;
                break;
            case 's':
                y+=ySpeed;
                break;
        }
    }

    @Override
    protected void draw(Canvas _canvas){
        if (isSelected) {
            _canvas.drawBitmap(this.bmp, x, y, paint);
        } else if (isAllowedToHintAnimate) {
            // With a step of 6 the counter goes 6, 12, … 282 over 47 frames, and the next frame
            // clears the flag. Set animationHintMillis back to 0 before enabling the hint again,
            // or the hint ends after one frame.
            if (animationHintMillis < 280) {
                animationHintMillis += animationHintStepMillis;
            } else {
                isAllowedToHintAnimate = false;
            }
            // blink between the shrunk and the normal bitmap
            if (animationHintMillis/animationHintStepMillis%2 == 0) {
                // counter/6 changes parity every frame, for example 6/6=1 draws the normal bitmap
                // and 12/6=2 draws shrink frame 1, centred with float division.
                _canvas.drawBitmap(bmp_shrink[1], x+(float) ((realWidth - bmp_shrink[1].getWidth()) / 2.), y+(float) ((realWidth - bmp_shrink[1].getHeight()) / 2.), paint);
            } else {
                _canvas.drawBitmap(this.bmp, x, y, paint);
            }
        } else {
            switch (eggType) {
                case GameView.CLEARING:
                    if (isAllowedToAnimate) {
                        // The counter climbs by 2 up to a cap of 18, so frames 1 through 9 are
                        // shown and frame 0 never is. When an index reaches bmp_shrink.length
                        // nothing is drawn and the piece vanishes. Integer division here can shift
                        // odd-sized frames by half a pixel.
                        if (animationMillis < 18) {
                            animationMillis += animationStepMillis;
                        }
                        if (animationMillis/animationStepMillis < bmp_shrink.length) {
                            _canvas.drawBitmap(bmp_shrink[animationMillis / animationStepMillis], x + (realWidth - bmp_shrink[animationMillis / animationStepMillis].getWidth()) / 2, y + (realWidth - bmp_shrink[animationMillis / animationStepMillis].getHeight()) / 2, paint);
                        }
                    }
                    break;
                case GameView.WALL:
                    if (isAllowedToDisplay){
                        if (wallSpawnAnimDone) {
                            _canvas.drawBitmap(this.bmp, x, y, paint);
                        } else {
                            // The constructor marks the spawn as done, so this runs only once
                            // other code clears the flag. From 18 the counter steps 16, 14, … 4
                            // (frames 8 down to 2), then jumps to 0, shows frame 0 and marks the
                            // spawn done.
                            if (wallSpawnMillis >= 3*animationStepMillis) {
                                wallSpawnMillis -= animationStepMillis;
                            } else {
                                wallSpawnMillis = 0;
                                wallSpawnAnimDone=true;
                            }
                            if (wallSpawnMillis/animationStepMillis < bmp_shrink.length) {
                                _canvas.drawBitmap(
                                        bmp_shrink[wallSpawnMillis/animationStepMillis],
                                        x + (realWidth - bmp_shrink[wallSpawnMillis/animationStepMillis].getWidth()) / 2,
                                        y + (realWidth - bmp_shrink[wallSpawnMillis/animationStepMillis].getHeight()) / 2,
                                        paint);
                            }
                        }

                    }
                    break;
                default:
                    if (isAllowedToDisplay) {
                        _canvas.drawBitmap(this.bmp, x, y, paint);
                    }
            }
        }
    }
}
