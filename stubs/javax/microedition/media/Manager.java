// Stand-in: MicroEmulator 2.0.4's javax.microedition.media.Manager, shadowed because its
// createPlayer(String) always returns null. This copy comes before the MicroEmulator jars on the
// classpath: "capture://" locators get the emulated camera or microphone (device.CapturePlayer);
// everything else does what MicroEmulator's Manager does (WAV/AU/MP3 and MIDI players from a
// stream, tones through its PCTone, null for other locators), except that WAV/AU/MP3 on a machine
// without a sound device get the loudspeaker stand-in device.SpeakerPlayer.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

import device.CapturePlayer;
import device.SpeakerPlayer;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    private Manager() {
    }

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) throw new IllegalArgumentException("locator is null");
        if (!locator.startsWith(CapturePlayer.PROTOCOL)) return null;
        Player player = new CapturePlayer(locator);
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            if (!AudioSystem.isLineSupported(new Line.Info(Clip.class))) {
                // no sound device on this machine: the phone's loudspeaker stand-in plays it silently
                Player speaker = new SpeakerPlayer(stream, type);
                MIDletBridge.addMediaPlayer(speaker);
                return speaker;
            }
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
