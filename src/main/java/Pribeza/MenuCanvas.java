/*
 * Shows a scrolling list of pre-rendered text rows under a title bar and forwards the user's
 * choice to AppController. The constructor renders the book title from a.png; showMode(0) builds
 * the main menu from built-in rows, while any other mode builds rows from data and adds Delete.
 * paint draws rows from topItem until the screen is full, leaving drawIndex one past the last
 * drawn row and storing row edges in rowPositions[mode]. keyPressed and pointerPressed read those
 * values, so they rely on an earlier paint. mode indexes rowPositions, so only 0 and 1 are usable.
 */
package Pribeza;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuCanvas extends Canvas implements CommandListener {
    int width;
    int height;
    int yOffset;
    /**
     * 0 for the main menu, 1 for the entry list; also selects the rowPositions table.
     */
    byte mode;
    byte selected = 0;
    byte topItem = 0;
    /**
     * Set by paint to one past the last row that fit on screen.
     */
    byte drawIndex = 0;
    /**
     * Main-menu selection and scroll kept while another screen is shown, restored by showMode(0).
     */
    byte savedSelected = 0;
    byte savedTop = 0;
    AppController engine = null;
    Image[] itemImages = null;
    /**
     * Per mode, the y edges of the visible rows: entry k is the top of the k-th row counted from
     * topItem, entry k+1 its bottom.
     */
    short[][] rowPositions = new short[2][];
    Image titleImage = null;
    Command selectCommand;
    Command exitCommand;
    Command backCommand;
    Command deleteCommand;
    byte[][] data;

    public MenuCanvas(AppController target) {
        DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream("a.png"));
        engine = target;
        setCommandListener(this);
        width = target.screenWidth;
        height = target.screenHeight;
        try {
            is.skipBytes(2895);
            // The length byte is stored plus 128, as in BookReader.
            byte[] title = new byte[is.read() - 128];
            is.readFully(title);
            is.close();
            // The shared renderer is set to one line, 10 pixels narrower than the screen, right to
            // left, before drawText; its result is then taken from renderer.buffer.
            target.renderer.height = target.renderer.fontHeight;
            target.renderer.width = (short) (width - 10);
            target.renderer.rightToLeft = true;
            target.renderer.background = target.palette[3];
            target.renderer.drawText(title, (short) 0, (short) title.length);
            titleImage = target.renderer.buffer;
        } catch (Exception e) {
            titleImage = null;
        }
        selectCommand = new Command("Select", Command.ITEM, 1);
        exitCommand = new Command("Exit", Command.EXIT, 1);
        backCommand = new Command("Back", Command.BACK, 1);
        deleteCommand = new Command("Delete", Command.CANCEL, 1);
    }

    /**
     * Rebuilds the command set and renders every row again, each time it is called.
     */
    final void showMode(byte menuMode) {
        mode = menuMode;
        clearCommands();
        addCommand(selectCommand);
        // Text is narrower than the row, leaving room for the 12-pixel side tabs that paint draws.
        engine.renderer.width = (short) (width - 38 + 1);
        engine.renderer.rightToLeft = true;
        engine.renderer.background = engine.palette[2];
        engine.renderer.marginX = 0;
        byte[][] textData;
        if (menuMode == 0) {
            textData = new byte[][]{{15, 70, 90, 82, 105, -32, 73, 119, 113, 34},
                    {73, 119, 113, 83, 42, -32, 80, 27, 104},
                    {67, 115, 109, 111, 106, 24, -32, 73, 119, 113, 34},
                    {39, 53, 123, 83, 36, 83, 42, -32, 77, 109, 83, 40},
                    {44, 46, 63, 83, 46, 23, -32, 81, 90, 60, 39, 75, 91, 39, 46},
                    {46, 39, 38, 125, 124, 83}, {64, 83, 46, 49, 15, 71, 83, 61, 39, 75, 91, 39, 46},
                    {-65, -73, -67, -84, -67}, {70, 90, 62, 17}};
            // The main menu always has the same item count, so its table is allocated once.
            if (rowPositions[0] == null) {
                rowPositions[0] = new short[textData.length + 1];
            }
            addCommand(exitCommand);
            itemImages = new Image[textData.length];
            for (int i = 0; i < itemImages.length; i++) {
                // The renderer height is set back to one line before each row is drawn.
                engine.renderer.height = engine.renderer.fontHeight;
                engine.renderer.drawText(textData[i], (short) 0, (short) textData[i].length);
                itemImages[i] = engine.renderer.buffer;
            }
        } else {
            textData = data;
            // The list table is reallocated when the number of entries has changed.
            if (rowPositions[1] == null || rowPositions[1].length != textData.length + 1) {
                rowPositions[1] = new short[textData.length + 1];
            }
            addCommand(backCommand);
            itemImages = new Image[textData.length];
            for (int i = 0; i < itemImages.length; i++) {
                engine.renderer.height = engine.renderer.fontHeight;
                engine.renderer.drawText(textData[i], (short) 0, (short) textData[i].length);
                itemImages[i] = engine.renderer.buffer;
            }
        }
        // Returning to the main menu restores the saved position; the list always starts at its
        // first entry.
        if (menuMode == 0) {
            topItem = savedTop;
            selected = savedSelected;
        } else {
            addCommand(deleteCommand);
            topItem = 0;
            selected = 0;
        }
        repaint();
    }

    private void clearCommands() {
        removeCommand(selectCommand);
        removeCommand(exitCommand);
        removeCommand(backCommand);
        removeCommand(deleteCommand);
    }

    protected final void paint(Graphics graphics) {
        Graphics g = graphics;
        drawIndex = topItem;
        // Rows start 6 pixels below the title: a 2-pixel margin, a 2-pixel divider, then a 2-pixel
        // gap.
        yOffset = titleImage.getHeight() + 6;
        rowPositions[mode][0] = (short) yOffset;
        g.setColor(engine.palette[1]);
        g.fillRect(0, 0, width, height);
        g.setColor(engine.palette[3]);
        g.fillRect(0, 0, width, titleImage.getHeight() + 2);
        g.setColor(engine.palette[0]);
        g.fillRect(0, titleImage.getHeight() + 2, width, 2);
        g.setColor(engine.palette[1]);
        g.drawImage(titleImage, width / 2, 0, Graphics.TOP | Graphics.HCENTER);
        // Stops at the first row that would not fit whole; each row is its text height plus 4,
        // then 1 pixel of spacing.
        while (drawIndex < itemImages.length && yOffset + itemImages[drawIndex].getHeight() + 4 <= height) {
            // Each row is composed in a mutable off-screen image and then copied to the screen.
            Image rowImage = Image.createImage(width - 4, itemImages[drawIndex].getHeight() + 4);
            // Stores this row's bottom edge, including the 1-pixel gap, for pointer hits, at its
            // place on screen counted from topItem.
            rowPositions[mode][drawIndex - topItem + 1] = (short) (rowPositions[mode][drawIndex - topItem] + rowImage.getHeight() + 1);
            g = rowImage.getGraphics();
            g.setColor(engine.palette[18]);
            // Only the selected row's side tabs take palette[4]; the rest use palette[3], over a
            // palette[18] shadow.
            if (drawIndex == selected) {
                g.fillRect(1, 1, 12, rowImage.getHeight() - 2);
                g.fillRect(rowImage.getWidth() - 12, 1, 12, rowImage.getHeight() - 2);
                g.setColor(engine.palette[4]);
            } else {
                g.fillRect(1, 1, 12, rowImage.getHeight() - 2);
                g.fillRect(rowImage.getWidth() - 12, 1, 12, rowImage.getHeight() - 2);
                g.setColor(engine.palette[3]);
            }
            // Tabs shifted one pixel up-left from the shadow fills give a raised edge.
            g.fillRect(0, 0, 12, rowImage.getHeight() - 2);
            g.fillRect(rowImage.getWidth() - 13, 0, 12, rowImage.getHeight() - 2);
            g.setColor(engine.palette[18]);
            g.fillRect(16, 1, rowImage.getWidth() - 31, rowImage.getHeight() - 2);
            g.setColor(engine.palette[2]);
            g.fillRect(15, 0, rowImage.getWidth() - 31, rowImage.getHeight() - 2);
            g.drawImage(itemImages[drawIndex], 16, 1, Graphics.LEFT | Graphics.TOP);
            // Drawing switches back to the screen Graphics to place the finished row.
            g = graphics;
            g.drawImage(rowImage, 2, yOffset, Graphics.LEFT | Graphics.TOP);
            yOffset += rowImage.getHeight() + 1;
            drawIndex++;
        }
    }

    // first item to show so that bottomItem is the last one that fits on screen
    private byte computeTopItem(byte bottomItem) {
        byte result = bottomItem;
        // The height left below the title area and its 6-pixel gap.
        int y = height - titleImage.getHeight() - 6;
        for (; result > -1; result--) {
            // Walks upward from bottomItem, charging each row its height plus 5 (4 padding, 1
            // gap), until one no longer fits or all items are counted.
            if (y - itemImages[result].getHeight() - 5 < 0) {
                break;
            }
            y = y - itemImages[result].getHeight() - 5;
        }
        // The loop stops on the first row that does not fit, or at -1, so the answer is one below;
        // with 100 pixels and rows of 20 (25 each), bottomItem 5 stops at 1 and returns 2, showing
        // rows 2 to 5.
        return (byte) (result + 1);
    }

    /**
     * FIRE acts as Select; UP and DOWN move the selection, scroll the view, and wrap around at
     * either end.
     */
    protected final void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
            case Canvas.FIRE:
                commandAction(selectCommand, this);
                break;
            case Canvas.UP:
                if (selected > topItem) {
                    selected = (byte) (selected - 1);
                } else if (topItem > 0) {
                    selected = topItem = (byte) (topItem - 1);
                } else {
                    // UP on the first item wraps to the last one and scrolls so it is at the
                    // bottom.
                    selected = (byte) (itemImages.length - 1);
                    topItem = computeTopItem(selected);
                }
                repaint();
                break;
            case Canvas.DOWN:
                if (selected < itemImages.length - 1) {
                    selected = (byte) (selected + 1);
                    // drawIndex - 1 is the last row drawn by the previous paint; going past it
                    // scrolls.
                    if (selected > drawIndex - 1) {
                        topItem = computeTopItem(selected);
                    }
                } else {
                    // DOWN on the last item wraps to the first.
                    selected = topItem = 0;
                }
                repaint();
                break;
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.equals(selectCommand)) {
            // Item images are dropped in each branch, in a list once its empty check has passed.
            // showMode rebuilds them for the next menu.
            if (mode == 0) {
                itemImages = null;
                savedSelected = selected;
                savedTop = topItem;
                // Items 3 to 7 each pass their own index to showInfoScreen with state 1. Item 8
                // quits and returns without repainting.
                switch (selected) {
                    case 0:
                        engine.state = 0;
                        engine.processState();
                        break;
                    case 1:
                        engine.showBookmarks();
                        break;
                    case 2:
                        engine.state = 7;
                        engine.showPage(null);
                        break;
                    case 3:
                        engine.state = 1;
                        engine.showInfoScreen(selected);
                        break;
                    case 4:
                        engine.state = 1;
                        engine.showInfoScreen(selected);
                        break;
                    case 5:
                        engine.state = 1;
                        engine.showInfoScreen(selected);
                        break;
                    case 6:
                        engine.state = 1;
                        engine.showInfoScreen(selected);
                        break;
                    case 7:
                        engine.state = 1;
                        engine.showInfoScreen(selected);
                        break;
                    case 8:
                        engine.quit();
                        return;
                }

            } else {
                // With an empty list, Select does nothing and skips the repaint.
                if (data.length == 0) {
                    return;
                }
                itemImages = null;
                engine.openEntry(selected);
            }
        } else if (c.equals(backCommand)) {
            // Back leaves the list and returns to the reading page in state 0.
            itemImages = null;
            engine.state = 0;
            engine.showPage(null);
        } else if (c.equals(exitCommand)) {
            engine.quit();
        } else if (c.equals(deleteCommand)) {
            itemImages = null;
            engine.removeEntry(selected);
        }
        // Reached for every command except an empty-list select and item 8.
        repaint();
    }

    /**
     * Checks only the rows drawn by the last paint and maps the hit row back to item i + topItem.
     */
    protected final void pointerPressed(int x, int y) {
        for (byte i = 0; i < drawIndex - topItem; i++) {
            // The test is strict, so a tap exactly on a row edge selects nothing.
            if (y > rowPositions[mode][i] && y < rowPositions[mode][i + 1]) {
                selected = (byte) (i + topItem);
                commandAction(selectCommand, this);
                break;
            }
        }
    }
}
