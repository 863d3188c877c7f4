/**
 * Finishes a pending screen switch off the caller's thread. For the quick game it loads the
 * background, ingredient and number sprites and places each at the origin. For special event
 * training it clears the round sprites and starts a round unless one is already in progress. It
 * then clears the current displayable and the transition flag and calls goToScreen with the
 * pending screen. The pending screen is reset to -1 only after that call, so goToScreen receives
 * the pending value.
 */
class StateUpdateThread extends Thread {

    private final BurgerBlitz game;

    StateUpdateThread(BurgerBlitz game) {
        this.game = game;
    }

    public void run() {
        switch (BurgerBlitz.getPendingScreen(game)) {
            case BurgerBlitz.SCREEN_QUICKGAME:
                BurgerBlitz.getSprites(game)[BurgerBlitz.SPRITE_BACKGROUND] = BurgerBlitz.loadSpriteFor(game, BurgerBlitz.SPRITE_BACKGROUND, 1);
                BurgerBlitz.getSprites(game)[BurgerBlitz.SPRITE_BACKGROUND].setPosition(0, 0);
                BurgerBlitz.getSprites(game)[BurgerBlitz.SPRITE_INGREDIENTS] = BurgerBlitz.loadSpriteFor(game, BurgerBlitz.SPRITE_INGREDIENTS, 10);
                BurgerBlitz.getSprites(game)[BurgerBlitz.SPRITE_INGREDIENTS].setPosition(0, 0);
                BurgerBlitz.getSprites(game)[BurgerBlitz.SPRITE_NUMBERS] = BurgerBlitz.loadSpriteFor(game, BurgerBlitz.SPRITE_NUMBERS, 12);
                BurgerBlitz.getSprites(game)[BurgerBlitz.SPRITE_NUMBERS].setPosition(0, 0);
                break;
            case BurgerBlitz.SCREEN_SPECIALEVENTTRAINING:
                if (!BurgerBlitz.isInRound(game)) {
                    BurgerBlitz.clearRoundSpritesOf(game);
                    BurgerBlitz.startRoundOf(game);
                }
                break;
            default:
                break;
        }

        BurgerBlitz.setCurrentDisplayable(game, null);
        BurgerBlitz.setTransitionPending(game, false);
        game.goToScreen(BurgerBlitz.getPendingScreen(game));
        BurgerBlitz.setPendingScreen(game, -1);
    }
}
