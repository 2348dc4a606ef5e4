package unnamed;

/**
 * EmojiCompat.InitCallback: told when the emoji metadata has loaded or failed to.
 */
public abstract class InitCallback {
}
