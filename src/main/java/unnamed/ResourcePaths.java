package unnamed;

/** The image path table under the name loadImage uses (Resources.imagePaths). */
public final class ResourcePaths {
    public static final String[] imagePaths = Resources.imagePaths;
}
