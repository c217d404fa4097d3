/**
 * Holds one player's position, animation counters and stats as plain fields that game code reads
 * and writes directly; placeAt, addEnergy and init reset or update them.
 */
final class PlayerState {
    int speedX;
    int cellX;
    int cellXPrev;
    int cellY;
    int pixelX;
    int pixelY;
    int baseX;
    int baseY;
    int direction;
    int state;
    int frameIndex;
    int animTick;
    int animTimer;
    int stepCount;
    int hopCount;
    int health;
    int hitPoints;
    int ammo;
    int energy;
    int rank;
    int score;
    int coinCount;
    boolean isMoving;
    boolean isJumping;
    boolean isFalling;
    int kills = 0;

    /**
     * Copies speedX into cellXPrev and cellX into cellY, and multiplies each by 16 for the pixel
     * position, so speedX 3 gives pixelX 48. The step, hop and animation counters restart.
     */
    final void placeAt(int dir) {
        cellXPrev = speedX;
        pixelX = cellXPrev << 4;
        cellY = cellX;
        pixelY = cellY << 4;
        stepCount = 0;
        hopCount = 0;
        animTimer = 0;
        direction = dir;
    }

    /**
     * Energy is clamped at zero, so 3 plus -5 gives 0, and the HUD is flagged for redraw.
     */
    final void addEnergy(int amount) {
        energy += amount;
        if (energy < 0) {
            energy = 0;
        }
        BubbleCanvas.gameData.hudDirty = true;
    }

    final void init() {
        isMoving = false;
        isJumping = false;
        isFalling = false;
        BubbleCanvas.resetKeys();
    }
}
