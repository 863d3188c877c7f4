class IdleWatcher extends Thread {

    private final BurgerBlitz game;

    IdleWatcher(BurgerBlitz game) {
        this.game = game;
    }

    public void run() {
        // Runs only while the game's timer runs; outside the input stage of the quick game it polls
        // every 50 ms.
        while (BurgerBlitz.isTimerRunning(game)) {
            if (game.stage == BurgerBlitz.STAGE_INPUT && BurgerBlitz.getScreenState(game) == BurgerBlitz.SCREEN_QUICKGAME) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }
                // Rechecked after the one-second sleep so a state change during the wait costs no
                // time.
                if (BurgerBlitz.isTimerRunning(game) && game.stage == BurgerBlitz.STAGE_INPUT && BurgerBlitz.getScreenState(game) == BurgerBlitz.SCREEN_QUICKGAME) {
                    BurgerBlitz.decrementTimeLeft(game);
                }
            } else {
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
            }
        }
    }
}
