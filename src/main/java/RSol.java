/*
 * Plays a solitaire card game as an applet: RSol builds a bottom bar with a new-game button, a
 * draw-one/draw-three choice and a score label, and puts a SolDesk canvas holding thirteen
 * SolStack piles above it. A background thread started in start() wakes every 40 ms (10 ms while
 * no game is shown) and, while a recorded or automatic move is pending, asks the desk to repaint.
 * Card moves and their drawing are carried out inside SolDesk.update on an off-screen buffer,
 * steered by the one-slot paintState request field. Mouse handlers only note what was pressed or
 * dragged and set that field. Game count, score and best score live in RSol, are seeded from the
 * "game" applet parameter and can be read back in the same format with getState.
 */
import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class RSol extends Applet implements Runnable, ActionListener, ItemListener {

    Panel pBottom;
    Button bNewGame;

    /**
     * The choice's index 1 stands for draw-one and index 0 for draw-three; flagMoveSingleCard and
     * the choice are kept in step by every code path that changes either.
     */
    Choice cSingleCard;
    boolean flagMoveSingleCard = false;

    private final boolean Center = false;

    SolDesk Desk;

    Label results;

    Thread runThread = null;
    boolean firstTime = true;
    boolean pauseInEffect = false;

    /**
     * False until the first deal and again after a win; while false the run thread keeps
     * requesting win-animation frames and pressAt ignores clicks.
     */
    boolean gameOnDisplay = false;

    /**
     * Each deal lowers score by 52, each card onto a foundation adds 5, each card taken off one
     * costs 5, and recycles past the free ones cost 20 or 60. bestScore keeps the highest score
     * reached; showBestScore decides whether dispScore shows it.
     */
    int gamesPlayed = 0;
    int score = 0;
    int bestScore = 0;
    boolean showBestScore = false;

    /**
     * Clicks are ignored while the desk plays a move or an automatic sequence, so a new deal never
     * interleaves with cards being drawn.
     */
    public void actionPerformed(ActionEvent event) {
        if (Desk.autoInProgress || Desk.moveInProgress) {
            return;
        } else if (event.getSource() == bNewGame) {
            newGame();
        }
    }

    void dispScore() {
        if (showBestScore) {
            results.setText("Games: " + gamesPlayed + "   Score: " + score + "   Best score: " + bestScore);
        } else {
            results.setText("Games: " + gamesPlayed + "    Score: " + score);
        }
    }

    public String getAppletInfo() {
        return "RSol - Russian solitaire. Version 1.0 (C) Sample Works 2000";
    }

    /**
     * Games, score, best score and a 0/1 draw-one flag joined by commas, in the order
     * loadParameters reads them, e.g. "12,40,95,1".
     */
    public String getState() {
        int single = 0;
        if (flagMoveSingleCard) {
            single = 1;
        }

        return gamesPlayed + "," + score + "," + bestScore + "," + single;
    }

    /**
     * loadParameters must run before start() builds the layout, because buildLayout preselects the
     * choice from flagMoveSingleCard; key events are enabled so processKeyEvent sees F2.
     */
    public void init() {
        enableEvents(AWTEvent.KEY_EVENT_MASK);
        requestFocus();
        loadParameters();
    }

    /**
     * Picking the mode already in force does nothing; a real change switches the flag and deals a
     * new game at once.
     */
    public void itemStateChanged(ItemEvent event) {
        if (event.getStateChange() == ItemEvent.SELECTED) {
            boolean single = cSingleCard.getSelectedIndex() != 0;
            if (flagMoveSingleCard == single) {
                return;
            } else {
                flagMoveSingleCard = single;
                newGame();
            }
        }
    }

    /**
     * Does nothing while the desk does not exist yet or is busy, and returns true either way. Each
     * deal counts as one game and charges 52 points before any card is played.
     */
    private boolean newGame() {
        if (Desk == null) {
            return true;
        } else if (Desk.autoInProgress || Desk.moveInProgress) {
            return true;
        }

        Desk.flagMoveStored = false;
        gameOnDisplay = true;
        Desk.dealHand();
        updateScore(1, -52);
        // Focus returns to the applet so F2 keeps working after a click on the bar.
        requestFocus();

        return true;
    }

    /**
     * F2 on key press deals a new game; every other key event goes to the default handling.
     */
    public void processKeyEvent(KeyEvent event) {
        if ((event.getID() == KeyEvent.KEY_PRESSED) &&
                (event.getKeyCode() == KeyEvent.VK_F2)) {
            newGame();
        } else {
            super.processKeyEvent(event);
        }
    }

    /**
     * Loops until stop() clears runThread or another thread is stored there. Each pass asks the
     * desk for at most one step, a recorded move before an automatic one; with no game shown the
     * win animation is requested instead. The desk methods only set paintState and call repaint,
     * so the real work happens on the painting thread.
     */
    public void run() {
        while (Thread.currentThread() == runThread) {
            int delay = 40;

            if (Desk.moveInProgress) {
                Desk.move();
            } else if (Desk.autoInProgress) {
                Desk.moveAuto();
            }

            if (!gameOnDisplay) {
                delay = 10;
                Desk.doGameOver();
            }

            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
        }
    }

    // my private stuff

    private void loadParameters() {
        // Reads "games,score,best,single". Fields are assigned one at a time, so a short or
        // malformed list keeps the values parsed before the failure and defaults for the rest; a
        // negative stored score is raised to 0.
        String parameter = getParameter("game");

        if (parameter == null) {
            return;
        }

        try {
            StringTokenizer tokenizer = new StringTokenizer(parameter, ",");
            gamesPlayed = Integer.parseInt(tokenizer.nextToken().trim());
            score = Integer.parseInt(tokenizer.nextToken().trim());
            if (score < 0) {
                score = 0;
            }
            bestScore = Integer.parseInt(tokenizer.nextToken().trim());
            flagMoveSingleCard = (Integer.parseInt(tokenizer.nextToken().trim()) != 0);
        } catch (NoSuchElementException nsee) {
        } catch (NumberFormatException nfe) {
        } catch (NullPointerException npe) {
            // just a precaution - should work without it
        }
    }

    /**
     * Called once, from the first start(). One GridBagConstraints object is changed between
     * components: button and choice get no extra width, then gridwidth REMAINDER and weightx 1
     * give the score label the rest of the row. The desk is created after the controls its popup
     * handler refers to.
     */
    private void buildLayout() {
        setLayout(new BorderLayout());
        pBottom = new Panel();
        Color Green = new Color(0x008000);
        pBottom.setBackground(Green);
        GridBagLayout gbl = new GridBagLayout();
        pBottom.setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(1, 4, 1, 4);
        gbc.weightx = 0;

        // new game button
        bNewGame = new Button("New Game");
        bNewGame.addActionListener(this);
        gbl.setConstraints(bNewGame, gbc);
        pBottom.add(bNewGame);

        // one-or-three selection combo-box
        cSingleCard = new Choice();
        cSingleCard.add("Draw Three");
        cSingleCard.add("Draw One");
        // A draw-one flag restored from the parameter selects index 1.
        if (flagMoveSingleCard) {
            cSingleCard.select(1);
        }
        cSingleCard.addItemListener(this);
        gbc.anchor = GridBagConstraints.NORTH;
        gbl.setConstraints(cSingleCard, gbc);
        pBottom.add(cSingleCard);

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1;

        // score Label
        results = new Label("Loading...", Label.RIGHT);
        results.setBackground(Green);
        results.setForeground(Color.yellow);
        gbl.setConstraints(results, gbc);
        pBottom.add(results);

        add("South", pBottom);

        Desk = new SolDesk(this);
        add("Center", Desk);
        validate();
    }

    /**
     * The layout is built only on the first start, since an applet can be started again after
     * stop(); a new run thread is made only when none is stored.
     */
    public void start() {
        if (firstTime) {
            buildLayout();
            results.setText(" ");
            firstTime = false;
        }

        if ((runThread == null) && (pauseInEffect == false)) {
            runThread = new Thread(this, "RSol");
            runThread.start();
        }
    }

    /**
     * Clearing runThread makes the run loop's identity test fail on its next pass, so the thread
     * ends by itself within one delay.
     */
    public void stop() {
        runThread = null;
    }

    /**
     * All score changes pass through here so bestScore and the label stay current; e.g. score 10
     * plus 5 gives 15 and raises a bestScore of 12 to 15.
     */
    void updateScore(int games, int points) {
        gamesPlayed += games;
        score += points;
        if (bestScore < score) {
            bestScore = score;
        }
        dispScore();
    }

    class COMClassObject {

    }

    /**
     * The table canvas. It owns the stacks, the record of moves being played and the drag
     * pictures, and does all game changes that paint cards from update, one request at a time.
     */
    class SolDesk extends Canvas implements ActionListener {

        private RSol app;

        private Cards cards = null;                // cards

        private int columns = 7;            // number of columns per display

        /**
         * Pending paint request, -1 when idle; the values are listed in update. Starting at -1
         * makes the first paint draw the whole table.
         */
        int paintState = -1;

        SolStack[] stack;                 // card stacks

        /**
         * These values must match SolStack's own constants, since getType() results are compared
         * against them.
         */
        final int typeClose = 0;
        final int typeDone = 1;
        final int typePlay = 2;
        final int typeOpen = 3;

        private SolStack closedPile;                // card closed pile
        private SolStack openPile;                // card open pile

        /**
         * Holds the dragged run while it is off its source stack, from the lift until the drop
         * frame puts it back.
         */
        private SolStack dragStack;            // for dragging a card-stack

        private Color background;

        private PopupMenu popup;            // popup control list

        /**
         * How often the closed pile has been emptied by draws in this deal; dealHand sets it back
         * to 0.
         */
        private int passCount = 0;

        /**
         * animX and animY grow by 3 each frame and are folded into the canvas by drawWinAnimation.
         */
        private int animX = 100;            // animation X position
        private int animY = 0;            // animation Y position
        private int animCard = 0;            // animation card
        private int animTick = 0;        // animation tick counter

        /**
         * The buffer is made on the first update at the canvas size of that moment, and stack
         * positions are computed from the same size.
         */
        private boolean needsBuffer = true;
        Image buffer;
        Graphics bufferGraphics;

        /**
         * moves[k] holds the source and target of step k and moveStarts[k] the index of its first
         * card; moveCount is how many steps are recorded and moveIndex the step paintMove plays
         * next.
         */
        private SolStack[][] moves;    // the moves
        private int[] moveStarts;
        private int moveIndex;                // index of current move
        private int moveCount;                // number of moves for auto mode
        boolean flagMoveStored = false;             // does saved move exist?
        private SolStack sourceStack = null;               // will store the move here
        private SolStack targetStack = null;

        /**
         * The two phases follow each other: a recorded move is played first, then automatic
         * foundation moves run until none is left.
         */
        boolean autoInProgress = false;             // when in auto move mode
        boolean moveInProgress = false;

        boolean dragInProgress = false;

        /**
         * Index in sourceStack of the lowest card of the dragged run.
         */
        private int dragIndex;             // index of dragged card

        /**
         * selBuffer holds a picture of the dragged run and savedBuffer what lies under it at its
         * current place, so each drag frame restores one and copies the other.
         */
        Image selBuffer;
        Graphics selGraphics;

        Image savedBuffer;
        Graphics savedGraphics;

        /**
         * dragX/dragY are where the run was last drawn, cursorX/cursorY where it goes next, and
         * offsetX/offsetY the grab point inside its first card, so the run does not jump to the
         * pointer.
         */
        private int dragX;
        private int dragY;

        private int cursorX;
        private int cursorY;

        private int offsetX;
        private int offsetY;

        public SolDesk(RSol app) {
            super();

            this.app = app;

            // Mouse events are taken directly by the process methods below, not through listeners.
            enableEvents(AWTEvent.MOUSE_EVENT_MASK);
            enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
            // A click on the table leaves the focus with the applet, which handles F2.
            setFocusable(false);

            background = new Color(0x008000);
            setBackground(background);

            cards = new Cards(app);

            stack = new SolStack[13];
            for (int i = 0; i < 13; i++) {
                stack[i] = new SolStack(this, i, cards.getCardW(), cards.getCardH());
            }

            // Stacks 0-6 are columns, 7-10 foundations, 11 the closed pile and 12 the open pile;
            // SolStack's constructor assigns the types by index.
            closedPile = stack[11];
            openPile = stack[12];

            // Index 0 and zero card size: this stack only serves as a card list for canMoveTo and
            // finishDrag.
            dragStack = new SolStack(this, 0, 0, 0);

            // Room for 100 steps: a user move takes one and every automatic foundation move one
            // more.
            moves = new SolStack[100][2];
            moveStarts = new int[100];
            String[] popupLabels = {
                    "New Game",
                    "Draw One",
                    "Draw Three"};
            String[] popupCommands = {
                    "new",
                    "one",
                    "three"};

            popup = new PopupMenu();
            for (int i = 0; i < popupLabels.length; i++) {
                MenuItem menuItem = new MenuItem(popupLabels[i]);
                menuItem.setActionCommand(popupCommands[i]);
                menuItem.addActionListener(this);
                popup.add(menuItem);
            }

            // The separator goes after "New Game", between it and the two draw modes.
            popup.insertSeparator(1);
            add(popup);
            // Stacks start empty, so before the first deal only empty slots and the win animation
            // appear.
            resetTable();
        }

        /**
         * Choosing a draw mode sets the flag and the bar's choice directly. A programmatic
         * Choice.select sends no ItemEvent, so itemStateChanged does not deal as well and newGame
         * runs once, even when the mode was already in force.
         */
        public void actionPerformed(ActionEvent event) {
            String actionCommand = event.getActionCommand();
            if (actionCommand.equals("new")) {
                app.newGame();
            } else if (actionCommand.equals("one")) {
                app.flagMoveSingleCard = true;
                app.cSingleCard.select(1);
                app.newGame();
            } else if (actionCommand.equals("three")) {
                app.flagMoveSingleCard = false;
                app.cSingleCard.select(0);
                app.newGame();
            }
        }

        /**
         * Appends one step; startMove clears the record first when a new sequence begins.
         */
        private void addMove(SolStack src, SolStack dst, int index) {
            moves[moveCount][0] = src;
            moves[moveCount][1] = dst;
            moveStarts[moveCount] = index;
            moveCount++;
        }

        /**
         * Card i goes to column i % 7 on row i / 7, so column c ends with c closed cards under one
         * open card and the 24 cards on rows past their column go to the closed pile. E.g. i = 9
         * gives column 2, row 1, a closed card; i = 16 gives column 2, row 2, its open top.
         */
        public void dealHand() {
            resetTable();

            boolean[] dealt = new boolean[52];
            int card;
            int col, row;

            for (int i = 0; i < 52; i++) {
                dealt[i] = false;
            }

            passCount = 0;

            for (int i = 0; i < 52; i++) {
                // A random index is taken and, if already dealt, the next free index upward,
                // wrapping to 0; a free one exists while i is below 52, so the probe ends.
                card = (int) (Math.random() * 52.0);
                if (card > 51) {
                    card = 0;
                }
                while (dealt[card]) {
                    if (++card > 51) {
                        card = 0;
                    }
                }
                dealt[card] = true;
                col = i % 7;
                row = i / 7;

                if (row > col) {
                    closedPile.addCard(card, false);
                } else if (row == col) {
                    stack[col].addCard(card, true);
                } else {
                    stack[col].addCard(card, false);
                }
            }
            // Setting paintState to -1 makes the repaint redraw the whole table even if a request
            // was still pending.
            paintState = -1;
            repaint();
        }

        /**
         * Empties every stack and drops any move, drag or automatic phase, so a deal never resumes
         * old work.
         */
        private void resetTable() {
            for (int i = 0; i < 13; i++) {
                stack[i].reset();
            }
            sourceStack = null;
            resetProgressFlags();
            paintState = -1;
        }

        /**
         * Asks for one win-animation frame, only when no other request is pending.
         */
        public void doGameOver() {
            if (paintState != -1) {
                return;
            }
            paintState = 11;
            repaint();
        }

        /**
         * One frame of a card bouncing across the canvas; a new random card is picked every 20
         * frames and the buffer is not cleared, so earlier frames stay visible. Each coordinate
         * runs forward on odd laps and backward on even ones: with sizeX 500, animX 100 (lap 0)
         * gives x 399 and animX 600 (lap 1) gives x 100.
         */
        private void drawWinAnimation(Graphics g) {
            if (animTick++ % 20 == 0) {
                animCard = randomCard(0, 51);
            }
            Dimension size = getSize();
            int x, y;

            animX += 3;
            animY += 3;

            // The ranges keep the whole card image inside the canvas.
            int sizeX = size.width - 1 - cards.getCardW();
            int sizeY = size.height - 1 - cards.getCardH() - 1;

            if (((animX / sizeX) & 1) != 0) {
                x = animX % sizeX;
            } else {
                x = sizeX - 1 - (animX % sizeX);
            }
            if (((animY / sizeY) & 1) != 0) {
                y = animY % sizeY;
            } else {
                y = sizeY - 1 - (animY % sizeY);
            }

            g.drawImage(cards.getCardImage(animCard), x, y, this);
        }

        /**
         * Lifts the run from dragIndex up: the run's screen area is first copied into selBuffer,
         * then its cards move to dragStack and are removed from sourceStack, which paints their
         * slots over and redraws the new top, and only then is the same area saved as background.
         * Drawing selBuffer back leaves the screen unchanged until the pointer moves.
         */
        void drawSelectionImage(Graphics g, int x, int y, int width, int height) {

            selBuffer = createImage(width, height);
            selGraphics = selBuffer.getGraphics();
            selGraphics.drawImage(buffer, -x, -y, this);
            dragStack.reset();

            for (int j = dragIndex; j < sourceStack.getNCards(); j++) {
                dragStack.addCard(sourceStack.getIthCard(j), true);
            }
            for (int j = sourceStack.getNCards() - 1; j >= dragIndex; j--) {
                sourceStack.removeCard(g);
            }

            savedBuffer = createImage(width, height);
            savedGraphics = savedBuffer.getGraphics();
            savedGraphics.drawImage(buffer, -x, -y, this);
            g.drawImage(selBuffer, x, y, this);
        }

        boolean gameLost() {
            return false;
        }

        /**
         * Won when stacks 7 to 10 each hold 13 cards; clearing gameOnDisplay here is what starts
         * the win animation.
         */
        boolean gameOver() {
            for (int i = 7; i < 11; i++) {
                if (stack[i].getNCards() != 13) {
                    return false;
                }
            }
            app.gameOnDisplay = false;
            return true;
        }

        /**
         * Cards turned per draw: 1 or 3 by mode, capped by what the closed pile holds; e.g. two
         * cards left in draw-three gives 2.
         */
        private int drawCount() {
            int count = 1;

            if (!app.flagMoveSingleCard) {
                count = 3;
            }
            if (count > closedPile.getNCards()) {
                count = closedPile.getNCards();
            }
            return count;
        }

        /**
         * Foundation rule: an empty foundation (card2 -1) takes only a rank -1 card; otherwise
         * card1 must share card2's suit (card / 13) and be one rank higher.
         */
        private boolean canBuild(int card1, int card2) {
            if (card2 == -1) {
                if (rankOf(card1) == -1) {
                    return true;
                }
            } else {
                if (((card1 / 13) == (card2 / 13)) &&
                        (rankOf(card1) == (rankOf(card2) + 1)))
                    return true;
            }
            return false;
        }

        /**
         * Column rule: card1 is the card already there and card2 the one placed on it; colours
         * must differ and card1 must be one rank above card2.
         */
        private boolean canBuildAlternate(int card1, int card2) {
            if (colorOf(card1) == colorOf(card2)) {
                return false;
            }
            if (rankOf(card1) == (rankOf(card2) + 1)) {
                return true;
            }
            return false;
        }

        /**
         * Tells whether srcStack's cards from index up may go onto dstStack. A foundation takes
         * only the source's top card, an empty column a run headed by a rank-11 card, and a column
         * with an open top a run whose first card fits under it; every other target falls through
         * to false.
         */
        private boolean canMoveTo(SolStack srcStack, SolStack dstStack, int index) {
            if (srcStack == null) {
                return false;
            }
            if (srcStack == dstStack) {
                return false;
            }
            if (dstStack == openPile) {
                return false;
            }
            if (srcStack.isEmpty()) {
                return false;
            }
            // A closed top means nothing on the source can be picked up.
            if (srcStack.isTopCardClosed()) {
                return false;
            }

            switch (dstStack.getType()) {
                case typeDone:
                    if (index != (srcStack.getNCards() - 1)) {
                        return false;
                    }
                    return (canBuild(srcStack.topCard(), dstStack.topCard()));
                case typePlay:
                    if (dstStack.isEmpty()) {
                        if (rankOf(srcStack.getIthCard(index)) == 11) {
                            return true;
                        }
                    } else {
                        if (!dstStack.isTopCardClosed()) {
                            return canBuildAlternate(dstStack.topCard(), srcStack.getIthCard(index));
                        }
                    }
                default:
            }
            return false;
        }

        /**
         * Acts only while a game is shown and the desk is idle, and the first stack hit decides. A
         * hit on the closed pile or its empty slot (-2), or on a column's closed top, starts a
         * one-step move without target that draws, recycles or turns that card. A hit on an open
         * card starts a drag of it and every card above it and requests the lift.
         */
        private boolean pressAt(int x, int y) {
            if (!app.gameOnDisplay) {
                return false;
            }

            if (autoInProgress || moveInProgress) {
                return false;
            }

            else if (paintState != -1) {
                return false;
            }

            int n;
            for (int i = 0; i < 13; i++) {
                switch (n = stack[i].getPositionSelected(x, y)) {
                    case -1:
                        break;
                    case -2:
                        if (stack[i] == closedPile) {
                            return startMove(stack[i], null, 0);
                        }
                        break;
                    default:
                        if (stack[i].isTopCardClosed()) {
                            return startMove(stack[i], null, 0);
                        }

                        sourceStack = stack[i];
                        dragInProgress = true;
                        dragIndex = n;
                        paintState = 2;
                        dragX = stack[i].getXPos(n);
                        dragY = stack[i].getYPos(n);
                        // The grab offset lets later frames place the run relative to the pointer.
                        offsetX = x - dragX;
                        offsetY = y - dragY;
                        cursorX = dragX;
                        cursorY = dragY;

                        repaint();
                        return true;
                }
            }
            return false;
        }

        /**
         * Stores the new run position and requests a drag frame; motion arriving while a frame is
         * pending is skipped and the next one catches up. Returning false lets the event reach the
         * default handler too.
         */
        private boolean dragTo(int x, int y) {
            if (dragInProgress) {
                if (paintState != -1) {
                    return false;
                }
                cursorX = x - offsetX;
                cursorY = y - offsetY;
                paintState = 7;
                repaint();
            } else {
                return false;
            }
            return false;
        }

        /**
         * Among stacks that accept the run, picks the one with the largest overlap with the run's
         * first card at cursorX, cursorY; a tie keeps the lower index and a zero overlap still
         * counts. Index 0 is the run's first card in dragStack, so a foundation only qualifies for
         * a single card; with no taker the target is null and the run goes back.
         */
        private boolean releaseAt(int x, int y) {
            int max = -1;
            int index = -1;
            int overlap;

            if (!dragInProgress) {
                return false;
            }
            // A release handled before the lift is painted ends the drag with the run untouched.
            if (paintState == 2) {
                paintState = -1;
                dragInProgress = false;
                return false;
            }

            for (int i = 0; i < 13; i++) {
                if (canMoveTo(dragStack, stack[i], 0)) {
                    overlap = stack[i].overlap(cursorX, cursorY);
                    if (overlap > max) {
                        index = i;
                        max = overlap;
                    }
                }
            }
            if (index >= 0) {
                setTarget(stack[index]);
            } else {
                setTarget(null);
            }
            return false;
        }

        /**
         * Requests the next recorded step; the run thread calls this while moveInProgress is set.
         */
        void move() {
            if (paintState != -1) {
                return;
            }
            paintState = 4;
            repaint();
        }

        /**
         * Requests one automatic step; the run thread calls this while autoInProgress is set.
         */
        void moveAuto() {
            if (paintState != -1) {
                return;
            }
            paintState = 5;
            repaint();
        }

        /**
         * Makes at most one automatic foundation move per call, so each card gets its own frame.
         * minRank is one above the lowest foundation top, an empty foundation counting as -2; e.g.
         * tops of rank 2, 3, 4 and 5 give 3, so a rank-3 card goes to its suit's foundation and a
         * rank-4 card onto a same-suit top of rank 3.
         */
        void autoMoveCard(Graphics g) {
            int minRank = 13;
            for (int i = 7; i < 11; i++) {
                if (rankOf(stack[i].topCard()) < minRank) {
                    minRank = rankOf(stack[i].topCard());
                }
            }
            minRank++;

            // Only column tops and the open-pile top are candidates; closed tops are skipped.
            for (int i = 0; i < 13; i++) {
                int type = stack[i].getType();
                if ((type == typeOpen) || (type == typePlay)) {
                    int card = stack[i].topCard();
                    if ((card == -1) || (stack[i].isTopCardClosed())) {
                        continue;
                    }
                    // No rank check is needed here: an empty foundation exists only when minRank
                    // is -1, and otherwise a card of rank minRank still in play meets its suit's
                    // foundation one rank below it.
                    if (rankOf(card) == minRank) {
                        for (int j = 7; j < 11; j++) {
                            if (stack[j].isEmpty()) {
                                putAndMoveCard(g, stack[i], stack[j]);
                                return;
                            } else if ((card / 13) == (stack[j].topCard() / 13)) {
                                putAndMoveCard(g, stack[i], stack[j]);
                                return;
                            }
                        }
                    } else if (rankOf(card) == (minRank + 1)) {
                        for (int j = 7; j < 11; j++) {
                            if (!stack[j].isEmpty()) {
                                if ((rankOf(card) == (rankOf(stack[j].topCard()) + 1)) &&
                                        ((card / 13) == (stack[j].topCard() / 13))) {
                                    putAndMoveCard(g, stack[i], stack[j]);
                                    return;
                                }
                            }
                        }
                    }
                }
            }

            // No move was found, so the automatic phase ends.
            autoInProgress = false;
            // The closed pile is redrawn so that its empty slot shows whether a move is left.
            closedPile.drawStack(g);
            moveIndex = moveCount - 1;
            flagMoveStored = true;

            // A win adds one more to the games count without points, and play stops.
            if (gameOver()) {
                app.updateScore(1, 0);
                app.gameOnDisplay = false;
                flagMoveStored = false;
            }
        }

        /**
         * Carries out one step. With a target, cards from index up are copied onto it face up,
         * then removed from the source top-down, and foundation moves change the score by 5.
         * Without a target, a column turns its top card by removing and re-adding it open, and the
         * closed pile either turns drawCount() cards up or, when empty, takes the whole open pile
         * back face down.
         */
        void moveCardFromSrcToDst(Graphics g, SolStack srcStack, SolStack dstStack, int index) {
            int nCards;

            if (dstStack != null) {
                for (int i = index; i < srcStack.getNCards(); i++) {
                    dstStack.putCard(g, srcStack.getIthCard(i), true);
                }
                // Removal runs from the top because removeCard always takes the last card.
                for (int i = srcStack.getNCards() - 1; i >= index; i--) {
                    srcStack.removeCard(g);
                }
                if (srcStack.getType() == typeDone) {
                    app.updateScore(0, -5);
                }
                if (dstStack.getType() == typeDone) {
                    app.updateScore(0, 5);
                }
            } else if (srcStack.getType() == typePlay) {
                srcStack.putCard(g, srcStack.removeCard(g), true);
            } else if (srcStack.getType() == typeClose) {
                if (!srcStack.isEmpty()) {
                    nCards = drawCount();
                    // The old open cards are erased at their fanned places before setOpenIndex(0)
                    // stacks them under the new draw. With 6 open cards openIndex becomes 6, so
                    // draws at indexes 6, 7 and 8 land 0, 20 and 40 px to the right.
                    openPile.eraseStack(g);
                    openPile.setOpenIndex(0);

                    for (int i = 0; i < nCards; i++) {
                        openPile.putCard(g, srcStack.removeCard(g), true);
                    }
                    // passCount counts how often the closed pile has been emptied; isRecycleFree
                    // compares it with the free allowance.
                    if (closedPile.isEmpty()) {
                        passCount++;
                        closedPile.drawTopCard(g);
                    }
                } else if (!openPile.isEmpty()) {
                    // isRecycleFree is true while passCount is below 3 in draw-three or below 1 in
                    // draw-one. So draw-three recycles free after the first two emptyings and
                    // costs 20 from the third, while draw-one costs 60 from the first.
                    if (!isRecycleFree()) {
                        app.updateScore(0, app.flagMoveSingleCard ? -60 : -20);
                    }
                    nCards = openPile.getNCards();
                    // Taking cards from the open top onto the closed pile puts them back in
                    // drawing order, so the next pass turns them up in the same sequence.
                    for (int i = 0; i < nCards; i++) {
                        srcStack.putCard(g, openPile.removeCard(g), false);
                    }
                    // With the open pile now empty, this sets openIndex to 0.
                    openPile.setOpenIndex(0);
                }
            }
        }

        /**
         * Window repaints redraw only when idle; while a request is pending, the coming update
         * call draws instead.
         */
        public void paint(Graphics g) {
            if (paintState != -1) {
                return;
            }
            update(g);
        }

        /**
         * Draws face index when card is true and index is not negative; otherwise clears the slot
         * to the table colour. An empty closed-pile slot also gets imageNoCard when canPlayOn
         * finds no move left, and empty slots on the top row, where y is 2, get a black outline.
         */
        void paintCard(Graphics g, boolean card, int x, int y, int index, int type) {
            if (card && (index >= 0)) {
                g.drawImage(cards.getCardImage(index), x, y, this);
            } else {
                g.setColor(background);
                g.fillRect(x, y, cards.getCardW() + 1,
                        cards.getCardH() + 1);
                if ((type == typeClose) && (!canPlayOn())) {
                    g.drawImage(cards.imageNoCard, x, y, this);
                }
                if (y == 2) {
                    g.setColor(Color.black);
                    g.drawRect(x, y, cards.getCardW() - 1, cards.getCardH() - 1);
                }
            }
        }

        /**
         * Puts the run back on sourceStack face up, since addCard with open true leaves openStart
         * alone, and covers the drag picture with the saved background. A drop on no stack or on
         * the source only redraws it; otherwise a move from dragIndex is recorded and played by
         * the run thread like any other move.
         */
        private void finishDrag(Graphics g) {

            for (int i = 0; i < dragStack.getNCards(); i++) {
                sourceStack.addCard(dragStack.getIthCard(i), true);
            }
            g.drawImage(savedBuffer, dragX, dragY, this);

            if ((targetStack == null) || (targetStack == sourceStack)) {
                sourceStack.drawStack(g);
            } else {
                startMove(sourceStack, targetStack, dragIndex);
            }
        }

        /**
         * The old background is restored before the new one is saved, so savedBuffer never
         * captures the run picture; the run is then drawn at the new place.
         */
        private void redrawDrag(Graphics g) {
            g.drawImage(savedBuffer, dragX, dragY, this);
            savedGraphics.drawImage(buffer, -cursorX, -cursorY, this);
            dragX = cursorX;
            dragY = cursorY;
            g.drawImage(selBuffer, cursorX, cursorY, this);
        }

        /**
         * Clears the canvas and draws all thirteen stacks in index order; used for the idle
         * request, so after each deal and on window repaints.
         */
        void paintEveryThing(Graphics g) {
            Dimension size = getSize();
            g.setColor(background);
            g.fillRect(0, 0, size.width, size.height);
            for (int i = 0; i < 13; i++) {
                stack[i].drawStack(g);
            }
        }

        /**
         * Plays the step at moveIndex; after the last one the desk switches to the automatic
         * phase, which the run thread then drives.
         */
        void paintMove(Graphics g) {
            if (!moveInProgress) {
                return;
            }
            moveCardFromSrcToDst(g, moves[moveIndex][0], moves[moveIndex][1], moveStarts[moveIndex]);
            if (++moveIndex >= moveCount) {
                moveInProgress = false;
                autoInProgress = true;
            }
        }

        public void processMouseEvent(MouseEvent event) {
            if (event.isPopupTrigger()) {
                // A trigger that comes with the release still ends a drag begun by the press.
                releaseAt(event.getX(), event.getY());
                // The popup is shown only while the desk is idle; otherwise the trigger goes to
                // the default handling.
                if (!(autoInProgress) && !(moveInProgress)) {
                    popup.show(this, event.getX(), event.getY());
                    return;
                }
            } else if (event.getID() == MouseEvent.MOUSE_PRESSED) {
                if (pressAt(event.getX(), event.getY())) {
                    return;
                }
            } else if (event.getID() == MouseEvent.MOUSE_RELEASED) {
                if (releaseAt(event.getX(), event.getY())) {
                    return;
                }
            }
            super.processMouseEvent(event);
        }

        public void processMouseMotionEvent(MouseEvent event) {
            // Only drags are used; other motion goes straight to the default handler.
            if (event.getID() == MouseEvent.MOUSE_DRAGGED) {
                if (dragTo(event.getX(), event.getY())) {
                    return;
                }
            }
            super.processMouseMotionEvent(event);
        }

        /**
         * Moves one top card and records it as a further step. The 80 ms sleep runs inside update
         * on the painting thread, pacing automatic moves beyond the run thread's tick.
         */
        void putAndMoveCard(Graphics g, SolStack srcStack, SolStack dstStack) {
            try {
                Thread.sleep(80);
            } catch (Exception e) {
            }
            moveCardFromSrcToDst(g, srcStack, dstStack, srcStack.getNCards() - 1);
            moves[moveCount][0] = srcStack;
            moves[moveCount][1] = dstStack;
            moveStarts[moveCount] = srcStack.getNCards() - 1;
            moveCount++;
        }

        /**
         * Uniform integer from start to end inclusive, since Math.random() is below 1; 0 and 51
         * give one of 52 values.
         */
        private int randomCard(int start, int end) {
            return ((int) ((Math.random()) * (end - start + 1))
                    + start);
        }

        public void resetProgressFlags() {
            moveInProgress = false;
            autoInProgress = false;
            dragInProgress = false;
        }

        /**
         * Nothing is lifted if the selection was dropped by a move started in the meantime.
         */
        private void paintSelection(Graphics g) {
            if (sourceStack == null) {
                return;
            }
            sourceStack.paintSelection(g, dragIndex);
        }

        /**
         * Ends the drag so further motion is ignored, and requests the drop frame.
         */
        private void setTarget(SolStack stack) {
            targetStack = stack;
            dragInProgress = false;
            paintState = 8;
            repaint();
        }

        //move from "from"
        private boolean startMove(SolStack from, SolStack to, int index) {
            flagMoveStored = false;
            autoInProgress = false;
            moveInProgress = true;
            moveCount = 0;
            moveIndex = 0;
            addMove(from, to, index);
            sourceStack = null;
            return true;
        }

        /**
         * Suits 0 and 1 (cards 0 to 25) are colour 0, suits 2 and 3 colour 1.
         */
        private int colorOf(int card) {
            int color = card / 13;
            return ((color == 0) || (color == 1)) ? 0 : 1;
        }

        /**
         * Rank is the position in the suit, except position 12 becomes -1 so it ranks below every
         * other; e.g. card 25 gives -1 and card 14 gives 1. An empty stack's -1 gives -2, one
         * below that, so autoMoveCard's minRank + 1 reaches -1.
         */
        private int rankOf(int card) {
            if (card < 0) {
                return -2;
            }
            int rank = card % 13;
            if (rank == 12) {
                rank = -1;
            }
            return rank;
        }

        /**
         * Reports whether play can go on. It is true while the closed pile still has
         * cards, a column shows a closed top card, a column top fits a foundation, or a card
         * reachable from the open pile fits a foundation or a column. paintCard draws
         * imageNoCard on the empty closed slot only when this returns false.
         */
        private boolean canPlayOn() {
            int step;

            if (!closedPile.isEmpty()) {
                return true;
            }

            SolStack srcStack;
            SolStack dstStack;

            // Column tops are checked against foundations; a closed column top can be turned,
            // which counts as a move.
            for (int i = 0; i < 13; i++) {
                srcStack = stack[i];
                if (srcStack.getType() != typePlay || srcStack.isEmpty()) {
                    continue;
                }
                if (srcStack.isTopCardClosed()) {
                    return true;
                }
                for (int j = 0; j < 13; j++) {
                    if (j == i) {
                        continue;
                    }
                    dstStack = stack[j];
                    switch (dstStack.getType()) {
                        case typeDone:
                            if (canMoveTo(srcStack, dstStack, srcStack.getNCards() - 1)) {
                                return true;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // Here we are done with checking internal free moves
            // Now off to the bazaar and consider buys
            step = app.flagMoveSingleCard ? 1 : 3;

            // With the closed pile empty, no open card and no column move found, nothing is left.
            if (openPile.getNCards() <= 0) {
                return false;
            }

            for (int i = 0; i < 13; i++) {
                dstStack = stack[i];
                switch (dstStack.getType()) {
                    case typeDone:
                        // After a recycle the closed pile turns open-pile cards up from index 0,
                        // so with draw-three the cards at indexes 2, 5, 8 and so on each become
                        // the top in turn; with 7 cards that means 2 and 5, plus the current top
                        // 6.
                        for (int j = step - 1; j < openPile.getNCards(); j += step) {
                            if (canBuild(openPile.getIthCard(j), dstStack.topCard())) {
                                return true;
                            }
                        }
                        if (canBuild(openPile.topCard(), dstStack.topCard())) {
                            return true;
                        }
                        break;
                    case typePlay:
                        for (int j = step - 1; j < openPile.getNCards(); j += step) {
                            if ((dstStack.isEmpty()) &&
                                    (rankOf(openPile.getIthCard(j)) == 11)) {
                                return true;
                            }
                            if (canBuildAlternate(dstStack.topCard(), openPile.getIthCard(j))) {
                                return true;
                            }
                        }
                        if ((dstStack.isEmpty()) && (rankOf(openPile.topCard()) == 11)) {
                            return true;
                        }
                        if (canBuildAlternate(dstStack.topCard(), openPile.topCard())) {
                            return true;
                        }
                        break;
                    default:
                }
            }
            return false;
        }

        private boolean isRecycleFree() {
            int freePasses;

            freePasses = 3;
            if (app.flagMoveSingleCard) {
                freePasses = 1;
            }
            if (passCount < freePasses) {
                return true;
            }
            return false;
        }

        /**
         * The buffer is made on first use. paintState 10 marks the desk busy so a nested update
         * returns at once; the saved request is then done on the buffer, and the buffer is copied
         * to the screen before the desk goes idle again.
         */
        public void update(Graphics g) {
            int oldPaintState;

            if (needsBuffer == true) {
                Dimension size = getSize();
                buffer = createImage(size.width, size.height);
                bufferGraphics = buffer.getGraphics();
                for (int i = 0; i < 13; i++) {
                    stack[i].setOffsets(bufferGraphics);
                }
                needsBuffer = false;
            }

            if (paintState == 10) {
                return;
            }

            oldPaintState = paintState;
            paintState = 10;

            // paintState acts as a one-slot request: -1 idle, 2 lift a selection, 4 play one
            // recorded move, 5 one automatic move, 7 drag frame, 8 drop, 11 win frame, 12 redraw
            // the closed pile, 10 busy. Requesters write it only when it is -1, so a request made
            // while another is pending is dropped.
            switch (oldPaintState) {
                case -1:
                case 0:
                    this.paintEveryThing(bufferGraphics);
                    break;
                case 2:
                    paintSelection(bufferGraphics);
                    break;
                case 4:
                    paintMove(bufferGraphics);
                    break;
                case 5:
                    autoMoveCard(bufferGraphics);
                    break;
                case 7:
                    redrawDrag(bufferGraphics);
                    break;
                case 8:
                    finishDrag(bufferGraphics);
                    break;
                case 11:
                    // A deal made after the run thread asked for this frame is drawn instead.
                    if (app.gameOnDisplay) {
                        paintEveryThing(bufferGraphics);
                        break;
                    }
                    drawWinAnimation(bufferGraphics);
                    break;
                case 12:
                    closedPile.drawStack(bufferGraphics);
                    break;
                default:
                    break;
            }

            g.drawImage(buffer, 0, 0, this);
            paintState = -1;

        }
    }

    /**
     * One pile with its bottom card at index 0. Cards below openStart are face down, openIndex
     * fans the open pile, and xBase/yBase are set by setOffsets once the desk size is known.
     */
    class SolStack {

        private int cardW;                           // card width
        private int cardH;                           // card height
        private int count;                     // number of cards on stack
        private int [] cards;                      // array of card indexes
        /**
         * Index of the lowest face-up card; when it equals count the top card is face down.
         */
        private int openStart;                     // index of top open card
        private int type;                       // type of card stack
        private int index;                  // internal index based on type
        /**
         * On the open pile, cards above this index fan out to the right.
         */
        private int openIndex;              // open stacks' open index
        private SolDesk desk;                 // reference to game desk

        /**
         * This holds the 24 cards dealt to the closed pile.
         */
        private final int capacity = 25;

        final int typeClose = 0;
        final int typeDone = 1;
        final int typePlay = 2;
        final int typeOpen = 3;

        private int xBase = 0;                            // base X coord.
        private int yBase = 0;                            // base Y coord.
        /**
         * stepY is the gap between open cards in a column and also sizes the drag picture; stepX
         * is the fan gap on the open pile.
         */
        private int stepY = 17;                           // Y step
        private int stepX = 20;                           // X step

        public SolStack(SolDesk desk, int i, int width, int height) {

            super();

            this.desk = desk;
            index = i;

            if (index < 7) {
                type = typePlay;
            } else if (index < 11) {
                type = typeDone;
            } else if (index == 11) {
                type = typeClose;
            } else {
                type = typeOpen;
            }

            cardW = width;
            cardH = height;
            cards = new int[capacity];
            reset();
        }

        /**
         * A closed card moves openStart past itself, so only cards added after the last closed one
         * are face up; an open card leaves openStart unchanged. Callers keep count within
         * capacity.
         */
        void addCard(int card, boolean open) {

            count++;
            cards[count - 1] = card; // card is index into card array
            if (!open) {
                openStart = count;  // next card to add will be open
            }
        }

        /**
         * open false clears the slot; open true draws the face for cards at or above openStart and
         * image index 52 for those below, which is how closed cards appear.
         */
        void drawCard(Graphics g, boolean open, int index) {

            if ((index >= openStart) && open) {
                desk.paintCard(g, open, getXPos(index), getYPos(index), cards[index], type);
            } else {
                desk.paintCard(g, open, getXPos(index), getYPos(index), 52, type);
            }

        }

        /**
         * Bottom to top, so upper cards cover lower ones; an empty stack shows its empty slot.
         */
        public void drawStack(Graphics g) {
            if (!isEmpty()) {
                for (int i = 0; i < count; i++) {
                    drawCard(g, true, i);
                }
            } else {
                drawCard(g, false, 0);
            }
        }

        void drawTopCard(Graphics g) {
            if (isEmpty()) {
                drawCard(g, false, 0);
            } else {
                drawCard(g, true, count - 1);
            }
        }

        /**
         * Clears from the top down at positions computed from the current openIndex, so it must
         * run before openIndex changes.
         */
        public void eraseStack(Graphics g) {
            if (!isEmpty()) {
                for (int i = count - 1; i >= 0; i--) {
                    drawCard(g, false, i);
                }
            }
        }

        int getIthCard(int n) {
            return cards[n];  // n is a card in an array
        }

        int getNCards() {
            return count;  // total cards belonging to this stack
        }

        int getOpenCards() {
            return count - openStart;
        }

        /**
         * Returns the index of the card under x,y, -2 for a hit on an empty closed-pile slot, or
         * -1. Non-column stacks and columns with no open card can only be hit on the top; on
         * columns the open cards are tried from the top down, so where cards overlap the upper one
         * wins.
         */
        public int getPositionSelected(int x, int y) {
            int i;

            if (count < 1) {
                if (type == typeClose) {
                    if (((x >= xBase) && (x <= (xBase + cardW))) &&
                            ((y >= yBase) && (y <= (yBase + cardH)))) {
                        return -2;
                    }
                }
                return -1;
            } else if (count == openStart || type != typePlay) {
                return contains(count - 1, x, y) ? count - 1 : -1;
            }

            for (i = count - 1; i >= openStart; i--) {
                if (contains(i, x, y)) {
                    return i;
                }
            }
            return -1;
        }

        int getType() {
            return type;
        }

        /**
         * Columns stay at xBase; the closed pile shifts 2 px right per 8 cards (index 16 sits 4 px
         * over); the open pile fans by stepX above openIndex.
         */
        public int getXPos(int index) {
            int x = xBase;
            switch (type) {
                case typePlay:
                    break;
                case typeClose:
                    x += (index / 8) * 2;  // slip card by card
                    break;
                case typeOpen:
                    if (index > openIndex) {
                        x += (index - openIndex) * stepX;
                    }
                    break;
            }
            return x;
        }

        /**
         * Columns place closed cards 2 px apart and open ones stepY apart; with openStart 3, index
         * 2 sits 4 px down and index 5 sits 2*3 + 2*17 = 40 px down.
         */
        public int getYPos(int index) {
            int y = yBase;

            switch (type) {
                case typeClose:
                    y += (index / 8) * 2; // just slip card by card
                    break;

                case typePlay:
                    if (count < 1) {
                        return yBase;
                    }
                    if (openStart == 0) {
                        return yBase + stepY * index;
                    } else {
                        if (index < openStart) {
                            return yBase + index * 2;
                        } else {
                            return yBase + 2 * openStart +
                                    ((index - openStart) * stepY);
                        }
                    }

                case typeOpen:
                    if (index > openIndex) {
                        y += (index - openIndex) * 2;
                    }
                    break;
            }
            return y;
        }

        /**
         * Edges count as inside, on all four sides.
         */
        private boolean contains(int index, int x, int y) {
            int xPos = getXPos(index);
            int yPos = getYPos(index);

            if (((x >= xPos) && (x <= (xPos + cardW))) &&
                    ((y >= yPos) && (y <= (yPos + cardH)))) {
                return true;
            }
            return false;
        }

        public boolean isEmpty() {
            return (count == 0);
        }

        /**
         * Columns catch any point below yBase - 3 within 3 px of the card's sides, so the whole
         * column length counts; foundations only their card's area; other stacks nothing.
         */
        public boolean isInside(int x, int y) {
            int error = 3;
            if (type == typePlay) {
                if ((x >= (xBase - error)) &&
                        (x <= (xBase + cardW + error)) &&
                        (y >= (yBase - error))) {
                    return true;
                }
                return false;
            } else if (type == typeDone) {
                if (((x < xBase) || (x > (xBase + cardW))) ||
                        ((y < yBase) || (y > (yBase + cardH)))) {
                    return false;
                }
                return true;
            }
            return false;
        }

        /**
         * Also true for an empty stack, since count and openStart are then both 0.
         */
        boolean isTopCardClosed() {
            return (!(count > openStart));
        }

        /**
         * Area shared by a card placed at x,y and this stack's base card. Columns count the full
         * height whenever y is below yBase, foundations from max(y, yBase) to their bottom, and
         * other stacks give -1. E.g. cardW 71, x 300, xBase 262: width 333 - 300 = 33; a negative
         * width or height gives -1.
         */
        int overlap(int x, int y) {
            int deltaX, deltaY;
            deltaX = Math.min(x + cardW, xBase + cardW) - Math.max(x, xBase);
            if (deltaX < 0) {
                return -1;
            }
            deltaY = -1;
            if (type == typePlay) {
                if (y > yBase) {
                    deltaY = cardH;
                } else {
                    deltaY = y + cardH - yBase;
                }
            }
            if (type == typeDone) {
                deltaY = yBase + cardH - Math.max(y, yBase);
            }
            if (deltaY < 0) {
                return -1;
            }
            return (deltaX * deltaY);
        }

        /**
         * The picture's height assumes the cards above index are spaced stepY apart, as open cards
         * in a column are.
         */
        void paintSelection(Graphics g, int index) {
            desk.drawSelectionImage(g, getXPos(index), getYPos(index),
                    cardW, cardH + stepY * (count - index - 1));
        }

        /**
         * Only the new top is drawn, so earlier cards must already be on screen.
         */
        void putCard(Graphics g, int card, boolean open) {
            addCard(card, open);
            drawTopCard(g);
        }

        /**
         * The top slot is cleared before count drops, since drawCard needs its position; openStart
         * is then pulled down to count if it points past the top, and the new top is redrawn. An
         * empty stack returns -1 and draws nothing.
         */
        int removeCard(Graphics g) {
            int n;
            if (count == 0) {
                return -1;
            }

            n = cards[count - 1];
            drawCard(g, false, count - 1);
            cards[--count] = -1;

            if (openStart > count) {
                openStart = count;
            }

            drawTopCard(g);
            return n;
        }

        /**
         * Every slot is set to -1 so no card from an earlier deal can be read back.
         */
        public void reset() {
            for (int i = 0; i < capacity; i++) {
                cards[i] = -1;
            }
            openStart = 0;
            openIndex = 0;
            count = 0;
        }

        /**
         * Seven columns spread across the width with equal gaps below the top row, four
         * foundations packed from the right edge, the closed pile at the left and the open pile
         * one card plus 20 px to its right. E.g. width 600 and cardW 71 give gaps of (600 - 20 -
         * 497) / 6 = 13, so column 3 starts at 10 + 3 * 84 = 262.
         */
        public void setOffsets(Graphics g) {
            Dimension size = desk.getSize();

            switch (type) {
                case typePlay:
                    int s;

                    yBase = 2;
                    s = (size.width - 20 - 7 * cardW) / 6;
                    xBase = 10 + index * (s + cardW);
                    yBase += cardH + 7;
                    break;

                case typeDone:
                    yBase = 2;
                    // Index 7 is furthest left: with width 600 and cardW 71 it lands at 600 - 12 -
                    // 4 * 73 = 296, and index 10 at 515.
                    xBase = size.width - 12 - (4 -
                            (index - 7)) *
                            (cardW + 2);
                    break;

                case typeClose:
                    yBase = 2;
                    xBase = 10;
                    break;

                case typeOpen:
                    yBase = 2;
                    xBase = 10 + cardW + 20;
                    break;
            }
        }

        /**
         * The fan base becomes count minus n; with n 0 only cards added afterwards fan out.
         */
        public void setOpenIndex(int n) {
            openIndex = count - n;
        }

        /**
         * -1 on an empty stack, which canBuild and rankOf treat as an empty target.
         */
        public int topCard() {
            if (count < 1) {
                return -1;
            } else {
                return cards[count - 1];
            }
        }
    }

}
