/*
 * Tests the game's sound and vibration through the running emulator. Each test brings a Phone to a
 * state, acts through key presses or the Display, and reads the game's player arrays and flags by
 * name. started counts players in the STARTED state across the music and effect arrays, and the
 * tests use that count to tell whether any sound runs. The vibration test puts a counting proxy in
 * place of the emulator's Device and restores it afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Issue 11: music through MicroEmulator's media players (which this machine, without a sound
 * device, still creates, starts and stops), vibration through the Display, and hiding the canvas.
 */
public class SoundTest {
    /** The players the game holds (music, then effects) that are in the STARTED state. */
    static int started(Phone phone) throws Exception {
        int n = 0;
        String[] names = {"musicPlayers", "sfxPlayers"};
        // Null arrays and null slots are skipped, so a game that has not built its players yet
        // counts 0 instead of throwing.
        for (int a = 0; a < 2; a++) {
            Player[] players = (Player[]) phone.get(names[a]);
            for (int i = 0; players != null && i < players.length; i++) {
                if (players[i] != null && players[i].getState() == Player.STARTED) n++;
            }
        }
        return n;
    }

    @Test
    public void titleStartsMusicPlayerZero() throws Exception {
        Phone phone = Phone.toPrompt();
        try {
            assertEquals(0, started(phone));
            phone.press(Phone.KEY_5);
            phone.waitFor(5, 5000);
            // State 4 moves to 5 before it builds and starts the player.
            long end = System.currentTimeMillis() + 3000;
            while (started(phone) == 0 && System.currentTimeMillis() < end) Thread.sleep(20);
            // Checked after the wait, so a player that never starts fails here once the 3 s loop
            // gives up.
            Player[] music = (Player[]) phone.get("musicPlayers");
            assertEquals(Player.STARTED, music[0].getState());
            assertEquals(1, started(phone));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void soundOffLeavesEveryPlayerStopped() throws Exception {
        Phone phone = Phone.toPlay(false);
        try {
            // With the sound-off choice the play music player (index 9, started in play when sound
            // is on) still exists, so a count of 0 comes from nothing being started.
            assertTrue(((Player[]) phone.get("musicPlayers"))[9] != null);
            assertEquals(0, started(phone));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void vibrationReachesTheDisplayOnlyWithSoundOnSet() throws Exception {
        Phone phone = Phone.toPlay(true);
        final Device device = DeviceFactory.getDevice();
        final int[] vibrations = new int[2];
        // Every call is forwarded to the saved device by reflection; vibrate calls are counted and
        // their duration argument is kept.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("vibrate")) {
                            vibrations[0]++;
                            vibrations[1] = ((Integer) args[0]).intValue();
                        }
                        return m.invoke(device, args);
                    }
                }));
        try {
            PauseTest.pick(phone, 2);
            phone.waitFor(31, 3000);
            // Down, then confirm, turns vibration off; that must not vibrate.
            phone.press(Phone.KEY_8);
            phone.press(Phone.KEY_5);
            assertEquals(Boolean.FALSE, phone.get("vibrationOn"));
            assertEquals(0, vibrations[0]);
            // Confirming again turns vibration on and vibrates once, for 500 ms.
            phone.press(Phone.KEY_5);
            assertEquals(Boolean.TRUE, phone.get("vibrationOn"));
            assertEquals(1, vibrations[0]);
            assertEquals(500, vibrations[1]);
        } finally {
            phone.stop();
            // This runs after stop and in finally, so later tests get the real device even when an
            // assertion fails.
            DeviceFactory.setDevice(device);
        }
    }

    @Test
    public void hidingTheCanvasInPlayPausesAndStopsTheSound() throws Exception {
        Phone phone = Phone.toPlay(true);
        try {
            assertEquals(Player.STARTED, ((Player[]) phone.get("musicPlayers"))[9].getState());
            Display display = Display.getDisplay(phone.midlet);
            Displayable canvas = display.getCurrent();
            // Showing another screen hides the canvas, which the game handles as a pause: state 30
            // with no player started.
            display.setCurrent(new Form("call"));
            phone.waitFor(30, 3000);
            assertEquals(0, started(phone));
            // Shown again, the pause menu is drawn and takes keys: resume.
            display.setCurrent(canvas);
            phone.press(Phone.KEY_5);
            phone.waitFor(29, 3000);
        } finally {
            phone.stop();
        }
    }
}
