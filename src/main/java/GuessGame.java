/*
 * Runs a higher-or-lower digit game on a full-screen canvas, with its loading screen, menus and
 * settings. The constructor reads configuration tags and builds commands, forms and lists.
 * setState then moves between loading (7), menus (1, 8), play (2) and info screens (3–6), starting
 * a loading or game thread that both enter run(). The loading thread loads images while painting a
 * progress bar; the game thread ticks updateTimers and repaints. mapKey folds key events into bit
 * masks that drive the stage machine in handleKeys, where a correct guess hides one more tile over
 * a picture and a miss brings them all back.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GuessGame extends FullCanvas implements CommandListener,PlayerListener,Runnable {
  public GameMidlet midlet;
  public boolean musicEnabled=true;

  /**
   * bitMasks[i] is 1<<i for i from 0 to 24; mapKey pairs each entry with the key code at the same
   * index of keyCodes.
   */
  private static final int[] bitMasks = new int[] {0x0001,0x0002,0x0004,0x0008,0x0010,0x0020,0x0040,0x0080,0x0100,0x0200,0x0400,0x0800,0x1000,0x2000,0x4000,0x8000,0x10000,0x20000,0x40000,0x80000,0x100000,0x200000,0x400000,0x800000,0x1000000};
  public Thread gameThread;
  private int frameTime=0;
  /**
   * Polled once per game-loop tick; when set, the loop clears it and jumps to the state the midlet
   * reports for the current round.
   */
  public static boolean loadRequested;

  /**
   * When set, digit, '*' and '#' codes also raise the direction bits in altKeyMasks.
   */
  private boolean useAltKeys;public byte[] dataBytes;
  private boolean visible=true;private boolean enabled=true;
  public boolean trial;
  private Vector items=new Vector();
  
  public void setMidlet(GameMidlet midlet) { this.midlet=midlet; }
  public void repaintNow() {
    repaint();
    serviceRepaints();
  }

  public void paint(Graphics g) {
    try {
      g.setClip(0,0,this.getWidth(),this.getHeight());
      drawFrame(g);
    } catch(Exception e) { midlet.logError("paintFrame: "+e); }
  }

  /**
   * Height is fixed at 208 whatever the device reports; bar and cursor defaults and tile sizes
   * derive from it.
   */
  public int getHeight() { return 208; }

 
  Thread initThread;
  public Image splashImage=null;
  public Image progressBarImage;
  public Image cursorImage;
  int progress=0;
  boolean loaded;
  /**
   * 7 loading, 1 and 8 main menu, 2 playing, 3 info, 4 help, 5 ranking, 6 settings; starting at 7
   * makes paint show the loading screen.
   */
  int state=7;
  int prevState=7;
  int pauseCounter=0;
  boolean started;
  boolean autoPlay=true;
  public Display display;
  public int barColor=0xffffff;
  /**
   * These initializers run before the constructor body, so values read in loadConfig replace them;
   * by default the bar sits in the middle third, 20 px above the bottom.
   */
  public int barX=getWidth()/3;
  public int barY=getHeight()-20;
  public int barWidth=getWidth()/3;
  public int barHeight=6;
  public int borderColor=0;
  /**
   * Top-left of the 10x10 blinking cursor spot; with height 208 it starts at y=201.
   */
  int cursorX=getWidth()-10;
  int cursorY=getHeight()-7;
  boolean blink=false;
  /**
   * A tag returning -1 keeps the default. Also sets the midlet, the Display and the key layout, so
   * it must run before any screen is shown.
   */
  public void loadConfig(GameMidlet midlet) throws IOException {
    
    setMidlet(midlet);
    int i;
    i=readConfig(5036); if(i!=-1) barX=i;
    i=readConfig(5037); if(i!=-1) barY=i;
    i=readConfig(5038); if(i!=-1) barWidth=i;
    i=readConfig(5039); if(i!=-1) barHeight=i;
    int r,g,b;
    r=readConfig(5040);
    g=readConfig(5041);
    b=readConfig(5042);
    // Packed as 0xRRGGBB, e.g. 255,128,0 gives 0xff8000; only the red tag is tested for -1.
    if(r!=-1) barColor=(r<<16)|(g<<8)|b;
    r=readConfig(5043);
    g=readConfig(5044);
    b=readConfig(5045);
    if(r!=-1) borderColor=(r<<16)|(g<<8)|b;
    i=readConfig(5046); if(i!=-1) autoPlay=(i==1);
    display=Display.getDisplay(midlet);
    dataBytes=GameMidlet.readResource(5);
    // Any value but 0, including -1 for a missing tag, turns the alternative masks on.
    useAltKeys=readConfig(5000)!=0;
    // config tags from 5001 on override the alternative key masks and the extra key codes
    for(int c=0;c<altKeyMasks.length;c++)
    { int v=readConfig(5001+c); if(v!=-1) altKeyMasks[c]=v<<16; }
    for(int c=12;c<keyCodes.length;c++)
    { int v=readConfig(5001+c); if(v!=-1) keyCodes[c]=v; }
    // As in the loop, a missing tag (-1, the up arrow's code) leaves the slot as it is.
    if(readConfig(5015)!=-1) keyCodes[14]=readConfig(5015);
    if(readConfig(5016)!=-1) keyCodes[15]=readConfig(5016);
    // Trial mode (tag 5032 equal to 1) lets the first two options be on together; see
    // applySettings.
    trial=midlet.getConfig(5032)==1;
  }
  /**
   * Prefers bytes from the midlet's resource store; with none, loads a JAR PNG named by the id in
   * upper-case hex, e.g. id 38 gives "/_26.png". A failed fallback becomes an IOException naming
   * the id.
   */
  public Image loadImage(int id) throws IOException {
    byte[] data=GameMidlet.readResource(id);
    if(data!=null) return Image.createImage(data,0,data.length);
    try {
      return Image.createImage("/_"+Integer.toHexString(id).toUpperCase()+".png");
    }
    catch(Exception e) { throw new IOException("Image "+Integer.toHexString(id)+" not found!"); }
  }
  public void returnToPrevious() { setState(prevState); }
  public void stopThreads() { gameThread=null; initThread=null; }
  /**
   * The loading thread shows the splash, loads game images, then flips the blink every 250 ms
   * until stopThreads clears initThread. If loading throws, loaded stays false and keys never
   * leave state 7.
   */
  public void runLoop() {
    Thread t=Thread.currentThread();
    if(t==initThread) {
      loadSplash();
      try {
        loadResources();
        loaded=true;
        while(initThread!=null) {
          try { Thread.sleep(250); } catch(Exception e) { }
          blink=!blink;
          repaintNow();
        }
      } catch(Exception e) { midlet.logError("initGame: "+e); }
    }
    else
    if(t==gameThread) {
      // The game thread drops the images only the loading screen draws before entering its loop.
      splashImage=null;
      cursorImage=null;
      progressBarImage=null;
      System.gc();
      updateLoop();
    }
  }
  /**
   * Before loading ends it draws a bar from progress; afterwards it covers the bar and alternates
   * a drawn arrow with the saved background patch at the cursor spot.
   */
  public void paintLoading(Graphics g) {
    g.setClip(0,0,getWidth(),getHeight());
    if(state==7) {
      if(splashImage!=null) {
       g.fillRect(0,0,getWidth(),getHeight());
       g.drawImage(splashImage,
         (getWidth()-splashImage.getWidth())/2,
         (getHeight()-splashImage.getHeight())/2,
         Graphics.LEFT|Graphics.TOP);
      }
      if(loaded) {
        if(progressBarImage!=null) {
          // The bar-sized splash snapshot from loadSplash paints over the progress bar, restoring
          // the picture beneath.
          g.drawImage(progressBarImage,barX,barY,Graphics.LEFT|Graphics.TOP);
        }
        // Five lines shrinking by 2 px form a downward triangle 9 px wide; each is first drawn one
        // pixel down-right in borderColor as a shadow.
        if(blink) {
          for(int c=0;c<5;c++) {
            g.setColor(borderColor);
            g.drawLine(cursorX+c+1,cursorY+c+1,cursorX+9-c,cursorY+c+1);
            g.setColor(barColor);
            g.drawLine(cursorX+c,cursorY+c,cursorX+8-c,cursorY+c);
          }
        }
        else {
          if(cursorImage!=null)
          g.drawImage(cursorImage,cursorX,cursorY,Graphics.LEFT|Graphics.TOP);
        }
      }
      else
      if(progress>0) {
        g.setColor(barColor);
        // Width is (progress-1)*barWidth/100: with barWidth 60, progress 55 fills 32 px and 100
        // fills 59 px.
        g.fillRect(barX,barY,(progress-1)*barWidth/100,barHeight);
        g.setColor(borderColor);
        g.drawRect(barX,barY,barWidth-1,barHeight-1);
      }
    }
  }
  /**
   * Shows image 0 for two seconds, then image 2 as the lasting splash. A failure in the first part
   * skips the wait; one in the second leaves the patches not yet made null, which paintLoading
   * checks.
   */
  public void loadSplash() {
    try {
      splashImage=loadImage(0);
      repaintNow();
      Thread.sleep(2000);
    } catch(Exception e) { }
    try {
      splashImage=loadImage(2);
      progressBarImage=Image.createImage(barWidth,barHeight);
      // Shifting the splash by its centred screen position minus barX,barY copies exactly the
      // pixels under the bar; the cursor patch is made the same way.
      progressBarImage.getGraphics().drawImage(splashImage,
      (getWidth()-splashImage.getWidth())/2-barX,
      (getHeight()-splashImage.getHeight())/2-barY,
      Graphics.LEFT|Graphics.TOP);
      cursorImage=Image.createImage(10,10);
      cursorImage.getGraphics().drawImage(splashImage,
      (getWidth()-splashImage.getWidth())/2-cursorX,
      (getHeight()-splashImage.getHeight())/2-cursorY,
      Graphics.LEFT|Graphics.TOP);
      repaintNow();
    } catch(Exception e) { }
  }
  /**
   * Runs until gameThread is replaced. Each tick lets updateTimers advance the stage, clears the
   * one-frame keysPressed mask and repaints synchronously; an exception from updateTimers is
   * logged and ends the loop.
   */
  public void updateLoop() {
    long last=System.currentTimeMillis();
    while(Thread.currentThread()==gameThread) {
      long now=System.currentTimeMillis();
      long dt=now-last;
      last=now;
      // setState replaces gameThread with a new thread or null, so after continue this loop ends
      // either way; prevState 1 makes a later return lead to the menu.
      if(loadRequested) {
        loadRequested=false;
        setState(midlet.getSavedState(getRound()));
        prevState=1;
        continue;
      }
      try { updateTimers(dt); }
      catch(Exception e) { midlet.logError("update: "+e); break; }
      keysPressed=0;
      repaintNow();
      // Sleeps what is left of frameTime after this tick's work, never less than 5 ms; with
      // frameTime 0 that is always 5 ms.
      try { Thread.sleep(Math.max(5,frameTime-(System.currentTimeMillis()-now))); } catch(Exception e) { }
    }
  }

  public int getState() { return state; }
  /**
   * Saves the old state, ends running loops, then switches screen; state is assigned only after
   * the switch, and both key masks are cleared so no key carries into the new screen.
   */
  public void setState(int nextState) {
    prevState=state;
    stopThreads();
    switch(nextState) {
      case 1:
      case 8:
        pauseCounter=0;
        splashImage=null;
        buildMainMenu();
        showMainMenu();
        break;
      // A game is set up only on first entry; later entries resume it. prevState 8 sends a
      // hide-and-show during play back to the menu, and pauseCounter 2 makes the next two
      // showNotify calls do nothing.
      case 2: if(!started) { if(!hasBonus()) resetGame(); else onStart(); }
        prevState=8; pauseCounter=2;
        display.setCurrent(this);
        gameThread=new Thread(this); gameThread.start(); started=true; break;
      case 3: showInfo(); break;
      case 4: showHelp(); break;
      case 5: showRanking(); break;
      case 6: showSettings(); break;
      case 7:
        display.setCurrent(this);
        initThread=new Thread(this); initThread.start();
        break;
    }
    state=nextState;
    keysPressed=0;
    keysHeld=0;
  }
  public void onStart() {}
  public void onKeyReleased(long keys) {}
  /**
   * ORs the bit of every slot equal to code, so '*' gives 0x400|0x400000. With useAltKeys, slots 0
   * to 11 add their altKeyMasks entry, e.g. '2' adds 0x40000, the bit of the -1 code.
   */
  int mapKey(int code) {
    int keys=0;
    for(int i=0;i<keyCodes.length;i++) {
      if(code==keyCodes[i]) keys|=bitMasks[i];
    }
    if(useAltKeys)
    for(int i=0;i<altKeyMasks.length;i++) {
      if(code==keyCodes[i]) keys|=altKeyMasks[i];
    }
    return keys;
  }
  public void keyPressed(int code) {
    int mask=mapKey(code);
    keysPressed|=mask;
    keysHeld|=mask;
    // keysPressed gathers this frame's presses; keysHeld keeps bits until release. Unmapped codes
    // trigger nothing.
    if(mask!=0) handleKeys(mask);
  }
  public final void keyReleased(int code) {
    int mask=mapKey(code);
    keysHeld&=~mask;
    if(mask!=0) onKeyReleased(mask);
  }
  protected long keysHeld;
  protected long keysPressed;
  private boolean pausedByHide;
  public void showNotify() {
    // Post-decrement: from 2, the first two calls return and leave 0; only later calls can resume
    // after a hide.
    if(pauseCounter-->0) return;
    if(pausedByHide) { returnToPrevious(); pausedByHide=false; }
  }
  public void hideNotify() {
    // Only play is paused: the game thread ends and a later counted showNotify runs
    // setState(prevState).
    if(state==2) { pausedByHide=true;  stopThreads(); }
  }

  public int readConfig(int tag) { return midlet.getConfig(tag); }
  Player[] players;
  short[] playerIds;
  boolean[] playerPlaying;
  /**
   * Runs loadConfig, then sizes the three parallel player arrays from tag 5034.
   */
  public void initPlayers(GameMidlet midlet) throws IOException {
    loadConfig(midlet);
    this.midlet=midlet;
    int count=midlet.getConfig(5034);
    players=new Player[count];
    playerIds=new short[count];
    playerPlaying=new boolean[count];
  }
  /**
   * Finds the slot holding this exact Player and, if marked playing, clears the mark and
   * deallocates it through its id.
   */
  public void playerUpdate(Player player,String event,Object eventData) {
    if(event.equals(PlayerListener.END_OF_MEDIA)) {
      int id = 0;
      while(id<players.length && players[id]!=player) id++;
      if(id<players.length && playerPlaying[id]) {
        playerPlaying[id]=false;
        releasePlayer(playerIds[id]);
      }
    }
  }
  private int findPlayerIndex(int playerId) {
    int index = 0;
    while(index<playerIds.length && playerIds[index]!=playerId) index++;
    if(index<playerIds.length)return index;
    else return -1;
  }
  /**
   * A null slot throws inside the try and is ignored like other deallocation errors.
   */
  public void releasePlayer(int id) {
    int i=findPlayerIndex(id);
    if(i!=-1)
    try { players[i].deallocate(); } catch(Exception f) { }
  }
  /**
   * Stops every non-null player whatever the mask; a MediaException ends the loop for the rest.
   */
  public void stopAllPlayers(int mask) {
    try { for(int id=0;id<players.length;id++) {
      Player player=players[id];
      if(player!=null) player.stop();
    } } catch(MediaException f) { }
  }
  String[] extraItems;
  /**
   * The commands must exist before the forms that add cmdBack; cmdOptions and its form exist only
   * when tag 5033 is 1.
   */
  public void loadSettings(GameMidlet midlet) throws IOException {
    initPlayers(midlet);
    hasOptions=midlet.getConfig(5033)==1;
    int i=readConfig(5047); if(i!=-1) showAbout=i==1;
    optionMask=midlet.getConfig(5030);
    // A missing tag enables all four built-in options, bits 1, 2, 4 and 8.
    if(optionMask== -1) optionMask=15;
    hasMenuOptions=optionMask!=0;
    buildCommands();
    if(hasOptions) {
      cmdOptions=new Command(midlet.getString(40),Command.SCREEN,0);
      buildOptionsForm();
    }
 

    // icons[c] is resource 6+c or null; icons 5 and 6 mark settings off and on.
    icons=new Image[7];
    for(int c=0;c<icons.length;c++) {icons[c]=getImageSafe(6+c); }
    helpForm=new Form(midlet.getString(2));
    helpForm.append(midlet.getString(200));
    helpForm.setCommandListener(this);
    helpForm.addCommand(cmdBack);
    rankingForm=new Form(midlet.getString(10));
    rankingForm.append(midlet.getString(42));
    rankingForm.setCommandListener(this);
    rankingForm.addCommand(cmdBack);
    buildSettingsList();
  }
  public void buildOptionsForm() {
    optionsForm = new Form(midlet.getString(40));
    optionsForm.append(midlet.getString(41));
    optionsForm.addCommand(cmdBack);optionsForm.addCommand(cmdCancel);optionsForm.setCommandListener(this);
  }
  Form rankingForm;Form helpForm;Form optionsForm;
  public Command cmdStart;public Command cmdOptions;public List settingsList;public List mainMenu;public Command cmdNewGame;public Command cmdHelp;public Command cmdRanking;public Command cmdBack;public Command cmdCancel;public Command cmdConfig;public Command cmdAbout;public Command cmdExit;
  Image[] icons;
  public void buildCommands() { cmdNewGame=new Command(midlet.getString(0),Command.SCREEN,0); cmdHelp=new Command(midlet.getString(2),Command.SCREEN,1); cmdConfig=new Command(midlet.getString(19),Command.SCREEN,2); cmdAbout=new Command(midlet.getString(1),Command.SCREEN,5); cmdRanking=new Command(midlet.getString(10),Command.SCREEN,6); cmdExit=new Command(midlet.getString(9),Command.STOP,7); cmdBack=new Command(midlet.getString(35),Command.OK,0); cmdCancel=new Command(midlet.getString(12),Command.BACK,0); }
  
  boolean showRanking=true;
  /**
   * Returns the live array, so caller changes reach applySettings and saveSettings.
   */
  public boolean[] getSettings() {return settings;}
  boolean hasMenuOptions;
  boolean hasOptions;
  boolean showAbout=true;
  int firstOptionIndex=-1;
  int secondOptionIndex=-1;
  int thirdOptionIndex=-1;
  int fourthOptionIndex=-1;
  int optionMask;
  /**
   * One '1' or '0' per setting; with no record "1000" turns on only the first entry. Extra
   * characters are ignored; missing ones leave the current values.
   */
  public void restoreSettings() {
    String s=midlet.loadRecord("cfg");
    if(s==null) s="1000";
    for(int c=0;c<Math.min(s.length(),settings.length);c++) { settings[c]=s.charAt(c)=='1'; }
    applySettings(settings);
  }
  /**
   * E.g. on, off, on is saved as "101".
   */
  public void saveSettings() {
    String s="";
    for(int c=0;c<settings.length;c++) { s+=settings[c]?'1':'0'; }
    midlet.saveRecord("cfg",s,true);
  }
  boolean[] settings;
  /**
   * One entry per set optionMask bit, with its list index recorded, then the extras; settings gets
   * the same count. With mask 5, first gets index 0, third index 1, the others stay -1.
   */
  public int buildSettingsList() {
    int count=0;
    settingsList=new List(midlet.getString(19),List.IMPLICIT);
    if((optionMask&1)!=0) { settingsList.append(midlet.getString(3),null); firstOptionIndex=count++;}
    if((optionMask&2)!=0) { settingsList.append(midlet.getString(4),null); secondOptionIndex=count++;}
    if((optionMask&4)!=0) { settingsList.append(midlet.getString(5),null); thirdOptionIndex=count++;}
    if((optionMask&8)!=0) { settingsList.append(midlet.getString(6),null); fourthOptionIndex=count++;}
    if(extraItems!=null) {
      for(int c=0;c<extraItems.length;c++) { settingsList.append(extraItems[c],null); count++; }
    }
    settings=new boolean[count];
    settingsList.setCommandListener(this);
    settingsList.addCommand(cmdBack);
    return count;
  }
  /**
   * Entries go start, options, extras, help, settings, about, ranking, exit; commandAction tells
   * them apart by label.
   */
  public void buildMainMenu() {
    boolean second=hasOptions && hasBonus();
    mainMenu=new List(midlet.getString(201),List.IMPLICIT);
    // String 0 once a game has started, else 13 when the options form applies, else 31.
    cmdStart=new Command(
      midlet.getString(started?0:
      (second?13:31))
      ,Command.SCREEN,0);
    mainMenu.append(cmdStart.getLabel(),icons[0]);
    if((second || started) && cmdOptions!=null) mainMenu.append(cmdOptions.getLabel(),icons[0]);
    Vector extras=getExtraItems();
    // extra items come in triples: label, icon, visibility flags (1 before start, 2 after)
    if(extras!=null)
    for(int c=0;c<extras.size()/3;c++) {
      int flags=((Integer)extras.elementAt(c*3+2)).intValue();
      if(!started && (flags&1)==1 || started && (flags&2)==2)
      mainMenu.append((String)extras.elementAt(c*3),(Image)extras.elementAt(c*3+1));
    }
    mainMenu.append(cmdHelp.getLabel(),icons[1]);
    if(hasMenuOptions) mainMenu.append(cmdConfig.getLabel(),icons[2]);
    if(showAbout) mainMenu.append(cmdAbout.getLabel(),icons[3]);
    if(showRanking) mainMenu.append(cmdRanking.getLabel(),icons[1]);
    mainMenu.append(cmdExit.getLabel(),icons[4]);
    mainMenu.setCommandListener(this);
  }
  public void onOptionChanged(int option,boolean state) { }
  public Vector getExtraItems() { return null; }
  Image getImageSafe(int id) { Image image=null; try { image=loadImage(id); } catch(Exception e) { } return image; }
  /**
   * In loading, any mapped key opens the menu once loaded. In play, bit 0x4000 (keyCodes slot 14,
   * from config) opens the menu as state 8.
   */
  public void handleInput(long keys) {
    if(state==7) {
      if(loaded) setState(1);
    }
    else if(state==2) {
      if((keys&0x4000)>0 && loaded) setState(8);
    }
  }
  public void setProgress(int value) { progress=value; repaintNow(); }
  /**
   * One line per ranking entry: position, name and score.
   */
  public void showInfo() { Form form=new Form(midlet.getString(1));
    String str="";
    for(int c=0;c<midlet.entryCount;c++) { str+=(c+1)+". "+midlet.rankingNames[c]+" "+midlet.rankingScores[c]+"\n"; }
    form.append(str);
    form.addCommand(cmdBack);form.setCommandListener(this);
    display.setCurrent(form);
  }
  public void showMainMenu() { display.setCurrent(mainMenu); }
  public void showHelp() { display.setCurrent(helpForm); }
  public void showRanking() { display.setCurrent(rankingForm); }
  public void showSettings() { display.setCurrent(settingsList); applySettings(settings); }
  /**
   * Reads the flags at their recorded indexes, applies the exclusion, writes results to the midlet
   * and settings, then refreshes icons. Turning the first or second option off stops all players.
   */
  public void applySettings(boolean[] settings) {
    boolean first=false,second=false,third=false,fourth=false;
    if(firstOptionIndex!=-1) { first=settings[firstOptionIndex]; }
    if(secondOptionIndex!=-1) { second=settings[secondOptionIndex]; }
    if(thirdOptionIndex!=-1) { third=settings[thirdOptionIndex]; }
    if(fourthOptionIndex!=-1) { fourth=settings[fourthOptionIndex]; }
  // outside trial mode the first two options exclude each other
  if(!trial)
  {
    // The newly chosen option wins: with first on, turning second on makes both true here; the
    // first test sees secondOptionOn false, the second sees firstOptionOn true and clears first.
    if(first && secondOptionIndex!=-1 && midlet.secondOptionOn) { second=false; }
    if(second && firstOptionIndex!=-1 && midlet.firstOptionOn) { first=false; }
  }
    if(firstOptionIndex!=-1) {
      midlet.firstOptionOn=first;
      settings[firstOptionIndex]=first;
      if(!first) stopAllPlayers(1);
    }
    if(secondOptionIndex!=-1) {
      midlet.secondOptionOn=second;
      settings[secondOptionIndex]=second;
      if(!second) stopAllPlayers(0);
    }
    if(thirdOptionIndex!=-1) {
      midlet.thirdOptionOn=third;
      settings[thirdOptionIndex]=third;
    }
    if(fourthOptionIndex!=-1) {
      midlet.fourthOptionOn=fourth;
      onOptionChanged(0,fourth);
      settings[fourthOptionIndex]=fourth;
    }
    // Settings and the list share one count, so each entry gets icon 6 when on, 5 when off.
    for(int c=0;c<settings.length;c++) {
      settingsList.set(c,settingsList.getString(c),settings[c]?icons[6]:icons[5]);
      this.settings[c]=settings[c];
    }
  }
  public void onCustomCommand(String label) { }
  /**
   * Cancel returns to prevState; Back goes to the menu, or on the options form restarts the game.
   * Selecting a settings entry toggles it; menu entries are matched by label.
   */
  public void commandAction(Command command, Displayable disp) {
    if(command!=cmdExit) {
      if(command==cmdCancel) startTask(prevState);else
      if(command==cmdBack) { if(disp==optionsForm) { resetGame(); startTask(2); } else startTask(1); } }
      if(disp==settingsList) { if(command == List.SELECT_COMMAND) {
      settings[settingsList.getSelectedIndex()]=!settings[settingsList.getSelectedIndex()];applySettings(settings);
      }
 }
      else
      if(disp==mainMenu) {
        String label=mainMenu.getString(mainMenu.getSelectedIndex());
        // Options opens its form directly with prevState 1, so Cancel there returns to the menu.
        if(label==cmdStart.getLabel()) { startTask(2); }
        else if(cmdOptions!=null && label==cmdOptions.getLabel()) { prevState=1; display.setCurrent(optionsForm); }
        else if(label==cmdHelp.getLabel()) startTask(4);
        else if(label==cmdAbout.getLabel()) startTask(3);
        else if(label==cmdRanking.getLabel()) startTask(5);
        else if(label==cmdConfig.getLabel()) setState(6);
        else if(label==cmdExit.getLabel()) midlet.destroyApp(true);
        else onCustomCommand(label);
      }
    }
  Thread commandThread;
  int pendingCommand;
  /**
   * Stores the target state and starts a thread that run() recognises as the command thread.
   */
  void startTask(int state) {
    pendingCommand=state;
    commandThread=new Thread(this);
    commandThread.start();
  }
  /**
   * The command thread performs one setState; loading and game threads go to runLoop.
   */
  public void run() {
    if(Thread.currentThread()==commandThread) setState(pendingCommand);else runLoop();
  }
  public void loadAll(GameMidlet midlet) throws IOException {
    loadSettings(midlet);
  }
  public void initAll(GameMidlet midlet) throws IOException {
    loadAll(midlet);
  }
  private static final int[] randomColors={0xff0000,0x00ff00,0x0000ff,0xff00ff,0x00ffff,0xffffff};
  // indices match bitMasks: digits, '*', '#', four configurable keys, then soft and arrow keys
  private int[] keyCodes={ '0', '1', '2', '3', '4','5', '6','7','8','9'
      ,'*','#',0,0,0,0
      ,-3,-4,-1,-2,-5,-5,'*','0','#'};
  private Image girlImage;private Image backgroundImage;private Image upArrowImage;private Image downArrowImage;private Image[] digitImages;private Image gridImage;private Image noTargetImage;private Image successImage;private Image failureImage;
  /**
   * Indexed like keyCodes 0 to 11, each a set of direction bits: '1' gives 0x50000, the -3 and -1
   * bits, and '5' gives 0x100000, the first -5 bit.
   */
  private int[] altKeyMasks={ 0x800000, 0x50000, 0x040000, 0x060000, 0x010000, 0x100000, 0x020000, 0x090000, 0x080000, 0x0a0000, 0x400000, 0x1000000 };
  /**
   * Start of the timed stage; elapsed is recomputed from it each tick for timeouts and blinking.
   */
  private long phaseTime;
  private long elapsed;
  private int round=1;
  /**
   * targetValue is the digit shown (1 to 10); guess is the next one, -1 until drawn.
   */
  private int targetValue;
  private int guess;
  /**
   * Consecutive correct answers; it reaches tiles.size() only just before the center key advances
   * the round.
   */
  private int correctCount;
  private int stage=0;
  private Vector tiles;private Random random=new Random();private int girlCount;
  private int upX;private int upY;private int downX;private int downY;private int digitX;
  private int digitY;private int targetX;private int targetY;private int resultX;private int resultY;private int digitWidth;
  private int digitHeight;private boolean pressedUp;private boolean pressedDown;private boolean lastResult;
  private boolean needsInit=true;
  /**
   * Set while handleKeys swaps tiles and picture, so stage 1 painting skips while tiles is null.
   */
  private boolean transitioning=false;


  /**
   * Reads layout positions (tags 1 to 10) and the picture count (tag 11), then loads images,
   * advancing the bar. Failures leave images null, but digit image 0 must load since its size is
   * read.
   */
  public void loadGameImages() throws IOException {
    setProgress(10);
    upX=midlet.getConfig(1);
    upY=midlet.getConfig(2);
    downX=midlet.getConfig(3);
    downY=midlet.getConfig(4);
    digitX=midlet.getConfig(5);
    digitY=midlet.getConfig(6);
    targetX=midlet.getConfig(7);
    targetY=midlet.getConfig(8);
    resultX=midlet.getConfig(9);
    resultY=midlet.getConfig(10);
    girlCount=midlet.getConfig(11);
    setProgress(15);
    try { backgroundImage=loadImage(3); } catch(Exception e) { }
    setProgress(30);
    try { upArrowImage=loadImage(38); downArrowImage=loadImage(39);
      successImage=loadImage(51); failureImage=loadImage(50); } catch(Exception e) { }
    setProgress(40);
    digitImages=new Image[10];
    for(int c=0;c<10;c++) {
      try { digitImages[c]=loadImage(40+c); } catch(Exception e) { }
      // Digits move the bar from 55 to 73 in steps of 2; the final 0 hides the bar before loaded
      // is set.
      setProgress(55+(c<<1));}
      try { noTargetImage=loadImage(52); gridImage=loadImage(53); } catch(Exception e) { }
      setProgress(85); digitWidth=digitImages[0].getWidth(); digitHeight=digitImages[0].getHeight();
      setProgress(100);
      setProgress(0);
    }
  public int getRound() { return round; }
  /**
   * Acts only when needsInit is set: round 1, a random first digit, no guess, fresh tiles and
   * stage 1.
   */
  public void startGame() {
    if(needsInit) {
    needsInit=false; round=1;
  System.gc();
  // Round r loads girl((r-1)%girlCount), e.g. round 4 with 3 pictures reloads girl0; errors are
  // ignored.
  try{ girlImage=Image.createImage("/girl"+(round-1)%girlCount+".png"); } catch(Exception e){ }
    correctCount=0;targetValue=randomInRange(1,11);guess=-1;tiles=createTiles(round);stage=1;}
  }
  public boolean hasBonus() { return false; }
  public void resetGame() { needsInit=true; startGame(); }
  /**
   * Ignores ticks and measures elapsed by clock. Stage 4 lasts 3.5 s; stage 5 scores once and
   * returns to stage 1 after 3 s unless center does so first.
   */
  public void updateTimers(long ticks) { elapsed=System.currentTimeMillis()-phaseTime;
    switch(stage) {
      case 4: if(elapsed>=3500) { phaseTime=System.currentTimeMillis(); stage=5; } break;
      // Up is right if the new digit is at least the old, down if at most: with 6 shown and 6
      // drawn both score. A miss resets the streak to 0.
      case 5: if(pressedUp) { lastResult=guess>=targetValue; }
                         if(pressedDown) { lastResult=guess<=targetValue; }
                         if(pressedUp||pressedDown) { if(lastResult) {correctCount++;} else {correctCount=0;} }
                         // Clearing the flags confines scoring to the first tick and hides the
                         // arrows afterwards.
                         pressedUp=false;pressedDown=false;
                         // The drawn digit becomes the one to guess from next.
                         if(elapsed>=3000) { targetValue=guess;stage=1; } break; }
  }
  /**
   * Stage 1 shows the picture under its tiles; later stages share background, chosen arrow and
   * current digit, adding the guess slot (2, 5), the grid animation (4) or the result mark (5).
   */
  public void paintGame(Graphics g) { if(getState()!=2) {paintLoading( g); return; }
    switch(stage) {
      case 1: try { if(girlImage!=null) { if(!transitioning) {g.drawImage(girlImage,0,0,0);drawTiles(g);} } } catch(Exception e) { } break;
      case 2: g.drawImage(backgroundImage,0,0,0); if(pressedUp) { g.drawImage(upArrowImage,upX,upY,0); }  if(pressedDown) { g.drawImage(downArrowImage,downX,downY,0); } drawGuess(g);drawCurrentDigit(g); break;
      // The arrow shows while elapsed%350 is at most 175; at elapsed 1000 the remainder 300 hides
      // it.
      case 4: g.drawImage(backgroundImage,0,0,0); boolean blinkFlag=(elapsed%350)*2<=350; if(pressedUp && blinkFlag) { g.drawImage(upArrowImage,upX,upY,0); }  if(pressedDown && blinkFlag) { g.drawImage(downArrowImage,downX,downY,0); } drawCurrentDigit(g); drawScanline(g); break;
      case 5: g.drawImage(backgroundImage,0,0,0); if(pressedUp) { g.drawImage(upArrowImage,upX,upY,0); }  if(pressedDown) { g.drawImage(downArrowImage,downX,downY,0); } drawGuess(g);drawCurrentDigit(g); drawResult(g,lastResult); break;
    }
  }
  /**
   * Digit 2 or the -1 code means up, 8 or -2 down, 5 or the first -5 slot center.
   */
  public void handleKeys(long keys) {
    if(getHeight()==127){if((keys&0x800)>0) { handleInput(0x4000); } else if((keys&0x400)>0) { handleInput(0x8000); } }
    handleInput(keys);
    boolean up=(keys&0x4)>0||(keys&0x40000)>0;
    boolean down=(keys&0x100)>0||(keys&0x80000)>0;
    boolean center=(keys&0x20)>0||(keys&0x100000)>0;
    switch(stage) {
      case 1:
        if(center) {
          // With all tiles gone, center starts the next round with a new picture and one more
          // tile, up to girlCount+3; otherwise it starts a guess.
          if(correctCount==tiles.size()) {
            round++;transitioning=true;try { tiles=null; girlImage=null;System.gc();girlImage=Image.createImage("/girl"+(round-1)%girlCount+".png"); } catch(Exception e)  { }
            tiles=createTiles(round);
            transitioning=false;correctCount=0;
           } else { stage=2; pressedDown=false;pressedUp=false; } guess=-1; }break;
      // The later direction wins when one mask has both; a choice draws the hidden digit and
      // starts the 3.5 s animation.
      case 2: if(up) { pressedUp=true;pressedDown=false; } if(down) { pressedUp=false;pressedDown=true; }
      if((up||down)&&(pressedUp||pressedDown)) { phaseTime=System.currentTimeMillis();elapsed=0;stage=4;guess=randomInRange(1,11); } break;
      case 5: if(center) { targetValue=guess; stage=1; phaseTime=System.currentTimeMillis(); } break;
    }
  }
  /**
   * Returns lo to hi-1 from the absolute remainder: (1,11) gives 1 to 10, (0,5) gives 0 to 4. hi
   * must exceed lo.
   */
  private int randomInRange(int lo,int hi) { int rnd=random.nextInt()%(hi-lo); if(rnd<0) {rnd*=-1;} return rnd+lo; }
  /**
   * Each tile is a Vector of x, y and colour, placed within the top-left half so a half-screen
   * tile stays on screen; round 1 gives 4 tiles.
   */
  private Vector createTiles(int round) {
    Vector vec=new Vector();
    int max=Math.min(3+round,3+girlCount);
    for(int c=0;c<max;c++) {
      Vector tile=new Vector();
      tile.addElement(new Integer(randomInRange(0,getWidth()/2)));
      tile.addElement(new Integer(randomInRange(0,getHeight()/2)));
      tile.addElement(new Integer(randomColors[randomInRange(0,5)]));
      vec.addElement(tile);
    }
    return vec;
  }
  private void drawCurrentDigit(Graphics g) { g.drawImage(digitImages[targetValue-1],digitX,digitY,0); }
  private void drawGuess(Graphics g) { if(guess!=-1) { g.drawImage(digitImages[guess-1],targetX,targetY,0); } else { g.drawImage(noTargetImage,targetX,targetY,0); } }
  /**
   * Draws the grid twice, one slot-height apart and raised by a random 0 to digitHeight-2 px, so
   * it jumps each frame yet fills the clipped slot.
   */
  private void drawScanline(Graphics g) { int y=randomInRange(0,digitHeight-1);g.setClip(targetX,targetY,digitWidth,digitHeight);g.drawImage(gridImage,targetX,targetY-y,0);g.drawImage(gridImage,targetX,targetY-y+digitHeight,0);
                            g.setClip(0,0,getWidth(),getHeight()); }
  private void drawResult(Graphics g,boolean result) { g.drawImage(result?successImage:failureImage,resultX,resultY,0); }
  /**
   * Draws only the first tiles.size()-correctCount tiles, each numbered at its centre, so a score
   * uncovers the last visible one.
   */
  private void drawTiles(Graphics g) { for(int c=0;c<tiles.size()-correctCount;c++) {
    int x=((Integer)((Vector)tiles.elementAt(c)).elementAt(0)).intValue();
    int y=((Integer)((Vector)tiles.elementAt(c)).elementAt(1)).intValue();
    int w=getWidth()/2,h=getHeight()/2;
    g.setColor(((Integer)((Vector)tiles.elementAt(c)).elementAt(2)).intValue());
    g.fillRect(x,y,w,h);
    g.setColor(0xffffff);
    g.drawRect(x,y,w,h);
    g.drawString(String.valueOf(c+1),x+(getWidth()/4),y+(getHeight()/4)-4,Graphics.HCENTER|Graphics.TOP);
  } }
/**
 * All loading happens here, so config, commands and forms exist before the first setState.
 */
public GuessGame(GameMidlet midlet) throws IOException {
initAll( midlet); }
  public void loadResources() throws IOException { loadGameImages(); }
  public void drawFrame(Graphics g) {paintGame(g);}
}
