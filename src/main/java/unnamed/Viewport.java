package unnamed;

/**
 * The camera: a view of width x height map pixels that keeps its target at (focusX, focusY) on
 * screen, inside the map bounds.
 */
public class Viewport
{
    public static final int MAIN = 0;

    public int width, height;
    private int x, y, focusX, focusY, toX, toY, minX, minY, maxX, maxY;
    private boolean jumpX, jumpY;

    public Viewport(int x, int y, int w, int h, int focusX, int focusY)
    {
        this.x = toX = x;
        this.y = toY = y;
        width = w;
        height = h;
        this.focusX = focusX;
        this.focusY = focusY;
        maxX = maxY = Integer.MAX_VALUE;
    }

    public void setBounds(int bx, int by, int bw, int bh)
    {
        minX = bx;
        minY = by;
        maxX = Math.max(bx, bx + bw - width);
        maxY = Math.max(by, by + bh - height);
    }

    /** Aims pos + offset at focusX, moving only when it is more than margin away; snap jumps there. */
    public void followX(int pos, int offset, int margin, boolean snap)
    {
        toX = aim(x, pos + offset - focusX, margin);
        jumpX = snap;
    }

    public void followY(int pos, int offset, int margin, boolean snap)
    {
        toY = aim(y, pos + offset - focusY, margin);
        jumpY = snap;
    }

    private static int aim(int cur, int want, int margin)
    {
        return want > cur + margin ? want - margin : want < cur - margin ? want + margin : cur;
    }

    /** Moves (half the way, or all of it after a snap) and clamps; true if the view moved. */
    public boolean update()
    {
        int nx = clamp(jumpX ? toX : ease(x, toX), minX, maxX);
        int ny = clamp(jumpY ? toY : ease(y, toY), minY, maxY);
        jumpX = jumpY = false;
        boolean moved = nx != x || ny != y;
        x = nx;
        y = ny;
        return moved;
    }

    private static int ease(int cur, int to)
    {
        return (to - cur) / 2 == 0 ? to : cur + (to - cur) / 2;
    }

    private static int clamp(int v, int lo, int hi)
    {
        return v < lo ? lo : v > hi ? hi : v;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    /** Called after the revive and +3-level offers; the view needs no change there. */
    public void show(int mode, int view)
    {
    }
}
