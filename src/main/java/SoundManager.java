/*
 * Plays sound samples on two channels through MIDP media Players, driven by a per-channel command
 * queue that a background thread drains every 41 ms. Callers must run initialize before queuing
 * and loadResources before loadSample; records 0 to 23 of pack /14 become samples, with index 7
 * and up marked as music. Queued commands are 1 prepare, 2 close, 3 start, 4 stop, 5 pause and 6
 * resume, each stored as action, sample, priority, level and repeats. playerState holds 0 closed,
 * 1 realized or stopped, 2 started or 3 paused, and stopChannel and stopAll act at once on the
 * caller's thread instead of queuing.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundManager implements Runnable {

    /**
     * When false, the worker still dequeues commands but creating and starting players does
     * nothing.
     */
    static boolean enabled;
    static int sampleSizes[] = { 38000, 2000, 2000, 63000, 35000, 31000, 33000 };
    /**
     * Master volume percentage, set to 100 by initialize and scaled into each start's level.
     */
    static int volume;
    static int sampleCount;
    private static boolean initialized;
    private static byte[][] sampleData;
    private static int[] sampleTypes;
    public static Player[] players;
    private static int[] currentSample;
    private static int[] queuedSample;
    private static int[] playerPriority;
    private static int[] playerState;
    private static int[] playerVolume;
    private static int[] loopCount;
    private static Thread worker;
    private static SoundManager instance;
    private static int[] eventQueue;
    private static int[] queueHead;
    private static int[] queueSize;
    static byte[][] soundResources;
    static int kindEffect = 1;
    static int kindMusic = 2;

    /**
     * Reduces any index into the ring range 0 to 6 by repeated steps, so 9 becomes 2 and -1
     * becomes 6.
     */
    private static int wrapIndex(int i) {
        while (i >= 7) {
            i -= 7;
        }
        while (i < 0) {
            i += 7;
        }
        return i;
    }

    // Each channel owns a ring of 7 queued commands, 5 ints per command.
    private static int slotBase(final int player, final int index) {
        // For example channel 1, slot 3 starts at 35 + 15 = 50 in eventQueue.
        return player * 7 * 5 + index * 5;
    }

    private static int readQueueField(final int player, final int field) {
        // Reads a field of the command at the head, which is the one the worker is currently
        // executing.
        return eventQueue[slotBase(player, queueHead[player]) + field];
    }

    /**
     * Does nothing before initialize; writes the new command into the slot just past the pending
     * ones, after cancelling older same-action commands.
     */
    private static synchronized void enqueue(final int player, final int action, final int sampleId, final int priority, final int level, final int repeats) {
        if (!initialized) {
            return;
        }

        final int head = queueHead[player];
        final int count = queueSize[player];
        final int tail = wrapIndex(head + count);

        // Cancel queued commands of the same action that the new one supersedes.
        for (int i = 0; i < count; i++) {
            // Walks backward from the newest pending command to the oldest.
            final int slot = wrapIndex(tail - i - 1);
            final int base = slotBase(player, slot);
            if (eventQueue[base + 0] != action) {
                continue;
            }
            // For play or start, an earlier command is kept when its priority is below the
            // new one's. Otherwise it is cancelled by zeroing its action, which the worker skips.
            if ((action == 3 || action == 1) && eventQueue[base + 2] < priority) {
                continue;
            }
            // A zeroed action matches no case in processQueue, so the slot is simply dequeued
            // later. For example, a queued start with priority 1 survives a new start with
            // priority 2, but one with priority 3 is cancelled.
            eventQueue[base + 0] = 0;
        }

        final int base = slotBase(player, tail);
        eventQueue[base + 0] = action;
        eventQueue[base + 1] = sampleId;
        eventQueue[base + 2] = priority;
        eventQueue[base + 3] = level;
        eventQueue[base + 4] = repeats;
        queueSize[player]++;
    }

    private static synchronized void dequeue(final int player) {
        // Advances the head after the worker finishes a command, whether it succeeded or threw.
        queueHead[player] = wrapIndex(queueHead[player] + 1);
        queueSize[player]--;
    }

    static void loadResources() throws Exception {
        // Holds all 24 raw records; loadSample later copies references from here by index.
        soundResources = new byte[24][];
        GameScreen.openResourcePack("/14");
        for (int i = 0; i < 24; i++) {
            soundResources[i] = GameScreen.readRecord(i);
        }
        GameScreen.closeResource();
    }

    static void initialize(final int count) throws Exception {
        // Every per-channel array has two entries, and eventQueue holds 7 slots of 5 ints for each
        // channel.
        players = new Player[2];
        currentSample = new int[2];
        playerPriority = new int[2];
        playerState = new int[2];
        playerVolume = new int[2];
        loopCount = new int[2];
        queuedSample = new int[2];
        eventQueue = new int[2 * 7 * 5];
        queueHead = new int[2];
        queueSize = new int[2];
        for (int i = 0; i < 2; i++) {
            queueHead[i] = 0;
            queueSize[i] = 0;
        }
        sampleCount = count;
        sampleData = new byte[sampleCount][];
        sampleTypes = new int[sampleCount];
        volume = 100;
        // Set before the worker starts, since processQueue returns at once while this is false.
        initialized = true;
        instance = new SoundManager();
        worker = new Thread(instance);
        worker.start();
    }

    static void loadSample(final int i) throws Exception {
        if (!initialized) {
            return;
        }
        if (i < 0) {
            return;
        }
        final byte[] data = soundResources[i];
        int type = kindEffect;
        // Indices 0 to 6 are tagged as effects and higher ones as music.
        if (i >= 7) {
            type = kindMusic;
        }
        storeSample(data, type, i);
    }

    private static void storeSample(final byte[] data, final int type, final int index) throws Exception {
        if (!initialized) {
            return;
        }
        sampleData[index] = data;
        sampleTypes[index] = type;
    }

    static void releaseSample(final int i) throws Exception {
        if (!initialized) {
            return;
        }
        if (i < 0) {
            return;
        }
        if (sampleData[i] == null) {
            return;
        }
        // Drops this reference and asks for garbage collection; the entry in soundResources still
        // refers to the same bytes.
        sampleData[i] = null;
        System.gc();
    }

    static void queuePrepare(final int channel, final int sampleId, final int priority) {
        if (sampleId < 0) {
            return;
        }
        // Queues a prepare with no level or repeat count; negative ids are ignored.
        enqueue(channel, 1, sampleId, priority, -1, -1);
    }

    static void queueStart(final int channel, final int sampleId, final int repeats, final int level, final int priority) {
        // Argument order differs from the parameters: enqueue takes sampleId, priority, level,
        // then repeats.
        if (sampleId < 0 || level == 0) {
            return;
        }
        // Recorded when queued rather than when played, so getPlayingSample returns this id
        // whenever the channel is started or paused, even before the worker reaches the command.
        queuedSample[channel] = sampleId;
        enqueue(channel, 3, sampleId, priority, level, repeats);
    }

    static final void stopChannel(final int channel) throws Exception {
        stopPlayer(channel);
    }

    static final void stopIfPlaying(final int channel) throws Exception {
        // Only a started channel is stopped; stopped, closed or paused ones are left alone.
        if (playerState[channel] != 2) {
            return;
        }
        stopPlayer(channel);
    }

    static int getPlayingSample(final int channel) throws Exception {
        // Gives -1 unless the channel is started or paused.
        if (playerState[channel] != 3 && playerState[channel] != 2) {
            return -1;
        }
        return queuedSample[channel];
    }

    private static void createPlayer(final int channel) throws Exception {
        if (!enabled) {
            return;
        }

        // Reads the request at the queue head, so this only makes sense from the worker while that
        // command is current.
        final int sample = readQueueField(channel, 1);
        final int priority = readQueueField(channel, 2);

        // A running sound keeps the channel when the new request's priority is above the one
        // stored at its start.
        if (playerState[channel] == 2 && playerPriority[channel] < priority) {
            return;
        }

        // The same sample in any non-closed state is kept instead of recreated, so a start after a
        // prepare of that sample goes straight to starting, while a start of the sample already
        // playing finds state 2 in startPlayer and does nothing.
        if (currentSample[channel] == sample && playerState[channel] != 0) {
            return;
        }

        // Any previous player is stopped and closed before the new one is built from the sample
        // bytes.
        closePlayer(channel);
        String mime = "audio/x-mmf";
        if (sampleTypes[sample] == kindMusic) {
            mime = "audio/x-mmf";
        }
        players[channel] = Manager.createPlayer(new ByteArrayInputStream(sampleData[sample]), mime);
        if (players[channel] == null) {
            return;
        }
        players[channel].realize();
        // Realized but not started; startPlayer only proceeds from this state.
        playerState[channel] = 1;
        currentSample[channel] = sample;
    }

    private static void startPlayer(final int channel) throws Exception {
        if (!enabled) {
            return;
        }

        createPlayer(channel);
        if (playerState[channel] != 1 || players[channel] == null) {
            return;
        }

        final int sample = readQueueField(channel, 1);
        final int priority = readQueueField(channel, 2);
        final int repeats = readQueueField(channel, 4);
        final int level = readQueueField(channel, 3);

        // A repeat count of 0 means loop forever, mapped to the Player's -1.
        if (repeats == 0) {
            players[channel].setLoopCount(-1);
        } else {
            players[channel].setLoopCount(repeats);
        }

        ((VolumeControl) players[channel].getControl("VolumeControl")).setLevel(level * volume * 100
                / 10000);

        try {
            Thread.sleep(0L);
        } catch (final Exception e) {
        }

        players[channel].start();
        // The priority stored here is what createPlayer compares against when later requests
        // arrive while this sound plays.
        playerState[channel] = 2;
        playerVolume[channel] = level;
        loopCount[channel] = repeats;
        playerPriority[channel] = priority;
        currentSample[channel] = sample;
    }

    private static void stopPlayer(final int channel) throws Exception {
        if (players[channel] == null) {
            return;
        }
        players[channel].stop();
        // closePlayer then sets the state to 0, so a stopped channel ends closed rather than
        // stopped.
        playerState[channel] = 1;
        closePlayer(channel);
    }

    private static void pausePlayer(final int channel) throws Exception {
        if (playerState[channel] != 2) {
            return;
        }
        if (players[channel] == null) {
            return;
        }
        players[channel].stop();
        // State 3 marks the channel for resumePlayer and keeps getPlayingSample reporting its
        // sample.
        playerState[channel] = 3;
    }

    private static void resumePlayer(final int channel) throws Exception {
        if (playerState[channel] != 3) {
            return;
        }
        if (players[channel] == null) {
            return;
        }
        players[channel].start();
        playerState[channel] = 2;
    }

    static void restartWorker() {
        if (worker != null && !worker.isAlive()) {
            worker.start();
        }
    }

    private static void processQueue() {
        if (!initialized) {
            return;
        }
        for (int channel = 0; channel < 2; channel++) {
            // A started channel whose Player has finished on its own is set back to 1, so the
            // priority guard in createPlayer no longer blocks new requests; this check runs only
            // when commands are pending.
            if (queueSize[channel] > 0 && playerState[channel] == 2) {
                boolean playing;
                try {
                    playing = isPlaying(channel);
                } catch (final Exception e) {
                    playing = false;
                }
                if (!playing) {
                    playerState[channel] = 1;
                }
            }
            while (queueSize[channel] > 0) {
                try {
                    final int command = readQueueField(channel, 0);
                    switch (command) {
                        case 1 :
                            createPlayer(channel);
                            break;
                        case 2 :
                            closePlayer(channel);
                            break;
                        case 3 :
                            startPlayer(channel);
                            break;
                        case 4 :
                            stopPlayer(channel);
                            break;
                        case 5 :
                            pausePlayer(channel);
                            break;
                        case 6 :
                            resumePlayer(channel);
                            break;
                    }
                } catch (final Exception e) {
                }
                dequeue(channel);
            }
        }
    }

    @Override
    public final void run() {
        // Loops for as long as worker stays set, sleeping 41 ms between passes.
        while (worker != null) {
            processQueue();
            try {
                Thread.sleep(41L);
            } catch (final Exception e) {
            }
        }
    }

    public static boolean isPlaying(final int channel) throws Exception {
        if (!initialized) {
            return false;
        }
        if (players[channel] == null) {
            return false;
        }
        if (players[channel].getState() != Player.STARTED) {
            return false;
        }
        return true;
    }

    private static void closePlayer(final int channel) throws Exception {
        if (!initialized) {
            return;
        }
        if (players[channel] != null) {
            players[channel].stop();
            players[channel].close();
            players[channel] = null;
            System.gc();
        }
        // Set to 0 even when no player exists, marking the channel closed.
        playerState[channel] = 0;
    }

    static void stopAll() throws Exception {
        for (int channel = 0; channel < 2; channel++) {
            stopChannel(channel);
        }
    }

}
