/*
 * Uses the field menu of a new game: items from the bag, the first-aid skill, and the system page
 * for saving and vibration.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class MenuTest {
	private Role hero;

	@Before
	public void newGame() {
		Play.newGame();
		hero = MainCanvas.player;
	}

	@Test
	public void aHerbFromTheBagHealsAndTheSwordIsEquipped() {
		hero.hp = 10;
		// One of item 1, the sword, goes into the bag after the herb and token a new game gives.
		Item.addToSlot(hero.itemListId, 1, 1);
		// The menu, 物品, the herb, 使用.
		Play.press(-7, -4, -5, -5, -5);
		assertEquals(40, hero.hp);
		assertEquals(2, Item.getCountAt(hero.itemListId, 0));

		// Down to the sword, 装备.
		Play.press(-2, -2, -5, -2, -5);
		assertEquals(1, hero.weaponId);
		assertEquals(5, hero.attackBonus);
	}

	@Test
	public void firstAidOpensFromLevelTwoAndHealsHalfTheLifeForEightMp() {
		hero.hp = 10;
		// The menu, 技能: closed below level 2.
		Play.press(-7, -4, -4, -5, -5);
		assertEquals(10, hero.hp);

		hero.level = 2;
		Play.press(-5, -5);
		assertEquals(40, hero.hp);
		// mp ends at 12 after the eight the skill costs; state 3 then clears within 40 frames.
		assertEquals(12, hero.mp);
		assertEquals(3, ScriptInterpreter.state);
		Play.frames(40);
		assertEquals(0, ScriptInterpreter.state);
	}

	@Test
	public void theSystemMenuSavesTheGameAndTheVibrationSetting() {
		// The menu, 系统, 保存进度.
		Play.press(-7, -3, -5, -5);
		assertEquals(3, ScriptInterpreter.state);
		Play.frames(40);
		assertEquals(0, ScriptInterpreter.state);

		// Down to 震动.
		Play.press(-2, -2, -5);
		assertTrue(MainCanvas.vibrationOn);
		// Cleared by hand so only the saved setup can set it back.
		MainCanvas.vibrationOn = false;
		GameSaver.loadSetup();
		assertTrue(MainCanvas.vibrationOn);
	}
}
