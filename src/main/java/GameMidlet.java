import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet that the phone starts: it holds the config, the strings, the table that the About
 * screen lists and the settings records, and builds GuessGame, which runs every screen.
 */
public class GameMidlet extends MIDlet {
  private GuessGame game;
  private Hashtable config;private Hashtable strings;
  public int entryCount;public String[] rankingNames;public int[] rankingScores;
  public boolean firstOptionOn,secondOptionOn,thirdOptionOn,fourthOptionOn;

  public void startApp() {
    // A start after pauseApp keeps the game that is there.
    if(game!=null) return;
    config=readTable("/config.txt");
    strings=readTable("/strings.txt");
    // One "name score" a line.
    Vector lines=readLines("/ranking.txt");
    entryCount=lines.size(); rankingNames=new String[entryCount]; rankingScores=new int[entryCount];
    for(int c=0;c<entryCount;c++) {
      String line=(String)lines.elementAt(c); int i=line.lastIndexOf(' ');
      rankingNames[c]=line.substring(0,i); rankingScores[c]=Integer.parseInt(line.substring(i+1));
    }
    try { game=new GuessGame(this); game.restoreSettings(); game.setState(7); }
    catch(IOException e) { logError("startApp: "+e); }
  }
  public void pauseApp() { }
  public void destroyApp(boolean unconditional) {
    game.saveSettings();
    notifyDestroyed();
  }
  public void logError(String message) { System.out.println(message); }

  /**
   * The bytes of the resource kept for id, e.g. "/5.bin" for 5, or null when there is none.
   */
  public static byte[] readResource(int id) { return read("/"+id+".bin"); }
  private static byte[] read(String name) {
    InputStream in=GameMidlet.class.getResourceAsStream(name);
    if(in==null) return null;
    try {
      ByteArrayOutputStream out=new ByteArrayOutputStream();
      for(int b=in.read();b!=-1;b=in.read()) out.write(b);
      in.close();
      return out.toByteArray();
    } catch(IOException e) { return null; }
  }
  private static Vector readLines(String name) {
    Vector lines=new Vector();
    String text=new String(read(name));
    for(int start=0,end;start<text.length();start=end+1) {
      end=text.indexOf('\n',start); if(end==-1) end=text.length();
      String line=text.substring(start,end).trim();
      if(line.length()>0) lines.addElement(line);
    }
    return lines;
  }
  /** One "number=value" a line. */
  private static Hashtable readTable(String name) {
    Hashtable table=new Hashtable();
    Vector lines=readLines(name);
    for(int c=0;c<lines.size();c++) {
      String line=(String)lines.elementAt(c); int i=line.indexOf('=');
      table.put(new Integer(Integer.parseInt(line.substring(0,i))),line.substring(i+1));
    }
    return table;
  }
  /** An absent tag reads -1. */
  public int getConfig(int tag) {
    String value=(String)config.get(new Integer(tag));
    return value==null?-1:Integer.parseInt(value);
  }
  public String getString(int id) { return (String)strings.get(new Integer(id)); }

  /** The state that a load request enters: play. */
  public int getSavedState(int round) { return 2; }

  /** The string kept in record store name, or null when there is none. */
  public String loadRecord(String name) {
    try {
      RecordStore store=RecordStore.openRecordStore(name,false);
      String value=store.getNumRecords()==0?null:new String(store.getRecord(1));
      store.closeRecordStore();
      return value;
    } catch(Exception e) { return null; }
  }
  public void saveRecord(String name,String value,boolean create) {
    try {
      RecordStore store=RecordStore.openRecordStore(name,create);
      byte[] data=value.getBytes();
      if(store.getNumRecords()==0) store.addRecord(data,0,data.length); else store.setRecord(1,data,0,data.length);
      store.closeRecordStore();
    } catch(Exception e) { logError("saveRecord: "+e); }
  }
}
