/*
 * Drives GameMidlet end to end in a headless MicroEmulator inside the test JVM and checks each
 * screen and rule through public fields, or through reflection where GuessGame keeps them private.
 * start boots or restarts the emulator and waits for the GuessGame canvas; toMenu, select and
 * newGame walk the user's path by feeding keys and commands. waitFor polls because the game
 * changes state and screens on its own threads. The static midlet, game and display are shared by
 * all tests and replaced by each start, so every test begins with start, some after
 * deleteSettings. Settings live in record store "cfg".
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Each job of the game, with GameMidlet started headless in-process as the emulator starts it and
 * driven as a user drives it: key codes into keyPressed, commands into commandAction.
 */
public class GameTest {
  /**
   * Set by start; the options test also swaps game for a GuessGame it builds itself.
   */
  static GameMidlet midlet;static GuessGame game;static Display display;

  /** Starts GameMidlet (the emulator ends the one before) and waits for the loaded game. */
  static void start() throws Exception {
    // The first call boots the emulator with in-memory record stores, so saved settings last only
    // for this JVM run; GameMidlet is loaded from the test classpath.
    if(MIDletBridge.getMicroEmulator()==null) {
      System.setProperty("java.awt.headless","true");
      Headless.main(new String[] {"--rms","memory","--appclassloader","system","GameMidlet"});
    } else ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
    midlet=(GameMidlet)MIDletBridge.getCurrentMIDlet();
    display=Display.getDisplay(midlet);
    // The canvas becomes current only once startApp has built the game.
    waitFor(() -> display.getCurrent() instanceof GuessGame);
    game=(GuessGame)display.getCurrent();
  }
  static void toMenu() throws Exception {
    // Keys pressed before loading finishes are ignored, as the splash test asserts, so '5' is sent
    // only after loaded.
    waitFor(() -> game.loaded);
    game.keyPressed('5');
    // State 1 is the main menu; both the state and the shown screen are awaited because they
    // change at different moments.
    waitFor(() -> game.state==1 && display.getCurrent()==game.mainMenu);
  }
  static void waitFor(Callable<Boolean> condition) throws Exception {
    // Ten-second deadline; the failure names the screen that was showing.
    long end=System.currentTimeMillis()+10000;
    while(!condition.call()) {
      if(System.currentTimeMillis()>end) fail("timed out on "+display.getCurrent());
      Thread.sleep(10);
    }
  }
  static String s(int id) { return midlet.getString(id); }
  static Object get(String name) throws Exception {
    // Reads private fields of the current game; only fields declared in GuessGame itself are
    // found.
    Field field=GuessGame.class.getDeclaredField(name); field.setAccessible(true); return field.get(game);
  }
  /**
   * The play sub-step: 1 shows the number, 2 waits for a guess, 4 reveals, 5 shows the revealed
   * number, then back to 1.
   */
  static int stage() throws Exception { return (Integer)get("stage"); }
  static java.util.List<String> labels(List list) {
    String[] labels=new String[list.size()];
    for(int c=0;c<labels.length;c++) labels[c]=list.getString(c);
    return Arrays.asList(labels);
  }
  /** Selects the row labelled label in list, once it is shown. */
  static void select(List list,String label) throws Exception {
    waitFor(() -> display.getCurrent()==list);
    // A label not in the list gives index -1, which List rejects with an exception.
    list.setSelectedIndex(labels(list).indexOf(label),true);
    // Sending SELECT_COMMAND stands in for the user picking the row.
    game.commandAction(List.SELECT_COMMAND,list);
  }
  static void newGame() throws Exception {
    // String 31 labels the entry that starts a new game.
    select(game.mainMenu,s(31));
    waitFor(() -> game.state==2 && display.getCurrent()==game);
  }
  /** Ends the running game without saving, then deletes the saved settings. */
  static void deleteSettings() throws Exception {
    // notifyDestroyed skips destroyApp, so saveSettings does not run; deleting a store that does
    // not exist throws, which is ignored.
    if(midlet!=null) midlet.notifyDestroyed();
    try { RecordStore.deleteRecordStore("cfg"); } catch(Exception e) { }
  }

  @Test public void startShowsSplashThenKeyOpensMenu() throws Exception {
    start();
    assertEquals(7,game.state);
    waitFor(() -> game.splashImage!=null);
    game.keyPressed('5');
    // State 7 is the splash.
    assertEquals("a key before loading is done is ignored",7,game.state);
    waitFor(() -> game.loaded);
    assertNotNull("image 2 with the bar",game.progressBarImage);
    boolean blink=game.blink;
    // The blink flag flips over time while the splash waits for a key.
    waitFor(() -> game.blink!=blink);
    toMenu();
    // startApp returns early because a game already exists.
    midlet.startApp();
    Thread.sleep(300);
    assertSame("a later startApp builds nothing new",game.mainMenu,display.getCurrent());
  }

  @Test public void mainMenuListsEntriesWithIcons() throws Exception {
    start(); toMenu();
    assertEquals(s(201),game.mainMenu.getTitle());
    assertEquals(Arrays.asList(s(31),s(2),s(19),s(1),s(10),s(9)),labels(game.mainMenu));
    for(int c=0;c<game.mainMenu.size();c++) assertNotNull(game.mainMenu.getImage(c));
    // With both flags cleared, re-entering state 1 rebuilds the menu without the entries for
    // strings 19 and 1.
    game.hasMenuOptions=false; game.showAbout=false; game.setState(1);
    assertEquals(Arrays.asList(s(31),s(2),s(10),s(9)),labels(game.mainMenu));
  }

  /** Guesses with key and checks the streak against the rule; returns the revealed number. */
  static int guess(int key,boolean up) throws Exception {
    // Up (-1) bets the hidden number is at least the shown one, down ('8') at most; an equal
    // number counts as right both ways.
    int shown=(Integer)get("targetValue"),streak=(Integer)get("correctCount");
    game.keyPressed(key);
    assertEquals(4,stage());
    waitFor(() -> stage()==5 && !(Boolean)get("pressedUp") && !(Boolean)get("pressedDown"));
    int revealed=(Integer)get("guess");
    assertTrue(revealed>=1 && revealed<=10);
    boolean right=up?revealed>=shown:revealed<=shown;
    // A right guess adds one to the streak, a wrong one resets it to 0.
    assertEquals(right?streak+1:0,get("correctCount"));
    return revealed;
  }

  @Test public void playGuessesAndClearsPictures() throws Exception {
    start(); toMenu(); newGame();
    assertEquals(1,stage());
    assertEquals(4,((Vector)get("tiles")).size());
    assertNotNull(get("girlImage"));
    game.keyPressed('5');
    assertEquals(2,stage());
    int revealed=guess(-1,true);
    waitFor(() -> stage()==1);
    // Back in stage 1 the revealed number becomes the number shown for the next guess.
    assertEquals("after 3 s the revealed number is shown",revealed,get("targetValue"));
    game.keyPressed('5');
    revealed=guess('8',false);
    game.keyPressed('5');
    assertEquals(1,stage());
    assertEquals(revealed,get("targetValue"));
    // every tile gone: centre starts the next round, the next picture and one tile more
    Object picture=get("girlImage");
    Field streak=GuessGame.class.getDeclaredField("correctCount"); streak.setAccessible(true);
    // Setting the streak to the tile count acts as clearing every tile: with 4 tiles and a streak
    // of 4, centre (-5) starts round 2 with 5 tiles and a streak of 0.
    streak.set(game,((Vector)get("tiles")).size());
    game.keyPressed(-5);
    assertEquals(2,game.getRound());
    assertEquals(5,((Vector)get("tiles")).size());
    assertEquals(0,get("correctCount"));
    assertNotNull(get("girlImage"));
    assertNotSame(picture,get("girlImage"));
  }

  @Test public void leavePlayThenContinueAndOptions() throws Exception {
    start(); toMenu(); newGame();
    Object tiles=get("tiles");
    // -6 leaves play for state 8, the menu with Continue (0) and Options (40) at the top.
    game.keyPressed(-6);
    assertEquals(8,game.state);
    waitFor(() -> display.getCurrent()==game.mainMenu);
    assertEquals(Arrays.asList(s(0),s(40),s(2),s(19),s(1),s(10),s(9)),labels(game.mainMenu));
    select(game.mainMenu,s(0));
    waitFor(() -> game.state==2 && display.getCurrent()==game);
    assertSame("the same round",tiles,get("tiles"));
    // The game thread keeps running while the menu is shown.
    assertTrue(game.gameThread.isAlive());
    game.keyPressed(-6);
    select(game.mainMenu,s(40));
    waitFor(() -> display.getCurrent()==game.optionsForm);
    // Back on the options form starts a new game; Cancel further down returns to the menu.
    game.commandAction(game.cmdBack,game.optionsForm);
    waitFor(() -> game.state==2 && display.getCurrent()==game);
    assertNotSame("Back starts a new game",tiles,get("tiles"));
    game.keyPressed(-6);
    select(game.mainMenu,s(40));
    waitFor(() -> display.getCurrent()==game.optionsForm);
    game.commandAction(game.cmdCancel,game.optionsForm);
    waitFor(() -> game.state==1 && display.getCurrent()==game.mainMenu);
    // a game built without tags 5033 (Options) and 5015 (the key that leaves play)
    Field config=GameMidlet.class.getDeclaredField("config"); config.setAccessible(true);
    ((Hashtable)config.get(midlet)).remove(5033); ((Hashtable)config.get(midlet)).remove(5015);
    // setState(7) plays the part of startApp here, without restoreSettings.
    game=new GuessGame(midlet); game.setState(7); toMenu();
    select(game.mainMenu,s(2));
    waitFor(() -> display.getCurrent()==game.helpForm);
    game.commandAction(game.cmdBack,game.helpForm);
    waitFor(() -> game.state==1 && display.getCurrent()==game.mainMenu);
    newGame();
    game.keyPressed(-1);
    assertEquals("the up arrow stays in play",2,game.state);
    // Entering state 8 directly still shows Continue, but no Options entry.
    game.setState(8);
    assertEquals(Arrays.asList(s(0),s(2),s(19),s(1),s(10),s(9)),labels(game.mainMenu));
  }

  @Test public void settingsToggleExcludeAndAreRestored() throws Exception {
    // With no record the settings fall back to 1000, only the first option on.
    deleteSettings();
    start();
    assertArrayEquals("no record: 1000",new boolean[] {true,false,false,false},game.settings);
    toMenu();
    select(game.mainMenu,s(19));
    waitFor(() -> game.state==6);
    List list=game.settingsList;
    assertEquals(Arrays.asList(s(3),s(4),s(5),s(6)),labels(list));
    // icons[6] marks an option that is on, icons[5] one that is off.
    assertSame(game.icons[6],list.getImage(0));
    assertSame(game.icons[5],list.getImage(1));
    select(list,s(4));
    // The first two options exclude each other; picking the third and then the first gives 1010.
    assertArrayEquals("the second turns the first off",new boolean[] {false,true,false,false},game.settings);
    select(list,s(5));
    select(list,s(3));
    assertArrayEquals(new boolean[] {true,false,true,false},game.settings);
    assertSame(game.icons[5],list.getImage(1));
    game.commandAction(game.cmdBack,list);
    waitFor(() -> game.state==1 && display.getCurrent()==game.mainMenu);
    // start ends the previous MIDlet and restores settings in the new one, which also sets the
    // MIDlet's option flags.
    start();
    // One character per option, 1 for on.
    assertEquals("1010",midlet.loadRecord("cfg"));
    assertArrayEquals(new boolean[] {true,false,true,false},game.settings);
    assertTrue(midlet.thirdOptionOn);
    assertFalse(midlet.secondOptionOn);
  }

  /** Opens the form of menu entry label and returns to the menu with Back. */
  static void showsForm(int label,int title,String text) throws Exception {
    start(); toMenu();
    select(game.mainMenu,s(label));
    waitFor(() -> display.getCurrent() instanceof Form && game.state!=1);
    Form form=(Form)display.getCurrent();
    assertEquals(s(title),form.getTitle());
    assertEquals(text,((StringItem)form.get(0)).getText());
    game.commandAction(game.cmdBack,form);
    waitFor(() -> game.state==1 && display.getCurrent()==game.mainMenu);
  }
  @Test public void helpShowsItsText() throws Exception { showsForm(2,2,s(200)); }
  /**
   * Rank from 1, name and score from ranking.txt, one row a line.
   */
  @Test public void aboutListsTheTable() throws Exception { showsForm(1,1,"1. Anna 120\n2. Ben 90\n3. Carla 60\n"); }
  @Test public void rankingShowsItsText() throws Exception { showsForm(10,10,s(42)); }

  @Test public void exitSavesSettingsAndEnds() throws Exception {
    deleteSettings();
    start(); toMenu();
    GameMidlet ended=midlet;
    select(game.mainMenu,s(9));
    // Exit writes the settings as they stand, here the default 1000.
    assertEquals("1000",midlet.loadRecord("cfg"));
    // The emulator has ended this MIDlet, so the current one differs.
    assertNotSame(ended,MIDletBridge.getCurrentMIDlet());
  }

  @Test public void hidingDuringPlayStopsAndReturnsToMenu() throws Exception {
    start(); toMenu(); newGame();
    Thread.sleep(200);
    Thread thread=game.gameThread;
    game.hideNotify();
    // hideNotify during play stops the game thread and clears the field.
    assertNull(game.gameThread);
    thread.join(1000);
    assertFalse(thread.isAlive());
    // The first pauseCounter calls of showNotify stay in play; the next one opens the menu, so a
    // counter of 0 goes to the menu at once.
    for(int c=game.pauseCounter;c>0;c--) { game.showNotify(); assertEquals(2,game.state); }
    game.showNotify();
    assertEquals(8,game.state);
    waitFor(() -> display.getCurrent()==game.mainMenu);
  }

  @Test public void errorPathsKeepTheDefaults() throws Exception {
    start();
    try { game.loadImage(0x99); fail(); }
    catch(IOException e) { assertEquals("Image 99 not found!",e.getMessage()); }
    // The safe variant returns null instead of throwing.
    assertNull(game.getImageSafe(0x99));
    assertEquals(-1,game.readConfig(5032));
    assertFalse(game.trial);
    // The game's fallback values are checked: all four option bits set, and the bar at a third of
    // the width and at 188.
    assertEquals(15,game.optionMask);
    assertTrue(game.showAbout && game.autoPlay);
    assertEquals(0xffffff,game.barColor);
    assertEquals(0,game.borderColor);
    assertEquals(game.getWidth()/3,game.barX);
    assertEquals(188,game.barY);
    // Opening an absent store without create throws, which loadRecord turns into null.
    assertNull(midlet.loadRecord("absent"));
  }
}
