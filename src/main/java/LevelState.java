/**
 * The story level being played and the pearls the player has left to shoot.
 */
final class LevelState {
    int levelIndex;
    int bubbles;
}
