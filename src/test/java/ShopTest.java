/*
 * Opens the merchant's choice through a scene script, drives the buy, sell and battle shop screens
 * with keys, and checks money and inventory slots. A slot holds count, kind and id, where kind 1
 * is itemsA equipment and kind 0 is itemsB goods. Prices are scaled by GameScreen.priceScale
 * percent, which is 100 in the item shop and 150 in the battle shop. The last tests recompute hero
 * stats from equipment and open the chest, whose script grants money, goods, experience, a level,
 * a skill and healing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Shops, inventory, equipment and money, opened by the scene scripts. */
public class ShopTest {
    /** The merchant's choice: 0 buy equipment, 1 buy items, 2 sell. */
    private static void openShop(int option) {
        Phone.newGame();
        // Pixel (240,144) facing 1 puts the hero before the merchant; each DOWN moves his choice
        // down one option.
        Phone.hero().setPosition(240, 144, 1);
        Phone.key(-5);
        Phone.frames(2);
        for (int i = 0; i < option; i++) {
            Phone.key(-2);
        }
        Phone.key(-5);
        Phone.frames(4);
    }

    private static int price(PlayerProfile goods, int count) {
        // Scales per unit with integer division before multiplying by the count: price 30 at scale
        // 150 is 30*150/100 = 45 each, 90 for two.
        return goods.price * GameScreen.priceScale / 100 * count;
    }

    @Test
    public void buyEquipmentTakesMoneyAndRefusesWhenShort() {
        openShop(0);
        assertEquals(GameScreen.SCREEN_BUY_EQUIP, GameScreen.screen);
        GameState.money = 1000;
        // OK picks the first goods, UP raises the quantity to 2 and OK buys, so two of itemsA[8]
        // land in the first slot.
        Phone.key(-5);
        Phone.key(-1);
        Phone.key(-5);
        assertEquals(1000 - price(GameState.itemsA[8], 2), GameState.money);
        assertArrayEquals(new byte[]{2, 1, 8}, GameState.inventory[0]);

        GameState.money = 10;
        // With 10 money the next goods cannot be paid for: money and the second slot stay
        // unchanged and a popup opens; OK closes it and -7 leaves the shop.
        Phone.key(-4);
        Phone.key(-5);
        Phone.key(-5);
        assertEquals(10, GameState.money);
        assertArrayEquals(new byte[3], GameState.inventory[1]);
        assertNotNull(GameScreen.popup);
        Phone.key(-5);
        Phone.key(-7);
        assertEquals(GameScreen.SCREEN_MAP, GameScreen.screen);
    }

    @Test
    public void buyItemsAtTheScriptsPriceScale() {
        openShop(1);
        assertEquals(GameScreen.SCREEN_BUY_ITEM, GameScreen.screen);
        assertEquals(100, GameScreen.priceScale);
        GameState.money = 500;
        // RIGHT selects itemsB[1], and UP twice raises the quantity from 1 to 3.
        Phone.key(-4);
        Phone.key(-5);
        Phone.key(-1);
        Phone.key(-1);
        Phone.key(-5);
        assertEquals(500 - 3 * GameState.itemsB[1].price, GameState.money);
        assertArrayEquals(new byte[]{3, 0, 1}, GameState.inventory[0]);
    }

    @Test
    public void sellGivesHalfThePriceAndEmptySlotsCannotBeSold() {
        openShop(2);
        assertEquals(GameScreen.SCREEN_SELL, GameScreen.screen);
        GameState.addItem(1, 2);
        GameState.money = 0;
        // The first OK picks the slot and the second sells one of the two for half the price,
        // rounded down.
        Phone.key(-5);
        Phone.key(-5);
        assertEquals(GameState.itemsB[1].price / 2, GameState.money);
        assertArrayEquals(new byte[]{1, 0, 1}, GameState.inventory[0]);
        Phone.key(-5);
        Phone.key(-5);
        assertArrayEquals(new byte[3], GameState.inventory[0]);
        // The slot is empty now, so OK stays on stage 0 with a popup, and money holds exactly two
        // halves.
        Phone.key(-5);
        assertEquals(GameScreen.SCREEN_SELL, GameScreen.screen);
        assertEquals(0, Phone.screen.stage);
        assertNotNull(GameScreen.popup);
        assertEquals(GameState.itemsB[1].price / 2 * 2, GameState.money);
    }

    @Test
    public void battleShopSellsAtOneAndAHalfThePrice() {
        Phone.newGame();
        GameState.team = new byte[]{0, 1};
        GameState.initEnemies(3);
        // storyId -1 with startBattle(true,false) starts the battle; frames run until it reaches
        // state 2, at most 400 frames.
        Battle.storyId = -1;
        GameState.startBattle(true, false);
        Battle battle = GameState.battle;
        for (int i = 0; i < 400 && battle.state != 2; i++) {
            Phone.frames(1);
        }
        GameState.money = 1000;
        // Three RIGHTs and OK open the battle shop (state 12) at scale 150. OK moves to state 13,
        // and the next OK buys one itemsB[0] for price*150/100 and returns to 12. -7 goes back to
        // state 2.
        Phone.key(-4);
        Phone.key(-4);
        Phone.key(-4);
        Phone.key(-5);
        assertEquals(12, battle.state);
        assertEquals(150, GameScreen.priceScale);
        Phone.key(-5);
        assertEquals(13, battle.state);
        Phone.key(-5);
        assertEquals(12, battle.state);
        assertEquals(1000 - GameState.itemsB[0].price * 150 / 100, GameState.money);
        assertArrayEquals(new byte[]{1, 0, 0}, GameState.inventory[0]);
        Phone.key(-7);
        assertEquals(2, battle.state);
    }

    @Test
    public void equippedItemsAddTheirGainsAndTheSpecialSwordChangesTheAttack() {
        Phone.newGame();
        Character hero = GameState.heroes[0];
        // With slot 0 filled, initStats gives a base attack. An itemsA[1] with count 1 in slot 1
        // adds its attackGain, and a count of 0 in that slot adds nothing.
        hero.attributeTable[0] = new byte[]{1, 0, 0};
        hero.initStats();
        assertEquals(false, GameState.mirrored);
        int attack = hero.attack;
        hero.attributeTable[1] = new byte[]{1, 0, 1};
        hero.initStats();
        assertEquals(attack + GameState.itemsA[1].attackGain, hero.attack);
        hero.attributeTable[1] = new byte[]{0, 0, 1};
        hero.initStats();
        assertEquals(attack, hero.attack);

        Phone.hero().setPosition(160, 176, 2);
        // The chest puts equipment 5 into slot 0 and sets mirrored; after that, the first attack
        // in a battle uses skill 46.
        Phone.key(-5);
        Phone.frames(30);
        Phone.closeBoxes();
        assertArrayEquals(new byte[]{1, 0, 5}, hero.attributeTable[0]);
        assertEquals(true, GameState.mirrored);
        GameState.team = new byte[]{0};
        GameState.initEnemies(3);
        GameState.startBattle(true, false);
        for (int i = 0; i < 400 && GameState.battle.state != 2; i++) {
            Phone.frames(1);
        }
        Phone.key(-5);
        assertEquals(GameState.skills[46].name, readSkillName(GameState.battle));
    }

    private static String readSkillName(Battle battle) {
        // currentSkill is private to Battle, so it is read by reflection; a lookup failure becomes
        // an AssertionError.
        try {
            java.lang.reflect.Field f = Battle.class.getDeclaredField("currentSkill");
            f.setAccessible(true);
            return ((Action) f.get(battle)).name;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void chestScriptGivesMoneyGoodsExpLevelAndSkill() {
        Phone.newGame();
        Character guest = GameState.heroes[1];
        // hp is set to 1 so that the chest's healing shows as hp back at maxHp.
        guest.hp = 1;
        Phone.hero().setPosition(160, 176, 2);
        Phone.key(-5);
        Phone.frames(30);
        Phone.closeBoxes();
        assertEquals(400, GameState.money);
        assertArrayEquals(new byte[]{3, 0, 0}, GameState.inventory[0]);
        assertArrayEquals(new byte[]{1, 1, 20}, GameState.inventory[1]);
        assertEquals(40, guest.exp);
        assertEquals(3, GameState.heroes[2].level);
        assertEquals(1, GameState.heroes[0].skills[GameState.heroes[0].skills.length - 1]);
        assertEquals(guest.maxHp, guest.hp);
        assertEquals(1, GameData.eventFlags[2]);
        // A second OK at the opened chest shows no popup and gives no money, because flag 2 is
        // set.
        Phone.key(-5);
        Phone.frames(5);
        assertNull(GameScreen.popup);
        assertEquals(400, GameState.money);
    }
}
