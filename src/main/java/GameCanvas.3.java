import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    public static int gameState;

    public static boolean paused = false;

    public static boolean dirty = false;

    public static boolean isRunning = false;

    public static int keySequenceIndex = 0;

    public static int[] bitmaskSteps = { 2, 8, 128, 512, 2, 2 };

    public static byte currentSlot = 0;

    public static int equippedFlag = 1;

    public static int equipSlots2 = 5;

    public static int STATE_MENU = 1;

    public static int STATE_PLAY = 2;

    public static int equippedColumn = 3;

    public static int[][] questTable = { { 0, 9, 1224, -1 }, { 1, 10, 1225, -1 }, { 2, 12, 1227, -1 }, { 3, 13, 1228, -1 }, { 4, 16, 1231, -1 }, { 5, 17, 1232, 0 } };

    public static int SLOT_USED = 1;

    public static int subState = 0;

    public static int currentPage = 0;

    public static int levelCount = 0;

    public static int categoryIndex = 0;

    public static boolean browsing = true;

    public static boolean detailsVisible = false;

    public static int actionIndex = 0;

    public static int listScroll = 0;

    public static int gemIndex = 0;

    public static boolean confirming = false;

    public static boolean isWon = false;

    public static int itemIndex = 0;

    /**
     * Non-null only while list mode (isWon) is active on page 1, or after a sale leaves items.
     */
    public static int[] itemList = null;

    public static short cursorY = 2;

    public static int heroClassIndex = 0;

    public static int freePointsIndex = 6;

    /**
     * Per-slot hero record: column heroClassIndex holds the class, columns 1 to 4 the stats, and
     * column freePointsIndex the unspent points.
     */
    public static byte[][] heroStates = (byte[][]) null;

    public static int itemScroll = 0;

    public static int selectedItem = -1;

    public static int visibleRows;

    public static int[] itemIds = null;

    public static boolean isOver = false;

    /**
     * One entry per stat row. It holds the negated number of points spent since the last
     * confirmation.
     */
    public static int[] keyStates = new int[4];

    public static int panelX = 88;

    public static int frameCount = 0;

    public static int animFrame = 0;

    public static int loadCounter = 0;

    public static int textHeight = 0;

    public static int lastKey = 0;

    public static int keyHeld = 0;

    public static int iconIndex = 0;

    public static String statusText = "";

    public static boolean isMusicOn2 = true;

    public static int listIndex = 0;

    public static int pendingMessage;

    public static int pendingAction = -1;

    public static boolean hasPending = false;

    public static int alignPlayerTiles = 0;

    public static int cancelCode = 1;

    /**
     * The row count is the number of gem sockets shown on page 2.
     */
    public static byte[][] directionTable = { { -1, 1 }, { -1, 1 } };

    public static final int[] itemExtras = { 1, 1, 1, 1, 
			1, 8, 1, 1, 
			1, 5, 5, 1, 
			1, 1, 1, 1, 
			1, 1, 1, 1, 
			1, 1, 1, 1, 
			1, 1, 1, 1, 
			1, 2 };

    /**
     * Indexed by entry. -1 hides the entry, -2 shows it in the alternate colour, and 0 or more
     * shows it with that count appended.
     */
    public static byte[] bonusValues = {
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
		};

    public static int bonusCount = 0;

    public static int buttonY = 76;

    public static int colorBack = 180 - 96;

    public static int actionY = 195 - 104;

    public static int colorAccent = 225 - 132;

    public static int nextState = -1;

    public static int itemAction;

    public static Sprite[] sprites = new Sprite[60];

    public static Actor player;

    public static boolean hasSound;

    public static String[] fileNames;

    public static byte currentItemKind;

    public static DataInputStream dataStream;

    public static short[][] levelData;

    public static boolean autoSaveDone;

    private static void drawUpgradeDialog(Graphics g)
    {
        int action;

        // Confirmation for selling the item in selectedItem. Page 5 pays half the price and other
        // pages pay 30%, both rounded down: a price of 200 gives 100 on page 5 and 60 elsewhere. A
        // result of 1 sells, 0 backs out, and any other value leaves the dialog open for the next
        // frame.
        if ((action = drawDialog(g, ((currentPage == 5 ? getString(1205) : getString(1211)) + "" + getString(getItemNameId(selectedItem)) + "" + getString(1265) + "获得" + (currentPage == 5 ? getItemPrice(selectedItem) >> 1 : (getItemPrice(selectedItem) * 30) / 100) + "" + getString(1143) + "?"), (currentPage == 5 ? 1205 : 1211), 1004)) == 0 || action == 1)
        {
            if (action == 1)
            {
                sellItem(selectedItem, (currentPage == 5));
                selectedItem = -1;
                // Rebuild the list after a sale. If nothing is left to show, drop out of list mode
                // so itemList is not indexed while null.
                itemList = findSellableItems(categoryIndex, (currentPage != 4));

                if (itemList == null)
                {
                    isWon = false;
                }
                resetCursor();
            }

            // Both outcomes return to the screen that opened the dialog: state 36 from page 5,
            // state 33 otherwise.
            if (currentPage == 5)
            {
                nextState = 36;
            }else
            {
                nextState = 33;
            }
            resetInput();
        }
    }

    private static void drawCostDialog(Graphics g)
    {
        int action;

        // Confirmation for buying selectedItem at its full price. A result of 1 buys, 0 backs out,
        // and either one returns to state 36.
        if ((action = drawDialog(g, (getString(1204) + "" + getString(getItemNameId(selectedItem)) + "" + getString(1265) + "花费" + getItemPrice(selectedItem) + "" + getString(1143) + "?"), 1204, 1004)) == 1 || action == 0)
        {
            if (action == 1)
            {
                buyItem(selectedItem);
                selectedItem = -1;
            }
            nextState = 36;
            resetInput();
        }
    }

    /**
     * Leaves browsing mode and returns focus to the page tabs, resetting the row indices of pages
     * 0, 1 and 3.
     */
    private static void resetSelection()
    {
        browsing = false;
        levelCount = 0;
        categoryIndex = 0;
        listIndex = 0;
        playSound(16);
        resetInput();
    }

    /**
     * Menu with four tabbed pages (0 to 3). The static layout is only redrawn while hasSound is
     * set, and handlers set it again to ask for one more redraw. Input is read every frame.
     */
    private static void paintMenu(Graphics g)
    {
        // While a dialog is pending, all menu input is blocked and only the dialog is drawn.
        if (hasPending)
        {
            if (pendingAction == alignPlayerTiles)
            {
                int option;

                // 1 keeps the spent points, so only the undo record is cleared. 0 reverts them.
                // Example: two points put into stat 0 leave keyStates[0] at -2, so the revert adds
                // -2 to the stat and subtracts -2 (adds 2) to the free points.
                if ((option = drawConfirmDialog(g, true)) == 1)
                {
                    isOver = false;
                    for (int i = 0; i < keyStates.length; i++)
                    {
                        keyStates[i] = 0;
                    }
                    resetSelection();
                } else if (option == 0)
                {
                    // undo the points spent since the last confirmation
                    isOver = false;
                    for (int i = 0; i < keyStates.length; i++)
                    {
                        heroStates[currentSlot][i + 1] += keyStates[i];
                        heroStates[currentSlot][freePointsIndex] -= keyStates[i];
                        keyStates[i] = 0;
                    }
                    recalcStats();
                    resetSelection();
                }

                return;
            }else if (pendingAction == cancelCode)
            {
                drawConfirmDialog(g, false);
            }

            return;
        } else if (hasSound)
        {
            hasSound = false;
            // Full-screen clip of 176 by 220, the size every layout coordinate below assumes.
            g.setClip(0, 0, 176, 220);
            drawBackground(g, 0, 0, 176, 220, 2234896, 5391404, false, false);
            drawText(g, getString(1104 + currentPage), 88, 10, 17, 1, 0);

            if (!browsing)
            {
                sprites[28].drawFrame(g, 0, 0, 2, 10, 0, 0, 0);
                sprites[28].drawFrame(g, 1, 0, 165, 10, 0, 0, 0);
            }

            g.setColor(16777215);

            if (!browsing)
            {
                g.drawRoundRect(20, 2, 135, 25, 6, 6);
                g.setColor(2103312);
            }
            g.drawRoundRect(2, 35, 172, 166, 10, 10);

            switch (currentPage)
            {
                case 0:

                    if (detailsVisible)
                    {
                        drawText(g, getString(1192), 88, 45, 3, 1, 0);

                        drawText(g, getString(1268), 15, 60, 6, 0, 8);
                        drawText(g, (levelData[currentSlot][25]) + "", 161, 60, 10, 0, 8);

                        drawText(g, getString(1194), 15, 72, 6, 0, 8);
                        drawText(g, (levelData[currentSlot][23]) + "", 161, 70, 10, 0, 8);

                        drawText(g, getString(1195), 88, 90, 3, 1, 0);

                        drawText(g, getString(1196), 15, 105, 6, 0, 8);
                        drawText(g, (levelData[currentSlot][24]) + "", 161, 105, 10, 0, 8);

                        drawText(g, getString(1197), 15, 117, 6, 0, 8);
                        drawText(g, (levelData[currentSlot][22]) + "", 161, 115, 10, 0, 8);

                        drawText(g, getString(1199), 88, 135, 3, 1, 0);

                        drawText(g, getString(1200), 15, 150, 6, 0, 8);
                        drawText(g, (levelData[currentSlot][26]) + "", 161, 150, 10, 0, 8);

                        drawText(g, getString(1201), 15, 162, 6, 0, 8);
                        drawText(g, (levelData[currentSlot][27]) + "", 161, 160, 10, 0, 8);
                    } else
                    {
                        drawText(g, fileNames[currentItemKind].toUpperCase(), 5, 45, 6, 0, 1);
                        drawText(g, getString(1144), 135, 45, 3, 0, 1);

                        // The string id is 1186 plus the class index from heroStates column
                        // heroClassIndex, shifted by 3 once player.modeActive reaches 10.
                        drawText(g, "\n" + getString(1186 + heroStates[currentSlot][heroClassIndex] + (player.modeActive >= 10 ? 3 : 0)), 135, 30, 3, 0, 1);

                        drawText(g, getString(1012) + "：", 5, 71, 6, 0, 8);
                        drawText(g, levelData[currentSlot][3] + "/" + levelData[currentSlot][8], 70, 71, 3, 0, 8);

                        drawText(g, getString(1013) + "：", 5, 84, 6, 0, 8);
                        drawText(g, levelData[currentSlot][4] + "/" + levelData[currentSlot][9], 70, 84, 3, 0, 8);

                        drawText(g, "等级：", 122, 71, 3, 0, 8);
                        drawText(g, player.modeActive + "", 150, 71, 3, 0, 8);

                        // The third stat line is only shown below 30, the highest value this
                        // screen accounts for.
                        if (player.modeActive < 30)
                        {
                            drawText(g, getString(1014) + "", 135, 84, 3, 0, 8);
                            drawText(g, "\n" + levelData[currentSlot][10] + "/" + levelData[currentSlot][11], 135, 67, 3, 0, 8);
                        }

                        if (heroStates[currentSlot][freePointsIndex] > 0)
                        {
                            drawLinesFromRow(g, getString(1145), 142, 114, 3, 0, 8, 50, 0, 255);
                            drawText(g, heroStates[currentSlot][freePointsIndex] + "", 142, 119, 3, 1, 0);
                        }

                        // Four stat rows, 20 pixels apart, starting at y 120. The stat values live
                        // in heroStates columns 1 to 4.
                        for (int i = 0; i < 4; i++)
                        {
                            sprites[28].drawFrame(g, 7, 0, 6, 120 + i * 20, 0, 0, 6);
                            // The selected row's label is left out here and drawn highlighted
                            // further down, so it is not drawn twice.
                            if (levelCount != i || !browsing)
                            {
                                drawText(g, getString(1112 + i), 9, 120 + i * 20 - 12 - 0 + 1, 6, 0, 4);

                            }
                            drawText(g, heroStates[currentSlot][i + 1] + "", 90, 109 + i * 20 - 0, 3, 0, 8);

                            if (heroStates[currentSlot][freePointsIndex] > 0)
                            {
                                sprites[28].drawFrame(g, 8, 0, 106, 116 + i * 20, 0, 0, 3);
                            }
                        }
                    }

                    if (browsing)
                    {
                        drawText(g, getString((detailsVisible ? 1203 : 1202)), 88, 208, 3, 0, 8);

                        if (!detailsVisible)
                        {
                            drawText(g, getString(1112 + levelCount), 9, 120 + levelCount * 20 - 12 - 0 + 1, 6, 0, 1);
                            drawSoftKey(g, 0, colorAccent);
                        }
                    }
                    break;

                case 1:

                    if (isWon)
                    {
                        drawShopList(g, -20);
                        drawHeroPortrait(g, 20, 72);

                        // itemList is only indexed in list mode (isWon), where it was set non-null
                        // before isWon became true.
                        if (canUseItem(itemList[itemIndex]))
                        {
                            drawSoftKey(g, 0, colorBack);
                        }
                    } else
                    {
                        drawEquipSlots(g, false);
                        drawHeroPortrait(g, 20, 130);

                        if (browsing)
                        {
                            drawText(g, getString(1276), 88, 208, 3, 0, 0);
                        }
                    }
                    break;

                case 3:
                    paintItemList(g);
                    break;

                case 2:

                    if (!confirming)
                    {
                        // One slot per directionTable row. That row count is also the wrap bound
                        // for actionIndex.
                        for (int i = 0; i < directionTable.length; i++)
                        {
                            if (i == actionIndex)
                            {
                                sprites[28].drawFrame(g, 23, 0, 75 + i * 35, 50, 0, 0, 0);
                            }
                            sprites[28].drawFrame(g, getGemIcon(getSocketGem(i)), 0, 75 + i * 35, 50, 0, 0, 0);
                        }

                        sprites[28].drawFrame(g, 0, 0, 25, 45, 0, 0, 0);
                        sprites[28].drawFrame(g, 1, 0, 151, 45, 0, 0, 0);

                        // -1 marks an empty socket.
                        if (getSocketGem(actionIndex) == -1)
                        {
                            drawText(g, getString(1266), 85, 125, 3, 0, 8);
                        } else
                        {
                            drawText(g, getString(getGemName(getSocketGem(actionIndex))), 85, 90, 3, 0, 8);
                            drawLinesFromRow(g, getString(getGemDescription(getSocketGem(actionIndex))), 85, 150, 3, 0, 8, 156, 0, 255);
                        }
                        drawText(g, getString(1142), 88, 65, 17, 0, 0);
                    }

                    if (confirming)
                    {
                        // Gems the hero cannot use are still listed, but with a different text
                        // string and colours, and confirming them is refused below.
                        boolean alpha = canUseGem(heroStates[currentSlot][heroClassIndex], player.modeActive, itemIds[gemIndex]);

                        int textIdx = 1024;
                        int textCol = 4;

                        if (!alpha)
                        {
                            textIdx = 1275;
                            textCol = 7;
                        }
                        drawLinesFromRow(g, getString(textIdx), 85, 65, 17, 0, textCol, 156, 0, 255);

                        sprites[28].drawFrame(g, 0, 0, 50, 45, 0, 0, 0);
                        sprites[28].drawFrame(g, 1, 0, 126, 45, 0, 0, 0);

                        // Switched only for this one gem icon and reset right after, so no other
                        // frame of sprites[28] is drawn with it.
                        sprites[28].fullRedraw = alpha ? 0 : 1;
                        sprites[28].drawFrame(g, getGemIcon(itemIds[gemIndex]), 0, 88, 50, 0, 0, 0);
                        drawText(g, getString(getGemName(itemIds[gemIndex])), 85, 90, 3, 0, 8);
                        drawText(g, getString(1207) + ": " + getGemLevel(itemIds[gemIndex]), 85, 105, 3, 0, 4);
                        drawLinesFromRow(g, getString(getGemDescription(itemIds[gemIndex])), 85, 150, 3, 0, (alpha ? 8 : 6), 156, 0, 255);

                        sprites[28].fullRedraw = 0;

                    }
                    break;

                default:
                    break;
            }
        }

        drawSoftKey(g, 2, buttonY);

        if (!browsing)
        {
            drawSoftKey(g, 0, actionY);
        }

        // The back key acts on the innermost level first: it closes the gem picker, then leaves
        // the menu from the tab bar, and otherwise leaves browsing. In page 1 list mode it is
        // handled by the page-1 branch instead.
        if (isKeyJustPressed(32768))
        {
            if (confirming)
            {
                confirming = false;
                resetInput();
                playSound(16);
            } else if (!browsing)
            {
                playSound(16);
                nextState = 2;
                currentPage = 0;
                itemIds = null;
                resetSelection();
                // Leaving the menu flags an auto-save and recalculates stats, so changes made here
                // take effect in state 2.
                autoSaveDone = true;
                recalcStats();
            } else if (!isWon)
            {
                // If unconfirmed stat points are outstanding, ask before leaving so they can be
                // kept or reverted.
                if (currentPage == 0 && isOver)
                {
                    setPending(1259, alignPlayerTiles);
                } else
                {
                    resetSelection();
                }
                resetInput();
                playSound(16);
            }
        }

        if (!browsing)
        {
            if (isKeyJustPressed(4112))
            {
                playSound(17);
                // Page index wraps around within 0 to 3 in both directions.
                if (currentPage > 0)
                {
                    currentPage--;
                } else
                {
                    currentPage = 3;
                }
                resetInput();
            } else if (isKeyJustPressed(8256))
            {
                playSound(17);
                if (currentPage < 3)
                {
                    currentPage++;
                } else
                {
                    currentPage = 0;
                }
                resetInput();
            } else if (isKeyJustPressed(81952) || isKeyJustPressed(2304))
            {
                playSound(18);
                browsing = true;

                if (currentPage == 1)
                {
                    resetCursor();
                }
                hasSound = true;
            }

            // The gem list is fetched lazily for the hero's class and released again when the menu
            // closes.
            if (currentPage == 2 && itemIds == null)
            {
                itemIds = getGemList(heroStates[currentSlot][heroClassIndex], -1);
            }
        } else if (browsing)
        {
            if (currentPage == 0)
            {
                if (isKeyJustPressed(1028))
                {
                    if (!detailsVisible)
                    {
                        // Moving up from the top row leaves browsing, asking first if stat points
                        // are unconfirmed.
                        if (levelCount == 0)
                        {
                            if (isOver)
                            {
                                setPending(1259, alignPlayerTiles);
                                resetInput();
                            } else
                            {
                                resetSelection();
                            }
                        } else
                        {
                            levelCount--;
                            hasSound = true;
                            playSound(17);
                        }
                    }
                } else if (isKeyJustPressed(2304))
                {
                    if (!detailsVisible)
                    {
                        levelCount++;
                        hasSound = true;
                        playSound(17);
                    }
                } else if (isKeyJustPressed(16416))
                {
                    // A point can only be spent while free points remain, so the free count never
                    // goes below zero here.
                    if (heroStates[currentSlot][freePointsIndex] > 0)
                    {
                        if (!detailsVisible)
                        {
                            // keyStates keeps the negated count so the allocation can be undone
                            heroStates[currentSlot][levelCount + 1]++;
                            heroStates[currentSlot][freePointsIndex]--;
                            keyStates[levelCount]--;
                            playSound(18);
                            isOver = true;
                            recalcStats();
                            hasSound = true;
                        }
                    }
                } else if (isKeyJustPressed(1))
                {
                    playSound(18);
                    detailsVisible = !detailsVisible;
                    resetInput();
                } else if (isKeyJustPressed(65536))
                {
                    if (!detailsVisible)
                    {
                        setPending(1260 + levelCount, cancelCode);
                        resetInput();
                    }
                }

                // Moving down is not bounded when pressed. Instead the row wraps here: 4 becomes
                // 0.
                if (!detailsVisible)
                {
                    if (levelCount > 3)
                    {
                        levelCount = 0;
                    }
                }
            } else if (currentPage == 1)
            {
                if (isKeyJustPressed(1028))
                {
                    playSound(17);

                    if (!isWon)
                    {
                        if (categoryIndex == 0)
                        {
                            resetSelection();
                            resetInput();
                            return;
                        }
                        categoryIndex--;
                        hasSound = true;
                    } else
                    {
                        itemIndex--;
                        // Wrapping to the last item scrolls so it sits in the bottom visible row.
                        // With 10 items and 4 visible rows, index 9 gives itemScroll 6.
                        if (itemIndex < 0)
                        {
                            itemIndex = (itemList.length - 1);
                            itemScroll = itemList.length - visibleRows;
                        }

                        // Keeps the selection inside the window itemScroll to itemScroll +
                        // visibleRows - 1.
                        if (itemIndex < itemScroll)
                        {
                            itemScroll = itemIndex;
                        }
                        hasSound = true;
                    }
                } else if (isKeyJustPressed(2304))
                {
                    playSound(17);

                    if (!isWon)
                    {
                        categoryIndex++;
                        if (categoryIndex > questTable.length - 1)
                        {
                            categoryIndex = 0;
                        }

                        hasSound = true;
                    } else
                    {
                        itemIndex++;

                        if (itemIndex > itemList.length - 1)
                        {
                            itemIndex = 0;
                            itemScroll = 0;
                        }

                        if (itemIndex >= itemScroll + visibleRows)
                        {
                            itemScroll++;
                        }
                        hasSound = true;
                    }
                } else if (isKeyJustPressed(16416))
                {
                    playSound(18);

                    if (!isWon)
                    {
                        itemList = findSellableItems(categoryIndex, true);

                        if (itemList != null)
                        {
                            isWon = true;
                            resetCursor();
                        }
                        resetInput();
                    } else
                    {
                        // Column equippedColumn of questTable holds the item id equipped in that
                        // category, or -1 for none. Selecting the equipped item takes it off, and
                        // selecting any other item equips it.
                        if (questTable[categoryIndex][equippedColumn] == itemList[itemIndex])
                        {
                            unequipItem(itemList[itemIndex]);
                        } else
                        {
                            equipItem(itemList[itemIndex]);
                        }
                        isWon = false;
                        resetInput();
                    }
                } else if (isKeyJustPressed(1))
                {
                    if (browsing && !isWon)
                    {
                        playSound(18);
                        autoEquip();
                        resetInput();
                        System.out.println("Auto equip item" + "--------------------------------Done");
                    }
                } else if (isKeyJustPressed(65536))
                {
                    if (isWon)
                    {
                        if (itemList == null)
                        {
                            return;
                        }

                        if (currentPage == 4 && !canAfford(itemList[itemIndex]))
                        {
                            return;
                        }

                        itemAction = 1;

                        if (currentPage == 4)
                        {
                            playSound(18);
                            nextState = 38;
                        } else
                        {
                            // Items that fail canUseItem cannot be opened, so no dialog state is
                            // entered for them.
                            if (!canUseItem(itemList[itemIndex]))
                            {
                                return;
                            }
                            playSound(18);
                            nextState = 37;
                        }
                        selectedItem = itemList[itemIndex];
                        resetInput();
                    }
                } else if (isKeyJustPressed(32768))
                {
                    playSound(16);
                    isWon = false;
                    itemList = null;
                    resetInput();
                }
            } else if (currentPage == 2)
            {
                if (isKeyJustPressed(4112))
                {
                    playSound(17);

                    if (confirming)
                    {
                        gemIndex--;
                        if (gemIndex < 0)
                        {
                            gemIndex = itemIds.length - 1;
                        }
                    } else
                    {
                        actionIndex--;
                        if (actionIndex < 0)
                        {
                            actionIndex = directionTable.length - 1;
                        }
                    }
                    hasSound = true;
                } else if (isKeyJustPressed(8256))
                {
                    playSound(17);

                    if (confirming)
                    {
                        gemIndex++;
                        // Forward movement wraps with a modulo, and backward movement wraps by the
                        // explicit check above.
                        gemIndex %= itemIds.length;
                    } else
                    {
                        actionIndex++;
                        actionIndex %= directionTable.length;
                    }
                    hasSound = true;
                } else if (isKeyJustPressed(1028))
                {
                    resetSelection();
                    confirming = false;
                } else if (isKeyJustPressed(262144))
                {
                    playSound(18);
                    confirming = true;
                    resetInput();
                } else if (isKeyJustPressed(16416))
                {
                    // The socket only changes when the highlighted gem passes canUseGem. Otherwise
                    // the key is ignored and the picker stays open.
                    if (confirming && canUseGem(heroStates[currentSlot][heroClassIndex], player.modeActive, itemIds[gemIndex]))
                    {
                        setSocketGem(actionIndex, itemIds[gemIndex]);
                        confirming = false;
                        autoSaveDone = true;
                        resetInput();
                        playSound(18);
                    }
                }
            } else if (currentPage == 3)
            {
                // Called every frame rather than only on redraw, because the selected name scrolls
                // continuously.
                paintScrollText(g);

                if (isKeyJustPressed(1028))
                {
                    playSound(17);
                    resetTextScroll();

                    if (listIndex == 0)
                    {
                        resetSelection();
                    } else
                    {
                        listIndex--;
                        hasSound = true;
                    }
                } else if (isKeyJustPressed(2304))
                {
                    playSound(17);
                    resetTextScroll();
                    listIndex++;
                    hasSound = true;
                }

                // listIndex counts only the shown entries (bonusCount), not positions in
                // bonusValues.
                if (listIndex > bonusCount - 1)
                {
                    listIndex = 0;
                }
            }
        }
    }

    /**
     * Restores the scroller's defaults. paintItemList sets the real position, width and colours on
     * its next redraw.
     */
    private static void resetTextScroll()
    {
        panelX = 88;
        frameCount = 0;
        animFrame = 0;
        loadCounter = 0;
        textHeight = 0;
        lastKey = 0;
        keyHeld = 1;
        iconIndex = 3163474;
        statusText = "";
        isMusicOn2 = true;
    }

    private static void paintScrollText(Graphics g)
    {
        if (!isMusicOn2)
            return;

        int textWidth;

        // text that fits stays put, longer text scrolls left and wraps around
        if ((textWidth = measureText(statusText, 0, statusText.length(), lastKey)) <= loadCounter)
        {
            isMusicOn2 = false;
            panelX = frameCount;
        } else
        {
            panelX--;
            // Once the right end passes the window's left edge it restarts from the right edge.
            // With frameCount 9 and width 158, it restarts at x 167.
            if (panelX + textWidth < frameCount)
            {
                panelX = frameCount + loadCounter;
            }
        }
        // Fill the row background inside the window clip so the previous frame's text is erased,
        // then restore the full-screen clip.
        g.setClip(frameCount, animFrame - 4, loadCounter, textHeight + 8);
        g.setColor(iconIndex);
        g.fillRect(frameCount, animFrame - 4, loadCounter, textHeight + 4);

        drawText(g, statusText, panelX, animFrame, 0, lastKey, keyHeld);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Shows three rows of the bonusValues entries that are not -1. Row r is drawn at y 55 + 20 *
     * r.
     */
    private static void paintItemList(Graphics g)
    {
        int pos = 0;
        int itemCount = 0;

        // The selection stays on its own row for the first three entries, and after that the list
        // scrolls so the selection sits on the last row. Example: listIndex 5 gives listScroll 3
        // and highlights row 2.
        if (listIndex < 3)
        {
            listScroll = 0;
            itemCount = listIndex;
        } else
        {
            listScroll = listIndex - 3 + 1;
            itemCount = 2;
        }

        for (int j = 0; j < bonusValues.length; j++)
        {
            if (bonusValues[j] != -1)
            {
                // Shown entries before the scroll offset are counted but not drawn.
                if (pos < listScroll)
                {
                    pos++;
                    continue;
                }

                String name = (getString(1151 + j));

                // The highlighted row also sets up paintScrollText to scroll its name over the
                // same row: x 9, width 158, height 14.
                if (itemCount == pos - listScroll)
                {
                    g.setColor(3163474);
                    g.fillRect(7, 55 + 20 * itemCount - 4, 162, 18);
                    paintItemLabel(g, j);

                    statusText = name;
                    animFrame = 55 + 20 * itemCount;
                    frameCount = 9;
                    iconIndex = 3163474;
                    lastKey = 0;
                    loadCounter = 158;
                    textHeight = 14;

                    // -2 entries use text colour 1, and other shown entries use 0.
                    if (bonusValues[j] == -2)
                    {
                        keyHeld = 1;
                    } else
                    {
                        keyHeld = 0;
                    }
                }

                int col;

                if (bonusValues[j] == -2)
                {
                    col = 1;
                } else
                {
                    col = 0;
                }
                // Each name is clipped to the list width, so long names are cut here and only the
                // selected one scrolls.
                g.setClip(9, 55 + 20 * (pos - listScroll) - 4, 158, 22);
                drawText(g, name, 9, 55 + 20 * (pos - listScroll), 0, 0, col);
                g.setClip(0, 0, 176, 220);

                pos++;
            }

            // Stop after the third visible row.
            if (pos - listScroll == 3)
            {
                break;
            }
        }

        // The scroll arrows only appear when there are more entries than rows. The up arrow is
        // hidden on the first entry.
        if (bonusCount > 3)
        {
            if (listIndex != 0)
            {
                sprites[24].drawFrame(g, 86, 0, 88, 47, 0, 0, 0);
            }
            sprites[24].drawFrame(g, 87, 0, 88, 109, 0, 0, 0);
        }
    }

    private static void paintItemLabel(Graphics g, int j)
    {
        g.setColor(16777215);
        g.fillRect(36, 130, 100, 2);
        String stats = getString(1068 + j);

        // These entries show a count after the text: their own bonusValues value when it is 0 or
        // more, otherwise the default from itemExtras. Example: j 5 with value -2 shows " (8)".
        if (j == 5 || j == 9 || j == 10 || j == 30)
        {
            if (bonusValues[j] >= 0)
            {
                stats += " (" + bonusValues[j] + ")";
            } else
            {
                stats += " (" + itemExtras[j] + ")";
            }
        }

        drawLinesFromRow(g, stats, 88, 162, 3, 0, 8, 155, 0, 255);
    }

    /**
     * The message id and action are checked in paintMenu. A pending action equal to
     * alignPlayerTiles confirms or reverts spent stat points.
     */
    private static void setPending(int message, int action)
    {
        pendingMessage = message;
        hasPending = true;
        pendingAction = action;
    }

    private static void clearPending()
    {
        pendingMessage = -1;
        hasPending = false;
        pendingAction = -1;
    }
}
