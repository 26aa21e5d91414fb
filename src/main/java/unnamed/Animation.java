package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One record of /a.bin: the images of an actor and the frames of each of its actions.
 */
public class Animation
{
    /** Shorts per frame in {@link #actions}. */
    public static final int FRAME = 12;
    /** Frame fields: image index (into imageIds), source x, y, w, h, offset x, y (from the foot point,
     *  facing right), ticks, attack box x, y, w, h (w 0 = no attack box). */
    public static final int IMG = 0, SX = 1, SY = 2, W = 3, H = 4, OX = 5, OY = 6, TICKS = 7, AX = 8, AY = 9, AW = 10, AH = 11;
    /** {@link #next} values: loop the action, or flag the actor for removal when it ends. */
    public static final int LOOP = 255, REMOVE = 254;

    /** Bit 0: no images, never drawn. Bit 2: may turn hostile after the revive or +3-level offer. */
    public int flags;
    /** Indexes into Resources.animationImageNames. */
    public short[] imageIds;
    /** Body box from the foot point, facing right. */
    public int bodyX, bodyY, bodyW, bodyH;
    /** Per action: FRAME shorts per frame; an action without frames plays action 0. */
    public short[][] actions;
    /** Per action: the action that follows it, LOOP or REMOVE. */
    public int[] next;

    /**
     * Record layout after the skipped u16: u8 flags; u8 n, n × u8 image id; s8 bodyX, s8 bodyY,
     * u8 bodyW, u8 bodyH; u8 actionCount, actionCount × { u8 next; u8 frameCount; frameCount ×
     * { u8 image; u8 sx; u8 sy; u8 w; u8 h; s8 ox; s8 oy; u8 ticks; s8 ax; s8 ay; u8 aw; u8 ah } }.
     */
    public void load(DataInputStream in) throws IOException
    {
        flags = in.readUnsignedByte();
        imageIds = new short[in.readUnsignedByte()];
        for (int i = 0; i < imageIds.length; i++)
        {
            imageIds[i] = (short) in.readUnsignedByte();
        }
        bodyX = in.readByte();
        bodyY = in.readByte();
        bodyW = in.readUnsignedByte();
        bodyH = in.readUnsignedByte();
        int n = in.readUnsignedByte();
        actions = new short[n][];
        next = new int[n];
        for (int a = 0; a < n; a++)
        {
            next[a] = in.readUnsignedByte();
            short[] f = actions[a] = new short[in.readUnsignedByte() * FRAME];
            for (int i = 0; i < f.length; i++)
            {
                int k = i % FRAME;
                f[i] = (short) (k == OX || k == OY || k == AX || k == AY ? in.readByte() : in.readUnsignedByte());
            }
        }
    }
}
