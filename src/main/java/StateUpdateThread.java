class StateUpdateThread extends Thread {

    private final BurgerBlitz game;

    StateUpdateThread(BurgerBlitz game) {
        this.game = game;
    }

    public void run() {
        // Prepares sprites for the pending screen on this thread before switching to it.
        switch (BurgerBlitz.getPendingScreen(game)) {
            case 13:
                BurgerBlitz.getSprites(game)[2] = BurgerBlitz.loadSpriteFor(game, 2, 1);
                BurgerBlitz.getSprites(game)[2].setPosition(0, 0);
                BurgerBlitz.getSprites(game)[4] = BurgerBlitz.loadSpriteFor(game, 4, 10);
                BurgerBlitz.getSprites(game)[4].setPosition(0, 0);
                BurgerBlitz.getSprites(game)[6] = BurgerBlitz.loadSpriteFor(game, 6, 12);
                BurgerBlitz.getSprites(game)[6].setPosition(0, 0);
                break;
            case 16:
                // Round sprites are cleared and a round started only when none has started yet.
                if (!BurgerBlitz.isInRound(game)) {
                    BurgerBlitz.clearRoundSpritesOf(game);
                    BurgerBlitz.startRoundOf(game);
                }
                break;
            default:
                break;
        }

        // Display and transition are reset before goToScreen; the pending screen is cleared only
        // after its value has been passed.
        BurgerBlitz.setCurrentDisplayable(game, null);
        BurgerBlitz.setTransitionPending(game, false);
        game.goToScreen(BurgerBlitz.getPendingScreen(game));
        BurgerBlitz.setPendingScreen(game, -1);
    }
}
