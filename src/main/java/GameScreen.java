/*
 * Provides a full-screen MIDP canvas base that handles text layout and drawing with a bitmap font,
 * a vertical choice menu, a scrollable text box, key input, sound playback, resource reading and
 * record store persistence. The state field picks the mode: 0 is plain, 1 is the menu set up by
 * setItems and 2 is the text box set up by setText. keyPressed and keyReleased turn device key
 * codes into bits in heldKeys, pressedKeys and newKeys. tick then reads those bits, updates the
 * selection or scroll position and calls the subclass through onKeyAction and onAction. Sound data
 * and images come as length-prefixed blocks from the stream that openResource opens, so
 * openResource must come before loadSounds, readImage or the other read helpers.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameScreen extends Canvas implements GameConstants, CommandListener, PlayerListener
{
    /**
     * Plays left for the current player. A value of -1 means it loops without end. playerUpdate
     * lowers it on each end-of-media event and closes the player when it reaches 0.
     */
    private int loopCount;
    public int[][] hitBoxes = {
        {-30, 0, 30, 28},
        {-30, 0, 30, 28}
    };
    public Display display;
    public long startTime;
    public BitmapFont font;
    /**
     * Set to 0 by resetState, 1 by setItems and 2 by setText. tick uses it to decide whether arrow
     * keys move the menu selection or scroll the text box.
     */
    public int state;

    // multiple-choice menu
    public int menuType;
    public String[] items;
    public int maxItemWidth;
    public int totalHeight;
    public int selectedIndex;
    public int[] itemWidths;
    /**
     * Filled by drawItems, so the bounds only hold values after the menu has been drawn once.
     */
    public int[][] itemBounds; // x, y, width, height per item

    // scrollable text box
    public int boxY;
    public int boxWidth;
    public int visibleHeight; // visible area, for scrollable text boxes
    public int textHeight;
    private String text;
    private int[] textLayout; // vector of parameters from layout
    /**
     * Grows as the text scrolls down. drawTextAt subtracts it from the text's y coordinate.
     */
    private int scrollOffset; // vertical drawing offset of text
    /**
     * Milliseconds left before a held arrow key begins to auto-scroll. A single up or down press
     * sets it to 500, and tick lowers it by the elapsed time.
     */
    private int repeatTimer;
    /**
     * While a held key scrolls, this is moved by the same amount as scrollOffset, so the drawn
     * text does not jump. tick then moves it 6 pixels toward zero on each call, which makes the
     * text slide to its new place.
     */
    private int bounceOffset; // vertical offset for flow back to orig text position

    /**
     * Has one entry because tick only matches key sequence 0.
     */
    private int[] sequenceSteps = new int[1];   // progress within each key sequence
    public int heldKeys;           // keys currently held down
    public int pressedKeys;        // pressed keys not yet polled
    public int newKeys; // keys pressed since the last tick
    public int escapeStep = 0; // counts left soft key presses: every second one becomes key code 0

    // key group for each key type
    private static final int[] keyGroups =
    {
        0,
        0,
        1,
        1,
        0,
        1,
        1,
        1,
        0
    };

    // key bit that triggers a key slot, per key group
    private static final int[] flagMasks =
    {
        32768,
        65536
    };

    public int pendingKey = -1;  // key slot triggered in the current tick

    /**
     * Bit n enables key slot n, and n also indexes keySlotTypes. tick, setActiveKeys and
     * findKeyByGroup scan slots 0 to 30 by shifting a mask until it turns negative.
     */
    private int keyState;         // which key slots are enabled

    /**
     * Indexed by the values in soundTypes: 0 is MIDI, 1 is AMR and 2 is WAV.
     */
    private static final String[] mimeTypes = {
        "audio/midi",
        "audio/amr",
        "audio/x-wav" };

    public int soundCount;
    public int[] soundTypes;
    public byte[][] soundData;
    public Player[] players;

    public Player player;
    public int playingIndex = -1;  // index of the sound in the player, or -1
    /**
     * Only set for sounds that loop without end. playSound uses it to skip a request for the loop
     * that is already playing.
     */
    public int currentSound = -1;
    /**
     * hideNotify stores the interrupted endless loop here. Nothing in this class plays it again.
     */
    public int resumeSound = -1;
    public int soundVolume = 40;
    public boolean vibrationEnabled = true;
    /**
     * playSound sets this to 1 and each tick lowers it, so at most one new sound starts per tick.
     */
    private int soundCooldown;
    /**
     * Set when the audio device goes away while a player exists. The next DEVICE_AVAILABLE event
     * uses it to restart the sound.
     */
    private boolean deviceLost;
    /**
     * Shared by every read helper except readStringArray, which opens its own stream.
     */
    public DataInputStream resourceStream;

    /**
     * Created on first use by randomInt and seeded from the clock.
     */
    private static Random random;

    public GameScreen(MIDlet midlet)
    {
        // Keeps the Display so that vibrate can use it later.
        display = Display.getDisplay(midlet);
        setFullScreenMode(true);
    }

        public final void paint(Graphics graphics)
        {
                render(graphics);
        }

    /**
     * serviceRepaints blocks until the queued paint has run, so render has finished drawing the
     * frame when this returns.
     */
    public final void flushFrame()
    {
        Thread.yield();
        repaint();
        serviceRepaints();
    }

    abstract public void render(Graphics graphics);

        /**
         * Called by the platform when the canvas leaves the screen.
         */
        public final void hideNotify()
        {
        Game.isShown = false;

        // This must run before stopSound, which sets currentSound to -1.
        if (currentSound >= 0)
            resumeSound = currentSound;

        stopSound();
        // Clearing the keys keeps a key that was still held from counting as held after a release
        // that this canvas never saw.
        clearKeys();
        onPause();
    }

        public final void showNotify()
        {
        // Clearing the keys again drops any key bits left from before the canvas was hidden.
        Game.isShown = true;
        clearKeys();
        onResume();
    }

    public abstract void onPause();
    public abstract void onResume();

        public final void resetState()
    {
        state = 0;
    }

    public final void drawText(Graphics graphics, String text, int[] layout, int x, int y, int align)
    {
        drawTextBlock(graphics, text, layout, 0, x, y, align, false);
    }

    // draws the laid out lines that fit the clip; returns the layout index of the first line
    // below the clip, or -1
    public final int drawTextBlock(Graphics graphics, String text, int[] layout, int start, int x, int y, int align, boolean allowPartial)
    {
        int y0 = graphics.getClipY();
        int y1 = y0 + graphics.getClipHeight();
        int resumeIndex = -1;

        for (int i = start; i < layout.length;)
        {
            if (i <= 0)
                i = 2;

            int lineWidth = layout[i++];

            // The -1 written by layoutText ends the lines.
            if (lineWidth < 0)
                break;

            int lineY = y + layout[i++];

            // this is the coordinate into the string
            int lineStart = layout[i++];
            int lineLength = layout[i++];
            int lineBottomY = lineY + font.height;

            // The index has already moved past this line's four entries, so continue goes to the
            // next line. Without allowPartial, a line that is only partly inside the clip is
            // skipped.
            if (lineBottomY < y0 || (!allowPartial && lineY < y0))
                continue;

            if (lineY >= y1 || (!allowPartial && lineBottomY >= y1))
            {
                // Steps back over the four entries just read, so the index names this line's width
                // entry.
                resumeIndex = i - 4;
                break;
            }

            // align text
            int lineX = x;

            // HCENTER and RIGHT take x as the anchor point of every line. Any other value draws
            // left-aligned from x.
            switch (align)
            {
                case Graphics.HCENTER:
                    lineX -= lineWidth >> 1;
                    break;
                case Graphics.RIGHT:
                    lineX -= lineWidth;
                    break;
            }

            // Alignment was already applied to lineX.
            font.drawSubstring(graphics, text, lineStart, lineLength, lineX, lineY, Graphics.TOP | Graphics.LEFT);
        }

        return resumeIndex;
    }

    // fills out with [0] widest line, [1] total height, then width, y, start and length
    // of each line, terminated by -1
    public final int[] layoutText(String text, int boxWidth, int[] out)
    {
        int outIndex = 2;
        char[] chars = text.toCharArray();
        boolean lineDone = false;
        boolean finished = false;
        boolean startNewLine = false;
        int lineStart = 0;
        int nextLineStart = 0;
        int breakIndex = 0;
        int lastCharIndex = 0;
        int lineWidth = 0;
        int charWidth = 0;
        int maxX = 0;
        int lineY = 0;
        int lineTop = 0;
        int charIndex = 0;

        for (;;)
        {
            if (lineDone)
            {
                lineDone = false;

                // no break point in the line: break before the current character
                if (breakIndex <= lineStart)
                {
                    breakIndex = charIndex - 1;
                    nextLineStart = charIndex;
                }

                out[outIndex++] = lineWidth;
                out[outIndex++] = lineTop;
                out[outIndex++] = lineStart;
                // The length covers lineStart through breakIndex, inclusive.
                out[outIndex++] = breakIndex + 1 - lineStart;

                lineStart = nextLineStart;

                if (lineWidth > maxX)
                {
                    maxX = lineWidth;
                }

                // Becomes the bottom of the last line written, which is stored in out[1]. With a
                // spacing of 12 and a height of 10, three lines have tops at 0, 12 and 24 and a
                // total height of 34.
                lineY = lineTop + font.height;
                lineTop += font.lineSpacing;
                startNewLine = true;
                continue;
            }

            if (startNewLine)
            {
                startNewLine = false;
                charIndex = lineStart;
                charWidth = 0;
                lineWidth = 0;
            }

            if (finished)
                break;

            char ch = chars[charIndex];

            // The gap is counted before each character except the first on the line.
            if (lineStart != charIndex)
                charWidth += font.charGap;

            if (ch == '<')
            {
                if (lineStart < charIndex)
                {
                    // A tag in the middle of a line ends that line at the last character before
                    // it. The tag is handled again at the start of the next line.
                    lineDone = true;
                    nextLineStart = charIndex;
                    breakIndex = lastCharIndex;
                    lineWidth = charWidth;
                    continue;
                }

                // Reads the three characters after the opening bracket. A brk tag leaves one extra
                // blank line. Every tag is skipped up to its closing bracket, which it must have.
                String tag = new String(chars, charIndex + 1, 3);

                if (tag.equals("brk"))
                    lineTop += font.lineSpacing;

                while (chars[charIndex] != '>')
                    charIndex++;

                lineStart = charIndex + 1;
            }
            else if (ch == ' ')
            {
                // The first space after a word marks a possible break. The line width is taken to
                // the end of that word, without the gap that was just added for the space.
                if (breakIndex != lastCharIndex)
                {
                    breakIndex = lastCharIndex;
                    lineWidth = charWidth - font.charGap;
                }

                // Spaces at the start of a line are not drawn and add no width.
                if (lineStart == charIndex)
                {
                    lineStart++;
                    breakIndex = lineStart;
                }
                else
                    charWidth += font.spaceWidth;
            }
            else
            {
                lastCharIndex = charIndex;
                int width = font.charWidth(ch);

                if ((charWidth += width) > boxWidth)
                {
                    lineDone = true;
                    // Breaks after the last complete word. The next line starts at the space after
                    // it, and that space is then skipped as a leading space.
                    nextLineStart = breakIndex + 1;

                    if (breakIndex <= lineStart)
                    {
                        // Without a break point, the width stops before the character that
                        // overflowed.
                        lineWidth = charWidth - width;
                    }

                    continue;
                }
            }

            charIndex++;

            if (charIndex >= chars.length)
            {
                lineDone = true;
                finished = true;
                // The last line ends at the last non-space character, so trailing spaces are not
                // drawn.
                breakIndex = lastCharIndex;
                lineWidth = charWidth;
            }
        }


        out[0] = maxX;
        out[1] = lineY;
        out[outIndex] = -1;

        return out;
    }

    /**
     * totalHeight counts a 4 pixel gap between items. For example, 3 items with a height of 10
     * give 3 * 10 + 2 * 4 = 38.
     */
    public final void setItems(int menuType, String[] items)
    {
        this.menuType = menuType;
        this.items = items;
        itemBounds = new int[items.length][4];
        itemWidths = new int[items.length];
        maxItemWidth = 0;

        for (int i = items.length; --i >= 0;)
        {
            int itemWidth = font.stringWidth(items[i]);

            if (itemWidth > maxItemWidth)
                maxItemWidth = itemWidth;

            itemWidths[i] = itemWidth;
        }

        totalHeight = items.length * font.height + (items.length - 1) * 4;
        selectedIndex = 0;
        state = 1;
    }

    // draws the items centered and records the bounds of each item
    public final void drawItems(Graphics graphics, int centerX, int startY)
    {
        for (int i = 0; i < items.length; i++)
        {
            // startY is the top of each item.
            font.drawString(graphics, items[i], centerX, startY, Graphics.TOP | Graphics.HCENTER);

            int itemWidth = font.stringWidth(items[i]);
            itemBounds[i][0] = centerX - (itemWidth >> 1);
            itemBounds[i][1] = startY - 2;
            itemBounds[i][2] = itemWidth;
            itemBounds[i][3] = font.height + 2;
                        startY += 4 + font.height;
        }
    }

    /**
     * Searches from the last item down and compares references, not contents, so item must be the
     * very array element. If nothing matches, the loop stops at index 0. For example, with 3 items
     * and item equal to items[1], index 2 fails, index 1 matches and selectedIndex is 1.
     */
    public final void selectItem(String item)
    {
        for (selectedIndex = items.length; --selectedIndex > 0 && item != items[selectedIndex];);
    }

    /**
     * Lays out the text into out, sets up the visible area and moves to the text box state. For
     * example, 4 visible lines with a spacing of 12 and a height of 10 give 3 * 12 + 10 = 46
     * pixels, cut down to the text's own height if it is shorter.
     */
    public final void setText(int y, String text, int[] out, int boxWidth, int visibleLines)
    {
        boxY = y;
        this.text = text;
        textLayout = layoutText(text, boxWidth, out);
        this.boxWidth = boxWidth;
        visibleHeight = (visibleLines - 1) * font.lineSpacing + font.height;

        if (out[1] < visibleHeight)
            visibleHeight = out[1];

        scrollOffset = 0;
        textHeight = out[1];
        bounceOffset = 0;
        state = 2;
    }

    public final void drawTextAt(Graphics graphics, int x, int y, int align)
    {
        // Leaves the clip set to the box. drawTextBlock uses that clip to choose which lines to
        // draw.
        graphics.setClip(x, y, boxWidth, visibleHeight);
        int textX = x;

        // Turns the box edge into the anchor that drawTextBlock expects for each alignment.
        switch (align)
        {
            case Graphics.HCENTER:
                textX = x + (boxWidth >> 1);
                break;
            case Graphics.RIGHT:
                textX = x + boxWidth;
                break;
        }

        // Partial lines are allowed so that lines at the box edges show while scrolling.
        drawTextBlock(graphics, text, textLayout, 0, textX, y + bounceOffset - scrollOffset, align, true);
    }

    /**
     * Bit 1 means the text can scroll up and bit 2 means it can scroll down. tick checks these
     * bits before it scrolls.
     */
    public final int getScrollDirections()
    {
        int directions = 0;

        if (scrollOffset > 0)
            directions = 1;

        if (scrollOffset + visibleHeight < textHeight)
            directions |= 2;

        return directions;
    }

    /**
     * Work runs in a fixed order: slot triggers, key sequences, single presses, held-key repeat
     * and bounce decay. Each step can replace actionId, so only the last action chosen in a tick
     * reaches onAction. Action ids are 0 and 1 for menu up and down, 2 for a menu choice with its
     * index, 3 and 6 for slots 1 to 3 in the menu and the text box, 4 and 5 for text scrolling up
     * and down, and 7 for a finished key sequence.
     */
    public final void tick(int msSinceLastTick)
    {
        if (soundCooldown > 0)
            soundCooldown -= 1;

        if (repeatTimer >= 0)
            repeatTimer -= msSinceLastTick;

        int actionId = -1;
        int actionArg = 0;

        // find the first enabled key slot whose trigger key was pressed
        int keyCheckMask = 1;

        for (int keySlot = 0; keyCheckMask >= 0; keySlot++)
        {
            // Only enabled slots are checked, and the lowest matching slot wins. A slot fires when
            // newKeys holds the flag bit of its type's key group.
            if ((keyState & keyCheckMask) > 0)
            {
                if ((newKeys & flagMasks[keyGroups[GameConstants.keySlotTypes[keySlot]]]) > 0)
                {
                    pendingKey = keySlot;
                    break;
                }
            }

            keyCheckMask <<= 1;
        }

        // In the plain state, the key with bit 0x4000 also triggers slot 0 if that slot is
        // enabled.
        if ((pendingKey < 0) && (state == 0) && ((keyState & 1) > 0) && ((newKeys & 0x4000) > 0))
        {
            pendingKey = 0;
        }

        if (pendingKey >= 0)
        {
            int pendingMask = 1 << pendingKey;

            if (state == 1)
            {
                // Slot 0 chooses the highlighted menu item. Slots 1 to 3 (mask 0xe) give action 3.
                if ((pendingMask & 1) > 0)
                {
                    actionId = 2;
                    actionArg = selectedIndex;
                }
                else if ((pendingMask & 0xe) > 0)
                {
                    actionId = 3;
                }
            }
            else if (state == 2)
            {
                if ((pendingMask & 0xe) > 0)
                {
                    actionId = 6;
                }
            }

            // Clearing newKeys means no sequence step or arrow handling happens in a tick where a
            // slot fires.
            newKeys = 0;
            onKeyAction(pendingKey);
            pendingKey = -1;
        }

        // match multi-key sequences
        for (int sequenceIndex = 1; ((newKeys != 0) && (--sequenceIndex >= 0));)
        {
            int[] sequence = GameConstants.keySequences[sequenceIndex];
            int step = sequenceSteps[sequenceIndex];

            if ((newKeys & sequence[step]) > 0)
            {
                step++;

                if (step != sequence.length)
                {
                    sequenceSteps[sequenceIndex]++;
                }
                else
                {
                    actionId = 7;
                    actionArg = sequenceIndex;
                    sequenceSteps[sequenceIndex] = 0;
                }
            }
            else
            {
                sequenceSteps[sequenceIndex] = 0;
            }
        }

        // translate key events into navigation/action events
        keyCheckMask = 1;

        // Goes through bits 0 to 30. Each set bit is handled and then cleared from newKeys, so a
        // press takes effect in exactly one tick.
        while (keyCheckMask > 0)
        {
            if ((newKeys & keyCheckMask) != 0)
            {
                // up
                if ((keyCheckMask & 0x400) > 0)
                {
                    if (state == 1)
                    {
                        // Moving up from the first item wraps to the last one.
                        selectedIndex--;
                        actionId = 0;

                        if (selectedIndex < 0)
                        {
                            selectedIndex = items.length - 1;
                        }
                    }
                    else if (state == 2 && (getScrollDirections() & 1) > 0 && bounceOffset == 0)
                    {
                        scrollOffset -= font.lineSpacing;
                        repeatTimer = 500;
                        actionId = 4;
                    }
                }
                // down
                else if ((keyCheckMask & 0x800) > 0)
                {
                    if (state == 1)
                    {
                        selectedIndex++;
                        actionId = 1;

                        if (selectedIndex >= items.length)
                        {
                            selectedIndex = 0;
                        }
                    }
                    else if (state == 2 && (getScrollDirections() & 2) > 0)
                    {
                        if (bounceOffset == 0)
                        {
                            scrollOffset += font.lineSpacing;
                            repeatTimer = 500;
                        }

                        // Reports action 5 even during a bounce, when the offset itself does not
                        // change.
                        actionId = 5;
                    }
                }
                // select
                else if ((keyCheckMask & 0x4000) > 0)
                {
                    if (state == 1)
                    {
                        actionId = 2;
                        actionArg = selectedIndex;
                    }
                }

                newKeys &= ~keyCheckMask;
            }

            keyCheckMask <<= 1;
        }

        keyCheckMask = 1;

        while (keyCheckMask > 0)
        {
            // After the repeat wait, a held arrow key scrolls one line per tick and moves
            // bounceOffset the same way. For example, with a spacing of 12 the drawn offset first
            // stays the same, then moves 6 pixels, then 12, as the bounce settles.
            if ((heldKeys & keyCheckMask) != 0 && state == 2)
            {
                if ((keyCheckMask & 0x400) > 0 && repeatTimer <= 0
                    && (getScrollDirections() & 1) > 0 && bounceOffset >= -6)
                {
                    scrollOffset -= font.lineSpacing;
                    bounceOffset -= font.lineSpacing;
                }

                if ((keyCheckMask & 0x800) > 0 && repeatTimer <= 0
                    && (getScrollDirections() & 2) > 0 && bounceOffset <= 6)
                {
                    scrollOffset += font.lineSpacing;
                    bounceOffset += font.lineSpacing;
                }
            }

            keyCheckMask <<= 1;
        }

        // The bounce moves 6 pixels toward zero per tick and reports scrolling in its direction,
        // so the subclass keeps redrawing until the text has settled.
        if (bounceOffset > 0)
        {
            bounceOffset -= 6;

            if (bounceOffset < 0)
            {
                bounceOffset = 0;
            }

            actionId = 5;
        }

        if (bounceOffset < 0)
        {
            bounceOffset += 6;

            if (bounceOffset > 0)
            {
                bounceOffset = 0;
            }

            actionId = 4;
        }

        if (actionId >= 0)
            onAction(actionId, actionArg);
    }

    public abstract void onAction(int actionID, int actionArg);

    /**
     * Key codes are mapped in this order: the device 91 override, the soft key toggle, then
     * letters to phone keys. The resulting bit is added to all three key sets, so polling and
     * ticking each see the press.
     */
    public final void keyPressed(int keyCode)
    {
        // on this device type every key acts as the star key
        if (Game.deviceType == 91)
            keyCode = '*';

        // every second press of the left soft key becomes key code 0
        if (keyCode == -6) {
            if (escapeStep == 0) {
                escapeStep += 1;
            } else if (escapeStep == 1) {
                escapeStep = 0;
                keyCode = 0;
            }
        }

        switch (keyCode)
        {
            // letter keys act as the digit keys
            case 'B':
            case 'b':
                keyCode = Canvas.KEY_NUM8;
                break;
            case 'F':
            case 'f':
                keyCode = Canvas.KEY_NUM4;
                break;
            case 'G':
            case 'g':
                keyCode = Canvas.KEY_NUM5;
                break;
            case 'H':
            case 'h':
                keyCode = Canvas.KEY_NUM6;
                break;
            case 'J':
            case 'j':
                keyCode = Canvas.KEY_POUND;
                break;
            case 'M':
            case 'm':
                keyCode = Canvas.KEY_NUM0;
                break;
            case 'N':
            case 'n':
                keyCode = Canvas.KEY_NUM9;
                break;
            case 'R':
            case 'r':
                keyCode = Canvas.KEY_NUM1;
                break;
            case 'T':
            case 't':
                keyCode = Canvas.KEY_NUM2;
                break;
            case 'U':
            case 'u':
                keyCode = Canvas.KEY_STAR;
                break;
            case 'V':
            case 'v':
                keyCode = Canvas.KEY_NUM7;
                break;
            case 'Y':
            case 'y':
                keyCode = Canvas.KEY_NUM3;
                break;
        }

        // Codes that keyMask does not know give 0 and set no bits.
        int mask = keyMask(keyCode);
        heldKeys |= mask;
        pressedKeys |= mask;
        newKeys |= mask;
    }

    /**
     * Mirrors the mapping in keyPressed and clears only the held bit. Pressed and new bits stay
     * until pollPressedKey or tick uses them.
     */
    public final void keyReleased(int keyCode)
    {
        if (Game.deviceType == 91)
            keyCode = '*';

        switch (keyCode)
        {
            case 'B':
            case 'b':
                keyCode = Canvas.KEY_NUM8;
                break;
            case 'F':
            case 'f':
                keyCode = Canvas.KEY_NUM4;
                break;
            case 'G':
            case 'g':
                keyCode = Canvas.KEY_NUM5;
                break;
            case 'H':
            case 'h':
                keyCode = Canvas.KEY_NUM6;
                break;
            case 'J':
            case 'j':
                keyCode = Canvas.KEY_POUND;
                break;
            case 'M':
            case 'm':
                keyCode = Canvas.KEY_NUM0;
                break;
            case 'N':
            case 'n':
                keyCode = Canvas.KEY_NUM9;
                break;
            case 'R':
            case 'r':
                keyCode = Canvas.KEY_NUM1;
                break;
            case 'T':
            case 't':
                keyCode = Canvas.KEY_NUM2;
                break;
            case 'U':
            case 'u':
                keyCode = Canvas.KEY_STAR;
                break;
            case 'V':
            case 'v':
                keyCode = Canvas.KEY_NUM7;
                break;
            case 'Y':
            case 'y':
                keyCode = Canvas.KEY_NUM3;
                break;
        }

        int mask = keyMask(keyCode);
        heldKeys &= ~mask;
    }

    /**
     * Applies the same remapping again, so it is also correct for codes that have not been mapped
     * yet.
     */
    private static int keyMask(int keyID)
    {
        if (Game.deviceType == 91)
            keyID = '*';

        switch (keyID)
        {
            case 'B':
            case 'b':
                keyID = Canvas.KEY_NUM8;
                break;
            case 'F':
            case 'f':
                keyID = Canvas.KEY_NUM4;
                break;
            case 'G':
            case 'g':
                keyID = Canvas.KEY_NUM5;
                break;
            case 'H':
            case 'h':
                keyID = Canvas.KEY_NUM6;
                break;
            case 'J':
            case 'j':
                keyID = Canvas.KEY_POUND;
                break;
            case 'M':
            case 'm':
                keyID = Canvas.KEY_NUM0;
                break;
            case 'N':
            case 'n':
                keyID = Canvas.KEY_NUM9;
                break;
            case 'R':
            case 'r':
                keyID = Canvas.KEY_NUM1;
                break;
            case 'T':
            case 't':
                keyID = Canvas.KEY_NUM2;
                break;
            case 'U':
            case 'u':
                keyID = Canvas.KEY_STAR;
                break;
            case 'V':
            case 'v':
                keyID = Canvas.KEY_NUM7;
                break;
            case 'Y':
            case 'y':
                keyID = Canvas.KEY_NUM3;
                break;
        }

        // map the key code to its key bit
        int mask = 0;

        // Goes backward through the 19 keyCodes entries and overwrites the result on each match,
        // so the lowest matching index decides the bit.
        for (int i = 19; --i >= 0;)
        {
            if (keyID == GameConstants.keyCodes[i])
            {
                mask = GameConstants.keyBits[i];
            }
        }

        return mask;
    }

    // return the next unprocessed pressed key. This is read entirely from pressed buffer,
    // not current button hooks.
    public final int pollPressedKey()
    {
        int key = 0;

        int bit = 1;

        while (pressedKeys != 0)
        {
            if ((pressedKeys & bit) > 0)
            {
                key = bit;
                pressedKeys &= ~bit;
                break;
            }

            bit <<= 1;
        }

        return key;
    }

    // clear all pending key events
    public final void clearKeys()
    {
        newKeys = heldKeys = pressedKeys = 0;
        pendingKey = -1;
    }

    // enables exactly the given key slots; negative entries are skipped
    public final void setActiveKeys(int[] slots) {
        int slotMask = 1;
        int slot = 0;

        while (slotMask >= 0) {
            if ((keyState & slotMask) > 0) {
                boolean found = false;

                for (int listed : slots) {
                    if (listed == slot) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    disableKey(slot);
                }
            }

            slotMask <<= 1;
            slot++;
        }

        int i = slots.length;
        while(--i >= 0) {
            if (slots[i] >= 0) {
                enableKey(slots[i]);
            }
        }
    }

    public final void enableKey(int keyID)
    {
        keyState |= 1 << keyID;
    }

    public final void disableKey(int keyID)
    {
        keyState &= ~(1 << keyID);
    }

    /**
     * Commands are ignored.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
    }

    // find an active key for the given key group. By default, return -1 if none was found.
    public final int findKeyByGroup(int keyGroup)
    {
        int result = -1;
        int keyMask = 1;

        for (int keyID = 0; keyMask >= 0; keyID++)
        {
            if ((keyState & keyMask) > 0 && keyGroup == keyGroups[GameConstants.keySlotTypes[keyID]])
            {
                result = keyID;
                break;
            }

            keyMask <<= 1;
        }

        return result;
    }

    public abstract void onKeyAction(int keySlot);

    /**
     * Reads count length-prefixed blocks from resourceStream into entries start through start +
     * count - 1. The type for each entry is taken from types at the same index. The arrays are
     * only created when they are null, so their size comes from the first call.
     */
    public final void loadSounds(int[] types, int start, int count) throws IOException
    {
        soundCount = types.length;

        if (players == null)
        {
            players = new Player[soundCount];
        }

        if (soundTypes == null)
        {
            soundTypes = new int[soundCount];
        }

        if (soundData == null)
        {
            soundData = new byte[soundCount][];
        }

        for (int index = start; --count >= 0; index++)
        {
            soundTypes[index] = types[index];
            soundData[index] = readByteArray();
        }
    }

    /**
     * A request is dropped when the volume is 0, while the cooldown is active, when the same
     * endless loop is already playing, or when the index is out of range. A sound that does not
     * loop endlessly can be restarted, because currentSound stays -1 for it.
     */
    public final void playSound(int index, int loop)
    {
        if (soundVolume == 0)
        {
            return;
        }

        if (soundCooldown > 0)
        {
            return;
        }

        if (currentSound == index)
        {
            return;
        }

        if (index < 0 || index >= soundCount)
        {
            return;
        }

        createPlayer(index, loop);

        if (player == null)
        {
            return;
        }

            startPlayer();

        soundCooldown = 1;
    }

    public final void createPlayer(int index, int loop)
    {
        if (soundData == null)
        {
            return;
        }

        if (index < 0 || index >= soundCount)
        {
            return;
        }

        // A loop of 0 means an endless loop, and -1 is the value the player's setLoopCount takes
        // for that.
        if (loop == 0)
        {
            loop--; // loop = -1 = infinite loop
        }

        try
        {
            // Release resources of currently playing sound
            stopSound();

            loopCount = loop;

            // Prepare new sound for playing
            player = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), mimeTypes[soundTypes[index]]);
            player.addPlayerListener(this);

            if (player == null)
            {
                playingIndex = -1;
                return;
            }

            playingIndex = index;

            // Only endless loops are recorded as currentSound, and hideNotify and playSound check
            // that value.
            if (loopCount < 0)
            {
                currentSound = index;
            }

            player.setLoopCount(loop);
        }
        catch (IOException ex) {}
        catch (IllegalStateException ex) {}
        catch (MediaException ex) {}
    }

    public final void startPlayer()
    {
        try
        {
            player.start();
        }
        catch (IllegalStateException ex)
        {
        }
        catch (MediaException ex)
        {
        }
    }

    public final void stopSound()
    {
        // currentSound is reset even when there is no player, so the next playSound of that index
        // is not skipped.
        currentSound = -1;

        if (player == null)
        {
            return;
        }

        try
        {
            player.close();
        }
        catch (IllegalStateException ex)
        {
        }

        player = null;
        playingIndex = -1;
        loopCount = 0;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.DEVICE_UNAVAILABLE) {
            if (!deviceLost) {
                if (this.player != null) {
                    deviceLost = true;
                }
            }
        } else if (event == PlayerListener.DEVICE_AVAILABLE) {
            // The index and loop count are saved before stopSound clears them. A sound that was
            // still playing when the device returned, or that loops endlessly (-1), is created
            // again with its remaining plays. playSound's checks for volume and cooldown still
            // apply.
            if (deviceLost) {
                // remember the interrupted sound before stopSound() clears it
                int resumeIndex = playingIndex;
                int resumeLoops = loopCount;
                stopSound();
                if (resumeIndex >= 0 && resumeLoops != 0) {
                    playSound(resumeIndex, resumeLoops);
                }
                deviceLost = false;
            }
        }

        if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.ERROR) {
            // An error closes the player whatever count is left. For an endless loop the count
            // stays at -1, so the player is never closed here.
            loopCount -= 1;

            if (loopCount == 0 || event==PlayerListener.ERROR) {
                player.close();
                this.player = null;

                playingIndex = -1;
            } else if (loopCount < 0) {
                loopCount = -1;
            }
        }
    }

    public final void vibrate(int milliseconds)
    {
        if (vibrationEnabled == false)
            return;

        try
        {
            // An IllegalArgumentException, such as one for a negative duration, is ignored.
            display.vibrate(milliseconds);
        }
        catch (IllegalArgumentException ex)
        {
        }
    }

    public final DataInputStream openResource(String resource)
    {
        // The lookup goes through String's class. A name without a leading slash would therefore
        // be looked up inside that class's package, so resource names need to be absolute paths.
        InputStream resourceStream = resource.getClass().getResourceAsStream(resource);
        this.resourceStream = new DataInputStream(resourceStream);
        return this.resourceStream;
    }

    /**
     * Drops the stream and asks for garbage collection, so loaded resource data can be reclaimed.
     */
    public final void closeResource()
    {
        try
        {
            resourceStream.close();
        }
        catch (IOException ex)
        {
        }

        resourceStream = null;
        collectGarbage();
    }

    /**
     * Each block's length prefix is read and its bytes are discarded, which moves the stream past
     * blocks that are not needed.
     */
    public final void skipBlocks(int count) throws IOException
    {
        for (; --count >= 0;)
        {
            readByteArray();
        }
    }

    // reads a length-prefixed block from the current resource stream as an image
    public final Image readImage() throws IOException
    {
        byte[] imageData = readByteArray();
        return Image.createImage(imageData, 0, imageData.length);
    }

    /**
     * Uses its own stream, so it does not disturb resourceStream. The format is an int count
     * followed by that many UTF strings. It returns null when the resource is missing.
     */
    public String[] readStringArray(String res) throws IOException
    {
        String[] strings = null;

        InputStream is = res.getClass().getResourceAsStream(res);

        if (is != null)
        {
            DataInputStream dis = new DataInputStream(is);
            int length = dis.readInt();
            strings = new String[length];

            for (int i = 0; i < length; i++)
            {
                strings[i] = dis.readUTF();
            }

            dis.close();
        }

        return strings;
    }

    // convenience method to read an array structured as: int32_t (length in bytes), int16_t[] (data)
    public final short[] readShortArray() throws IOException
    {
        // The prefix counts bytes, so it is halved to get the number of shorts. For example, 10
        // bytes give 5 shorts.
        int length = resourceStream.readInt() >> 1;
        short[] arr = new short[length];

        for (int i = 0; i < length; i++)
        {
            arr[i] = resourceStream.readShort();
        }

        return arr;
    }

    // convenience method to read an array structured as: int32_t (length), int8_t[] (data)
    public final byte[] readByteArray() throws IOException
    {
        int length = resourceStream.readInt();
        byte[] arr = new byte[length];
        readFully(arr);
        return arr;
    }

    // Binary I/O convenience methods. These operate on the current resource stream.
    public final void readBytes(byte[] arr, int offset, int length) throws IOException
    {
        resourceStream.readFully(arr, offset, length);
    }

    public final void readFully(byte[] arr) throws IOException
    {
        resourceStream.readFully(arr);
    }

    public static String replaceTokens
    (
        String text, String[] tokens, int[] values
    )
    {
        // Tokens are applied from the last to the first, and values[i] replaces every occurrence
        // of tokens[i] as a decimal string.
        for (int index = tokens.length; --index >= 0;)
        {
            text = replaceToken(text, tokens[index], values[index]);
        }

        return text;
    }

    public static String replaceToken(String text, String token, int value)
    {
        return replaceAll(text, token, Integer.toString(value));
    }

    public static String replaceAll(String text, String pattern, String with)
    {
        int pos;

        // After each replacement the search starts again at the beginning of the new string. For
        // example, replacing "%" with "7" in "a%b%" gives "a7b%" and then "a7b7".
        while ((pos = text.indexOf(pattern)) >= 0)
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append(text.substring(0, pos));
            buffer.append(with);
            buffer.append(text.substring(pos + pattern.length()));
            text = buffer.toString();
        }

        return text;
    }

    // get a byte array from the global RecordStore. Record ids start at 1, so index 0
    // is record 1. Returns null on any error.
    public static byte[] loadRecord(int index)
    {
        byte[] data = null;
        RecordStore globalRecords = null;

        try
        {
            // Opens the store, or creates it if it does not exist. Any failure, including a
            // missing record, returns null, and the store is closed either way.
            globalRecords = RecordStore.openRecordStore("RS", true);

            if (globalRecords.getNumRecords() > index)
            {
                data = globalRecords.getRecord(index + 1);
            }
        }
        catch (Exception ex)
        {
        }

        if (globalRecords != null)
        {
            try
            {
                globalRecords.closeRecordStore();
            }
            catch (Exception ex)
            {
            }
        }

        collectGarbage();
        return data;
    }

    // similar to above, but stores an array of bytes in the global RecordStore
    public static boolean saveRecord(int index, byte[] data)
    {
        boolean success = false;
        RecordStore globalRecords = null;

        try
        {
            globalRecords = RecordStore.openRecordStore("RS", true);

            // setRecord is used only when the store already holds more than index records. For
            // example, with 2 records, index 1 overwrites record 2, while index 2 appends.
            if (globalRecords.getNumRecords() > index)
            {
                globalRecords.setRecord(index + 1, data, 0, data.length);
                success = true;
            }

            // if replacing an existing record wasn't possible, try creating a new record. this assumes
            // there are no gaps in the records
            if (!success && globalRecords.getSizeAvailable() >= data.length)
            {
                globalRecords.addRecord(data, 0, data.length);
                success = true;
            }
        }
        catch (Exception ex)
        {
        }

        if (globalRecords != null)
        {
            try
            {
                globalRecords.closeRecordStore();
            }
            catch (Exception ex)
            {
            }
        }

        collectGarbage();
        return success;
    }

    // returns a random integer less than the given bound. Returns 0 if given bound is zero
    public static int randomInt(int bound)
    {
        // The generator is created on the first call, seeded from the current time.
        if (random == null)
        {
            random = new Random(System.currentTimeMillis());
        }

        if (bound == 0)
        {
            return 0;
        }

        int out = random.nextInt();

        // Negating makes the value non-negative before the modulo. For example, -17 with a bound
        // of 5 gives 17 % 5 = 2.
        if (out < 0)
        {
            out = -out;
        }

        out %= bound;
        return out;
    }

    /**
     * System.gc only asks the runtime to collect garbage; it does not force it.
     */
    public static void collectGarbage()
    {
        System.gc();
    }
}
