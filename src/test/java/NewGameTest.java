/*
 * Starts a new game and checks the hero, roles and bag it sets up, then changes the hero, bag, a
 * role and a map tile, saves, loads and checks that each change came back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class NewGameTest {
	@Test
	public void newGameLoadsTheMapWithTheHeroAndSavedGamesComeBack() {
		Play.newGame();
		assertEquals(1, MainCanvas.gameState);
		assertEquals(0, ScriptInterpreter.state);
		Role hero = MainCanvas.player;
		assertEquals("zj", hero.name);
		// The player is the role held first in savedRoles, both before and after loading.
		assertSame(hero, Role.savedRoles[0]);
		assertEquals(4, Role.roleCount);
		assertEquals(100, hero.money);
		assertEquals(2, Item.slotCounts[hero.itemListId]);
		assertEquals("药草", Item.getItemAt(hero.itemListId, 0).name);
		assertEquals(3, Item.getCountAt(hero.itemListId, 0));

		hero.posX += 20;
		hero.money = 77;
		// Two of item 1 go into a third slot, which the load must keep.
		Item.addToSlot(hero.itemListId, 1, 2);
		Role.roles[2].active = false;
		Role.roles[2].hp = 5;
		TileMap.setTile(0, 3, 3, (byte) 1);
		// Read after the 20 pixel shift, so the load must bring back the moved position.
		int heroX = hero.posX;
		assertTrue(GameSaver.saveGame());

		GameSaver.loadGame();
		hero = MainCanvas.player;
		assertSame(hero, Role.savedRoles[0]);
		assertEquals(heroX, hero.posX);
		assertEquals(77, hero.money);
		assertEquals(3, Item.slotCounts[hero.itemListId]);
		assertEquals("铁剑", Item.getItemAt(hero.itemListId, 2).name);
		assertEquals(2, Item.getCountAt(hero.itemListId, 2));
		assertEquals("npc2", Role.roles[2].name);
		assertFalse(Role.roles[2].active);
		assertEquals(5, Role.roles[2].hp);
		assertEquals(1, TileMap.tiles[0][3][3]);
		assertEquals("m1.map", GameSaver.currentMap);
	}
}
