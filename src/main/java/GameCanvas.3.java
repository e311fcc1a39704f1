/*
 * Drives two selection screens that share static state. processKey turns the menu result into
 * picks of ids from 0 to 9: in mode 0 into currentLevel2, otherwise into the four bestTimes slots,
 * or in gameMode 4 into chosenIds, whose empty slots shuffleSlots fills with distinct random ids.
 * Each call then blinks the card being chosen and redraws the cards and the stat panel.
 * drawGameScreen draws the eight chosenIds entries beside a tree whose per-stage marks live in
 * levelData. It reads the keys, and when markerHit is set it uses leafIndex, pairedIndex and slot
 * arithmetic to turn animPhase into the selected ids before restartGame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
  /**
   * Display names indexed by id; acceptedPage, the bestTimes entries and the chosenIds entries all
   * index it.
   */
  public static String[] labels;
  /**
   * One row per id holding five values; drawSlotPanel draws each value as filled boxes out of
   * five.
   */
  public static int[][] baseStats;
  public static int[][] extraStats;
  /**
   * The five row captions that drawSlotPanel prints beside the stat boxes.
   */
  public static String[] hintTexts;
  /**
   * Read in place of baseStats when hardMode is set, using the row keyMap2[1][0] whatever id is
   * shown.
   */
  public static int[][] cellLayout;
  private static Command okCommand;
  private static Command okCommand2;
  private static Command backCommand;
  private static Command alternateKeyLeft;
  private static Command alternateKeyRight;
  private static Command cmdMenu;
  private static Command backCommand2;
  /**
   * Placeholder soft key; drawGameScreen compares cmd2 against this instance by reference to
   * decide whether key 0x10000 is acted on.
   */
  private static Command blankCommand =
    new Command(" ", Command.SCREEN, 1);
  static Graphics screenGraphics;
  private static boolean pageVisible;
  static boolean dirty;
  private static boolean busy;
  /**
   * Grid walked by moveCursor, where animFrame is the row index and animDelay is the column index.
   */
  private static int[][] charGrid;
  private static int animFrame;
  private static int animDelay;
  /**
   * Two ints cleared just before drawTreeBranch and read afterwards as the arguments to
   * drawSelectHint.
   */
  private static int[] cacheBuffer;
  /**
   * Set by the confirm keys on the tree screen; while true those keys are ignored and both soft
   * keys are blank, until markerHit handling or resetBoard clears it.
   */
  private static boolean busy2;
  private static boolean markerHit;
  /**
   * Reset to 0 on confirm; on the final stage the board is reset once it passes 50 while busy2 is
   * set.
   */
  private static int comboCount2;
  private static byte[][] keyMap2;
  private static boolean inSetup;
  public static int keyFlags;
  public static int gamesWon;
  public static int tickCount;
  public static boolean correctPending;
  public static boolean finished;
  private static int hintCount;
  private static boolean ballActive;
  private static boolean cheatEnabled;
  static int turnCount;
  static int frameCounter;
  /**
   * First id of the window that follows acceptedPage in the menu; processKey keeps it in 0..9.
   */
  private static int scrollTop;
  public static SpriteSheet font;
  private static SpriteSheet fontSet;
  private static SpriteSheet cardRenderer;
  public static SpriteSheet activeActor;
  public static int gameMode;
  /**
   * Element 0 picks the branch in both screens: 0 for one flow, any other value for the other;
   * drawGameScreen uses 1 for the list layout.
   */
  public static int[] choiceValues;
  /**
   * Id under the menu cursor; the skip loop in processKey keeps it in 0..9.
   */
  public static int acceptedPage;
  private static int[] selections;
  public static String statusText;
  private static Sprite bgEffect;
  private static Sprite gameScreen;
  private static Sprite markerC;
  private static Sprite iconSprite;
  private static int currentLevel2;
  public static int selectedLevel;
  public static int selectedPage;
  public static int matchLength;
  public static int crowdNoise;
  private static boolean confirmed;
  public static int animPhase;
  /**
   * Tree slots holding ids, with -1 meaning empty; animPhase indexes it through randomRange(0, 7),
   * and drawSlotList reads eight entries.
   */
  public static int[] chosenIds;
  /**
   * One row of marks per stage, read in pairs (2j, 2j+1); 0 is unmarked, and setRandomMarks writes
   * 2.
   */
  public static int[][] levelData;
  public static int currentStage;
  public static int aiLevel2;
  public static int acceptedSlot;
  /**
   * Ordered pick slots, where -1 means empty; findEmptySlot finds the next slot to fill.
   */
  public static int[] bestTimes;
  public static boolean needsRedraw2;
  public static boolean hardMode;
  private static String playerName;
  private static int currentLevel3;
  private static int attemptCount;
  private static int[][] hintTable;
  private static boolean seekPath;
  public static int statusValue;
  private static boolean isServing;
  public static int resultValue;

  /**
   * Runs one menu step: acts on the result of handleMenu, updates the blinking card sprite, then
   * repaints the title, cards and stats.
   */
  private static void processKey()
  {    
    int res;
    // The result is read as -2 for leaving, -3 for refreshing the blinking cursor, or a picked id
    // of 0 or more.
    if((res = handleMenu(false, alternateKeyRight, alternateKeyLeft)) == -2)
    {
      clearMenu();
      
      // Leaving goes on to enterGame only once a first pick exists (currentLevel2 in mode 0,
      // bestTimes[0] otherwise); otherwise resetLevel(false) runs.
      switch(choiceValues[0])
      {
        case 0:
          if(currentLevel2 != -1)
          {
            enterGame();
            return;
          }
          
          resetLevel(false);
        
          return;
          
        default:          
          if(bestTimes[0] != -1)
          {
            enterGame();
            
            return;
          }
        
          resetLevel(false);
        
          return;
      }
    } else if(res == -3)
    {
      // Shifts the window only one step per call: for example, with scrollTop 8 and acceptedPage
      // 2, tmpPhase becomes -2, the gap is 4, and scrollTop moves on to 9. When the cursor sits on
      // tmpPhase, the window steps back one, wrapping from 0 to 9.
      int tmpPhase = scrollTop;
      if(scrollTop > acceptedPage)
        tmpPhase -= 10;
        
      if((acceptedPage - tmpPhase) >= 4)
        scrollTop = (++scrollTop) % 10;
      else
        if(acceptedPage == tmpPhase)
        {
          if(--scrollTop < 0)
          {
            scrollTop = 9;
          }
        }
    } else if(res >= 0 && acceptedPage >= 0)
    {    
      switch(choiceValues[0])
      {
        case 0:
          // A second pick in mode 0 completes the choice: the first pick becomes selectedLevel and
          // the cursor id becomes selectedPage.
          if(currentLevel2 != -1)
          {
            selectedLevel = currentLevel2;
            selectedPage = acceptedPage;
          
            clearMenu();
            
            restartGame();
          
            return;
          }
        
          // In gameMode 4 one pick goes into a random slot of chosenIds; shuffleSlots fills the
          // rest, and acceptedSlot becomes the full slot count.
          if(gameMode == 4)
          {
            animPhase = randomRange(0, 7);
          
            for(int i = 0; i < chosenIds.length; i++)
              chosenIds[i] = -1;
              
            chosenIds[animPhase] = res;

            shuffleSlots();
            
            acceptedSlot = chosenIds.length;
            
            enterScore();
            
            return;
          }
          
          currentLevel2 = res;
            
          // Setting -3 here makes the blink code below run in this same call.
          res = -3;
          
          statusText = getString(1, 19);
        
          selections = new int[]{currentLevel2};
          // Moves the cursor off the id just taken: a pick of 0 moves it to 1, and any other pick
          // moves it to 0.
          if(currentLevel2 == 0)
            acceptedPage = 1;
          else
            acceptedPage = 0;
          
          break;
        
        default:
          if(gameMode == 4)
          {
            if(bestTimes[0] != -1)
            {
              // The second pick goes into the partner of the first slot, even to odd and odd to
              // even; for example, animPhase 5 places it in slot 4.
              if(animPhase % 2 == 0)
                chosenIds[animPhase + 1] = res;
              else
                chosenIds[animPhase - 1] = res;
                
              acceptedSlot = chosenIds.length;

              shuffleSlots();
            
              // currentStage is set to 1 before enterScore, unlike the mode 0 path, which leaves
              // it unchanged.
              currentStage = 1;

              enterScore();
              
              return;
            }
          
            animPhase = randomRange(0, 7);
          
            for(int i = 0; i < chosenIds.length; i++)
              chosenIds[i] = -1;
            
            chosenIds[animPhase] = res;
          
            bestTimes[0] = res;
          
            selections = new int[]{res};
          
            if(acceptedPage == 0)
              acceptedPage = 1;
            else
              acceptedPage = 0;
          
            statusText = getString(1, 18);
            
            break;
          }
          
          if(currentLevel2 == -1)
            currentLevel2 = res;
          
          int nextEmpty;
          // When the next empty slot is the last one, this pick completes the set, and the four
          // picks become selectedLevel, matchLength, selectedPage and crowdNoise in order.
          if((nextEmpty = findEmptySlot(bestTimes)) == bestTimes.length - 1)
          {
            selectedLevel = bestTimes[0];
            matchLength = bestTimes[1];
            selectedPage = bestTimes[2];
            crowdNoise = res;
            
            bestTimes[3] = res;
          
            clearMenu();
          
            restartGame();
          
            return; 
          }
          
          // The prompt for the next pick is string 19 when slot 1 is next and string 18 otherwise.
          if(nextEmpty == 1)
            statusText = getString(1, 19);
          else
            statusText = getString(1, 18);
      
          bestTimes[nextEmpty] = res;
          
          selections = bestTimes;
          
          // skip ids that are already taken
          for(int i = 0; i < bestTimes.length; i++)
            if(acceptedPage == bestTimes[i])
            {
              acceptedPage++;
              
              if(acceptedPage >= 10)
                acceptedPage = 0;
              
              i = -1;
            }
      
          res = -3;
          
          break;
      }
    }

    // Picks the sprite for the slot being filled (markerC, bgEffect, iconSprite, gameScreen for
    // slots 0 to 3) and gives it frame 5 or 4 of cardRenderer.
    if(res == -3)
    {
      switch(choiceValues[0])
      {
        case 0:
          // cardRenderer takes the cursor id's actor frame first, because the sprite frames below
          // are built from it.
          cardRenderer.setFrame(activeActor.getFrame(acceptedPage), 0);
    
          if(currentLevel2 == -1)
          {
            if(!busy)
              (markerC).setFrame(cardRenderer, 5, 0);
            else
              (markerC).setFrame(cardRenderer, 4, 0);
          }
          else
          {
            if(!busy)
              (iconSprite).setFrame(cardRenderer, 5, 0);
            else
              (iconSprite).setFrame(cardRenderer, 4, 0);
          }
      
          break;
        
        default:          
          if(gameMode == 4)
          {
            if(bestTimes[0] == -1)
            {
              if(!busy)
                (markerC).setFrame(cardRenderer, 5, 0);
              else
                (markerC).setFrame(cardRenderer, 4, 0);
            }
            else
            {
              if(!busy)
                (iconSprite).setFrame(cardRenderer, 5, 0);
              else
                (iconSprite).setFrame(cardRenderer, 4, 0);
            }
          
            break;
          }
          
          int nextEmpty = findEmptySlot(bestTimes);
          
          if(nextEmpty == 0)
          {
            if(!busy)
              (markerC).setFrame(cardRenderer, 5, 0);
            else
              (markerC).setFrame(cardRenderer, 4, 0);
          }
          else if(nextEmpty == 1)
          {
            if(!busy)
              (bgEffect).setFrame(cardRenderer, 5, 0);
            else
              (bgEffect).setFrame(cardRenderer, 4, 0);
          }
          else if(nextEmpty == 2)
          {
            if(!busy)
              (iconSprite).setFrame(cardRenderer, 5, 0);
            else
              (iconSprite).setFrame(cardRenderer, 4, 0);
          }
          else
          {
            if(!busy)
              (gameScreen).setFrame(cardRenderer, 5, 0);
            else
              (gameScreen).setFrame(cardRenderer, 4, 0);
          }
          
          break;
      }
        
      // Flipping busy on every -3 pass makes the card alternate between frames 5 and 4, which
      // shows as a blink.
      busy = !busy;
      
    }

    drawTitleBar(statusText, alternateKeyRight, alternateKeyLeft);
    
    screenGraphics.setColor(0x6D0505);


    switch(choiceValues[0])
    {
      case 0:
        screenGraphics.setColor(0x6D0505);
        (screenGraphics).drawRect(16, 43, 30, 41);
    
        // == compares references, so the bar is red only while statusText is the very object
        // returned by getString(1, 19).
        if(statusText == getString(1, 19))  
          (screenGraphics).setColor(0xD80000);
        else
          (screenGraphics).setColor(0x008DD2);
        (screenGraphics).fillRect(8, 88, 45, 10);
    
        (screenGraphics).setColor(0xB0B0B0);
        (screenGraphics).fillRect(17, 44, 29, 40);
    
        if(currentLevel2 == -1)
          (markerC).drawFrame((screenGraphics), 30, 73, 0, 0, 0);
        else
          (iconSprite).drawFrame((screenGraphics), 30, 73, 0, 0, 0);
          
        // The stat panel shows the cursor id to the right of the card.
        drawSlotPanel(64, 45, acceptedPage, true);
        
        (font).drawText((screenGraphics),
          labels[acceptedPage], 30, 91, Graphics.TOP |
          Graphics.HCENTER);
          
        (fontSet).drawTile((screenGraphics), 2, 0, 0, 93, 0, 0, 0);
      
        (fontSet).drawTile((screenGraphics), 3, 0, 61, 93, 0, 0, 0);
      
        break;
        
      default:
        if(gameMode == 4)
        {
          // Draws up to two cards, 60 pixels apart; the top card shows bestTimes[0] once it is
          // set, and the second card appears only after that, because of the break below.
          for(int i = 0; i < 2; i++)
          {
            int ex = acceptedPage;
        
            if(bestTimes[0] != -1 && i == 0)
              ex = bestTimes[0];
      
            (screenGraphics).setColor(0x6D0505);
            (screenGraphics).drawRect(16, 17 + ((i % 2) * 60), 30, 41);
            (screenGraphics).fillRect(8, 61 + ((i % 2) * 60), 45, 10);
    
            (screenGraphics).setColor(0xB0B0B0);
            (screenGraphics).fillRect(17, 18 + ((i % 2) * 60), 29, 40);
            
            drawSlotPanel(65, 18 + ((i % 2) * 60), ex, true);
          
            (font).drawText(
              (screenGraphics),
              labels[ex], 30, 63 + ((i % 2) * 60), Graphics.TOP |
              Graphics.HCENTER);
            
            (fontSet).drawTile(
            (screenGraphics), 2, 0, 0, 65 + ((i % 2) * 60) + 1, 0, 0, 0);
      
            (fontSet).drawTile(
            (screenGraphics), 3, 0, 61, 65 + ((i % 2) * 60) + 1, 0, 0, 0);
      
            if(bestTimes[0] == -1)
              break;
          }
          
          if(bestTimes[0] == -1)
          {
            cardRenderer.setFrame(activeActor.getFrame(acceptedPage), 0);
          
            (markerC).drawFrame(screenGraphics, 30, 52, 0, 0, 0);
          }
          else
          {
            cardRenderer.setFrame(activeActor.getFrame(bestTimes[0]), 0);
          
            (markerC).drawFrame(screenGraphics, 30, 52, 0, 0, 0);
            
            cardRenderer.setFrame(activeActor.getFrame(acceptedPage), 0);
          
            (iconSprite).drawFrame(screenGraphics, 30, 112, 0, 0, 0);
          }
        
          break;
        }
        
        // Draws one card per slot up to nextEmpty, in two rows chosen by i % 2. With nextEmpty 2,
        // i jumps to 2, so only slot 2 is drawn, in the top row. With nextEmpty 3, slots 2 and 3
        // are drawn over the positions of 0 and 1. A full array (-1) draws no card.
        int nextEmpty = findEmptySlot(bestTimes);
          
        for(int i = 0; i < 4; i++)
        {
          if(nextEmpty < i)
            break;
          
          if(nextEmpty == 2)
            i = 2;
            
          int ex = acceptedPage;
        
          if(bestTimes[i] != -1 &&
            gameMode != 4)
          {
            ex = bestTimes[i];
          }
          
          (screenGraphics).setColor(0x6D0505);
          (screenGraphics).drawRect(17, 18 + ((i % 2) * 60), 30, 41);
          (screenGraphics).fillRect(8, 61 + ((i % 2) * 60), 45, 10);
          
          (screenGraphics).setColor(0xB0B0B0);
          (screenGraphics).fillRect(18, 19 + ((i % 2) * 60), 29, 40);
          
          drawSlotPanel(65, 18 + ((i % 2) * 60), ex, true);
            
          (font).drawText(
            (screenGraphics),
            labels[ex], 30, 63 + ((i % 2) * 60), Graphics.TOP |
            Graphics.HCENTER);
            
          (fontSet).drawTile(
            (screenGraphics), 2, 0, 0, 65 + ((i % 2) * 60) + 1, 0, 0, 0);
      
          (fontSet).drawTile(
            (screenGraphics), 3, 0, 61, 65 + ((i % 2) * 60) + 1, 0, 0, 0);
        }
      
        // The cursor card goes on the slot being filled; in the second row, the card above shows
        // the pick already made for its pair.
        if(nextEmpty == 0)
        {
          cardRenderer.setFrame(activeActor.getFrame(acceptedPage), 0);
          
          (markerC).drawFrame(screenGraphics, 30, 52, 0, 0, 0);
        }
        else if(nextEmpty == 1)
        {
          cardRenderer.setFrame(activeActor.getFrame(bestTimes[0]), 0);
          
          (markerC).drawFrame(screenGraphics, 30, 52, 0, 0, 0);
            
          cardRenderer.setFrame(activeActor.getFrame(acceptedPage), 0);
          
          (bgEffect).drawFrame(screenGraphics, 30, 112, 0, 0, 0);
        }
        else if(nextEmpty == 2)
        {
          cardRenderer.setFrame(activeActor.getFrame(acceptedPage), 0);
          
          (iconSprite).drawFrame(screenGraphics, 30, 52, 0, 0, 0);
        }
        else
        {
          cardRenderer.setFrame(activeActor.getFrame(bestTimes[2]), 0);
          
          (iconSprite).drawFrame(screenGraphics, 30, 52, 0, 0, 0);
            
          cardRenderer.setFrame(activeActor.getFrame(acceptedPage), 0);
          
          (gameScreen).drawFrame(screenGraphics, 30, 112, 0, 0, 0);
        }
        
        break;
    }

    needsRedraw2 = false;
  }
  
  /**
   * Draws five rows 10 pixels apart, each a caption followed by five boxes: the boxes with index
   * below the value are filled and the others are outlined, so a value of 3 gives three filled
   * boxes and two outlines. Nothing is drawn when show is false.
   */
  private static void drawSlotPanel(int px, int py, int ex, boolean show)
  {
    if(!show)
      return;

    int y = py;
    
    (screenGraphics).setColor(0x575757);
    (screenGraphics).fillRect(px - 3, y + 1 - 2, 57, 51);

    for(int i = 0; i < 5; i++)
    {
      (font).drawText((screenGraphics),
        hintTexts[i], px + 3 - 5 + 2, y + 3, 0x14);

      int val = hardMode ? cellLayout[keyMap2[1][0]][i] : baseStats[ex][i];

      for(int j = 0; j < 5; j++)
      {
        (screenGraphics).setColor(0x02A3FF);

        if(val <= j)
          (screenGraphics).drawRect(px + 23 + j * 6, y + 3, 4, 4);
        else
          (screenGraphics).fillRect(px + 23 + j * 6, y + 3, 5, 5);
      }

      y += 10;
    }
    
    (screenGraphics).setColor(0x98A5A5);
    (screenGraphics).drawLine(px + 21, py + 1 - 2, px + 21, py + 50 - 1);
  }
  
  /**
   * Returns the index of the first -1, or -1 when there is none; for {5,-1,-1,-1} it returns 1.
   */
  private static int findEmptySlot(int[] i)
  {
    for(int j = 0; j < i.length; j++)
    {
      if(i[j] == -1)
        return j;
    }
    
    return -1;
  }
  
  /**
   * Fills the empty slots of chosenIds from left to right with ids from 0 to 9 that are not yet
   * present.
   */
  private static void shuffleSlots()
  {
    int offset = 0;
    
    for(int i = 0; i < chosenIds.length; i++)
      if(chosenIds[i] != -1)
        offset++;
    
    int counter = chosenIds.length - offset;
    
    // fill every empty slot with a random id that is not chosen yet
    while(counter != 0)
    {
      // target is the number of free ids; for example, with eight slots and one filled, counter is
      // 7 and target is 10 - 1 = 9.
      int target = 10 - (chosenIds.length - counter);
      
      int random = randomRange(1, target);
      
      offset = 0;
      
      for(int i = 0; i < 10; i++)
      {
        int found = 0;
        
        for(found = 0; found < chosenIds.length; found++)
        {
          if(i == chosenIds[found])
            break;
        }
        
        // The first free id makes offset 1 and the last makes it target, so every draw places one
        // id.
        if(found == chosenIds.length && ++offset == random)
        {
          for(int j = 0; j < chosenIds.length; j++)
          {
            if(chosenIds[j] == -1)
            {
              chosenIds[j] = i;
              
              break;
            }
          }
          
          counter--;
          
          break;
        }
      }
    }
    
    // animPhase stays where it is unless it is -1, in which case it gets a random slot.
    if(animPhase == -1)
      animPhase = randomRange(0, 7);
  }
  
  /**
   * Reports whether stage row i has any nonzero mark.
   */
  private static boolean hasMarks(int i)
  {
    for(int j = 0; j < levelData[i].length; j++)
      if(levelData[i][j] != 0)
        return true;
  
    return false;
  }

  private static void setRandomMarks(int i)
  {
    // Marks exactly one entry of each pair with 2, with even odds; j + 1 is read, so the row
    // length must be even.
    for(int j = 0; j < levelData[i].length; j += 2)
      if(randomRange(0, 99) < 50)
        levelData[i][j] = 2;
      else
        levelData[i][j + 1] = 2;
  }
  
  /**
   * Returns the other half of a pair: 4 gives 5, and 5 gives 4.
   */
  private static int pairedIndex(int i)
  {
    if((int) ((int) i / 2) * 2 == (int) i)
      return i + 1;
    else
      return i - 1;
  }
  
  /**
   * Walks down from stage i to stage 0, at each level following the larger mark of the pair (2j,
   * 2j+1), with ties going to the even entry. It stops early at an unmarked row. For example, from
   * (2, 1) it compares levelData[1][2] and levelData[1][3]; if the second is larger it recurses to
   * (1, 3), which then picks 6 or 7.
   */
  private static int leafIndex(int i, int j)
  {
    if(i == 0)
      return j;
      
    if(!hasMarks(i - 1))
      return j;
      
    int k = j * 2;
    
    if(levelData[i - 1][k] < levelData[i - 1][k + 1])
      k++;
    
    return leafIndex(i - 1, k);
  }
  
  /**
   * Clears every mark and the tree-screen flags, and returns to stage 0; resetAll also clears
   * attemptCount.
   */
  private static void resetBoard()
  {
    for(int i = 0; i < levelData.length; i++)
      for(int j = 0; j < levelData[i].length; j++)
        levelData[i][j] = 0;
      
    currentStage = 0;
    
    busy2 = false;
    markerHit = false;
    inSetup = false;
    confirmed = false;
    
    aiLevel2 = 0;
  }
  
  private static void resetAll()
  {
    resetBoard();
    
    attemptCount = 0;
  }

  /**
   * Draws eight bars 14 pixels apart, and when show is set they alternate one pixel up and down.
   * Row ex gets a yellow outline and must hold an id. Rows holding -1 are grey and have no text.
   */
  private static void drawSlotList(int px, int py, int ex, boolean show)
  {
    int w = 55 + 7;
    int h = 5 - 2;
    
    int h2 = 14;

    for(int i = 0; i < 8; i++)
    {
      int h3 = py + i * h2;
      
      if(show)
        h3 += (i % 2 == 0 ? 1 : -1);
    
      String s = null;
    
      if(i == ex)
      {
        s = labels[chosenIds[i]];
        
        (screenGraphics).setColor(255, 255, 0);
        
        (screenGraphics).drawRect(px + 5 - 1, h3 + 3 - 1, w + 1, 12);
      
        (screenGraphics).setColor(0x008DD2);
      }
      else if(chosenIds[i] != -1)
      {
        s = labels[chosenIds[i]];
      
        (screenGraphics).setColor(0x008DD2);
      }
      else
      {
        (screenGraphics).setColor(0x575757);
      }
    
      (screenGraphics).fillRect(px + 5, h3 + 3, w, h + 8);
    
      if(s != null)
      {
        (font).setStyle(0);
      
        (font).drawText((screenGraphics),
          s, px + 5 + 2, h3 + 3 + 3, 0);
      }
    }
  }

  private static void drawGameScreen()
  {
    int py = 19;

    // Gap between bars of height 11 within 109 pixels: eight slots give (109 - 88) / 7 = 3, and
    // four slots give 65 / 3 = 21. acceptedSlot must be above 1 for the division.
    int spc = 109 - 11 * acceptedSlot;
    
    spc /= acceptedSlot - 1;

    int stage = 0;
    
    boolean fill = false;
    
    boolean profileMode;
    if(profileMode = choiceValues[0] == 1)
    {
      py = 9;
    }
    
    // fill means the current stage below 3 has been confirmed but has no marks yet.
    if(currentStage < 3 && confirmed)
    {
      if(!hasMarks(currentStage))
        fill = true;
    }
    
    Command cmd;
    Command cmd2;
    
    if(!confirmed)
    {
      cmd = alternateKeyRight;
      cmd2 = alternateKeyLeft;
    }
    else
    {
      if(currentStage < 3)
      {
        cmd = okCommand;
        cmd2 = okCommand2;
      }
      else
      {
        cmd = alternateKeyRight;
        cmd2 = blankCommand;
      
        stage = 1;
        
        fill = true;
      }    
    }
    
    // While a confirm is pending, both soft keys are blank, and the key handling below skips both
    // branches.
    if(busy2)
    {
      cmd = blankCommand;
      cmd2 = blankCommand;
    }
    
    // In hardMode a confirmed stage that already has marks offers only the right command.
    if(confirmed && hardMode)
    {
      if(fill == false)
      {
        cmd = alternateKeyRight;
        cmd2 = blankCommand;
      }
    }
    
    drawTitleBar(getString(1, 30),
      cmd, cmd2);

    if(!profileMode)
    {
      for(int i = 0; i < acceptedSlot; i++)
      {
        (screenGraphics).setColor(0x98A5A5);
        (screenGraphics).fillRect(3, py, 55, 11);
        
        (screenGraphics).setColor(0x008DD2);
        (screenGraphics).fillRect(5, py + 2, 51, 7);
        
        String s;
        
        // In hardMode, the player's own slot shows playerName instead of a label.
        if(i == animPhase && hardMode)
        {
          s = playerName;
        }
        else
        {
          s = labels[chosenIds[i]];
        }
         
        (font).drawText((screenGraphics),
          s, 9, py + 2 + 1, 0);

        if(i == animPhase)
        {
          (screenGraphics).setColor(0xFFFF00);
          (screenGraphics).drawRect(3, py, 54, 10);
        }
        
        // Partner slot of animPhase (even plus one, odd minus one), which gets its own highlight
        // outside mode 0.
        int h2 = animPhase % 2 == 0 ? animPhase + 1 : animPhase - 1;

        if(choiceValues[0] != 0
          && i == h2)
        {
          (screenGraphics).setColor(0xFFFF00);
          (screenGraphics).drawRect(3, py, 54, 10);
        }
        
        // The extra pixel after the fourth bar separates the two halves of eight.
        py += 11 + spc + (i == 3 ? 1 : 0);
      }
    }
    else
    {
      drawSlotList(3, py + 5, animPhase, profileMode);
    }
    
    int[] id = cacheBuffer;
  
    // Cleared through the alias id before drawTreeBranch so that the check below sees only values
    // set after the clear.
    cacheBuffer[1] = cacheBuffer[0] = 0;
    
    if(hardMode)
    {
      if(acceptedSlot == 4)
        drawTreeBranch(58, 24, 16,
          99, levelData, 1, 0x98A5A5, 0xFFFF00);
      else
        drawTreeBranch(58, 24, 16,
          98, levelData, 0, 0x98A5A5, 0xFFFF00);
    }
    else
    {
      if(profileMode)
      {
        drawTreeBranch(71, 30, 16,
          84, levelData, 1, 0x98A5A5, 0xFFFF00);
      }
      else
      {
        drawTreeBranch(58, 24, 16,
          98, levelData, 0, 0x98A5A5, 0xFFFF00);
      }
    }
    
    if(id[0] != 0 && fill)
    {
      drawSelectHint(id[0], id[1]);
    }
    else
    {
      font.setStyle(0);
      
      (screenGraphics).setColor(0x98A5A5);
      (screenGraphics).fillRect(109, 60, 17, 8);

      (font).drawText((screenGraphics),
        getString(1, 96), 118, 62, Graphics.TOP |
        Graphics.HCENTER);
    }
    
    String s;
    
    if(!busy2 && confirmed)
    {
      if(stage != 0)
      {
        // On the final stage, hardMode with more than three attempts left shows string 119;
        // otherwise the pending results are counted.
        if(hardMode == true && hintTable[currentLevel3][3] - attemptCount > 3)
        {
          s = getString(1, 119);
        }
        else
        {
          // hintCount rises once if either flag is set; clearing the flags keeps later frames from
          // counting them again.
          if(correctPending || finished)
            hintCount++;
          
          if(correctPending)
          {
            correctPending = false;
            
            tickCount++;
          }
            
          if(finished)
          {
            finished = false;
            
            gamesWon++;
          }
          
          s = getString(1, 117);
        }
      }
      else
      {
        if(fill)
          s = getString(1, 124);
        else
        {
          if(hardMode)
          {
            s = getString(1, 118);
          }
          else
          {
            s = getString(1, 116);
          }
        }
      }
      
      (font).setText(s);

      // The box is the measured text frame plus 16 pixels, centred on 128 by 160 and moved 5
      // pixels down; a frame 80 pixels wide gives w3 96 and px 16.
      int w3 = 16;
      w3 += (SpriteSheet.frameWidth);
      
      int px = (128 - w3) / 2;
      
      int h3 = 16;
      h3 += (SpriteSheet.frameHeight);
      
      int py2 = (160 - h3) / 2 + 5;
      
      (screenGraphics).setColor(0x008DD2);

      (screenGraphics).drawRect(px, py2, w3, h3);
        
      (screenGraphics).setColor(0x575757);
      
      (screenGraphics).fillRect(px + 1, py2 + 1, w3 - 1, h3 - 1);
      
      (font).drawTextAligned((screenGraphics),
        s, 64, py2 +
        h3 / 2, Graphics.VCENTER | Graphics.HCENTER);
    }
    
    // Ignored while a confirm is pending or when the second soft key is blank.
    if(isKeyPressed(0x10000) && !busy2 && cmd2 != blankCommand)
    {
      if(confirmed)
      {
        if(hardMode)
        {
          hintCount++;
            
          // hardMode with an unmarked stage counts an attempt and clears aiLevel2 before
          // calcPendingPoints.
          if(fill)
          {
            attemptCount++;
          
            aiLevel2 = 0;
            
            calcPendingPoints();
          }

          return;
        }
        else if(stage == 0)
        {
          resetBoard();
          
          finishLevel(true);
        }
      }
      else if(inSetup)
      {
        finishLevel(false);
      }
      else if(hardMode)
      {
        startLevel();
      }
      else
      {
        enterGame();
      }
    }
    else if(isKeyPressed(0xC020) && !busy2)
    {
      busy2 = true;
      
      comboCount2 = 0;
      
      // Confirming a stage that is already marked either scores it in hardMode or clears its row
      // for a new pass.
      if(!fill)
      {
        if(hasMarks(currentStage))
        {
          if(hardMode)
          {
            calcPendingPoints();

            return;
          }
          else
          {
            for(int i = 0; i < levelData[currentStage].length; i++)
              levelData[currentStage][i] = 0;
          }
        }  
      }
      else
      {
        if(hardMode)
        {
          attemptCount++;
        }
      }
    }
    
    if(markerHit)
    {
      if(stage == 0)
      {
        if(choiceValues[0] == 0)
        {
          if(hardMode == false)
            selectedLevel = chosenIds[animPhase];
        
          // animPhase >> currentStage is the player's node at this stage; pairedIndex gives the
          // opposing node, and leafIndex follows the marks down to a slot. For example, animPhase
          // 5 at stage 1 gives node 2, opponent 3, and then slot 6 or 7.
          selectedPage = chosenIds[leafIndex(currentStage, pairedIndex(animPhase >> currentStage))];
        }
        else
        {
          if(hardMode == false)
            selectedLevel = chosenIds[animPhase];
            
          int h2 = animPhase % 2 == 0 ? animPhase + 1 : animPhase - 1;
        
          matchLength = chosenIds[h2];
          
          // At stage 0 the opposing pair is two slots away inside the same group of four (1 to 3,
          // 6 to 4); at later stages it is four away (2 to 6).
          if(currentStage == 0)
          {
            if(animPhase < 4)
            {
              h2 = animPhase >= 2 ? animPhase - 2 : animPhase + 2;
            }
            else
            {
              h2 = animPhase >= 6 ? animPhase - 2 : animPhase + 2;
            }
          }
          else
          {
            h2 = (animPhase + 4) % 8;
          }
          
          if(h2 >= 8)
            h2 = 0;

          selectedPage = chosenIds[h2];
          
          // crowdNoise takes the partner of the slot that was chosen for selectedPage.
          crowdNoise = chosenIds[h2 % 2 == 0 ? h2 + 1 : h2 - 1];
        }
        
        if(hardMode)
        {
          updateDrawParams();
        }
        
        if(!hardMode)
        {
          transferSaveRecord(true, 2);
        }
        else
        {
          // In hardMode, aiLevel2 is set to 1 before the record transfer, which uses mode 1
          // instead of 2.
          aiLevel2 = 1;
        
          transferSaveRecord(true, 1);
        }
          
        restartGame();
      }
      
      // Both flags are cleared even when no selection was resolved, so the next confirm can start.
      busy2 = false;
      markerHit = false;
    }
    else if(stage != 0)
    {
      if(busy2)
      if(comboCount2 > 50)
      {
        resetBoard();
        
        if(hardMode)
        {
          // Remaining attempts are hintTable[currentLevel3][3] minus attemptCount; three or more
          // rebuild the tree with that count, and fewer go to scoring.
          if(hintTable[currentLevel3][3] - attemptCount >= 3)
            buildTree(hintTable[currentLevel3][3] - attemptCount);
          else
            calcPendingPoints();
        }
        else
        {
          finishLevel(true);
        }
        
        return;
      }
    }
  }
  
  /**
   * Each of the four key codes steps one index of charGrid by one, wrapping at both ends; other
   * codes change nothing. Returns the cell at the new position; with three rows, code 1028 at row
   * 0 moves to row 2.
   */
  private static int moveCursor(int key)
  {
    switch(key)
    {
      case 1028:
        if(animFrame <= 0)
        {
          animFrame = charGrid.length - 1;
        }
        else
        {
          animFrame--;
        }
        
        break;
        
      case 2304:
        if(animFrame >= charGrid.length - 1)
        {
          animFrame = 0;
        }
        else
        {
          animFrame++;
        }
        
        break;
        
      case 4112:
        if(animDelay <= 0)
        {
          animDelay = charGrid[0].length - 1;
        }
        else
        {
          animDelay--;
        }
        
        break;
        
      case 8256:
        if(animDelay >= charGrid[0].length - 1)
        {
          animDelay = 0;
        }
        else
        {
          animDelay++;
        }
        
        break;
    }
    
    return charGrid[animFrame][animDelay];
  }
  
  /**
   * Draws the outline of a box from (x, y) to (x + w, y + h) with its four corner pixels left
   * undrawn.
   */
  private static void drawFrame(int color, int x, int y, int w, int h)
  {
    screenGraphics.setColor(color);
    
    screenGraphics.drawLine(x, y + 1, x, y + 1 + h - 2);
    screenGraphics.drawLine(x + 1, y + h, x + 1 + w - 2, y + h);

    screenGraphics.drawLine(x + w, y + 1, x + w, y + 1 + h - 2);
    screenGraphics.drawLine(x + 1, y, x + 1 + w - 2, y);
  }
}
