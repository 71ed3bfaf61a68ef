import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Each job of the game, with GameMidlet started headless in-process as the emulator starts it and
 * driven as a user drives it: key codes into keyPressed, commands into commandAction.
 */
public class GameTest {
  static GameMidlet midlet;static GuessGame game;static Display display;

  /** Starts GameMidlet (the emulator ends the one before) and waits for the loaded game. */
  static void start() throws Exception {
    if(MIDletBridge.getMicroEmulator()==null) {
      System.setProperty("java.awt.headless","true");
      Headless.main(new String[] {"--rms","memory","--appclassloader","system","GameMidlet"});
    } else ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
    midlet=(GameMidlet)MIDletBridge.getCurrentMIDlet();
    display=Display.getDisplay(midlet);
    waitFor(() -> display.getCurrent() instanceof GuessGame);
    game=(GuessGame)display.getCurrent();
  }
  static void toMenu() throws Exception {
    waitFor(() -> game.loaded);
    game.keyPressed('5');
    waitFor(() -> game.state==1 && display.getCurrent()==game.mainMenu);
  }
  static void waitFor(Callable<Boolean> condition) throws Exception {
    long end=System.currentTimeMillis()+10000;
    while(!condition.call()) {
      if(System.currentTimeMillis()>end) fail("timed out on "+display.getCurrent());
      Thread.sleep(10);
    }
  }
  static String s(int id) { return midlet.getString(id); }
  static java.util.List<String> labels(List list) {
    String[] labels=new String[list.size()];
    for(int c=0;c<labels.length;c++) labels[c]=list.getString(c);
    return Arrays.asList(labels);
  }

  @Test public void startShowsSplashThenKeyOpensMenu() throws Exception {
    start();
    assertEquals(7,game.state);
    waitFor(() -> game.splashImage!=null);
    game.keyPressed('5');
    assertEquals("a key before loading is done is ignored",7,game.state);
    waitFor(() -> game.loaded);
    assertNotNull("image 2 with the bar",game.progressBarImage);
    boolean blink=game.blink;
    waitFor(() -> game.blink!=blink);
    toMenu();
    midlet.startApp();
    Thread.sleep(300);
    assertSame("a later startApp builds nothing new",game.mainMenu,display.getCurrent());
  }

  @Test public void mainMenuListsEntriesWithIcons() throws Exception {
    start(); toMenu();
    assertEquals(s(201),game.mainMenu.getTitle());
    assertEquals(Arrays.asList(s(31),s(2),s(19),s(1),s(10),s(9)),labels(game.mainMenu));
    for(int c=0;c<game.mainMenu.size();c++) assertNotNull(game.mainMenu.getImage(c));
    game.hasMenuOptions=false; game.hasSound=false; game.setState(1);
    assertEquals(Arrays.asList(s(31),s(2),s(10),s(9)),labels(game.mainMenu));
  }
}
