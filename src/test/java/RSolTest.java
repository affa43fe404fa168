import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.PixelGrabber;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/**
 * Plays RSol hosted by the stand-in viewer, with the events a user makes: one test a job, then the
 * rules the jobs rest on. Card c is suit c / 13; c % 13 is 0 for a two up to 11 for a king, 12
 * for an ace. Stacks 0-6 are the columns, 7-10 the foundations, 11 the closed and 12 the open pile.
 */
public class RSolTest {

    private static final int GREEN = 0x008000;
    private static final int NO_GIF = 0xc02020;

    private RSol applet;
    private RSol.SolDesk desk;

    private void open(String game) throws Exception {
        applet = RSolViewer.open(game);
        desk = applet.Desk;
        for (int i = 0; i < 250 && desk.buffer == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull("the table is never painted", desk.buffer);
    }

    @After
    public void close() {
        if (applet != null) {
            applet.stop();
            ((Frame) applet.getParent()).dispose();
        }
    }

    private static void edt(Runnable runnable) throws Exception {
        EventQueue.invokeAndWait(runnable);
    }

    /** Waits, bounded, until no move, automatic move or paint request is pending. */
    private void settle() throws Exception {
        final boolean[] idle = new boolean[1];
        for (int i = 0; i < 200 && !idle[0]; i++) {
            Thread.sleep(20);
            edt(() -> idle[0] = !desk.moveInProgress && !desk.autoInProgress && desk.paintState == -1);
        }
        assertTrue("cards never stop moving", idle[0]);
    }

    private MouseEvent event(int id, int x, int y, boolean popupTrigger) {
        int modifiers = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
        return new MouseEvent(desk, id, System.currentTimeMillis(), modifiers, x, y, 1, popupTrigger,
                MouseEvent.BUTTON1);
    }

    private void mouse(int id, int x, int y) throws Exception {
        edt(() -> desk.dispatchEvent(event(id, x, y, false)));
    }

    /** Clicks card n of stack s, or the slot of an empty stack, and lets the move finish. */
    private void click(int s, int n) throws Exception {
        clickWithoutWaiting(s, n);
        settle();
    }

    private void clickWithoutWaiting(int s, int n) throws Exception {
        int x = desk.stack[s].getXPos(n) + 30;
        int y = desk.stack[s].getYPos(n) + 8;
        // Both in one turn of the event thread, as when a quick click's events come before a paint.
        edt(() -> {
            desk.dispatchEvent(event(MouseEvent.MOUSE_PRESSED, x, y, false));
            desk.dispatchEvent(event(MouseEvent.MOUSE_RELEASED, x, y, false));
        });
    }

    /** Presses card n of stack s, lets the lift be painted, then releases, as popupTrigger says. */
    private void holdAndRelease(int s, int n, boolean popupTrigger) throws Exception {
        int x = desk.stack[s].getXPos(n) + 30;
        int y = desk.stack[s].getYPos(n) + 8;
        mouse(MouseEvent.MOUSE_PRESSED, x, y);
        settle();
        edt(() -> desk.dispatchEvent(event(MouseEvent.MOUSE_RELEASED, x, y, popupTrigger)));
        settle();
    }

    /** Drags card n of stack from, with the cards on it, onto the base of stack to. */
    private void drag(int from, int n, int to) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, desk.stack[from].getXPos(n) + 30, desk.stack[from].getYPos(n) + 8);
        settle();
        int x = desk.stack[to].getXPos(0) + 30;
        int y = desk.stack[to].getYPos(0) + 8;
        mouse(MouseEvent.MOUSE_DRAGGED, x, y);
        settle();
        mouse(MouseEvent.MOUSE_RELEASED, x, y);
        settle();
    }

    private void deal() throws Exception {
        edt(() -> applet.bNewGame.dispatchEvent(
                new ActionEvent(applet.bNewGame, ActionEvent.ACTION_PERFORMED, "New Game")));
        settle();
    }

    private void menu(String command) throws Exception {
        edt(() -> desk.actionPerformed(new ActionEvent(desk, ActionEvent.ACTION_PERFORMED, command)));
        settle();
    }

    private void choose(int index) throws Exception {
        edt(() -> {
            applet.cSingleCard.select(index);
            applet.cSingleCard.dispatchEvent(new ItemEvent(applet.cSingleCard,
                    ItemEvent.ITEM_STATE_CHANGED, applet.cSingleCard.getItem(index), ItemEvent.SELECTED));
        });
        settle();
    }

    /** Deals, then empties the table, so that a test lays out the cards it needs with lay. */
    private void clearAfterDeal() throws Exception {
        deal();
        clearTable();
    }

    private void clearTable() {
        for (int s = 0; s < 13; s++) {
            desk.stack[s].reset();
        }
    }

    /** Lays cards face up on stack s, bottom first. */
    private void lay(int s, int... cards) {
        for (int card : cards) {
            desk.stack[s].addCard(card, true);
        }
    }

    /** Lays cards face down on stack s, bottom first. */
    private void layClosed(int s, int... cards) {
        for (int card : cards) {
            desk.stack[s].addCard(card, false);
        }
    }

    private void repaintTable() throws Exception {
        edt(() -> desk.paintEveryThing(desk.bufferGraphics));
    }

    private int[] cards(int s) {
        int[] cards = new int[desk.stack[s].getNCards()];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = desk.stack[s].getIthCard(i);
        }
        return cards;
    }

    private void assertCards(int s, int... expected) {
        assertEquals(Arrays.toString(expected), Arrays.toString(cards(s)));
    }

    private static int[] pixels(Image image, int x, int y, int width, int height) throws Exception {
        int[] pixels = new int[width * height];
        new PixelGrabber(image, x, y, width, height, pixels, 0, width).grabPixels();
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xffffff;
        }
        return pixels;
    }

    private int closedPileSlotPixel() throws Exception {
        return pixels(desk.buffer, desk.stack[11].getXPos(0) + 35, desk.stack[11].getYPos(0) + 50, 1, 1)[0];
    }

    // 1. Start
    @Test
    public void startShowsTheTableAndAnimatesBeforeTheFirstDeal() throws Exception {
        open(null);
        Frame frame = (Frame) applet.getParent();
        assertEquals(applet.getAppletInfo(), frame.getTitle());
        assertTrue(desk.isShowing() && applet.bNewGame.isShowing() && applet.results.isShowing());
        assertEquals("New Game", applet.bNewGame.getLabel());
        assertEquals("Draw Three", applet.cSingleCard.getItem(0));
        assertEquals("Draw One", applet.cSingleCard.getItem(1));
        assertEquals(new Color(GREEN), desk.getBackground());
        Thread.sleep(300);
        Set<Integer> colours = new HashSet<>();
        for (int pixel : pixels(desk.buffer, 0, 0, desk.getWidth(), desk.getHeight())) {
            colours.add(pixel);
        }
        assertTrue("no card bounces across the table", colours.contains(0xffffff));
    }

    // 2. New game
    @Test
    public void newGameDealsFromTheButtonF2AndTheMenuButNotWhileCardsMove() throws Exception {
        open(null);
        deal();
        assertDealt();
        assertEquals("Games: 1    Score: -52", applet.results.getText());

        // F2 as a user presses it, after a click on the table
        Robot robot = new Robot();
        Point table = desk.getLocationOnScreen();
        robot.mouseMove(table.x + 300, table.y + 380);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
        robot.keyPress(KeyEvent.VK_F2);
        robot.keyRelease(KeyEvent.VK_F2);
        robot.waitForIdle();
        settle();
        assertEquals("Games: 2    Score: -104", applet.results.getText());

        menu("new");
        assertDealt();
        assertEquals("Games: 3    Score: -156", applet.results.getText());

        edt(() -> {
            desk.moveInProgress = true;
            applet.bNewGame.dispatchEvent(new ActionEvent(applet.bNewGame, ActionEvent.ACTION_PERFORMED, ""));
            desk.moveInProgress = false;
        });
        assertEquals(3, applet.gamesPlayed);
    }

    private void assertDealt() {
        Set<Integer> all = new HashSet<>();
        for (int c = 0; c < 7; c++) {
            assertEquals(c + 1, desk.stack[c].getNCards());
            assertEquals(1, desk.stack[c].getOpenCards());
        }
        assertEquals(24, desk.stack[11].getNCards());
        assertEquals(0, desk.stack[11].getOpenCards());
        for (int s = 0; s < 13; s++) {
            for (int card : cards(s)) {
                all.add(card);
            }
        }
        assertEquals(52, all.size());
    }

    // 3. Draw mode
    @Test
    public void drawModeDealsOnARealChangeOnly() throws Exception {
        open(null);
        choose(1);
        assertTrue(applet.flagMoveSingleCard);
        assertEquals(1, applet.gamesPlayed);
        choose(1);
        assertEquals(1, applet.gamesPlayed);
        menu("three");
        assertFalse(applet.flagMoveSingleCard);
        assertEquals(2, applet.gamesPlayed);
        menu("one");
        assertTrue(applet.flagMoveSingleCard);
        assertEquals(3, applet.gamesPlayed);
    }

    // 4. Closed pile, with the draw count when fewer cards are left
    @Test
    public void closedPileDealsThreeFannedThenTheRestThenTurnsTheOpenPileBack() throws Exception {
        open(null);
        clearAfterDeal();
        layClosed(11, 1, 2, 3, 4, 5);
        repaintTable();
        click(11, 4);
        assertCards(12, 5, 4, 3);
        assertEquals(3, desk.stack[12].getOpenCards());
        assertEquals(40, desk.stack[12].getXPos(2) - desk.stack[12].getXPos(0));
        click(11, 1);
        assertCards(12, 5, 4, 3, 2, 1);
        assertTrue(desk.stack[11].isEmpty());
        assertEquals(desk.stack[12].getXPos(0), desk.stack[12].getXPos(3));
        int score = applet.score;
        click(11, 0);
        assertCards(11, 1, 2, 3, 4, 5);
        assertTrue(desk.stack[11].isTopCardClosed());
        assertTrue(desk.stack[12].isEmpty());
        assertEquals(score, applet.score);
    }

    @Test
    public void recycleIsFreeTwiceInDrawThreeThenCosts20AndCosts60InDrawOne() throws Exception {
        open(null);
        int[] costs = {0, 0, 20};
        clearAfterDeal();
        for (int cost : costs) {
            recycleOneCard(cost);
        }
        menu("one");
        clearTable();
        recycleOneCard(60);
    }

    private void recycleOneCard(int cost) throws Exception {
        desk.stack[11].reset();
        layClosed(11, 10);
        click(11, 0);
        assertCards(12, 10);
        int score = applet.score;
        click(11, 0);
        assertCards(11, 10);
        assertEquals(score - cost, applet.score);
    }

    // 5. Turn over
    @Test
    public void clickOnAClosedColumnTopTurnsItOver() throws Exception {
        open(null);
        clearAfterDeal();
        layClosed(1, 5);
        repaintTable();
        click(1, 0);
        assertCards(1, 5);
        assertEquals(1, desk.stack[1].getOpenCards());
    }

    // 6. Drag and drop
    @Test
    public void dragMovesRunsOntoColumnsAndCardsOntoAndOffFoundations() throws Exception {
        open(null);
        clearAfterDeal();
        lay(0, 11);          // king of suit 0
        lay(1, 36, 9);       // queen of suit 2, jack of suit 0
        lay(2, 2);           // four of suit 0
        lay(3, 29);          // five of suit 2
        lay(7, 12, 0, 1);    // ace to three of suit 0
        repaintTable();
        int score = applet.score;

        drag(1, 0, 0);
        assertCards(0, 11, 36, 9);
        assertCards(1);

        drag(2, 0, 7);
        assertCards(7, 12, 0, 1, 2);
        assertEquals(score + 5, applet.score);

        drag(7, 3, 3);
        assertCards(3, 29, 2);
        assertEquals(score, applet.score);

        drag(0, 2, 7);
        assertCards(0, 11, 36, 9);
        assertCards(7, 12, 0, 1);
        assertEquals(score, applet.score);

        // A click, quick or held, leaves the card where it lies, wherever the last drag ended.
        click(0, 2);
        assertCards(0, 11, 36, 9);
        holdAndRelease(3, 1, false);
        assertCards(3, 29, 2);
        assertCards(7, 12, 0, 1);
        // A release that is the popup trigger ends the drag too.
        holdAndRelease(0, 2, true);
        assertCards(0, 11, 36, 9);
    }

    @Test
    public void buildingRulesOfColumnsAndFoundations() throws Exception {
        open(null);
        clearAfterDeal();
        lay(0, 36);          // queen of suit 2
        lay(1, 48);          // jack of suit 3: the same colour
        lay(2, 7);           // nine of suit 0: the wrong rank
        lay(3, 10);          // queen of suit 0: no king
        lay(4, 25);          // ace of suit 1
        lay(5, 2, 27);       // four of suit 0 under the three of suit 2
        lay(6, 50);          // king of suit 3
        lay(7, 12, 0, 1);    // ace to three of suit 0
        repaintTable();

        drag(4, 0, 8);
        assertCards(8, 25);
        drag(1, 0, 0);
        drag(2, 0, 0);
        drag(3, 0, 4);
        drag(5, 0, 7);
        drag(5, 1, 7);
        assertCards(0, 36);
        assertCards(1, 48);
        assertCards(2, 7);
        assertCards(3, 10);
        assertCards(4);
        assertCards(5, 2, 27);
        assertCards(7, 12, 0, 1);

        drag(6, 0, 4);
        assertCards(4, 50);
    }

    // 7. Automatic moves
    @Test
    public void afterAMoveAcesAndTheirTwosGoUpByThemselves() throws Exception {
        open(null);
        clearAfterDeal();
        layClosed(11, 12, 0);
        repaintTable();
        int score = applet.score;
        click(11, 1);
        assertCards(7, 12, 0);
        assertCards(12);
        assertEquals(score + 10, applet.score);
    }

    @Test
    public void automaticMovesTakeOnlyTheLowestRankAndTheNextOne() throws Exception {
        open(null);
        clearAfterDeal();
        lay(7, 12, 0, 1);    // suit 0 up to the three
        lay(8, 25);
        lay(9, 38);
        lay(10, 51);
        lay(0, 2);           // four of suit 0: legal, but two ranks above the lowest
        lay(1, 13);          // two of suit 1: the lowest rank
        lay(2, 27);          // three of suit 2: next rank, but its foundation holds the ace only
        repaintTable();
        click(11, 0);
        assertCards(8, 25, 13);
        assertCards(0, 2);
        assertCards(2, 27);
    }

    // 8. Win
    @Test
    public void fourFullFoundationsWinAndBlockClicksUntilTheNextDeal() throws Exception {
        open(null);
        clearAfterDeal();
        for (int suit = 0; suit < 4; suit++) {
            lay(7 + suit, suit * 13 + 12);
            for (int rank = 0; rank < 11; rank++) {
                lay(7 + suit, suit * 13 + rank);
            }
            lay(suit, suit * 13 + 11);
        }
        repaintTable();
        int score = applet.score;
        click(11, 0);
        assertEquals(2, applet.gamesPlayed);
        assertEquals(score + 20, applet.score);
        assertFalse(applet.gameOnDisplay);

        layClosed(11, 5);
        click(11, 0);
        assertCards(11, 5);
        deal();
        assertTrue(applet.gameOnDisplay);
        assertDealt();
    }

    // 9. No moves left
    @Test
    public void emptyClosedPileShowsNoGifOnceNoMoveIsLeft() throws Exception {
        open(null);
        clearAfterDeal();
        lay(7, 12, 0, 1);
        lay(0, 2);           // four of suit 0 still fits the foundation
        lay(12, 5);          // seven of suit 0 fits nowhere
        repaintTable();
        assertEquals(GREEN, closedPileSlotPixel());
        drag(0, 0, 7);
        assertEquals(NO_GIF, closedPileSlotPixel());
    }

    // 10. Save and restore
    @Test
    public void theGameParameterRestoresGetStatesText() throws Exception {
        open("3,48,60,1");
        assertEquals("3,48,60,1", applet.getState());
        assertEquals(1, applet.cSingleCard.getSelectedIndex());
        deal();
        assertEquals("Games: 4    Score: -4", applet.results.getText());
        assertEquals("4,-4,60,1", applet.getState());
    }

    @Test
    public void loadParametersKeepsFieldsUpToTheFirstMissingOrBadOneAndNoNegativeScore()
            throws Exception {
        String[][] cases = {{"7,-9", "7,0,0,0"}, {"5,x,9,1", "5,0,0,0"}, {"2,10,12,z", "2,10,12,0"}};
        for (String[] c : cases) {
            open(c[0]);
            assertEquals(c[1], applet.getState());
            close();
        }
    }

    // 11. Stop and start
    @Test
    public void stopEndsTheRunThreadAndStartResumesItOnTheSameLayout() throws Exception {
        open(null);
        clearAfterDeal();
        layClosed(11, 1, 2, 3);
        RSol.SolDesk before = desk;
        applet.stop();
        Thread.sleep(200);
        clickWithoutWaiting(11, 2);
        Thread.sleep(300);
        assertTrue(desk.stack[12].isEmpty());
        applet.start();
        settle();
        assertSame(before, applet.Desk);
        assertCards(12, 3, 2, 1);
    }

    // 12. Bean info
    @Test
    public void introspectorFindsRSolBeanInfoAndFallsBackToReflection() throws Exception {
        BeanInfo own = (BeanInfo) Class.forName("RSolBeanInfo").getDeclaredConstructor().newInstance();
        assertNull(own.getPropertyDescriptors());
        Set<String> names = new HashSet<>();
        for (PropertyDescriptor property : Introspector.getBeanInfo(RSol.class).getPropertyDescriptors()) {
            names.add(property.getName());
        }
        assertTrue(names.contains("state") && names.contains("appletInfo"));
    }

    // 13. Card faces
    @Test
    public void cardsBuildFiftyTwoFacesAndTheBackOutsideThem() throws Exception {
        open(null);
        Cards cards = new Cards(applet);
        Set<Image> faces = new HashSet<>();
        for (int n = 0; n < 52; n++) {
            faces.add(cards.getCardImage(n));
            assertEquals(0xffffff, pixels(cards.getCardImage(n), 35, 50, 1, 1)[0]);
        }
        assertEquals(52, faces.size());
        Image back = cards.getCardImage(-1);
        assertFalse(faces.contains(back));
        assertSame(back, cards.getCardImage(52));
        assertSame(back, cards.getCardImage(53));
        assertTrue(pixels(back, 35, 50, 1, 1)[0] != 0xffffff);
        assertEquals(NO_GIF, pixels(cards.imageNoCard, 35, 50, 1, 1)[0]);
    }
}
