/*
 * Menu runs a paged menu loaded from two resources: a text file with one label per line, and a
 * binary file with a type byte and a group byte for each item. Items are numbered from 1, and an
 * item's group byte is the index of the item whose type decides how the whole group is drawn and
 * how keys act on it. handleKey moves the selection within the current group, skipping hidden
 * items, or calls activate, which opens a submenu by selecting the first item whose group equals
 * the activated index. paint chooses a layout from the group leader's type. Subclasses supply
 * paintExtra, update and isHiddenExtra for cases the fixed types do not cover.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Menu {

   /**
    * Item types 60 to 64 have no constant here, but activate treats them like the menu types and
    * opens their submenu.
    */
   public static byte TYPE_NONE = 0;
   public static byte TYPE_ENEMY = 1;
   public static byte TYPE_EXIT = 2;
   public static byte TYPE_SURRENDER = 3;

   public static byte TYPE_CENTERED = 6;
   public static byte TYPE_LEFT_ALIGNED = 7;
   public static byte TYPE_ACTION = 9;
   public static byte TYPE_TOGGLE = 11;
   public static byte TYPE_CONDITIONAL = 13;
   public static byte TYPE_LINK = 10;
   public static byte TYPE_CYCLE = 16;
   public static byte TYPE_SOUND_ON = 20;
   public static byte TYPE_SOUND_OFF = 21;
   public static byte TYPE_TITLE = 23;
   public static byte TYPE_CONTINUE = 25;
   public static byte TYPE_SCREEN = 26;
   public static byte TYPE_SPIN = 27;
   public static byte TYPE_RIGHT_ALIGNED = 37;
   public static byte TYPE_SINGLE_FIGHT = 35;
   public static byte TYPE_TOURNAMENT = 36;

   /** The selected item */
   public int selectedIndex;

   /** The position of the menu items */
   public int itemX, itemY;

   /** The label of each menu item */
   public String [] itemLabels;

   /** The type, or lack thereof, of each menu item */  
   public byte [] itemTypes;

   /** The menu (a.k.a. group) that each item belongs to */
   public byte [] itemGroups;

   private Midlet midlet;

   /** The total number of items */
   public int itemCount;
   /**
    * These sizes are static, so every Menu instance shares them; each visible row advances the
    * drawing position by rowHeight + rowGap.
    */
   public static int itemWidth, rowHeight, rowGap=0;

   // widgets
   public static int sliderValue, sliderMax;

   /**
    * Both arrays get itemCount+1 slots so items use indexes 1..itemCount; slot 0 keeps type 0 and
    * group 0, and selectedIndex 0 means nothing is selected.
    */
   public final void load(Midlet mid, String textFile, String typesFile) {

      midlet = mid;
      itemX = 0; itemY = 0;

      // Open the menu's text and type resources
      ResourceReader textStream = new ResourceReader(textFile);
      ResourceReader typeStream = new ResourceReader(typesFile);      

      try {
         String text = textStream.readText();

         // Count the number of items
         itemCount = TextUtils.countLines(text);

         // Assign a slot in the menu arrays for each text resource
         itemLabels = new String[itemCount+1];

            // Load and assign the text from the resource file
            itemTypes = new byte[itemCount+1];
            itemGroups = new byte[itemCount+1];
            for (int i=1; i <= itemCount; i++) {
               itemLabels[i] = TextUtils.getLine(text, i);

               // Each item takes exactly two bytes from the types resource, type first and then
               // group, so that file must hold 2*itemCount bytes in label order.
               itemTypes[i] = typeStream.readByte();
               itemGroups[i] = typeStream.readByte();
            }

            textStream.close();
            typeStream.close();
         }
      catch (Exception e) {
         // After a failed read, itemCount stays set and the arrays may be only partly filled; the
         // exception goes no further than this method.
         try {
            textStream.close();
            typeStream.close();
         } catch (Exception ignored) {}
      }
   }

   public final void handleKey(int keyAction) {

      int tempIndex = selectedIndex;

      // In a title group the soft keys act on the items after the title: with item 10 selected,
      // FIRE or left soft activates item 11 and right soft activates item 12.
      if (itemTypes[itemGroups[selectedIndex]] == TYPE_TITLE) {
         
         // Pick item from the title-type menu
         if (keyAction == KeyMapper.SOFT_LEFT || keyAction == KeyMapper.FIRE) {
            selectedIndex++;
            activate(); 

         } else if (keyAction == KeyMapper.SOFT_RIGHT) {

            selectedIndex += 2;  
            activate();
         }

      } else if (itemTypes[itemGroups[selectedIndex]] == TYPE_SPIN) {
        
         // In a spin group UP and DOWN keep sliderValue within 0..sliderMax-1; with sliderMax 5 it
         // stops at 4.
         if (keyAction == KeyMapper.DOWN) {
        
            if (sliderValue < sliderMax-1)
               sliderValue++;
        
         } else if (keyAction == KeyMapper.UP) {

            if (sliderValue > 0)
               sliderValue--;

         } else if (keyAction == KeyMapper.FIRE || keyAction == KeyMapper.SOFT_LEFT) {
            activate();
         }

      } else {

         if (keyAction == KeyMapper.DOWN) {

            // Steps forward and wraps from itemCount back to 1, passing over hidden items and
            // items of other groups; if no other member is visible it comes back to the selected
            // item, provided that item is visible.
            do {
            
               if (++tempIndex > itemCount)
                  tempIndex = 1;

            } while (itemGroups[tempIndex] != itemGroups[selectedIndex] || isHidden(tempIndex));

            // Resetting loadState to 1 makes paintHighlight draw only a quarter of the button
            // height. This happens only when the selection actually moved.
            if (tempIndex != selectedIndex) Midlet.loadState = 1;

            selectedIndex = tempIndex;

         } else if (keyAction == KeyMapper.UP) {

            do {

               // Same search as DOWN but backwards, wrapping from 1 to itemCount.
               if (--tempIndex < 1)
                  tempIndex = itemCount;

            } while (itemGroups[tempIndex] != itemGroups[selectedIndex] || isHidden(tempIndex));

            if (tempIndex != selectedIndex) Midlet.loadState = 1;

            selectedIndex = tempIndex;

         } else if (keyAction == KeyMapper.FIRE) {
            activate();
         } else if (keyAction == KeyMapper.LEFT) {

            // Toggle sound
            if (itemTypes[selectedIndex] == TYPE_TOGGLE) {
               toggleSound();
            } else if (itemTypes[selectedIndex] == TYPE_CYCLE) {

               // LEFT and RIGHT clamp playerLevel to 1..5, while FIRE in activate cycles it
               // through 1..3. At level 3, RIGHT gives 4 but FIRE gives 1.
               Midlet.playerLevel--;
               if (Midlet.playerLevel < 1)
                  Midlet.playerLevel = 1;
            }

         } else if (keyAction == KeyMapper.RIGHT) {

            if (itemTypes[selectedIndex] == TYPE_TOGGLE) {
               toggleSound();
            } else if (itemTypes[selectedIndex] == TYPE_CYCLE) {

               Midlet.playerLevel++;
               if (Midlet.playerLevel > 5)
                  Midlet.playerLevel = 5;
            }

         } else if (keyAction == KeyMapper.SOFT_RIGHT) {

            // Resume the battle if one is running
            if (Midlet.battleRunning)
               midlet.resumeBattle();
         }
      }
   }
   
   public final void paint(Graphics g) {

      // A label of exactly "Y" makes the menu draw nothing while that item is selected.
      if (selectedIndex == 0) return;

      if (itemLabels[selectedIndex].equals("Y")) return;

      // The layout follows the group leader's type, not the selected item's type. Any type not
      // listed here is drawn by the subclass.
      if (itemTypes[itemGroups[selectedIndex]] == TYPE_NONE || itemTypes[itemGroups[selectedIndex]] == TYPE_SCREEN) {
         paintGroup(g, 1);
      } else if (itemTypes[itemGroups[selectedIndex]] == TYPE_LEFT_ALIGNED) {
         paintNormalList(g);
      } else if (itemTypes[itemGroups[selectedIndex]] == TYPE_RIGHT_ALIGNED) {
         paintAltList(g);
      } else if (itemTypes[itemGroups[selectedIndex]] == TYPE_ACTION) {
         paintFullScreenList(g);
      } else if (itemTypes[itemGroups[selectedIndex]] == TYPE_CENTERED) {
         paintItemsWithIcons(g);
      } else if (itemTypes[itemGroups[selectedIndex]] == TYPE_TITLE) {
         paintHint(g);
      } else  // Custom/uncommon paint
         paintExtra(g);
   }
   public abstract void paintExtra(Graphics g);

   public abstract void update();

   public final void paintHint(Graphics g) {

      // Wraps the selected label to the screen width minus 36, then draws the two soft-key
      // selectors in the bottom corners, 5 pixels in from the edges.
      Midlet.font.drawWrapped(g, itemLabels[selectedIndex], Midlet.screenWidth/2, itemY, Midlet.screenWidth - 36, 1, false);
      midlet.drawSelector(g, 0, 5, Midlet.screenHeight -5 - midlet.softImage.getHeight());
      midlet.drawSelector(g, 1, Midlet.screenWidth - 5 - midlet.softImage.getWidth(), Midlet.screenHeight -5 - midlet.softImage.getHeight());     
   }   
   
   public final void paintGroup(Graphics g, int alignment) {
      
      // Rows of the current group are stacked downward from itemY in index order; hidden items
      // take no space.
      int tempY = itemY;

      for (int i=1; i <= itemCount; i++) {

         if (itemGroups[i] == itemGroups[selectedIndex] && !isHidden(i)) {

            paintItem(g, itemX, tempY, i, alignment);
            tempY += rowGap + rowHeight;
         }
      }
   }
   
   public final void paintItem(Graphics g, int menuX, int menuY, int itemIndex, int alignment) {

      if (selectedIndex == itemIndex)
         paintHighlight(g, menuY);      

      // The label is centred vertically in a band twice the button height. With buttonHeight 20
      // and lineHeight 12 it sits (40-12)/2 = 14 pixels below menuY.
      Midlet.font.drawAligned(g, itemLabels[itemIndex], menuX, menuY + (Midlet.buttonHeight*2 - Midlet.font.lineHeight)/2, alignment, false);
   }
   
   public static void paintHighlight(Graphics g, int y) {

      int buttonHeight = Midlet.buttonHeight;
      // h grows with loadState: at loadState 1 it is a quarter of buttonHeight, and at 4 it is the
      // full height. The source row fireFrame*buttonHeight picks the animation frame.
      int h = Midlet.buttonHeight*Midlet.loadState/4;
      int tempX = 0;
      // Three copies of the image width are tiled from x=0. Each copy draws the top part ending at
      // y+buttonHeight and a vertically flipped copy (Sprite transform 1) starting there, so the
      // highlight grows outward from that line.
      for (int i=0; i < 3; i++) {

         g.drawRegion(Midlet.buttonImage, 0, Midlet.fireFrame*buttonHeight, Midlet.buttonImage.getWidth(), h, 0, tempX, y + (buttonHeight-h), 0);
         g.drawRegion(Midlet.buttonImage, 0, Midlet.fireFrame*buttonHeight, Midlet.buttonImage.getWidth(), h, 1, tempX, y + buttonHeight, 0);

         tempX += Midlet.buttonImage.getWidth();
      }
   }   

   private void paintNormalList(Graphics g) {
      paintList(g, false);
   }
   private void paintAltList(Graphics g) {
      paintList(g, true);
   }
   private void paintList(Graphics g, boolean alt) {
      
      // This offset sets the first row two text lines below the heading, less 5 pixels; with
      // lineHeight 10 the rows start 15 pixels below itemY.
      int tempY2 = Midlet.font.lineHeight*2;
      String label;

      // alt selects the time table and heading texts[28]; otherwise the score table and texts[27]
      // are used.
      if (alt)
         label = Midlet.texts[28];
      else
         label = Midlet.texts[27];

      Midlet.font.drawAligned(g, label, Midlet.screenWidth/2, itemY, 1, false);
      tempY2 -= 5;

      for (int i=0; i < 5; i++) {

         String name;

         if (alt)
            name = Midlet.timeNames[i];
         else
            name = Midlet.scoreNames[i];

         // Rank and name are left-aligned at itemX, and the value is right-aligned at the same
         // margin from the right edge.
         Midlet.font.drawAligned(g, "" + (i+1) + ". " + name, itemX, itemY + (rowHeight + rowGap)*i + tempY2, 0, false);

         String score;
         if (alt) score = "" + Midlet.timeValues[i]; 
         else score = "" + Midlet.scoreValues[i]; 

         Midlet.font.drawAligned(g, score, Midlet.screenWidth - itemX, itemY + (rowHeight + rowGap)*i + tempY2, 2, false);
      }
      // The selected item is drawn centred below the fifth row, 9 pixels higher than the next row
      // position.
      int tempY = (itemY + (rowHeight + rowGap)*5) + tempY2;
      tempY -= 9;
      paintItem(g, Midlet.screenWidth/2, tempY, selectedIndex, 1);      
   }

   private void paintFullScreenList(Graphics g) {

      g.setColor(0);
      // This layout clears the whole screen to black before drawing paymentText, wrapped at the
      // top.
      g.fillRect(0, 0, Midlet.screenWidth, Midlet.screenHeight);

      Midlet.font.drawWrapped(g, midlet.paymentText, Midlet.screenWidth/2, 5, Midlet.screenWidth - 8, 1, false);

      // Rows are drawn upward from two row heights above the bottom, walking indexes backwards, so
      // the group keeps its top-to-bottom order with its last item lowest.
      int tempX = itemX, tempY = Midlet.screenHeight - rowHeight*2;
      for (int i=itemCount; i >= 1; i--) {

         if (itemGroups[i] == itemGroups[selectedIndex] && !isHidden(i)) {

            paintItem(g, tempX, tempY, i, 1);
            tempY -= rowGap + rowHeight;
         }
      }      
   }

   private void paintItemsWithIcons(Graphics g) {
      
      int tempY = itemY;
      for (int i=1; i <= itemCount; i++) {
      
         if (itemGroups[i] == itemGroups[selectedIndex] && !isHidden(i)) {
            if (selectedIndex == i)
               paintHighlight(g, tempY);
            
            // Link items are centred within itemWidth; other items are left-aligned 18 pixels in
            // from itemX.
            if (itemTypes[i] != TYPE_LINK) {
               Midlet.font.drawAligned(g, itemLabels[i], itemX + 18, tempY + (Midlet.buttonHeight*2 - Midlet.font.lineHeight)/2, 0, false);
            } else { 
               Midlet.font.drawAligned(g, itemLabels[i], itemX + itemWidth/2, tempY + (Midlet.buttonHeight*2 - Midlet.font.lineHeight)/2, 1, false);   
            }

            if (itemTypes[i] == TYPE_TOGGLE) {
               
               if (Midlet.musicEnabled) {
                  // Toggle items show texts[20] or texts[21] at the right edge, depending on
                  // musicEnabled.
                  Midlet.font.drawAligned(g, Midlet.texts[20], itemX + itemWidth - 18, tempY + (Midlet.buttonHeight*2 - Midlet.font.lineHeight)/2, 2, false);
               } else {
                  Midlet.font.drawAligned(g, Midlet.texts[21], itemX + itemWidth - 18, tempY + (Midlet.buttonHeight*2 - Midlet.font.lineHeight)/2, 2, false);  
               }
            }

            // Cycle items show texts[21+playerLevel], so levels 1..5 read texts 22..26.
            if (itemTypes[i] == TYPE_CYCLE)
               Midlet.font.drawAligned(g, Midlet.texts[21+Midlet.playerLevel], itemX + itemWidth - 18, tempY + (Midlet.buttonHeight*2 - Midlet.font.lineHeight)/2, 2, false);
                  
            tempY += rowGap + rowHeight;
         }
      }      
   }

   public final void select(int id) {

      selectedIndex = id;

      // Selecting 0 returns before itemX and itemY are touched.
      if (selectedIndex == 0) return;

      while (isHidden(selectedIndex)) selectedIndex++;

      // itemX depends on the new group leader's type. Types not listed keep the previous itemX,
      // but itemY is reset to 68 in every case.
      if (itemTypes[itemGroups[selectedIndex]] == TYPE_NONE || itemTypes[itemGroups[selectedIndex]] == TYPE_SCREEN) {
         itemX = Midlet.screenWidth/2;
      } else if (itemTypes[itemGroups[selectedIndex]] == TYPE_CENTERED) {

         itemX = (Midlet.screenWidth - itemWidth)/2;

      } else if (itemTypes[itemGroups[selectedIndex]] == TYPE_LEFT_ALIGNED || itemTypes[itemGroups[selectedIndex]] == TYPE_RIGHT_ALIGNED) {

         itemX = 18;
      } else if (itemTypes[itemGroups[selectedIndex]] == TYPE_TITLE) {
         
         // For title groups the label is wrapped here, 10 pixels narrower than the screen, before
         // paintHint draws it.
         Midlet.font.wrap(itemLabels[selectedIndex], Midlet.screenWidth - 10);

         itemX = Midlet.screenWidth/2;
      }
      itemY = 68;
   }

   /** Determines whether or not a particular menu item is hidden */
   public final boolean isHidden(int id) {

      // Conditional items appear only when SMS is available, paid is false and the sender reports
      // support.
      if (itemTypes[id] == TYPE_CONDITIONAL) {
         if (!Midlet.smsAvailable || Midlet.paid)
            return true;
       
         if (!midlet.smsSender.isSupported())
            return true;
      }

      if (itemTypes[id] == TYPE_ACTION) {
         if (!Midlet.smsAvailable || Midlet.battleRunning)
            return true;
      }

      if (itemTypes[id] == TYPE_SCREEN) {
         if (Midlet.battleRunning)
            return true;
      }

      if (itemTypes[id] == TYPE_ENEMY) {
         if (Midlet.battleRunning)
            return true;
      }

      // Continue is visible during a battle; outside one it needs a saved game and SMS to be
      // unavailable.
      if (itemTypes[id] == TYPE_CONTINUE) {
         if (!Midlet.battleRunning && (!Midlet.hasSavedGame() || Midlet.smsAvailable))
            return true;
      }

      if (itemTypes[id] == TYPE_EXIT) {
         if (Midlet.battleRunning)
            return true;
      }

      // Only shown during battle
      if (itemTypes[id] == TYPE_SURRENDER) {
         if (!Midlet.battleRunning)
            return true;
      }

      if (itemTypes[id] == TYPE_CYCLE) {
         if (Midlet.battleRunning)
            return true;
      }      

      // Types with no rule above, and types whose rule did not hide the item, are left to the
      // subclass.
      return isHiddenExtra(id);
   }

   public abstract boolean isHiddenExtra(int id);

   /** Tries to activate the selected menu item */
   public final void activate() {

      // paid and loadState are reset before any action runs, whatever the item type.
      Midlet.paid = false;
      Midlet.loadState = 1;

      // cascade into menus
      if (itemTypes[selectedIndex] == TYPE_NONE || itemTypes[selectedIndex] == TYPE_ACTION || itemTypes[selectedIndex] == TYPE_LEFT_ALIGNED || itemTypes[selectedIndex] == TYPE_RIGHT_ALIGNED || itemTypes[selectedIndex] == TYPE_CENTERED ||
         (itemTypes[selectedIndex] >= 60 && itemTypes[selectedIndex] <= 64) || itemTypes[selectedIndex] == TYPE_TITLE) {

         if (itemTypes[selectedIndex] == TYPE_ACTION)
            midlet.loadPaymentParams();

         // The first item whose group byte equals the activated index opens the submenu; for
         // example, activating item 5 selects the first member of group 5. If no item has that
         // group, the selection stays where it is.
         for (int i=0; i <= itemCount; i++) {
            if (itemGroups[i] == selectedIndex) {
               select(i);
               break;
            }
         }
      } else if (itemTypes[selectedIndex] == TYPE_SINGLE_FIGHT) {
         // Single fight and tournament both start from level 0 and differ only in stage, 1 or 2.
         Midlet.currentLevel = 0;
         Midlet.stage = 1;
         Midlet.loadEnemyImage();
      } else if (itemTypes[selectedIndex] == TYPE_TOURNAMENT) {
         Midlet.currentLevel = 0;
         Midlet.stage = 2;
         Midlet.loadEnemyImage();
      } else if (itemTypes[selectedIndex] == TYPE_SCREEN) {
         midlet.startGame();
      } else if (itemTypes[selectedIndex] == TYPE_EXIT) {
         midlet.exitApp();
      } else if (itemTypes[selectedIndex] == TYPE_CONDITIONAL) {
         midlet.sendPayment();
         // After the payment message starts sending, the selection moves to the next item, and
         // select skips past any hidden ones.
         select(selectedIndex+1);
      } else if (itemTypes[selectedIndex] == TYPE_LINK) {
        
         // A link returns to its group leader, which is the parent menu entry; it saves settings
         // when leaving a centred group.
         if (itemTypes[itemGroups[selectedIndex]] == TYPE_CENTERED)
            Midlet.saveSettings();
        
         select(itemGroups[selectedIndex]);
      } else if (itemTypes[selectedIndex] == TYPE_SOUND_ON) {
         Midlet.musicEnabled = true;
         Midlet.saveSettings();
         // Choosing either sound setting saves it and returns to item 1.
         select(1);
      } else if (itemTypes[selectedIndex] == TYPE_SOUND_OFF) {
         Midlet.musicEnabled = false;
         Midlet.saveSettings();
         select(1);
      } else if (itemTypes[selectedIndex] == TYPE_CONTINUE) {
        
         // Resume game
         if (Midlet.battleRunning) {
            midlet.resumeBattle();

         // Start game
         } else
            midlet.startFight();
      } else if (itemTypes[selectedIndex] == TYPE_SURRENDER) {
         Midlet.debugMode = true;
         midlet.finishBattle(1);
      } else if (itemTypes[selectedIndex] == TYPE_TOGGLE) {
         toggleSound();
      } else if (itemTypes[selectedIndex] == TYPE_CYCLE) {

         // FIRE cycles playerLevel 1, 2, 3, then back to 1.
         Midlet.playerLevel++;
         if (Midlet.playerLevel > 3)
            Midlet.playerLevel = 1;

      } else
         update();
   }

   /** Toggles sound on and off */
   private static void toggleSound() {
      Midlet.musicEnabled = !Midlet.musicEnabled;
   }
}
