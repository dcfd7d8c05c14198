/*
 * Plays the first map after a new game: talking, a sign, a tile that speaks, the camera, the shop
 * and a paired move, each placed by a script and then checked through script and dialog state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class MapTest {
	@Before
	public void newGame() {
		Play.newGame();
	}

	@Test
	public void selectTalksToTheFacedRoleAndTheLastPageEndsTheTalk() {
		ScriptInterpreter.runScriptText("MoveTo(zj,4,2,r)Return()");
		Play.press(-5);
		assertEquals(5, ScriptInterpreter.state);
		assertTrue(Dialog.active);
		// State stays 5 while pages remain; the third select closes the last one.
		Play.press(-5);
		assertEquals(5, ScriptInterpreter.state);
		Play.press(-5);
		assertEquals(0, ScriptInterpreter.state);
		assertFalse(Dialog.active);
		// A few more frames, so the closing select does not start the talk again.
		Play.frames(3);
		assertFalse(Dialog.active);
	}

	@Test
	public void theCameraFollowsAChasedRoleWithinTheMap() {
		ScriptInterpreter.runScriptText("SCC(npc2)MoveTo(npc2,6,6)Return()");
		FSpace.canvas.updateCamera();
		assertEquals(40, MainCanvas.cameraX);
		assertEquals(40, MainCanvas.cameraY);
		ScriptInterpreter.runScriptText("MoveTo(npc2,10,10)Return()");
		FSpace.canvas.updateCamera();
		// 12 * 16 - 128 - 1 is 63: at tile 10,10 the camera stops there instead of following
		// further.
		assertEquals(12 * 16 - 128 - 1, MainCanvas.cameraX);
		assertEquals(12 * 16 - 128 - 1, MainCanvas.cameraY);
	}

	@Test
	public void theSignIsReadFacingItAndTheCornerTileSpeaksWhenEntered() {
		ScriptInterpreter.runScriptText("MoveTo(zj,6,1,u)Return()");
		Play.frames(1);
		Play.press(-5);
		assertEquals(5, ScriptInterpreter.state);
		assertTrue(Dialog.active);
		Play.press(-5);
		assertEquals(0, ScriptInterpreter.state);

		ScriptInterpreter.runScriptText("MoveTo(zj,9,7,d)Return()");
		Play.press(-2);
		// Waits up to 40 frames for the script that entering the corner tile starts; the hero is
		// then on row 9.
		for (int i = 0; i < 40 && ScriptInterpreter.state == 0; i++)
			Play.frames(1);
		assertEquals(3, ScriptInterpreter.state);
		assertEquals(9, MainCanvas.player.tileY);
		Play.frames(40);
		assertEquals(0, ScriptInterpreter.state);
	}

	@Test
	public void theShopSellsForThePriceAndBuysBackForHalf() {
		Role hero = MainCanvas.player;
		ScriptInterpreter.runScriptText("MoveTo(zj,2,8,r)Return()");
		Play.press(-5);
		assertEquals(9, ScriptInterpreter.state);
		// Buy, down to the sword, choose it, yes.
		Play.press(-5, -2, -5, -5);
		// From the 100 a new game gives, so the sword cost 50.
		assertEquals(50, hero.money);
		assertEquals("铁剑", Item.getItemAt(hero.itemListId, 2).name);

		// Back, down to sell, choose the herb, yes; then the token, which is not bought back.
		Play.press(-7, -2, -5, -5, -5);
		// The herb brings back 5 and its count drops from 3 to 2.
		assertEquals(55, hero.money);
		assertEquals(2, Item.getCountAt(hero.itemListId, 0));
		Play.press(-2, -5, -5);
		assertEquals(55, hero.money);
		assertEquals("信物", Item.getItemAt(hero.itemListId, 1).name);

		// The notice, the bag and the shop close; the script goes on.
		Play.press(-7, -7, -7);
		assertEquals(0, ScriptInterpreter.state);
	}

	@Test
	public void anEmptyShopListSellsNothing() {
		ScriptInterpreter.runScriptText("CL(2)OpenShop(2)Return()");
		// Buy, down, choose, yes.
		Play.press(-5, -2, -5, -5);
		// Nothing was bought, so the money is still the starting 100.
		assertEquals(100, MainCanvas.player.money);
		Play.press(-7, -7);
		assertEquals(0, ScriptInterpreter.state);
	}

	@Test
	public void aPairedMoveStopsBothRolesAndAnUnknownFollowerLeavesTheLeaderAlone() {
		Role leader = Role.roles[Role.findIndex("npc1")];
		Role follower = Role.roles[Role.findIndex("npc3")];
		ScriptInterpreter.runScriptText("FM(npc1,0,d,16,0,npc3,3,r,4)Return()");
		Play.frames(4);
		assertEquals(0, ScriptInterpreter.state);
		int followerX = follower.posX;
		Play.frames(3);
		// Three more frames leave the follower where it was, so both roles stopped together.
		assertEquals(followerX, follower.posX);

		int leaderY = leader.posY;
		ScriptInterpreter.runScriptText("FM(npc1,0,d,16,0,nobody,3,r,4)Return()");
		Play.frames(4);
		assertEquals(0, ScriptInterpreter.state);
		// With no role named nobody the leader still makes its full 16 pixel move.
		assertEquals(leaderY + 16, leader.posY);
	}
}
