/*
 * Builds the 52 face-card images once, at construction, and hands them out by index. The
 * constructor loads GIF sprite sheets and pictures from the applet's code base and blocks on a
 * MediaTracker until they arrive. It then cuts suit symbols and rank digits out of the sheets with
 * cropImage and paints them onto white off-screen images. The card body (pips or a picture) is
 * painted first and the corner index on top. The single MediaTracker is shared: ID 0 tracks the
 * loaded sheets and ID 1 tracks the cropped tiles.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.net.URL;

public class Cards {
    public static final int CARDW = 71;
    public static final int CARDH = 105;
    /**
     * Sizes the cards array. Only slots 0..51 get a face, so slots 52 and 53 stay plain white and
     * getCardImage never returns them.
     */
    public static final int NCARDS = 54;

    private Image digits;
    private Image cardBack4;
    private Image cardBack1;
    private Image suits16;
    private Image suits11;
    private Image ace;
    private Image jack;
    private Image queen;
    private Image king;
    private Image cardFace;
    public Image imageNoCard;
    /**
     * Slot index is suit * 13 + rank, where rank 0 is a two and rank 12 is an ace.
     */
    private Image cards[];
    private Applet applet;
    /**
     * Shared by the constructor and cropImage, so cropImage may only run after it is assigned.
     */
    private MediaTracker tracker;

    public Cards(Applet applet) {
        this.applet = applet;
        // Each slot is filled with a white image before any face is drawn, so later drawing only
        // adds onto white.
        cards = new Image[NCARDS];
        int i;
        for (i = 0; i < NCARDS; i++)
            cards[i] = createBlankImage();
        // Every picture is fetched relative to the applet's code base, so the GIFs must sit beside
        // the classes.
        URL url = applet.getCodeBase();
        cardFace = applet.getImage(url, "cardface.gif");
        digits = applet.getImage(url, "Digits.gif");
        suits16 = applet.getImage(url, "suit16b.gif");
        suits11 = applet.getImage(url, "suit11b.gif");
        cardBack4 = applet.getImage(url, "back4.gif");
        cardBack1 = applet.getImage(url, "back1.gif");
        ace = applet.getImage(url, "tuz.gif");
        jack = applet.getImage(url, "valet1.gif");
        queen = applet.getImage(url, "dama1.gif");
        king = applet.getImage(url, "korol1.gif");
        imageNoCard = applet.getImage(url, "no.gif");
        tracker = new MediaTracker(applet);
        tracker.addImage(cardFace, 0);
        tracker.addImage(digits, 0);
        tracker.addImage(suits16, 0);
        tracker.addImage(suits11, 0);
        tracker.addImage(cardBack4, 0);
        tracker.addImage(cardBack1, 0);
        tracker.addImage(ace, 0);
        tracker.addImage(jack, 0);
        tracker.addImage(queen, 0);
        tracker.addImage(king, 0);
        tracker.addImage(imageNoCard, 0);
        try {
            // The sheets must be fully loaded here, because cropImage divides their widths and
            // heights. An interrupt just ends the wait early and construction goes on.
            tracker.waitForAll();
        } catch (InterruptedException e) {
        }
        // The card face background is copied onto faces 0..51 before pips and corners are drawn
        // over it.
        for (i = 0; i < 52; i++)
            cards[i].getGraphics().drawImage(cardFace, 0, 0, applet);

        for (int suit = 0; suit < 4; suit++) {
            // The small sheet is a 4 x 2 grid: row 0 is upright and row 1 is upside down.
            Image corner = cropImage(suits11, suit, 0, 4, 2);
            // Row 1 holds the inverted suits in reverse column order, so each suit pairs with
            // column 3 - suit. For example, suit = 0 pairs with column 3.
            Image cornerInverted = cropImage(suits11, 3 - suit, 1, 4, 2);
            // suita is the upright large pip and suitb the inverted one, both cut from the 4 x 2
            // large-suit sheet.
            Image suita = cropImage(suits16, suit, 0, 4, 2);
            Image suitb = cropImage(suits16, 3 - suit, 1, 4, 2);
            for (int rank = 0; rank < 13; rank++) {
                Image digit;
                Image digitInverted;
                // The digit sheet is 17 columns by 4 rows. Suits 0-1 use rows 0 and 3, and suits
                // 2-3 use rows 1 and 2. Ranks from 9 up skip four columns: rank = 9 gives column
                // 13. The inverted row runs backwards, so column c pairs with 16 - c.
                if (suit < 2 && rank < 9) {
                    digit = cropImage(digits, rank, 0, 17, 4);
                    digitInverted = cropImage(digits, 16 - rank, 3, 17, 4);
                } else if (suit < 2 && rank >= 9) {
                    digit = cropImage(digits, rank + 4, 0, 17, 4);
                    digitInverted = cropImage(digits, 16 - (rank + 4), 3, 17, 4);
                } else if (suit >= 2 && rank < 9) {
                    digit = cropImage(digits, rank, 1, 17, 4);
                    digitInverted = cropImage(digits, 16 - rank, 2, 17, 4);
                } else {
                    digit = cropImage(digits, rank + 4, 1, 17, 4);
                    digitInverted = cropImage(digits, 16 - (rank + 4), 2, 17, 4);
                }
                // For example, suit = 2 and rank = 12 gives slot 38.
                Graphics g = cards[suit * 13 + rank].getGraphics();
                // s - 15 = 39 is the right pip column, beside the left column 15; x = 27 is the
                // centre column.
                int s = 54;
                int x = 27;
                // Pip layout by card rank (2..10), pictures for jack..ace
                switch (rank + 2) {
                    case 14:
                        // The ace picture sits at x - 19 = 8, 10 from the top.
                        g.drawImage(ace, x - 19, 10, applet);
                        break;

                    // Pictures are drawn 10 pixels above the card top, so their top strip is cut
                    // off.
                    case 13:
                        g.drawImage(king, 0, -10, applet);
                        break;

                    case 12:
                        g.drawImage(queen, 0, -10, applet);
                        break;

                    case 11:
                        g.drawImage(jack, 0, -10, applet);
                        break;

                    case 10:
                        // Each inverted pip mirrors an upright one across the card. Its column is
                        // 70 - c - 17 and the two rows sum to 87. For example, (15, 10) pairs with
                        // (38, 77), and (39, 34) pairs with (14, 53).
                        g.drawImage(suita, 15, 10, applet);
                        g.drawImage(suitb, 38, 77, applet);
                        g.drawImage(suita, s - 15, 10, applet);
                        g.drawImage(suitb, 70 - (s - 15) - 17, 77, applet);
                        g.drawImage(suita, 15, 34, applet);
                        g.drawImage(suitb, 38, 53, applet);
                        g.drawImage(suita, s - 15, 34, applet);
                        g.drawImage(suitb, 70 - (s - 15) - 17, 53, applet);
                        g.drawImage(suita, x, 22, applet);
                        g.drawImage(suitb, 70 - x - 17, 65, applet);
                        break;

                    case 9:
                        g.drawImage(suita, 15, 10, applet);
                        g.drawImage(suitb, 38, 77, applet);
                        g.drawImage(suita, s - 15, 10, applet);
                        g.drawImage(suitb, 70 - (s - 15) - 17, 77, applet);
                        g.drawImage(suita, 15, 30, applet);
                        g.drawImage(suitb, 38, 57, applet);
                        g.drawImage(suita, s - 15, 30, applet);
                        g.drawImage(suitb, 70 - (s - 15) - 17, 57, applet);
                        g.drawImage(suita, x, 44, applet);
                        break;

                    case 8:
                        g.drawImage(suita, 15, 12, applet);
                        g.drawImage(suitb, 38, 75, applet);
                        g.drawImage(suita, s - 15, 12, applet);
                        g.drawImage(suitb, 70 - (s - 15) - 17, 75, applet);
                        g.drawImage(suita, 15, 34, applet);
                        g.drawImage(suitb, 38, 53, applet);
                        g.drawImage(suita, s - 15, 34, applet);
                        g.drawImage(suitb, 70 - (s - 15) - 17, 53, applet);
                        break;

                    case 7:
                        // Seven places its middle pair upright at row 48 and the odd pip at row
                        // 31, above centre.
                        g.drawImage(suita, 15, 12, applet);
                        g.drawImage(suitb, 38, 75, applet);
                        g.drawImage(suita, s - 15, 12, applet);
                        g.drawImage(suitb, 70 - (s - 15) - 17, 75, applet);
                        g.drawImage(suita, 15, 48, applet);
                        g.drawImage(suita, s - 15, 48, applet);
                        g.drawImage(suita, x, 31, applet);
                        break;

                    case 6:
                        g.drawImage(suita, 15, 14, applet);
                        g.drawImage(suitb, 38, 73, applet);
                        g.drawImage(suita, s - 15, 14, applet);
                        g.drawImage(suitb, 70 - (s - 15) - 17, 73, applet);
                        g.drawImage(suita, 15, 44, applet);
                        g.drawImage(suita, s - 15, 44, applet);
                        break;

                    case 5:
                        g.drawImage(suita, x, 44, applet);
                        // falls through: five adds a centre pip to the four corners
                    case 4:
                        g.drawImage(suita, 15, 16, applet);
                        g.drawImage(suitb, 38, 71, applet);
                        g.drawImage(suita, s - 15, 16, applet);
                        g.drawImage(suitb, 70 - (s - 15) - 17, 71, applet);
                        break;

                    case 3:
                        // The third pip at row 44 is upright and has no inverted partner.
                        g.drawImage(suita, x, 16, applet);
                        g.drawImage(suitb, 70 - x - 17, 71, applet);
                        g.drawImage(suita, x, 44, applet);
                        break;

                    case 2:
                        g.drawImage(suita, x, 20, applet);
                        g.drawImage(suitb, 70 - x - 17, 67, applet);
                        break;
                }
                // Corners come last, so the index shows on top of pictures and pips. The upright
                // one goes top-left and the inverted one bottom-right.
                g.drawImage(corner, 3, 18, applet);
                g.drawImage(cornerInverted, 56, 75, applet);
                g.drawImage(digit, 2, 2, applet);
                g.drawImage(digitInverted, 55, 85, applet);
            }
        }
    }

    private Image createBlankImage() {
        // This needs a displayable applet. Otherwise AWT's createImage returns null and the
        // getGraphics call below fails.
        Image image = applet.createImage(CARDW, CARDH);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.white);
        graphics.fillRect(0, 0, CARDW, CARDH);
        return image;
    }

    public int getCardH() {
        return CARDH;
    }

    public Image getCardImage(int number) {
        // Any index outside 0..51, such as -1 or 52, returns the card back instead of a face.
        if (number >= 0 && number <= 51)
            return cards[number];
        else
            return cardBack4;
    }

    public int getCardW() {
        return CARDW;
    }

    // Cuts the tile at (number, row) out of an image laid out as a columns x rows grid
    private Image cropImage(Image image, int number, int row, int columns, int rows) {
        // Integer division drops any remainder. A sheet whose width isn't a multiple of columns
        // loses its rightmost pixels from the last tile.
        int width = image.getWidth(applet) / columns;
        int height = image.getHeight(applet) / rows;
        Image tile = applet.getToolkit().createImage(new FilteredImageSource(image.getSource(),
                new CropImageFilter(width * number, height * row, width, height)));
        // Each tile is added to ID 1 and waited on, so the caller gets a fully produced image.
        // Earlier tiles in ID 1 are already complete, so the wait covers only the new one.
        tracker.addImage(tile, 1);
        try {
            tracker.waitForID(1);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return tile;
    }
}
