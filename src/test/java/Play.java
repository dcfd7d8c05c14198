/**
 * Test helper: plays the game through its own key handling, frame by frame as MainCanvas.run
 * steps it.
 */
final class Play {
	static void press(int... keys) {
		for (int i = 0; i < keys.length; i++)
			FSpace.canvas.keyPressed(keys[i]);
	}

	/** Back to the title, then select on its first entry, 新游戏. */
	static void newGame() {
		MainCanvas.returnToTitle();
		press(-5);
	}

	/** The parts of one frame of MainCanvas.run that move the world, battles and scripts on. */
	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			if (MainCanvas.gameState == 1 && ScriptInterpreter.state == 0) {
				Role.updateAll();
				MainCanvas.player.updateTile();
			}
			if (MainCanvas.gameState == 2 && ScriptInterpreter.state == 0)
				BattleScreen.update();
			ScriptInterpreter.tick();
		}
	}
}
