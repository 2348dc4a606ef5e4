package unnamed;

/**
 * The baseline profile data of one dex file of the APK, as read from its assets.
 */
public final class DexProfileData {
}
