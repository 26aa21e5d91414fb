package unnamed;

/** Resource name tables. */
public final class Resources {
    /** Image id 0..52 -> resource path (placeholder PNGs). */
    public static final String[] imagePaths = {
        "/i0.png", "/i1.png", "/i2.png", "/i3.png", "/i4.png", "/i5.png", "/i6.png", "/i7.png",
        "/i8.png", "/i9.png", "/i10.png", "/i11.png", "/i12.png", "/i13.png", "/i14.png", "/i15.png",
        "/i16.png", "/i17.png", "/i18.png", "/i19.png", "/i20.png", "/i21.png", "/i22.png", "/i23.png",
        "/i24.png", "/i25.png", "/i26.png", "/i27.png", "/i28.png", "/i29.png", "/i30.png", "/i31.png",
        "/i32.png", "/i33.png", "/i34.png", "/i35.png", "/i36.png", "/i37.png", "/i38.png", "/i39.png",
        "/i40.png", "/i41.png", "/i42.png", "/i43.png", "/i44.png", "/i45.png", "/i46.png", "/i47.png",
        "/i48.png", "/i49.png", "/i50.png", "/i51.png", "/i52.png"
    };

    // The world data's images (tools/gen_world.py writes them).
    /** Animation images, indexed by Animation.imageIds; names without the leading "/". */
    public static final String[] animationImageNames = { "a/hero.png", "a/enemy.png", "a/fx.png", "a/face.png" };
    /** Map tile sets, indexed by levelTileSets; names without the leading "/". */
    public static final String[] tileImageNames = { "t/tiles.png" };
    /** Per levelId 0..87, the tileImageNames index of each map layer. */
    public static final int[][] levelTileSets = new int[88][1];
}
