class IdleWatcher extends Thread {

    private final BurgerBlitz game;

    IdleWatcher(BurgerBlitz game) {
        this.game = game;
    }

    public void run() {
        // Runs only while the game's timer runs; outside stage 2 state 13 it polls every 50 ms.
        while (BurgerBlitz.isTimerRunning(game)) {
            if (game.stage == 2 && BurgerBlitz.getScreenState(game) == 13) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }
                // Rechecked after the one-second sleep so a state change during the wait costs no
                // time.
                if (BurgerBlitz.isTimerRunning(game) && game.stage == 2 && BurgerBlitz.getScreenState(game) == 13) {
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
