/*
 * Runs one level of a 9 by 9 match-3 board and draws it below a three-row HUD. The activity fills
 * its level arrays and calls startGame, which builds the tiles, ice and eggs, then recolours the
 * board for up to 100 tries until a move exists. Touches select an egg and swap it with a
 * neighbour, which sets state to SWAPPING. Each onDraw calls step, which slides moving eggs and
 * only advances the state machine once all of them have stopped: SWAPPING checks the swap, CLEAR
 * waits out the shrink frames, FALLING collects coins and resolves chain matches, and IDLE counts
 * towards a hint. When a move settles, endOfMove grows a wall, checks for a win or a loss, or
 * recolours a board with no move left.
 */
package com.ralsavo.android.planetformula;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The match-3 board of the running level, with its HUD strip on top. MainActivity sets the level
 * fields and calls startGame; onDraw moves the game on by one frame each time it is called.
 */
public class GameView extends View {
    // eggType values: 1 to 6 are the colours
    static final int EMPTY = 0;
    /**
     * Marks an egg while it shrinks away; finishClear then turns it EMPTY.
     */
    static final int CLEARING = 11;
    /**
     * Made from a line of 5 or more; swapping it with a coloured egg clears every egg of that
     * colour.
     */
    static final int MAGIC = 50;
    /**
     * Never movable; breaks when an egg beside it is cleared, and spreads onto a neighbour after a
     * move that broke none.
     */
    static final int WALL = 90;
    /**
     * Coins can be swapped but never match; a coin that reaches its column's end tile is
     * collected.
     */
    static final int COIN = 1000; // coins are 1001 to 1099
    static final int SPECIAL = 1; // subType of an egg that clears its row or column when matched

    private static final int SIZE = 9;
    private static final int MAX_COLORS = 6;
    private static final int SHRINK_FRAMES = 10;
    /**
     * Cell-high rows above the board: two text lines, then one row of four buttons.
     */
    private static final int HUD_ROWS = 3;
    /**
     * Values of state; step advances them only after every egg has stopped sliding.
     */
    static final int IDLE = 0;
    static final int SWAPPING = 1;
    static final int SWAPPING_BACK = 2;
    static final int CLEAR = 3;
    static final int FALLING = 4;

    private final MainActivity activity;
    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    boolean isAudioOn;
    private boolean isMusicOn;
    int target;
    int collectedIces;
    int collectedCoins;
    int spawnedCoins;
    int moves;
    int score;
    /**
     * Indexed [column][row], as are Ices and tiles; after startGame every cell holds an egg
     * object, EMPTY ones included.
     */
    Egg[][] Eggs = new Egg[SIZE][SIZE];
    Ice[][] Ices = new Ice[SIZE][SIZE];
    private final BackTile[][] tiles = new BackTile[SIZE][SIZE];

    Bitmap bmpIce, bmpIce2, bmpCoin, bmpWall;
    private Bitmap bmpTile, bmpMagic;
    private final Bitmap[] bmpEggs = new Bitmap[MAX_COLORS + 1];
    private final Bitmap[] bmpSpecials = new Bitmap[MAX_COLORS + 1];
    private final Bitmap[][] bmpShrinks = new Bitmap[MAX_COLORS + 1][];
    private Bitmap[] bmpShrinkMagic, bmpShrinkCoin, bmpShrinkWall;

    /**
     * Side of one cell in pixels; it stays 0 until loadBitmaps runs, and onSizeChanged, startGame
     * and onDraw test it for that.
     */
    private int cell;
    private int left;
    private int top;
    /**
     * Per-frame slide speed that slide gives each egg: a fifth of a cell.
     */
    private float speed;

    int state = IDLE;
    /**
     * Frames spent in CLEAR, counted up to SHRINK_FRAMES.
     */
    private int clearFrames;
    /**
     * Match rounds in the current move; each round multiplies the per-egg score.
     */
    private int chain;
    /**
     * Idle frames since the last touch or move; a hint shows when it reaches MAX_KARMA_SHOW_HAND.
     */
    private int karma;
    /**
     * Set when a clear breaks a wall during the move, which stops growWall in endOfMove.
     */
    private boolean wallRemoved;
    /**
     * selected is the egg picked by the first touch; swapA and swapB are the last swapped pair,
     * kept so afterSwap can undo them and resolveMatches can leave a new special egg on one of
     * them.
     */
    private Egg selected, swapA, swapB;
    /**
     * Where the current touch went down, for measuring how far it has dragged.
     */
    private float downX, downY;

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view must be hosted by MainActivity; any other context fails this cast.
        activity = (MainActivity) context;
        SharedPreferences prefs = activity.getSharedPreferences(ConstantsMatch3.PREFS_NAME, 0);
        // A missing setting, or any value other than "OFF", counts as on.
        isAudioOn = !prefs.getString("CONF_SOUNDS", "ON").equals("OFF");
        isMusicOn = !prefs.getString("CONF_MUSIC", "ON").equals("OFF");
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Lays out only once: a zero size is skipped, and once cell is set, later size changes
        // keep the first layout.
        if (w <= 0 || h <= 0 || cell > 0) return;
        // A cell fits both 9 columns and 12 rows; e.g. 1080 by 1920 gives min(120, 160) = 120
        // pixels.
        loadBitmaps(Math.min(w / SIZE, h / (SIZE + HUD_ROWS)), w);
        // The board needs the cell size, so the first level is loaded once it is known.
        post(new Runnable() {
            @Override
            public void run() {
                activity.initLevel();
            }
        });
    }

    private void loadBitmaps(int cellSize, int width) {
        cell = cellSize;
        // Centres the board horizontally; e.g. width 1100 with cell 120 gives left = (1100 - 1080)
        // / 2 = 10, and top = 3 * 120 = 360.
        left = (width - SIZE * cell) / 2;
        top = HUD_ROWS * cell;
        speed = cell / 5f;
        // Index 0 is unused, so colour k maps straight to eggIds[k].
        int[] eggIds = {0, R.drawable.egg1, R.drawable.egg2, R.drawable.egg3,
                R.drawable.egg4, R.drawable.egg5, R.drawable.egg6};
        Bitmap special = load(R.drawable.special);
        for (int i = 1; i <= MAX_COLORS; i++) {
            bmpEggs[i] = load(eggIds[i]);
            bmpShrinks[i] = shrink(bmpEggs[i]);
            // A mutable copy, so the special overlay is drawn onto its own bitmap and not onto the
            // plain egg.
            bmpSpecials[i] = bmpEggs[i].copy(Bitmap.Config.ARGB_8888, true);
            new Canvas(bmpSpecials[i]).drawBitmap(special, 0, 0, null);
        }
        bmpMagic = load(R.drawable.magic);
        bmpShrinkMagic = shrink(bmpMagic);
        bmpCoin = load(R.drawable.coin);
        bmpShrinkCoin = shrink(bmpCoin);
        bmpWall = load(R.drawable.wall);
        bmpShrinkWall = shrink(bmpWall);
        bmpIce = load(R.drawable.ice1);
        bmpIce2 = load(R.drawable.ice2);
        bmpTile = load(R.drawable.tile);
    }

    private Bitmap load(int id) {
        // Every image is scaled to one cell square, whatever the drawable's own size.
        return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), id), cell, cell, true);
    }

    /** Frame k is (10 - k) tenths of the full size, so frame 0 is full and frame 9 the smallest. */
    private Bitmap[] shrink(Bitmap bmp) {
        Bitmap[] frames = new Bitmap[SHRINK_FRAMES];
        for (int k = 0; k < SHRINK_FRAMES; k++) {
            // E.g. cell 120 and k = 9 give 120 * 1 / 10 = 12 pixels; the max keeps very small
            // cells at 1 pixel or more.
            int size = Math.max(1, cell * (SHRINK_FRAMES - k) / SHRINK_FRAMES);
            frames[k] = Bitmap.createScaledBitmap(bmp, size, size, true);
        }
        return frames;
    }

    public void startGame(int _score, int _collectedIces, int _collectedCoins, int _spawnedCoins) {
        // If startGame runs before onSizeChanged, cells are sized from the screen width alone.
        if (cell == 0) {
            int width = getResources().getDisplayMetrics().widthPixels;
            loadBitmaps(width / SIZE, width);
        }
        score = _score;
        collectedIces = _collectedIces;
        collectedCoins = _collectedCoins;
        spawnedCoins = _spawnedCoins;
        // Target and moves are copied from the activity; moves then counts down here.
        target = activity.mTarget;
        moves = activity.mMoves;
        for (int c = 0; c < SIZE; c++) {
            // lowest ends as the lowest tiled row of the column, or -1 if it has none; it marks
            // the BackTile whose isEndTile collectCoins checks.
            int lowest = -1;
            for (int r = 0; r < SIZE; r++) {
                if (tile(c, r) != 0) lowest = r;
            }
            for (int r = 0; r < SIZE; r++) {
                int tile = tile(c, r);
                tiles[c][r] = new BackTile(this, xOf(c), yOf(r), bmpTile, tile, r == lowest);
                Ices[c][r] = new Ice(this, xOf(c), yOf(r), bmpIce, bmpIce2);
                int type = EMPTY;
                // Cells without a tile stay EMPTY and get no ice level.
                if (tile != 0) {
                    Ices[c][r].iceLevel = activity.IceArray[c][r];
                    if (activity.WallArray[c][r] != 0) {
                        type = WALL;
                    } else if (activity.CoinArray[c][r] != 0) {
                        // The coin type adds the CoinArray value to COIN, e.g. 1 gives 1001.
                        type = COIN + activity.CoinArray[c][r];
                    } else {
                        // Any colour will do here, since shuffleColors below gives each coloured
                        // egg a random one.
                        type = 1;
                    }
                }
                Eggs[c][r] = newEgg(c, r, type);
            }
        }
        shuffleColors();
        state = IDLE;
        selected = null;
        karma = 0;
    }

    /**
     * TileArray is stored [row][column], the opposite order to the board arrays.
     */
    private int tile(int c, int r) {
        return activity.TileArray[r][c];
    }

    private float xOf(int c) {
        return left + c * cell;
    }

    private float yOf(int r) {
        return top + r * cell;
    }

    private Egg newEgg(int c, int r, int type) {
        // The bitmap passed here is replaced by setType.
        Egg egg = new Egg(this, xOf(c), yOf(r), bmpTile, null, type);
        egg.column = c;
        egg.row = r;
        egg.realWidth = cell;
        setType(egg, type);
        return egg;
    }

    /** Gives the egg its type with the bitmaps that go with it. */
    private void setType(Egg egg, int type) {
        egg.eggType = type;
        // EMPTY eggs are hidden but stay in the array.
        egg.isAllowedToDisplay = type != EMPTY;
        egg.isAllowedToAnimate = false;
        if (type >= 1 && type <= MAX_COLORS) {
            // subType must be set before this call for a special egg to get the overlay bitmap;
            // finishClear does it in that order.
            egg.bmp = egg.subType == SPECIAL ? bmpSpecials[type] : bmpEggs[type];
            egg.bmp_shrink = bmpShrinks[type];
        } else {
            // Any type that is not a colour loses the special flag.
            egg.subType = 0;
            if (type == MAGIC) {
                egg.bmp = bmpMagic;
                egg.bmp_shrink = bmpShrinkMagic;
            } else if (type == WALL) {
                egg.bmp = bmpWall;
                egg.bmp_shrink = bmpShrinkWall;
            } else if (isCoin(type)) {
                egg.bmp = bmpCoin;
                egg.bmp_shrink = bmpShrinkCoin;
            } else {
                egg.bmp = bmpTile;
                egg.bmp_shrink = bmpShrinkWall;
            }
        }
    }

    private static boolean isCoin(int type) {
        // Only 1001 to 1099 count, so COIN itself is not a coin.
        return type > COIN && type < COIN + 100;
    }

    /** The colour of the egg at c, r for matching, or 0 where there is none. */
    private int color(int c, int r) {
        // Off-board cells give 0, so neighbour scans need no bounds checks of their own.
        if (c < 0 || r < 0 || c >= SIZE || r >= SIZE) return 0;
        int type = Eggs[c][r].eggType;
        return type >= 1 && type <= MAX_COLORS ? type : 0;
    }

    /**
     * Chooses among the first mNumOfColors colours (at most 6) one that would not make three with
     * the two cells to the left or the two above; shuffleColors fills column by column from the
     * top, so those cells already hold their new colours.
     */
    private int randomColor(int c, int r) {
        List<Integer> allowed = new ArrayList<>();
        for (int k = 1; k <= Math.min(activity.mNumOfColors, MAX_COLORS); k++) {
            boolean row = color(c - 1, r) == k && color(c - 2, r) == k;
            boolean column = color(c, r - 1) == k && color(c, r - 2) == k;
            if (!row && !column) allowed.add(k);
        }
        return allowed.get(random.nextInt(allowed.size()));
    }

    /** New colours for every coloured egg, with no line on the board and a move left to make. */
    private void shuffleColors() {
        for (int attempt = 0; attempt < 100; attempt++) {
            for (int c = 0; c < SIZE; c++) {
                for (int r = 0; r < SIZE; r++) {
                    // Only coloured eggs are recoloured, and specials keep their subType; walls,
                    // coins, magic and empty cells stay as they are.
                    if (color(c, r) != 0) setType(Eggs[c][r], randomColor(c, r));
                }
            }
            if (findMove() != null) return;
        }
    }

    private boolean lineAt(int c, int r) {
        int k = color(c, r);
        if (k == 0) return false;
        // h and v count the run through the cell in each axis, itself included; e.g. colour 3 at c
        // - 1 and c + 1 gives h = 3, a line.
        int h = 1, v = 1;
        for (int i = c - 1; color(i, r) == k; i--) h++;
        for (int i = c + 1; color(i, r) == k; i++) h++;
        for (int i = r - 1; color(c, i) == k; i--) v++;
        for (int i = r + 1; color(c, i) == k; i++) v++;
        return h >= 3 || v >= 3;
    }

    private boolean isMovable(int c, int r) {
        int type = Eggs[c][r].eggType;
        // Walls, empty cells and cells without a tile can't be moved.
        return tile(c, r) != 0 && (color(c, r) != 0 || type == MAGIC || isCoin(type));
    }

    /** A swap that makes a line, as {c1, r1, c2, r2}, or null when there is none. */
    private int[] findMove() {
        for (int c = 0; c < SIZE; c++) {
            for (int r = 0; r < SIZE; r++) {
                // Trying only the right and lower neighbour covers each adjacent pair once.
                for (int d = 0; d < 2; d++) {
                    int c2 = c + (d == 0 ? 1 : 0), r2 = r + (d == 1 ? 1 : 0);
                    if (c2 >= SIZE || r2 >= SIZE || !isMovable(c, r) || !isMovable(c2, r2)) continue;
                    if (isMagicSwap(Eggs[c][r], Eggs[c2][r2])) return new int[]{c, r, c2, r2};
                    // The trial swap changes the array only, and is undone at once; column and row
                    // fields stay put, and lineAt reads by position.
                    exchange(c, r, c2, r2);
                    boolean line = lineAt(c, r) || lineAt(c2, r2);
                    exchange(c, r, c2, r2);
                    if (line) return new int[]{c, r, c2, r2};
                }
            }
        }
        return null;
    }

    private void exchange(int c1, int r1, int c2, int r2) {
        Egg a = Eggs[c1][r1];
        Eggs[c1][r1] = Eggs[c2][r2];
        Eggs[c2][r2] = a;
    }

    private boolean isMagicSwap(Egg a, Egg b) {
        // Uses the eggs' stored column and row, so it must be asked before they change; magic with
        // magic or with a coin doesn't count.
        return (a.eggType == MAGIC && color(b.column, b.row) != 0)
                || (b.eggType == MAGIC && color(a.column, a.row) != 0);
    }

    /** Exchanges two eggs on the board and slides each to its new cell. */
    private void swap(Egg a, Egg b) {
        // Keeps a's cell before a takes b's.
        int c = a.column, r = a.row;
        exchange(a.column, a.row, b.column, b.row);
        a.column = b.column;
        a.row = b.row;
        b.column = c;
        b.row = r;
        slide(a);
        slide(b);
        a.isSelected = false;
        b.isSelected = false;
        selected = null;
        // Remembered for afterSwap, which may swap them back.
        swapA = a;
        swapB = b;
    }

    private void slide(Egg egg) {
        float tx = xOf(egg.column), ty = yOf(egg.row);
        egg.xSpeed = speed;
        egg.ySpeed = speed;
        // 'd' right, 'a' left, 's' down, 'w' up, 'x' already in place; the horizontal test comes
        // first, and swaps and falls each move along one axis.
        egg.dir = tx > egg.x ? 'd' : tx < egg.x ? 'a' : ty > egg.y ? 's' : ty < egg.y ? 'w' : 'x';
    }

    /** Moves each egg one frame and stops it on its cell; true while any egg still moves. */
    private boolean moveEggs() {
        boolean moving = false;
        for (int c = 0; c < SIZE; c++) {
            for (int r = 0; r < SIZE; r++) {
                Egg egg = Eggs[c][r];
                // Eggs at rest are not updated.
                if (egg.dir == 'x') continue;
                egg.update();
                float tx = xOf(egg.column), ty = yOf(egg.row);
                // Snaps the egg onto its cell once it reaches or passes it, so a step that
                // overshoots leaves it on the grid.
                if ((egg.dir == 'd' && egg.x >= tx) || (egg.dir == 'a' && egg.x <= tx)
                        || (egg.dir == 's' && egg.y >= ty) || (egg.dir == 'w' && egg.y <= ty)) {
                    egg.x = tx;
                    egg.y = ty;
                    egg.dir = 'x';
                } else {
                    moving = true;
                }
            }
        }
        return moving;
    }

    /** One frame of play. */
    private void step() {
        // Nothing else advances while any egg is still sliding.
        if (moveEggs()) return;
        switch (state) {
            case SWAPPING:
                // Runs once the swap slide has ended.
                afterSwap();
                break;
            case SWAPPING_BACK:
                // The undo slide is over; no move was spent.
                state = IDLE;
                break;
            case CLEAR:
                // Waits SHRINK_FRAMES frames, then empties the cleared cells, drops the eggs and
                // refills.
                if (++clearFrames >= SHRINK_FRAMES) {
                    finishClear();
                    applyGravity();
                    state = FALLING;
                }
                break;
            case FALLING:
                // Coins on end tiles are taken first and their columns refilled; with none,
                // matches made by the fall start another CLEAR and raise the chain, and with no
                // match either the move ends.
                if (collectCoins()) {
                    applyGravity();
                } else if (!resolveMatches(false)) {
                    endOfMove();
                }
                break;
            default:
                // IDLE: counts frames towards a hint.
                if (++karma >= ConstantsMatch3.MAX_KARMA_SHOW_HAND) {
                    karma = 0;
                    showHint();
                }
        }
    }

    private void afterSwap() {
        // Reset for each move, since the chain count and the wall flag belong to one move.
        wallRemoved = false;
        chain = 0;
        boolean valid;
        if (isMagicSwap(swapA, swapB)) {
            // Whichever of the two is magic clears the colour of the other.
            clearColor(swapA.eggType == MAGIC ? swapA : swapB, swapA.eggType == MAGIC ? swapB : swapA);
            valid = true;
        } else {
            valid = resolveMatches(true);
        }
        // No line: slide the pair back under SWAPPING_BACK without spending a move.
        if (!valid) {
            swap(swapA, swapB);
            state = SWAPPING_BACK;
            activity.playSound(2);
            return;
        }
        activity.playSound(1);
        // A move is spent only on a swap that cleared something.
        moves--;
        activity.updateCurrentLevelMoveMemory(true);
    }

    /** A magic egg swapped with an egg clears itself and every egg of that egg's colour. */
    private void clearColor(Egg magic, Egg other) {
        int k = other.eggType;
        List<Egg> cleared = new ArrayList<>();
        cleared.add(magic);
        for (int c = 0; c < SIZE; c++) {
            for (int r = 0; r < SIZE; r++) {
                // The other egg is included, since it has colour k.
                if (color(c, r) == k) cleared.add(Eggs[c][r]);
            }
        }
        // The magic egg itself does not score; e.g. 12 eggs of that colour earn 12 awards.
        score += (cleared.size() - 1) * ConstantsMatch3.AWARD_CHAIN_MAGIC;
        activity.playSound(17);
        startClear(cleared);
    }

    /**
     * Finds the lines of three or more on the board and starts clearing them, leaving a special
     * egg for a line of 4 and a magic egg for a line of 5; false when there is no line.
     */
    private boolean resolveMatches(boolean fromSwap) {
        List<int[]> runs = new ArrayList<>(); // {c, r, length, direction: 0 row, 1 column}
        // d = 0 scans rows, with b walking the columns of row a; d = 1 scans columns.
        for (int d = 0; d < 2; d++) {
            for (int a = 0; a < SIZE; a++) {
                int b = 0;
                while (b < SIZE) {
                    int c = d == 0 ? b : a, r = d == 0 ? a : b;
                    // len grows while the next cell along has the same colour, so each run is
                    // recorded once at its full length.
                    int k = color(c, r), len = 1;
                    while (k != 0 && b + len < SIZE && color(d == 0 ? b + len : a, d == 0 ? a : b + len) == k) len++;
                    if (k != 0 && len >= 3) runs.add(new int[]{c, r, len, d});
                    // Skipping the whole run moves to the next cell of a new colour; an empty cell
                    // advances by 1.
                    b += len;
                }
            }
        }
        if (runs.isEmpty()) return false;
        chain++;
        boolean[][] matched = new boolean[SIZE][SIZE];
        boolean[][] inShape = new boolean[SIZE][SIZE];
        for (int[] run : runs) {
            for (int i = 0; i < run[2]; i++) {
                matched[run[0] + (run[3] == 0 ? i : 0)][run[1] + (run[3] == 1 ? i : 0)] = true;
            }
        }
        // L and T shapes: a row and a column of one colour that share a cell
        for (int[] h : runs) {
            for (int[] v : runs) {
                // Pairs a row run with a column run that crosses it: the column lies within the
                // row's span and the row within the column's; sharing a cell means they share a
                // colour.
                if (h[3] != 0 || v[3] != 1 || v[0] < h[0] || v[0] >= h[0] + h[2]
                        || h[1] < v[1] || h[1] >= v[1] + v[2]) continue;
                // When both runs meet at an end it is an L, otherwise a T; e.g. a row over c0 to
                // c2 at r5 and a column at c2 over r3 to r5 meet at both ends.
                boolean hEnd = v[0] == h[0] || v[0] == h[0] + h[2] - 1;
                boolean vEnd = h[1] == v[1] || h[1] == v[1] + v[2] - 1;
                score += hEnd && vEnd ? ConstantsMatch3.AWARD_CHAIN_L : ConstantsMatch3.AWARD_CHAIN_T;
                activity.playSound(15);
                // Cells of a shape earn only the shape bonus, not the per-egg score.
                for (int i = 0; i < h[2]; i++) inShape[h[0] + i][h[1]] = true;
                for (int i = 0; i < v[2]; i++) inShape[v[0]][v[1] + i] = true;
            }
        }
        // a line of 4 leaves a special egg, one of 5 or more a magic egg
        for (int[] run : runs) {
            if (run[2] < 4) continue;
            // The middle cell by default: index 2 for a run of 4 or of 5.
            Egg keep = Eggs[run[0] + (run[3] == 0 ? run[2] / 2 : 0)][run[1] + (run[3] == 1 ? run[2] / 2 : 0)];
            // After a swap, the swapped egg in the run is kept instead.
            for (int i = 0; i < run[2] && fromSwap; i++) {
                Egg egg = Eggs[run[0] + (run[3] == 0 ? i : 0)][run[1] + (run[3] == 1 ? i : 0)];
                if (egg == swapA || egg == swapB) keep = egg;
            }
            // An egg already set to transform, such as one where two long runs cross, is set only
            // once.
            if (keep.transformToSpecial || keep.transformToMagic) continue;
            keep.origEggType = keep.eggType;
            // Exactly 4 gives a special egg with the run's direction, so a row of 4 makes one that
            // clears its row; 5 or more gives magic.
            if (run[2] == 4) {
                keep.transformToSpecial = true;
                keep.transformDirection = run[3];
                activity.playSound(16);
            } else {
                keep.transformToMagic = true;
                activity.playSound(14);
            }
        }
        // a matched special egg clears its row or column
        boolean grew = true;
        boolean specialUsed = false;
        // Repeats until no new special fires, so a special caught in another's sweep fires too;
        // wasChanged marks the ones that have fired.
        while (grew) {
            grew = false;
            for (int c = 0; c < SIZE; c++) {
                for (int r = 0; r < SIZE; r++) {
                    Egg egg = Eggs[c][r];
                    if (!matched[c][r] || egg.subType != SPECIAL || egg.wasChanged) continue;
                    egg.wasChanged = true;
                    specialUsed = true;
                    for (int i = 0; i < SIZE; i++) {
                        // Direction 0 sweeps the egg's row, 1 its column.
                        int cc = egg.transformDirection == 0 ? i : c, rr = egg.transformDirection == 0 ? r : i;
                        // Only coloured eggs are swept; walls, coins and magic eggs stay.
                        if (color(cc, rr) != 0 && !matched[cc][rr]) {
                            matched[cc][rr] = true;
                            grew = true;
                        }
                    }
                }
            }
        }
        if (specialUsed) activity.playSound(18);
        List<Egg> cleared = new ArrayList<>();
        for (int c = 0; c < SIZE; c++) {
            for (int r = 0; r < SIZE; r++) {
                Egg egg = Eggs[c][r];
                // Reset here so each egg can fire again in a later round.
                egg.wasChanged = false;
                // Eggs turning special or magic stay on the board.
                if (!matched[c][r] || egg.transformToSpecial || egg.transformToMagic) continue;
                cleared.add(egg);
                // Each egg earns AWARD_CHAIN times the round, so in the second round of a chain it
                // earns twice the award.
                if (!inShape[c][r]) score += ConstantsMatch3.AWARD_CHAIN * chain;
            }
        }
        // The sound rises with the chain, from 3 up to 12.
        activity.playSound(Math.min(2 + chain, 12));
        startClear(cleared);
        return true;
    }

    /** Starts the shrink animation of the cleared eggs, breaks their ice and the walls beside them. */
    private void startClear(List<Egg> cleared) {
        for (Egg egg : cleared) {
            Ice ice = Ices[egg.column][egg.row];
            // Each cleared egg breaks one ice level under it, and reaching 0 counts as collected.
            if (ice.iceLevel > 0 && --ice.iceLevel == 0) collectedIces++;
            // The type is set directly, not through setType, so the egg keeps its bitmaps while it
            // shrinks.
            egg.eggType = CLEARING;
            egg.isAllowedToAnimate = true;
            egg.animationMillis = 0;
        }
        // Runs after every cleared egg is marked; a wall beside two cleared eggs is CLEARING by
        // the second and is skipped.
        for (Egg egg : cleared) {
            int[][] sides = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
            for (int[] side : sides) {
                int c = egg.column + side[0], r = egg.row + side[1];
                if (c < 0 || r < 0 || c >= SIZE || r >= SIZE || Eggs[c][r].eggType != WALL) continue;
                Egg wall = Eggs[c][r];
                wall.eggType = CLEARING;
                wall.isAllowedToAnimate = true;
                wall.animationMillis = 0;
                wallRemoved = true;
                activity.playSound(23);
            }
        }
        clearFrames = 0;
        state = CLEAR;
    }

    private void finishClear() {
        for (int c = 0; c < SIZE; c++) {
            for (int r = 0; r < SIZE; r++) {
                Egg egg = Eggs[c][r];
                if (egg.eggType == CLEARING) {
                    setType(egg, EMPTY);
                } else if (egg.transformToSpecial) {
                    // subType is set before setType so that the overlay bitmap is picked.
                    egg.subType = SPECIAL;
                    setType(egg, egg.origEggType);
                } else if (egg.transformToMagic) {
                    setType(egg, MAGIC);
                }
                // The flags are cleared on every egg, so nothing transforms twice.
                egg.transformToSpecial = false;
                egg.transformToMagic = false;
            }
        }
    }

    /** Lets the eggs fall into the empty cells below them, past holes, and fills each column from the top. */
    private void applyGravity() {
        // Counts collected coins plus those on the board, so spawning stops at mNumOfCoins in all;
        // e.g. 5 wanted with 2 collected and 2 on board allows one more.
        int coins = collectedCoins;
        for (int c = 0; c < SIZE; c++) {
            for (int r = 0; r < SIZE; r++) {
                if (isCoin(Eggs[c][r].eggType)) coins++;
            }
        }
        for (int c = 0; c < SIZE; c++) {
            List<Egg> stack = new ArrayList<>();
            for (int r = SIZE - 1; r >= 0; r--) {
                // The column's non-empty eggs from the bottom up; cells without a tile are
                // skipped, so eggs fall past holes.
                if (tile(c, r) != 0 && Eggs[c][r].eggType != EMPTY) stack.add(Eggs[c][r]);
            }
            int next = 0, fresh = 0;
            for (int r = SIZE - 1; r >= 0; r--) {
                if (tile(c, r) == 0) continue;
                Egg egg;
                // Tiled cells, from the bottom, take the stacked eggs in order, and the rest get
                // new ones.
                if (next < stack.size()) {
                    egg = stack.get(next++);
                } else {
                    int type;
                    // While below the coin total, each new egg has a 1 in 4 chance to be a coin.
                    if (coins < activity.mNumOfCoins && random.nextInt(4) == 0) {
                        type = COIN + 1;
                        coins++;
                        spawnedCoins++;
                    } else {
                        type = 1 + random.nextInt(Math.min(activity.mNumOfColors, MAX_COLORS));
                    }
                    egg = newEgg(c, r, type);
                    // New eggs start above the board one cell apart, at rows -1, -2 and so on, and
                    // slide down; the clip in onDraw hides them until they enter.
                    egg.y = yOf(-++fresh);
                }
                Eggs[c][r] = egg;
                // Only the row can change, since eggs fall within their column.
                egg.row = r;
                slide(egg);
            }
        }
    }

    /** A coin on its column's end tile leaves the board; true when one did. */
    private boolean collectCoins() {
        boolean collected = false;
        for (int c = 0; c < SIZE; c++) {
            for (int r = 0; r < SIZE; r++) {
                // A removed coin leaves an empty cell, which step refills through applyGravity.
                if (tiles[c][r].isEndTile && isCoin(Eggs[c][r].eggType)) {
                    setType(Eggs[c][r], EMPTY);
                    collectedCoins++;
                    activity.playSound(19);
                    collected = true;
                }
            }
        }
        return collected;
    }

    void endOfMove() {
        state = IDLE;
        karma = 0;
        // A wall grows only after a move that broke none.
        if (!wallRemoved) growWall();
        if (isWon()) {
            activity.playSound(20);
            activity.currentXp += score;
            // Kept before the increment so the finished level's move memory is removed.
            int finished = activity.mLevelIndex;
            activity.mLevelIndex++;
            activity.advanceLevel();
            activity.removeLevelMoveMemory(finished);
            activity.initLevel();
            activity.showAdvertisment_GameStart();
        } else if (moves <= 0) {
            activity.playSound(21);
            activity.removeLevelMoveMemory(activity.mLevelIndex);
            activity.initLevel();
            activity.showAdvertisment_GameStart();
        } else if (findMove() == null) {
            // A board with no move is recoloured rather than ended.
            shuffleColors();
        }
    }

    boolean isWon() {
        boolean scoreReached = score >= target;
        boolean icesBroken = collectedIces >= activity.mTargetIces;
        // Mode 1 wins on score, 2 on ice, 3 on both and 4 on coins; any other mode never wins.
        switch (activity.mMode) {
            case 1:
                return scoreReached;
            case 2:
                return icesBroken;
            case 3:
                return scoreReached && icesBroken;
            case 4:
                return collectedCoins >= activity.mNumOfCoins;
            default:
                return false;
        }
    }

    /** A wall takes over one plain egg beside it. */
    private void growWall() {
        List<Egg> candidates = new ArrayList<>();
        for (int c = 0; c < SIZE; c++) {
            for (int r = 0; r < SIZE; r++) {
                if (Eggs[c][r].eggType != WALL) continue;
                int[][] sides = {{c - 1, r}, {c + 1, r}, {c, r - 1}, {c, r + 1}};
                for (int[] side : sides) {
                    // Plain coloured eggs beside a wall qualify; one beside two walls is listed
                    // twice and so is twice as likely to be taken.
                    if (color(side[0], side[1]) != 0 && Eggs[side[0]][side[1]].subType == 0) {
                        candidates.add(Eggs[side[0]][side[1]]);
                    }
                }
            }
        }
        if (candidates.isEmpty()) return;
        Egg egg = candidates.get(random.nextInt(candidates.size()));
        setType(egg, WALL);
        egg.wallSpawnAnimDone = false;
        egg.wallSpawnMillis = 18;
        activity.playSound(22);
    }

    private void showHint() {
        int[] move = findMove();
        if (move == null) return;
        Egg a = Eggs[move[0]][move[1]], b = Eggs[move[2]][move[3]];
        a.isAllowedToHintAnimate = true;
        a.animationHintMillis = 0;
        b.isAllowedToHintAnimate = true;
        b.animationHintMillis = 0;
        // The hand points at the first egg's current position.
        activity.showHand((int) a.x, (int) a.y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float ex = event.getX(), ey = event.getY();
        // Before startGame the board cells are null, so touches are ignored.
        if (Eggs[0][0] == null) return true;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Any touch restarts the hint countdown.
            karma = 0;
            if (ey < top) {
                touchHud(ex, ey);
                return true;
            }
            downX = ex;
            downY = ey;
            // During animations the start point is still recorded, but nothing is selected.
            if (state != IDLE) return true;
            for (int c = 0; c < SIZE; c++) {
                for (int r = 0; r < SIZE; r++) {
                    if (tiles[c][r].isVisible != 0 && tiles[c][r].onTouch(ex, ey)) {
                        touchCell(c, r);
                        return true;
                    }
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && selected != null && state == IDLE) {
            float dx = ex - downX, dy = ey - downY;
            // A drag of more than half a cell picks the neighbour in the larger direction; e.g. dx
            // 70 and dy 20 with cell 120 pick the right neighbour.
            if (Math.max(Math.abs(dx), Math.abs(dy)) > cell / 2f) {
                int c = selected.column, r = selected.row;
                if (Math.abs(dx) > Math.abs(dy)) {
                    c += dx > 0 ? 1 : -1;
                } else {
                    r += dy > 0 ? 1 : -1;
                }
                if (c >= 0 && r >= 0 && c < SIZE && r < SIZE) touchCell(c, r);
            }
        }
        return true;
    }

    private void touchCell(int c, int r) {
        Egg egg = Eggs[c][r];
        // A movable neighbour at distance 1 is swapped with the selected egg; a wall or empty
        // neighbour does nothing.
        if (selected != null && Math.abs(selected.column - c) + Math.abs(selected.row - r) == 1) {
            if (isMovable(c, r)) {
                swap(selected, egg);
                state = SWAPPING;
            }
        } else if (selected == egg) {
            // Touching the selected egg again deselects it.
            egg.isSelected = false;
            selected = null;
        } else if (isMovable(c, r)) {
            if (selected != null) selected.isSelected = false;
            egg.isSelected = true;
            selected = egg;
        }
    }

    private void touchHud(float x, float y) {
        // Only the bottom HUD row, the buttons, reacts.
        if (y < (HUD_ROWS - 1) * cell) return;
        SharedPreferences prefs = activity.getSharedPreferences(ConstantsMatch3.PREFS_NAME, 0);
        // Four buttons of equal width; e.g. width 1080 and x = 600 give 600 * 4 / 1080 = 2, Share.
        switch ((int) (x * 4 / getWidth())) {
            case 0:
                isAudioOn = !isAudioOn;
                prefs.edit().putString("CONF_SOUNDS", isAudioOn ? "ON" : "OFF").apply();
                break;
            case 1:
                isMusicOn = !isMusicOn;
                prefs.edit().putString("CONF_MUSIC", isMusicOn ? "ON" : "OFF").apply();
                if (isMusicOn) {
                    MyApp.startPlayingMusic(activity);
                } else {
                    MyApp.stopPlayingMusic();
                }
                break;
            case 2:
                activity.shareScreenshot();
                break;
            default:
                activity.showLeaderboard();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until cells are sized and the board is built.
        if (cell == 0 || Eggs[0][0] == null) return;
        // The game moves on by one frame per draw.
        step();
        drawHud(canvas);
        canvas.save();
        // The clip hides new eggs while they are still above the board.
        canvas.clipRect(left, top, left + SIZE * cell, top + SIZE * cell);
        for (int c = 0; c < SIZE; c++) {
            for (int r = 0; r < SIZE; r++) {
                tiles[c][r].draw(canvas);
                Ices[c][r].draw(canvas);
            }
        }
        // Eggs go in a second pass, so sliding eggs are drawn over every tile and ice.
        for (int c = 0; c < SIZE; c++) {
            for (int r = 0; r < SIZE; r++) {
                Eggs[c][r].draw(canvas);
            }
        }
        canvas.restore();
    }

    private void drawHud(Canvas canvas) {
        paint.setColor(Color.rgb(20, 26, 48));
        canvas.drawRect(0, 0, getWidth(), top, paint);
        paint.setTextSize(cell * 0.45f);
        paint.setColor(Color.WHITE);
        // Levels are shown counting from 1.
        String level = String.format(activity.getString(R.string.levelx), activity.mLevelIndex + 1)
                + "/" + ConstantsMatch3.LEVEL_COUNT;
        canvas.drawText(level + "   " + activity.getCurrentRankByLevel(activity.mLevelIndex + 1)
                + "   XP " + activity.currentXp, cell / 4f, cell * 0.65f, paint);
        String figures = "Score " + score + "/" + target + "   Moves " + moves;
        if (activity.mMode == 2 || activity.mMode == 3) {
            figures += "   Ice " + Math.max(0, activity.mTargetIces - collectedIces);
        } else if (activity.mMode == 4) {
            figures += "   Coins " + Math.max(0, activity.mNumOfCoins - collectedCoins);
        }
        canvas.drawText(figures, cell / 4f, cell * 1.65f, paint);
        String[] words = {"Sound", "Music", "Share", "Scores"};
        int[] colors = {isAudioOn ? Color.rgb(46, 125, 50) : Color.rgb(97, 97, 97),
                isMusicOn ? Color.rgb(46, 125, 50) : Color.rgb(97, 97, 97),
                Color.rgb(21, 101, 192), Color.rgb(21, 101, 192)};
        float width = getWidth() / 4f;
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            // Buttons fill the row between 2 * cell and top, inset by 3 pixels on each side.
            canvas.drawRect(i * width + 3, (HUD_ROWS - 1) * cell + 3, (i + 1) * width - 3, top - 3, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(words[i], i * width + width / 5, top - cell * 0.3f, paint);
        }
    }
}
