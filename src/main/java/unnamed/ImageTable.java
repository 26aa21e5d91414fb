package unnamed;

/** The image path table under the name M uses for its size (Resources.imagePaths). */
public final class ImageTable {
    public static final String[] entries = Resources.imagePaths;
}
