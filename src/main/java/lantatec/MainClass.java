/*
 * Runs the game as a MIDlet: startApp turns the backlight on, loads saved progress and the sound
 * and palette resources, then shows a new GameCanvas. Progress lives in one record of the store
 * named HiScore, written by saveRecord and read by loadRecord in the same fixed field order, 382
 * bytes in all. The public saved fields mirror that record, and quit ends the MIDlet through the
 * static instance set by the constructor.
 */
package lantatec;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainClass extends MIDlet
    implements Constants
{
  public void destroyApp(boolean unconditional)
  {
    DeviceControl.setLights(0, 0);
  }

  public void pauseApp()
  {
  }

  /**
   * destroyApp turns the lights off before the platform is told the MIDlet has ended.
   */
  public static void quit()
  {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }

  /**
   * action 1 appends the first record; any other value overwrites record 1, so a record must
   * already exist. The order must match loadRecord: two ints, four bytes, an int, five bytes, then
   * the 276-, 4-, 12- and 69-byte arrays.
   */
  public final void saveRecord(byte action)
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try
    {
      dos.writeInt(soundOn);

      dos.writeInt(vibrationOn);
      dos.writeByte(savedFlags);
      dos.writeByte(savedHandedInParts);
      dos.writeByte(savedHealth);
      dos.writeByte(savedAlarmLevel);
      dos.writeInt(savedAlarmBar);

      dos.writeByte(savedAmmo);
      dos.writeByte(savedRoom);
      dos.writeByte(savedEntryCell);
      dos.writeByte(savedLevelGroup);
      dos.writeByte(savedContinuesLeft);

      dos.write(savedTileState);
      dos.write(savedItemCounts);
      dos.write(savedItemStates);
      dos.write(savedLevelFlags);

      dos.close();
      byte[] bytes = baos.toByteArray();

// save to record store
      recordStore = RecordStore.openRecordStore("HiScore", true);

      if (action == 1)
      {
        recordStore.addRecord(bytes, 0, bytes.length);
      }
      else
      {
        recordStore.setRecord(1, bytes, 0, bytes.length);
      }
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
      // Any exception abandons the save with no report; a store left open is closed.
      try { recordStore.closeRecordStore(); } catch (Exception closeFailed) { }
      return;
    }
  }

  public void startApp()
  {
    // Backlight to full here; destroyApp sets it back to 0.
    DeviceControl.setLights(0, 100);
    System.gc();

    // Runs before the canvas is created, so the saved fields and the static GameCanvas sounds,
    // palettes and title sheet are already set.
    loadRecord();

    gameCanvas = new GameCanvas();
    Display.getDisplay(this).setCurrent(gameCanvas);
  }

  private void loadRecord()
  {
    try
    {
      recordStore = RecordStore.openRecordStore("HiScore", true);

      // An empty store means first run: defaults are set, the store is closed, and saveRecord(1)
      // reopens it and adds the record.
      if (recordStore.getNumRecords() == 0)
      {
        soundOn = 1;

        vibrationOn = 1;
        savedContinuesLeft = 10;
        savedHealth = 100;
        savedTileState = new byte[276];
        savedItemStates = new byte[12];
        savedLevelFlags = new byte[69];
        savedItemCounts = new byte[4];

        // Every level flag starts at 3; the other arrays start zeroed.
        for (int a = 0; a < 69; a++)
        {
          savedLevelFlags[a] = 3;
        }
        recordStore.closeRecordStore();
        // Only the first-run path sets the first MENU_START_ITEMS entry to 2.
        MENU_START_ITEMS[0] = 2;
        saveRecord((byte) 1);
      }
      else
      {
        // Record IDs in a record store start at 1, so this is the record added on first run.
        byte[] bytes = recordStore.getRecord(1);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));

        soundOn = dis.readInt();

        vibrationOn = dis.readInt();
        savedFlags = dis.readByte();
        savedHandedInParts = dis.readByte();
        savedHealth = dis.readByte();
        savedAlarmLevel = dis.readByte();
        savedAlarmBar = dis.readInt();

        savedAmmo = dis.readByte();
        savedRoom = dis.readByte();
        savedEntryCell = dis.readByte();
        savedLevelGroup = dis.readByte();
        savedContinuesLeft = dis.readByte();

        savedTileState = new byte[276];
        dis.read(savedTileState);
        savedItemCounts = new byte[4];
        dis.read(savedItemCounts);
        savedItemStates = new byte[12];
        dis.read(savedItemStates);
        savedLevelFlags = new byte[69];
        dis.read(savedLevelFlags);

        dis.close();
        recordStore.closeRecordStore();
      }
    }
    catch (Exception e)
    {
      // On failure, fields read so far keep their new values and the rest keep what they held
      // before.
      try { recordStore.closeRecordStore(); } catch (Exception closeFailed) { }
    }

    DataInputStream is = null;
    try
    {
      // The tunes and the palettes are read in sequence from one stream. Buffer sizes and
      // order must match the file layout.
      is = new DataInputStream(getClass().getResourceAsStream("/lantatec/Resources/soundpalettes.bin"));

      byte[] buffer0 = new byte[63];
      is.readFully(buffer0);
      // Each tune takes a fixed byte count, and readFully throws if the stream runs short, which
      // skips everything after it.
      GameCanvas.menuMusic = new Sound(buffer0, 1);

      byte[] buffer1 = new byte[114];
      is.readFully(buffer1);
      GameCanvas.titleMusic = new Sound(buffer1, 1);

      byte[] buffer2 = new byte[63];
      is.readFully(buffer2);
      GameCanvas.firstEntrySound = new Sound(buffer2, 1);

      byte[] buffer3 = new byte[69];
      is.readFully(buffer3);
      GameCanvas.finishSound = new Sound(buffer3, 1);

      byte[] buffer4 = new byte[41];
      is.readFully(buffer4);
      GameCanvas.deathSound = new Sound(buffer4, 1);

      byte[] buffer5 = new byte[24];
      is.readFully(buffer5);
      GameCanvas.shotSound = new Sound(buffer5, 1);

      byte[] buffer6 = new byte[31];
      is.readFully(buffer6);
      GameCanvas.switchSound = new Sound(buffer6, 1);

      byte[] buffer7 = new byte[31];
      is.readFully(buffer7);
      GameCanvas.collectSound = new Sound(buffer7, 1);

      // the stored length is in bytes, two per short
      GameCanvas.palettes = new short[(is.readInt()) >> 1];
      // For example a stored length of 512 gives 256 shorts.
      for (int a = 0; a < GameCanvas.palettes.length; a++)
      {
        GameCanvas.palettes[a] = is.readShort();
      }
      is.close();
    }
    catch (Exception e)
    {
      try { is.close(); } catch (Exception closeFailed) { }
    }

    // The title sprite sheet is loaded even if the stream above failed.
    GameCanvas.topgamSheet = new SpriteSheet(null, "/lantatec/Resources/topgam_total.bin", (short) 3, (short) 0,
                                  TITLE_PALETTES, TITLE_TRANSPARENCY, (byte) 6, TITLE_SIZES);
  }

  /**
   * The save arrays stay null until loadRecord allocates them; instance is set here so quit can
   * reach the MIDlet.
   */
  public MainClass()
  {
    savedTileState = null;
    savedItemStates = null;
    savedLevelFlags = null;
    savedItemCounts = null;
    instance = this;
  }

  public static MainClass instance;

  static
  {
    System.gc();
  }

  public byte savedAlarmLevel;
  public byte savedHealth = 100;

  public byte savedLevelGroup;
  public byte savedContinuesLeft;
  public byte savedHandedInParts;

  public byte[] savedTileState;
  public byte[] savedItemStates;
  public byte[] savedLevelFlags;
  public byte[] savedItemCounts;

  public byte savedFlags;

  public byte savedAmmo;
  public byte savedRoom;
  /**
   * Stays -1 until a load sets it.
   */
  public byte savedEntryCell = -1;

  public int vibrationOn;
  public int savedAlarmBar;

  /**
   * Stored as an int; the first-run default is 1.
   */
  public int soundOn;

  /**
   * Shared handle: each save or load opens the store, uses it, and closes it before returning or
   * in its catch.
   */
  public static RecordStore recordStore;

  private GameCanvas gameCanvas;
}
