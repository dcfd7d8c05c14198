/*
 * Drives the fight with the robber through key presses and frames; each test starts a new game
 * with the hero placed beside him, then checks the win, its reward and what the script after it
 * sets, or a herb used mid-fight.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class BattleTest {
	private Role hero;

	@Before
	public void faceTheRobber() {
		Play.newGame();
		hero = MainCanvas.player;
		// Cleared so the later check for 1 can only pass if the script after the fight sets it.
		ScriptInterpreter.vars[1] = 0;
		ScriptInterpreter.runScriptText("MoveTo(zj,7,6,r)Return()");
	}

	/** Talks to the robber and passes his line. */
	private void startTheFight() {
		Play.press(-5, -5);
		assertEquals(2, MainCanvas.gameState);
		assertEquals(0, BattleScreen.state);
	}

	/** Attacks each turn until the fight is over. */
	private void winTheFight() {
		startTheFight();
		// At most ten attack turns, each waiting up to 100 frames for the battle screen to return
		// to state 0, so a stuck fight fails rather than hangs.
		for (int turn = 0; turn < 10 && MainCanvas.gameState == 2; turn++) {
			// 战斗, 攻击.
			Play.press(-5, -5);
			for (int i = 0; i < 100 && MainCanvas.gameState == 2 && BattleScreen.state != 0; i++)
				Play.frames(1);
		}
		assertEquals(1, MainCanvas.gameState);
		Play.frames(200);
		assertEquals(0, ScriptInterpreter.state);
		assertFalse(Role.roles[2].active);
		// A new game starts with 100, so the win pays 30.
		assertEquals(130, hero.money);
	}

	@Test
	public void aWinWithALevelUpRunsTheDeadScript() {
		hero.level = 2;
		winTheFight();
		assertEquals(3, hero.level);
		assertEquals(1, ScriptInterpreter.vars[1]);
	}

	@Test
	public void aWinWithoutALevelUpRunsTheDeadScript() {
		hero.nextLevelExp = 1000;
		winTheFight();
		assertEquals(1, hero.level);
		assertEquals(1, ScriptInterpreter.vars[1]);
	}

	@Test
	public void aHerbUsedInBattleHealsTheHeroAndIsTaken() {
		startTheFight();
		hero.hp = 20;
		// 物品, the herb, 使用.
		Play.press(-4, -5, -5, -5);
		assertEquals(50, hero.hp);
		assertEquals(2, Item.getCountAt(hero.itemListId, 0));
		assertEquals(2, BattleScreen.state);
	}
}
